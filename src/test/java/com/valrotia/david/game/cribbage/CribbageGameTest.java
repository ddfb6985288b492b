/*
 * Checks cribbage through the game's public calls and, for hand scoring, through reflection on a
 * private static method. Each game test makes a fresh CribbageGame, joins players, deals, then
 * overwrites hand, deck and crib rows with chosen cards so the outcome is known in advance. Cards
 * are given as numbers: going by the comments beside them, the hundreds digit picks the suit and
 * the remainder the rank, so 110 is the ten of clubs and 4 the four of hearts.
 */
package com.valrotia.david.game.cribbage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotia.david.game.MultiplayerGame;
import com.valrotia.david.game.PlayerState;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.Printed;

class CribbageGameTest {
    /**
     * Actions are passed to playerAction as the ordinals of CribbageGame.ACTION, so these follow
     * that enum's order.
     */
    private static final int DEAL = CribbageGame.ACTION.DEAL.ordinal(), DISCARD = CribbageGame.ACTION.DISCARD.ordinal(),
        PLAY = CribbageGame.ACTION.PLAY.ordinal(), GO = CribbageGame.ACTION.GO.ordinal();

    @Test
    void selfTestInMainPasses() throws Exception {
        // Printed.by captures what main writes, and the test reads its self-test results from that
        // text.
        String printed = Printed.by(() -> CribbageGame.main(new String[0]));
        assertFalse(printed.contains("FAILED"), printed);
        // Splitting with limit -1 keeps the trailing empty piece, so the count of pieces minus one
        // equals the number of "PASSED" even when the text ends with it.
        assertEquals(9, printed.split("PASSED", -1).length - 1, printed);
    }

    /**
     * Puts the given cards into a row of the board from column 0 onward; columns past the last
     * card keep what they held.
     */
    private static void setRow(CribbageGame game, int id, int row, Integer... refs) {
        for (int x = 0; x < refs.length; x++) {
            game.getBoardState(id).set(x, row, refs[x]);
        }
    }

    @Test
    void computerDiscardsWhenNoKeepScores() throws Exception {
        CribbageGame game = new CribbageGame();
        PlayerState human = new PlayerState("human", "Human");
        int id = game.joinGame(MultiplayerGame.GAME_VS_COMPUTER, human);
        PlayerState computer = game.getGamePlayers(id).get(0);
        assertTrue(game.playerAction(id, human, DEAL, 0));
        // K Q 10 9 7 2 of mixed suits: no four-card keep scores a point
        setRow(game, id, game.getPlayerHandRow(computer), 13, 112, 210, 309, 7, 102);
        // Clearing the last action, then asking for updates, makes the computer take its step on
        // the hand set above; it must have put exactly one card in the crib.
        game.getGameData(id).lastPlayerAction = null;
        game.getGameUpdated(id);
        assertEquals(5, game.getPlayerHand(id, computer).size());
        assertEquals(1, game.getCards(id, CribbageGame.CRIB_ROW).size());
    }

    @Test
    void peggingScoresFifteenRefusesPast31AndGivesTheGo() throws Exception {
        CribbageGame game = new CribbageGame();
        PlayerState a = new PlayerState("a", "A"), b = new PlayerState("b", "B");
        int id = game.joinGame(MultiplayerGame.GAME_NEW_GAME, a);
        assertEquals(id, game.joinGame(id, b));
        // With two players, the second to join holds the first deal.
        assertTrue(game.playerAction(id, b, DEAL, 0)); // b, the second, deals first
        // a: 10c 5d Kc Ks + 4h 4c to throw; b: 5h Qd 9s 8s + 3h 3c to throw; starter 2h
        setRow(game, id, game.getPlayerHandRow(a), 110, 205, 113, 313, 4, 104);
        setRow(game, id, game.getPlayerHandRow(b), 5, 212, 309, 308, 3, 103);
        setRow(game, id, CribbageGame.DECK_ROW, 2);
        for (PlayerState p : Arrays.asList(a, b)) {
            // Each player discards at position 4 twice, where the two cards to throw were placed;
            // both calls must succeed before play starts.
            assertTrue(game.playerAction(id, p, DISCARD, 4));
            assertTrue(game.playerAction(id, p, DISCARD, 4));
        }
        assertFalse(game.playerAction(id, b, PLAY, 0)); // the non-dealer leads
        assertTrue(game.playerAction(id, a, PLAY, 0)); // 10
        // 10 then 5 makes fifteen, worth 2 to b.
        assertTrue(game.playerAction(id, b, PLAY, 0)); // 15
        assertEquals(2, b.score);
        assertTrue(game.playerAction(id, a, PLAY, 2)); // 25
        assertFalse(game.playerAction(id, b, PLAY, 1)); // Q would make 35
        assertTrue(game.playerAction(id, b, GO, 0));
        // 25 plus the five makes 30, and a takes 1 for the go because no card fits; the turn then
        // returns to b while the game stays in PLAY.
        assertTrue(game.playerAction(id, a, PLAY, 1)); // 30, and a can't go on
        assertEquals(1, a.score);
        assertTrue(b.hasTurn);
        assertEquals(CribbageGame.GAMESTATE.PLAY, ((CribbageGame.CribbageGameData) game.getGameData(id)).gameState);
    }

    /**
     * Calls the private getHandScore and adds up getValue of each scoring entry it returns, giving
     * the hand's total.
     */
    private static long score(List<Integer> cards, boolean crib) throws Exception {
        Method handScore = CribbageGame.class.getDeclaredMethod("getHandScore", List.class, boolean.class);
        handScore.setAccessible(true);
        long sum = 0;
        for (Object s : (List<?>) handScore.invoke(null, cards, crib)) {
            Method value = s.getClass().getDeclaredMethod("getValue");
            value.setAccessible(true);
            sum += (Long) value.invoke(s);
        }
        return sum;
    }

    @Test
    void fourCardFlushCountsInTheHandOnlyAndNobNeedsTheStartersSuit() throws Exception {
        // starter 2h, then 3s 5s 9s Ks: 15s 2+3+K, 5+K = 4, flush of four 4
        assertEquals(8, score(Arrays.asList(2, 303, 305, 309, 313), false));
        assertEquals(4, score(Arrays.asList(2, 303, 305, 309, 313), true));
        // starter 2s with Js: one for his nob; with Jc: none
        assertEquals(1, score(Arrays.asList(302, 311, 107, 208, 3), false) - score(Arrays.asList(302, 111, 107, 208, 3), false));
    }
}
