package com.valrotia.david.game.chainreaction;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotia.david.game.MultiplayerGame;
import com.valrotia.david.game.PlayerState;

import java.awt.Point;

import org.junit.jupiter.api.Test;

class ChainReactionGameTest {
    private final ChainReactionGame game = new ChainReactionGame();
    private final PlayerState a = new PlayerState("a", "A"), b = new PlayerState("b", "B");
    private int id;

    private boolean add(PlayerState p, int x, int y) {
        return game.playerAction(id, p, ChainReactionGame.ACTION.ADD.ordinal(), new Point(x, y));
    }

    /**
     * The first entry counts a's pigeons in the hole, the second b's.
     */
    private int[] at(int x, int y) {
        return game.getPlayerValues(game.getGameBoard(id).get(x, y));
    }

    @Test
    void turnsPassAndOnlyEmptyOrOwnHolesTakeAPigeonAndAFullOneSendsOneToEachNeighbour() throws Exception {
        // a joins first and holds the first turn.
        id = game.joinGame(MultiplayerGame.GAME_NEW_GAME, a);
        game.joinGame(id, b);
        assertTrue(add(a, 0, 0));
        assertFalse(add(a, 3, 3)); // the turn passed to b
        assertFalse(add(b, 0, 0)); // a's hole
        assertTrue(add(b, 1, 1));
        assertTrue(add(a, 0, 0)); // a corner holds 1: the second overflows to (1,0) and (0,1)
        assertTrue(add(b, 1, 1));
        assertTrue(add(a, 1, 0));
        assertTrue(add(b, 1, 1));
        assertTrue(add(a, 1, 0)); // an edge holds 2: one each to (0,0), (2,0) and (1,1), whose 3 pigeons of b's turn a's
        assertArrayEquals(new int[] {1, 0}, at(0, 0));
        assertArrayEquals(new int[] {1, 0}, at(2, 0));
        // b has no pigeon left: a has won, and no more pigeons are placed
        assertFalse(add(b, 5, 4));
        int total = 0;
        // The loops cover the whole 6 by 5 board.
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 5; y++) {
                assertEquals(0, at(x, y)[1]);
                total += at(x, y)[0];
            }
        }
        // Seven pigeons were placed, four by a and three by b. Overflow moves pigeons without
        // losing any, so all seven now belong to a.
        assertEquals(7, total);
    }

    @Test
    void aLeaverHoldingTheTurnPassesItOn() throws Exception {
        id = game.joinGame(MultiplayerGame.GAME_NEW_GAME, a);
        game.joinGame(id, b);
        // Leaving while holding the turn must hand it to b, or no one could move.
        game.leaveGame(id, a); // a held the turn
        assertTrue(add(b, 0, 0));
    }
}
