package com.valrotia.david.tivo.widgets.typo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class TyPoTest {
    private static final Pattern FIELD = Pattern.compile("1920x20 text \"([^\"]*)\"");
    private static String home;

    @BeforeAll
    static void userHome() throws Exception {
        home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory(Path.of("target"), "typo-home").toAbsolutePath().toString());
    }

    @AfterAll
    static void restore() {
        System.setProperty("user.home", home);
    }

    private static String field(String screen) {
        Matcher m = FIELD.matcher(screen);
        assertTrue(m.find(), screen);
        return m.group(1);
    }

    private static void run(HmeHost host, String... commands) throws Exception {
        for (String command : commands) {
            host.command(command);
        }
    }

    @Test
    void typesWithTheKeyboardAndKeysTakesACompletionAndLearnsTheNewWord() throws Exception {
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.widgets.typo.TyPo$TestApp")) {
            assertEquals("the", field(host.screen()));
            // on-screen keyboard: row 4 column 0 is "c", row 2 column 0 is "a"
            run(host, "select", "clear", "down", "down", "down", "down", "down", "select", "up", "up", "select");
            assertEquals("ca", field(host.screen()));
            run(host, "type me");
            String screen = host.screen();
            assertTrue(screen.contains("text \"   1: camera\""), screen);
            // up leaves the keyboard's top row, up again opens the completions, select takes one
            run(host, "up", "up", "up", "up");
            assertTrue(host.screen().contains("* 0,20 300x20"), host.screen());
            run(host, "select");
            assertEquals("camera", field(host.screen()));
            run(host, "type s", "reverse", "forward", "type flurbo");
            assertEquals("camera flurbo", field(host.screen()));
            run(host, "select");
            screen = host.screen();
            assertEquals("camera flurbo", field(screen));
            assertFalse(screen.contains("0x4444ff"), screen);
            assertTrue(Files.readAllLines(TyPo._userWordFile.toPath()).contains("flurbo"));
            run(host, "select", "forward", "type flu");
            assertTrue(host.screen().contains("\"   flurbo\""), host.screen());
        }
    }

    @Test
    void pauseCancelsToTheOldValueAndClearAgainUndoesTheClear() throws Exception {
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.widgets.typo.TyPo$TestApp")) {
            run(host, "select", "clear");
            assertEquals("", field(host.screen()));
            run(host, "clear");
            assertEquals("the", field(host.screen()));
            run(host, "reverse", "type n", "pause");
            assertEquals("the", field(host.screen()));
            // right at the end of the text finishes (both edges finish in the test app)
            run(host, "select", "type y", "right");
            String screen = host.screen();
            assertEquals("they", field(screen));
            assertFalse(screen.contains("0x4444ff"), screen);
        }
    }

    @Test
    void wordListMainPrintsSuggestionsForPrefixes() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            WordList.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\\R");
        assertTrue(lines[2].startsWith("[the, they, there"), lines[2]);
        assertTrue(lines[7].contains("help"), lines[7]);
        assertTrue(lines[13].startsWith("[the, of, and"), lines[13]);
    }
}
