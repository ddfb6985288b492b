package stubs;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.Predicate;

/** What the tests do with a host's screen: keys in a row, and waiting for what it shows. */
public class Screens {
    /** Carries out the commands in order. */
    public static void keys(HmeHost host, String... commands) throws InterruptedException {
        for (String command : commands) {
            host.command(command);
        }
    }

    /** The screen once it contains the text, within 10 s. */
    public static String await(HmeHost host, String text) throws InterruptedException {
        // The match is a case-sensitive substring search anywhere on the screen.
        return await(host, screen -> screen.contains(text));
    }

    /** The screen once it is seen, within 10 s. */
    public static String await(HmeHost host, Predicate<String> seen) throws InterruptedException {
        return await(host, seen, 10000);
    }

    /**
     * The screen once it is seen (boxes poll, timers and fetches end later), read every 50 ms;
     * fails with the last screen after the milliseconds.
     */
    public static String await(HmeHost host, Predicate<String> seen, long millis) throws InterruptedException {
        // A screen read after the deadline is still tested before failing, so a match that turns
        // up late still passes.
        long end = System.currentTimeMillis() + millis;
        String screen = host.screen();
        while (!seen.test(screen)) {
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here and the message carries the last screen read.
                fail("not seen in time:\n" + screen);
            }
            Thread.sleep(50);
            screen = host.screen();
        }
        return screen;
    }
}
