/*
 * Checks that the pass-through app, given the key-code app's base URL in its arg attribute, shows
 * a prompt, starts that app full screen on SELECT, lets remote keys reach it, and exits on CLEAR.
 */
package com.valrotia.david.tivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class PassThroughAppTest {
    @Test
    void selectStartsTheOtherAppInsideKeysReachItAndClearExits() throws Exception {
        // The key-code host starts first so that its base URL exists to pass as the arg attribute,
        // and try-with-resources closes the two hosts in reverse order.
        try (HmeHost keyCodes = new HmeHost("com.valrotia.david.tivo.KeyCodes");
             HmeHost host = new HmeHost("--attr", "arg=" + keyCodes.getBaseURL(), "com.valrotia.david.tivo.PassThroughApp")) {
            assertTrue(host.screen().contains("\"Press SELECT then passthrough appears here.\""), host.screen());
            host.command("select");
            String screen = host.screen();
            assertTrue(screen.contains("* 0,0 640x480 application " + keyCodes.getBaseURL() + " (playing)"), screen);
            assertTrue(screen.contains("\"Passthrough appears here.\""), screen);
            host.command("5");
            // The digit 5 is handled by the inner app, whose text shows code 45 with its name and
            // raw code 0.
            assertTrue(host.screen().contains("100,100 146x280 text \"Code: 45 KEY_NUM5\\nRawcode: 0\\n\""), host.screen());
            host.command("clear");
            // After CLEAR the whole screen is the single line the host prints when no application
            // runs.
            assertEquals("(no application)\n", host.screen());
        }
    }
}
