package stubs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What a program's main prints to System.out. */
public class Printed {
    public interface Main {
        void run() throws Exception;
    }

    /** The text the main printed, with "\n" line ends. */
    public static String by(Main main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            main.run();
        } finally {
            // Restored even when main throws, so later tests print to the real System.out.
            System.setOut(out);
        }
        // Dropping "\r" makes the text compare the same on every platform.
        return buffer.toString().replace("\r", "");
    }
}
