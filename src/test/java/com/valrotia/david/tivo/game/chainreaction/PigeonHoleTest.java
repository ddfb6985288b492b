/*
 * Plays PigeonHole from three sessions: two players and a watcher who sees the game once both
 * players are in. Each 50x50 cell's text holds two counts between slashes, one for each player.
 * The test places pigeons in turn and checks the cells until the second player has none left.
 */
package com.valrotia.david.tivo.game.chainreaction;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.Screens.await;
import static stubs.Screens.keys;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class PigeonHoleTest {
    private static final String DIMMED = "0,0 640x480 color 0x000000 transparency 0.5";

    @Test
    void twoBoxesPlaceInTurnUntilOneFlockHasAllThePigeons() throws Exception {
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.game.chainreaction.PigeonHole")) {
            host.command("select");
            host.open(null);
            // With a third session the lobby offers to watch as well as to play.
            host.open(null); // a third box, whose lobby still offers the game once it is full
            keys(host, "session 2");
            assertTrue(host.screen().contains("Start Game with player TiVo-000000000000001"), host.screen());
            // Box 2 joins the game, then box 3's lobby offers to watch the two players.
            keys(host, "down", "select", "session 3", "down", "select");
            assertTrue(host.screen().contains("Watch Game between TiVo-000000000000001 and TiVo-000000000000002"), host.screen());
            keys(host, "session 1", "left", "select", "select"); // left at the edge keeps the focus
            String screen = await(host, DIMMED);
            // A single pigeon of the first player is in the top-left cell.
            assertTrue(screen.contains("0,0 50x50 text \"/1/0/\""), screen); // the second select was out of turn
            keys(host, "session 2", "right", "down", "select", "session 1", "select");
            screen = await(host, "0,50 50x50 text \"/1/0/\"");
            assertTrue(screen.contains("50,0 50x50 text \"/1/0/\"") && screen.contains("0,50 50x50 text \"/1/0/\""), screen);
            // The second player's first pigeon sits alone in the cell at 50,50.
            assertTrue(screen.contains("50,50 50x50 text \"/0/1/\""), screen);
            keys(host, "session 2", "select", "session 1", "right", "select", "session 2", "select", "session 1", "select",
                "session 2", "select");
            // The cell that held the second player's pigeon ends with four of the first player's.
            screen = await(host, "50,50 50x50 text \"/4/0/\"");
            // No cell has a zero first count and a non-zero second count, so the second player
            // holds no pigeons.
            assertFalse(screen.matches("(?s).*\"/0/[1-9]/\".*"), screen);
            // The dimming layer that was there during play is no longer drawn.
            assertFalse(screen.contains(DIMMED), screen);
        }
    }
}
