package com.valrotia.david.tivo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class KeyCodesTest {
    @Test
    void showsTheCodeAndNameOfEachKeyPressedAndReleased() throws Exception {
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.KeyCodes")) {
            host.command("5");
            String screen = host.screen();
            // A press fills the panel at x 100 and the release the one at 392; the same code shows
            // in both.
            assertTrue(screen.contains("100,100 146x280 text \"Code: 45 KEY_NUM5\\nRawcode: 0\\n\""), screen);
            assertTrue(screen.contains("392,100 146x280 text \"Code: 45 KEY_NUM5\\nRawcode: 0\\n\""), screen);
            host.command("thumbsup");
            assertTrue(host.screen().contains("\"Code: 14 KEY_THUMBSUP"), host.screen());
        }
    }

    @Test
    void showsAHeldKeyUnderKeyRepeatAndEndsWhenLeftIsHeld() throws Exception {
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.KeyCodes")) {
            // Holding 7 for two repeats fills the middle panel at x 246.
            host.command("hold 7 2");
            assertTrue(host.screen().contains("246,100 146x280 text \"Code: 47 KEY_NUM7"), host.screen());
            // Holding left ends the application.
            host.command("hold left 1");
            assertTrue(host.screen().contains("(no application)"), host.screen());
        }
    }
}
