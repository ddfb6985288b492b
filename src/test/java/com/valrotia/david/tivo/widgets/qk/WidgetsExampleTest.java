package com.valrotia.david.tivo.widgets.qk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class WidgetsExampleTest {
    /** The text of the spinner's centre slot (the one coloured 0xffffaa). */
    private static String centre(HmeHost host) {
        // (?s) lets the match span the whole screen; with no match, replaceAll returns the screen
        // unchanged, and the assertion prints it.
        return host.screen().replaceAll("(?s).*0xffffaa[^\n]*\n\\s*0,0 64x40 text \"([^\"]*)\".*", "$1");
    }

    @Test
    void eachKeyboardHandlerTypesALetterAndTheChoicesChangeWithLeftAndRight() throws Exception {
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.widgets.qk.WidgetsExample")) {
            // one letter with each handler, record stepping to the next: quadrants (block 1, cell 5),
            // texting (3 twice), row/column (1 2), texting row/column (5 3), directional (down, right x5)
            for (String key : "1 5 record 3 3 enter record 1 2 record 5 3 record 8 6 6 6 6 6 enter".split(" ")) {
                host.command(key);
            }
            // One letter from each of the five handlers spells "hello".
            assertTrue(host.screen().contains("576x24 text \"hello\""), host.screen());
            host.command("down");
            host.command("right");
            // down and right put focus on the Green choice.
            assertTrue(host.screen().contains("* 270,340 100x30 text \"Green\""), host.screen());
            host.command("down");
            host.command("right");
            // down reaches the spinner; right steps its centre value to 2.
            assertEquals("2", centre(host), host.screen());
            host.command("left");
            host.command("left");
            // Two steps back from 2 show 6.
            assertEquals("6", centre(host), host.screen());
        }
    }

    @Test
    void textingRowColumnKeyZeroTypesTheLastColumnAndKeysComeBackWithTheirHandler() throws Exception {
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.widgets.qk.WidgetsExample")) {
            // texting row/column: 0 9 is "@", 0 0 the blank last column; then directional in upper case
            for (String key : "record record record 0 9 0 0 5 3 record replay 8 6 6 6 6 6 enter".split(" ")) {
                host.command(key);
            }
            // "@" from 0 9, a blank from 0 0, "l" from 5 3; replay then brings back the
            // directional handler, which types "O" in upper case.
            assertTrue(host.screen().contains("576x24 text \"@ lO\""), host.screen());
            // Five record presses step through the handlers to the one whose label reads "SELECT
            // Current".
            for (String key : "record record record record record".split(" ")) {
                host.command(key);
            }
            assertTrue(host.screen().contains("text \"SELECT Current\""), host.screen());
        }
    }
}
