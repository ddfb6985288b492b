/*
 * Checks the remote and model tables: both main methods print what they read, and keyboard key
 * codes above 0x10000 are named by their character only on remotes that have a keyboard.
 */
package com.valrotia.david.tivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import stubs.Printed;

class RemoteTablesTest {
    @Test
    void theMainsPrintWhatTheyReadFromTheTables() throws Exception {
        // Printed.by captures the standard output of each main; the remote table prints two
        // blocks, each behind a dashed line.
        assertEquals("------------\nAdvance\nadvance\nEnter\nenter\nWindow\nwindow\n"
            + "------------\nAdvance\nadvance\nEnter\nenter\nZoom\nzoom\n", Printed.by(() -> TiVoRemoteInfo.main(new String[0])));
        assertEquals("------------\n748:SERIES_4_PREMIERE:Series 4 box\nAdvance\nadvance\nEnter\nenter\nZoom\nzoom\n",
            Printed.by(() -> TiVoModelInfo.main(new String[0])));
    }

    @Test
    void keyboardKeysAreNamedByTheirCharacterOnRemotesWithAKeyboard() {
        TiVoRemoteInfo keyboard = TiVoRemoteInfo.getRemote("KEYBOARD_REMOTE");
        // A keyboard key code is 0x10000 plus the character, so 'A' (65) gives 0x10041 and is
        // named "A", while a plain 65 stays the Back key.
        assertEquals("A", keyboard.getKeyName(0x10000 + 'A'));
        assertEquals(" ", keyboard.getKeyName(0x10000 + ' '));
        assertEquals("~", keyboard.getKeyName(0x10000 + '~'));
        assertEquals("Back", keyboard.getKeyName(65));
        TiVoRemoteInfo premiere = TiVoRemoteInfo.getRemote("PREMIERE_REMOTE");
        // The Premiere remote has no keyboard, so the same code gets no name and counts as absent.
        assertNull(premiere.getKeyName(0x10000 + 'A'));
        assertFalse(premiere.isKeyPresent(0x10000 + 'A'));
    }
}
