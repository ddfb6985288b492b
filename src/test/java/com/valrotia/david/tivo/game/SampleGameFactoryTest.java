/*
 * Plays two players on the sample game's board through its factory. A select on a cell that
 * another player took is refused, and when a player leaves, its cell is cleared and the turn
 * passes to the player left.
 */
package com.valrotia.david.tivo.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotia.david.game.MultiplayerGame;
import com.valrotia.david.game.PlayerState;

import java.awt.Point;

import org.junit.jupiter.api.Test;

class SampleGameFactoryTest {
    /**
     * Actions are passed to playerAction as the ordinal of the SELECT constant.
     */
    private static final int SELECT = SampleGame.SampleGameFactory.ACTION.SELECT.ordinal();

    @Test
    void anotherPlayersCellIsRefusedAndALeaverTakesItsPiecesAndTurnAlong() throws Exception {
        SampleGame.SampleGameFactory factory = new SampleGame.SampleGameFactory();
        MultiplayerGame game = factory.getGame();
        PlayerState a = new PlayerState("a", "A"), b = new PlayerState("b", "B");
        // GAME_NEW_GAME asks for a new game; the id returned names it in every later call.
        int id = game.joinGame(MultiplayerGame.GAME_NEW_GAME, a);
        assertTrue(a.hasTurn); // one player is enough to start
        // Joining an existing id returns that same id.
        assertEquals(id, game.joinGame(id, b));
        assertTrue(factory.playerAction(id, a, SELECT, new Point(2, 3)));
        assertFalse(factory.playerAction(id, b, SELECT, new Point(2, 3))); // a's cell
        assertTrue(factory.playerAction(id, b, SELECT, new Point(4, 4)));
        // Once a leaves, a's cell (2,3) reads -1.
        game.leaveGame(id, a);
        assertEquals(-1, game.getGameBoard(id).get(2, 3));
        assertSame(b, game.getPlayerWithTurn(id));
    }
}
