/*
 * Drives the TyPo text field in its test app through HmeHost and checks what WordList's main
 * prints. The field tests cover typing on the on-screen keyboard and through the type command,
 * taking a completion, learning a new word into the user word file, cancelling, and undoing a
 * clear. user.home points at a temporary directory for the whole class, so the learned word is
 * written there, and the old value is put back after all tests.
 */
package com.valrotia.david.tivo.widgets.typo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.Screens.keys;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.HmeHost;
import stubs.Printed;

class TyPoTest {
    /**
     * The field's text is read from its 1920x20 text view.
     */
    private static final Pattern FIELD = Pattern.compile("1920x20 text \"([^\"]*)\"");
    @TempDir
    static Path homeDir;
    private static String home;

    @BeforeAll
    static void userHome() throws Exception {
        home = System.getProperty("user.home");
        System.setProperty("user.home", homeDir.toString());
    }

    @AfterAll
    static void restore() {
        System.setProperty("user.home", home);
    }

    private static String field(String screen) {
        Matcher m = FIELD.matcher(screen);
        // Fails with the whole screen shown when the field is missing, instead of returning null.
        assertTrue(m.find(), screen);
        return m.group(1);
    }

    @Test
    void typesWithTheKeyboardAndKeysTakesACompletionAndLearnsTheNewWord() throws Exception {
        // The test app's field starts with the text "the".
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.widgets.typo.TyPo$TestApp")) {
            assertEquals("the", field(host.screen()));
            // on-screen keyboard: row 4 column 0 is "c", row 2 column 0 is "a"
            keys(host, "select", "clear", "down", "down", "down", "down", "down", "select", "up", "up", "select");
            assertEquals("ca", field(host.screen()));
            keys(host, "type me");
            String screen = host.screen();
            assertTrue(screen.contains("text \"   1: camera\""), screen);
            // up leaves the keyboard's top row, up again opens the completions, select takes one
            keys(host, "up", "up", "up", "up");
            assertTrue(host.screen().contains("* 0,20 300x20"), host.screen());
            keys(host, "select");
            assertEquals("camera", field(host.screen()));
            // The expected text shows that the s is gone and that a blank stands before flurbo.
            keys(host, "type s", "reverse", "forward", "type flurbo");
            assertEquals("camera flurbo", field(host.screen()));
            keys(host, "select");
            screen = host.screen();
            assertEquals("camera flurbo", field(screen));
            assertFalse(screen.contains("0x4444ff"), screen);
            // Finishing with an unknown word appends it to the user word file, and later prefixes
            // offer it, as the flu completion below shows.
            assertTrue(Files.readAllLines(TyPo._userWordFile.toPath()).contains("flurbo"));
            keys(host, "select", "forward", "type flu");
            assertTrue(host.screen().contains("\"   flurbo\""), host.screen());
        }
    }

    @Test
    void pauseCancelsToTheOldValueAndClearAgainUndoesTheClear() throws Exception {
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.widgets.typo.TyPo$TestApp")) {
            keys(host, "select", "clear");
            assertEquals("", field(host.screen()));
            keys(host, "clear");
            assertEquals("the", field(host.screen()));
            // pause while editing drops the typed n and the reverse before it, which restores the
            // old text.
            keys(host, "reverse", "type n", "pause");
            assertEquals("the", field(host.screen()));
            // right at the end of the text finishes (both edges finish in the test app)
            keys(host, "select", "type y", "right");
            String screen = host.screen();
            assertEquals("they", field(screen));
            assertFalse(screen.contains("0x4444ff"), screen);
            // keys on the finished field edit at its end
            keys(host, "5", "reverse", "reverse");
            assertEquals("the", field(host.screen()));
        }
    }

    @Test
    void wordListMainPrintsSuggestionsForPrefixes() throws Exception {
        // Printed.by captures the main's output with "\n" line endings, so "\R" splits it into
        // lines.
        String[] lines = Printed.by(() -> WordList.main(new String[0])).split("\\R");
        assertTrue(lines[2].startsWith("[the, they, there"), lines[2]);
        assertTrue(lines[7].contains("help"), lines[7]);
        assertTrue(lines[13].startsWith("[the, of, and"), lines[13]);
    }
}
