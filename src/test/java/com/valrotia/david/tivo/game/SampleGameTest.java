/*
 * Plays SampleGame from two sessions of one host, switching between them with "session 1" and
 * "session 2". It checks that cells are claimed and cleared only in turn, that chat lines carry
 * the sender's name, and that the dimming layer is drawn.
 */
package com.valrotia.david.tivo.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.Screens.await;
import static stubs.Screens.keys;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class SampleGameTest {
    /**
     * A half-transparent black layer over the whole 640x480 screen.
     */
    private static final String DIMMED = "0,0 640x480 color 0x000000 transparency 0.5";
    /**
     * Two cells of the board, 21 px apart on the same row, in the first player's blue and the
     * second's red.
     */
    private static final String BLUE_00 = "81,143 19x24 color 0x0000ff", RED_10 = "102,143 19x24 color 0xff0000";

    @Test
    void twoBoxesClaimAndClearCellsInTurnAndChat() throws Exception {
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.game.SampleGame")) {
            host.command("select");
            // Opening a second session gives the game its second box.
            host.open(null);
            keys(host, "session 2");
            // Box 2's lobby offers to join the game box 1 started.
            assertTrue(host.screen().contains("Join Game with player TiVo-000000000000001"), host.screen());
            // box 2 moves while box 1 claims: its stale copy must not take the turn away
            keys(host, "down", "select", "session 1", "select", "session 2", "right");
            await(host, "TiVo-000000000000002 (0)\" default-18-bold");
            keys(host, "play", "select");
            String screen = host.screen();
            // Both players have claimed a cell, box 1 in blue and box 2 in red.
            assertTrue(screen.contains(BLUE_00) && screen.contains(RED_10), screen);
            assertTrue(screen.contains("375,377 19x24"), screen); // the last cell ends left of the chat at 421
            assertTrue(screen.contains("[TiVo-000000000000002]: ENTERED\\nPlay, already.\\n"), screen);
            assertTrue(screen.contains(DIMMED), screen);
            keys(host, "select", "session 1");
            await(host, "TiVo-000000000000001 (0)\" default-18-bold");
            // Box 1's chat reply, shown below, comes before its select clears the blue cell.
            keys(host, "thumbsup", "select");
            screen = host.screen();
            assertFalse(screen.contains(BLUE_00), screen); // box 1 cleared its own cell
            assertTrue(screen.contains(RED_10), screen); // box 2's second select was out of turn
            assertTrue(screen.contains("[TiVo-000000000000001]: Yes.\\n"), screen);
            assertTrue(screen.contains(DIMMED), screen);
        }
    }
}
