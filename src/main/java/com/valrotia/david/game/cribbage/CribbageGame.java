/*
 * Runs two-player cribbage games on a board grid whose rows hold integer card refs: the deck, the
 * play pile (turn-up card first, then cards played), the crib, and one hand row per player color.
 * Moves arrive through playerAction, which dispatches DEAL, DISCARD, PLAY and GO to handlers that
 * check the per-game GAMESTATE in CribbageGameData, move refs between rows, add points to
 * PlayerState.score and advance the state. A round goes from ROUND_BEGIN through DEAL to DISCARDS,
 * then the turn-up, then PLAY (with GO_NEXT and GO_GOING for go handling), then ROUND_ENDED, where
 * hands and crib are scored and the next round begins, unless someone reaches 121 and the game
 * moves to GAME_WIN. Computer players move only when a client polls one of the update getters
 * after a pause since the last action. Static scoring helpers compute play and hand points, and
 * main checks them against expected totals.
 */
package com.valrotia.david.game.cribbage;

import com.valrotia.david.game.BoardState;
import com.valrotia.david.game.Card;
import com.valrotia.david.game.CardDeck;
import com.valrotia.david.game.CardStack;
import com.valrotia.david.game.GameException;
import com.valrotia.david.game.MultiplayerGame.GameData;
import com.valrotia.david.game.MultiplayerGameBase;
import com.valrotia.david.game.PlayerState;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CribbageGame extends MultiplayerGameBase {
    /**
     * Minimum time in milliseconds since the last player action before a poll lets computer
     * players move; with 1750, a poll 1.0 s after a human move does nothing, while one 2.0 s after
     * lets the computer act.
     */
    private long _computerPauseMillis = 1750;

    /**
     * Countdown of eligible polls a computer player lets pass before dealing. It is a field of
     * this game object rather than of CribbageGameData, so every game this instance runs shares
     * one counter.
     */
    private int waitingForHumans;

    /**
     * Pool of player colors. A player's index in this array also fixes its hand row (PLAYER1_ROW
     * plus index), so four colors use rows 3 to 6 and the board height of 7 covers them.
     */
    private Color[] colors = { Color.blue.brighter(), Color.red, Color.green, Color.cyan };

    /**
     * Player actions. playerAction receives their ordinal as an int, so reordering these constants
     * changes what callers' numbers mean.
     */
    public enum ACTION {
        DEAL,
        DISCARD,
        PLAY,
        GO
    }
    /**
     * Phases of one game, held in CribbageGameData.gameState; each action handler checks it before
     * accepting a move.
     */
    public enum GAMESTATE {
        GAME_WAITING,
        ROUND_BEGIN,
        DISCARDS,
        TURN_UP,
        PLAY,
        GO_NEXT,
        GO_GOING,
        ROUND_ENDED,
        GAME_WIN,

    }

    /**
     * Board row indexes. Each row stores card refs left to right, with 0 marking an empty slot.
     */
    public static final int DECK_ROW = 0;
    public static final int PLAY_ROW = 1;
    public static final int CRIB_ROW = 2;
    public static final int PLAYER1_ROW = 3;
    public static final int PLAYER2_ROW = 4;

    /**
     * Cards kept per hand after discarding, and cards dealt to each player; with two players each
     * discards twice, which gives a four-card crib.
     */
    public static final int PLAY_HAND_SIZE = 4;
    public static final int DEALT_HAND_SIZE = 6;

    // The state of each game, such as whose turn it is, is looked up by gameID
    public static class CribbageGameData extends GameData {
        public CribbageGameData(int gameID) {
            super(gameID);
        }

        /**
         * Starts in GAME_WAITING so that addPlayer starts the game once enough players have
         * joined.
         */
        public GAMESTATE gameState = GAMESTATE.GAME_WAITING;
        /**
         * Index into players of the dealer; setNextDealer rotates it before each round, so with
         * two players the first dealer is index 1.
         */
        public int dealer = 0;
        /**
         * Total count of the play row at the last reset. The running count is getCount(PLAY_ROW)
         * minus this value, so it excludes the turn-up card and earlier sequences, and it restarts
         * at 0 after a 31 or a go.
         */
        public int countOffset = 0;

    }

    /**
     * Entry point for every move, human or computer. It refuses players without the turn, records
     * the action time (which also delays computer turns), maps the int to an ACTION ordinal and
     * runs that handler. A bad ordinal, a parameter that is not an Integer, or any other exception
     * leaves acted false, so the caller just sees the move refused.
     */
    @Override
    public boolean playerAction(GameData gameData, PlayerState player, int action, Object parameter) {
        boolean acted = false;
        if (!player.hasTurn) {
            return false;
        }
        int gameID = gameData.gameID;
        // Set before the action is checked, so even a refused move restarts the computer pause.
        gameData.lastPlayerAction = new Date();
        try {
            ACTION actionType = CribbageGame.ACTION.values()[action];
            switch (actionType) {
                case DEAL: {
                    acted = actionDeal(gameID, player);
                } break;
                case DISCARD: {
                    acted = actionDiscard(gameID, player, parameter);
                } break;
                case PLAY: {
                    acted = actionPlay(gameID, player, parameter);
                } break;
                case GO: {
                    acted = actionGo(gameID, player);
                } break;
                default: {

                } break;
            }
        } catch (Exception ex) {
            // an invalid action or parameter is simply not accepted
        }
        return acted;
    }

    /**
     * Each update getter below first gives computer players a chance to move, so computer turns
     * are driven by clients polling for changes rather than by a timer.
     */
    @Override
    public Date getBoardUpdated(int gameID) {
        allowComputerPlayerAction(gameID);
        return super.getBoardUpdated(gameID);
    }

    @Override
    public synchronized Date getGameUpdated(int gameID) {
        allowComputerPlayerAction(gameID);
        return super.getGameUpdated(gameID);
    }

    @Override
    public Date getPlayersUpdated(int gameID) {
        allowComputerPlayerAction(gameID);
        return super.getPlayersUpdated(gameID);
    }

    @Override
    public Date getLastGameStateChange(int gameID) {
        allowComputerPlayerAction(gameID);
        return super.getLastGameStateChange(gameID);
    }

    @Override
    public Date getChatUpdated(int gameID) {
        allowComputerPlayerAction(gameID);
        return super.getChatUpdated(gameID);
    }

    public boolean isComputerPlayerAvailable() {
        return true;
    }

    /**
     * Runs pending computer turns only when no action has been recorded yet or the last one is
     * older than _computerPauseMillis, which spaces computer moves out so humans can follow them.
     */
    private void allowComputerPlayerAction(int gameID) {
        Date nowTime = new Date();
        GameData data = getGameData(gameID);
        if (data.lastPlayerAction == null || data.lastPlayerAction.getTime() < (nowTime.getTime()-_computerPauseMillis)) {
            doComputerPlayerTurns(data);
        }
    }

    /**
     * Lets every non-human player that holds the turn act once. During DISCARDS all players hold
     * the turn, so each computer player discards one card per call.
     */
    private void doComputerPlayerTurns(GameData gameData) {
        for (PlayerState playerState : gameData.players) {
            if (!playerState.isHuman && playerState.hasTurn) {
                computerPlayerAction((CribbageGameData) gameData, playerState);
            }
        }
    }

    /**
     * Chooses and submits one move for a computer player through playerAction, according to the
     * game phase. The waitingForHumans countdown makes the computer skip several eligible polls
     * before dealing, and other moves reset it to the player count minus one.
     */
    private void computerPlayerAction(CribbageGameData gameData, PlayerState player) {
        if (player.isHuman) {
            return;
        }
        int action;
        if (!player.hasTurn) {
            return;
        }
        switch (gameData.gameState) {
            // No move is made here; the countdown only cycles between the player count minus one
            // and zero.
            case GAME_WIN: {
                if (waitingForHumans > 0) {
                    waitingForHumans--;
                } else {
                    waitingForHumans = gameData.players.size() - 1;
                }
            } break;
            case GAME_WAITING:
            case ROUND_BEGIN:
            case TURN_UP:
            case ROUND_ENDED: {
                // Entering from GAME_WAITING arms the countdown; after that each eligible poll
                // decrements it, and the deal happens once it is 0. With two players and the
                // countdown at 1, the first eligible poll in ROUND_BEGIN drops it to 0 and the
                // second deals. DEAL is accepted only in ROUND_BEGIN, so in TURN_UP or ROUND_ENDED
                // the request is refused.
                if (gameData.gameState == GAMESTATE.GAME_WAITING) {
                    waitingForHumans = gameData.players.size();
                }
                else if (waitingForHumans > 0) {
                    waitingForHumans--;
                }
                else {
                    action = ACTION.DEAL.ordinal();
                    playerAction(gameData, player, action, new Integer(0));
                    waitingForHumans = gameData.players.size() - 1;
                }
            } break;
            // In GO_NEXT the player holding the turn has no card that fits, so the computer
            // declares go.
            case GO_NEXT:
            {
                waitingForHumans = gameData.players.size() - 1;
                action = ACTION.GO.ordinal();
                playerAction(gameData, player, action, new Integer(0));
            }
            break;
            case PLAY:
            case GO_GOING: {
                waitingForHumans = gameData.players.size() - 1;
                // play the best score card
                int bestCard = -1;
                // Index of the last card that fits under 31, used when no card wins on score.
                int bestCardStartingPlayer = -1;
                // Starting at 0 means a card that scores nothing is taken only through the tie
                // rule below.
                int bestScore = 0;
                CardStack cards = getCardStack(gameData.gameID, getPlayerHandRow(player));
                // The hand is read as a CardStack, and only the cards it reports face up are
                // tried.
                for (int i = 0; i < cards.size(); i++) {
                    Card card = (Card) cards.get(i);
                    if (card.isFaceUp()) {
                        // The play row is fetched again for each card, so each candidate is scored
                        // alone on top of the current pile.
                        List<Integer> cardRefs = getCards(gameData.gameID, PLAY_ROW);
                        cardRefs.add(getCardRef(card));
                        int count = getCount(cardRefs) - gameData.countOffset;
                        if (count <= 31) {
                            bestCardStartingPlayer = i;
                            // Scores the pile as it would stand after this card; with a count of
                            // 10, a 5 makes 15 for 2 points and beats a 4, which makes 14 for
                            // none.
                            List<CribbageScore> subScores = getPlayScore(gameData, cardRefs);
                            int subScore = 0;
                            for (CribbageScore score : subScores) {
                                subScore += score.getValue();
                            }
                            // A later card with an equal score replaces the current best unless it
                            // makes the count 21, so a card that scores 0 and makes 21 is never
                            // chosen here.
                            if (subScore > bestScore ||
                                (subScore == bestScore && count != 21)) {
                                bestScore = subScore;
                                bestCard = i;
                            }
                        }
                    }
                }
                // If every fitting card scored 0 and made 21, the last of them is played; if no
                // card fits at all, -1 is sent and the move is refused.
                if (bestCard < 0) {
                    bestCard = bestCardStartingPlayer;
                }
                action = ACTION.PLAY.ordinal();
                playerAction(gameData, player, action, new Integer(bestCard));
            } break;
            case DISCARDS: {
                waitingForHumans = gameData.players.size() - 1;
                // discard the best 2-card combination
                int bestCombinedScore = -1;
                List<Integer> bestSubHand = null;
                List<Integer> playerHand = getPlayerHand(gameData.gameID, player);
                // Keeps the four-card subset with the highest hand score; with 6 cards there are
                // 15 subsets to try, and with 5 cards there are 5.
                if (playerHand.size() > PLAY_HAND_SIZE) {
                    for (List<Integer> subHand : getSubsets(playerHand, PLAY_HAND_SIZE)) {
                        // getHandScore reads position 0 as the turn-up card, so the subset is
                        // scored with card ref 1 in that slot and the four chosen cards at
                        // positions 1 to 4.
                        subHand.add(0, 1);
                        List<CribbageScore> scores = getHandScore(subHand, false);
                        int totalScore = 0;
                        for (CribbageScore score : scores) {
                            totalScore += score.getValue();
                        }
                        // The strict comparison keeps the first of several equal scores, in
                        // getSubsets order.
                        if (totalScore > bestCombinedScore) {
                            bestCombinedScore = totalScore;
                            bestSubHand = subHand;
                        }
                    }
                    // The cards outside the best subset; removeAll drops every hand card equal to
                    // any element of that subset.
                    List<Integer> cardsToThrow = new ArrayList<Integer>(playerHand);
                    cardsToThrow.removeAll(bestSubHand);
                    int card = 0;
                    // Only the first of them is discarded now, identified by its index in the
                    // current hand.
                    if (cardsToThrow.size() > 0) {
                        card = playerHand.indexOf(cardsToThrow.get(0));
                    }
                    action = ACTION.DISCARD.ordinal();
                    playerAction(gameData, player, action, new Integer(card));
                }
            } break;
        }
    }

    /**
     * Seven rows: deck, play, crib, and one hand row for each of the four colors.
     */
    @Override
    public int getBoardHeight() {
        return 7;
    }

    /**
     * 52 columns, enough to hold a full deck in the deck row.
     */
    @Override
    public int getBoardWidth() {
        return 52;
    }

    /**
     * Gives the new player the first color no other player in this game uses, which also fixes its
     * hand row. It then resets the score, registers the player and starts the game if the game is
     * still waiting and has reached its minimum player count.
     */
    @Override
    protected void addPlayer(GameData gameData, PlayerState playerState) throws GameException {
        CribbageGameData data = (CribbageGameData) gameData;
        // Locking on the shared colors array makes concurrent joins pick colors one at a time.
        synchronized (colors) {
            playerState.color = null;
            ArrayList<Color> colorPool = new ArrayList<Color>();
            colorPool.addAll(Arrays.asList(colors));
            for (PlayerState ps : data.players) {
                colorPool.remove(ps.color);
            }
            if (playerState.color == null) {
                // remove throws if all four colors are already in use.
                playerState.color = colorPool.remove(0);
            }
        }
        playerState.score = 0;
        try {
            super.addPlayer(data, playerState);
        } catch (GameException ex) {
            throw ex;
        }

        notifyGameChanged(data, false, false, true);

        // Only a game still in GAME_WAITING is started; a join during a running game changes
        // nothing else here.
        if (data.players.size() >= data.minimumPlayers) {
            switch (data.gameState) {
                case GAME_WAITING: {
                    startGame(data);
                } break;
            }
        }
    }

    @Override
    protected void removePlayer(GameData gameData, PlayerState playerState) {
        Color color = playerState.color;
        super.removePlayer(gameData, playerState);
    }

    /**
     * Deals only in ROUND_BEGIN; in any other phase the request is refused.
     */
    private boolean actionDeal(int gameID, PlayerState player) {
        CribbageGameData gameData = (CribbageGameData) games.get(gameID);
        if (gameData.gameState == GAMESTATE.ROUND_BEGIN) {
            dealGame(gameData);
            return true;
        }
        return false;
    }

    /**
     * Accepted only in GO_NEXT, where the player with the turn cannot play. The turn moves on; if
     * the next player cannot play either, that player takes the go point and the game, round or
     * sequence ends. Otherwise the state becomes GO_GOING and that player keeps playing alone.
     */
    private boolean actionGo(int gameID, PlayerState player) {
        CribbageGameData gameData = (CribbageGameData) games.get(gameID);
        if (!gameData.gameState.equals(GAMESTATE.GO_NEXT)) {
            return false;
        }

        playerChat(gameID, player, "Go! (I can't play any more)");

        nextTurn(gameData, player);
        PlayerState nextPlayer = getPlayerWithTurn(gameData);
        if (isUnableToPlay(gameData, nextPlayer)) {
            playerChat(gameID, nextPlayer, "I can't play, either");
            List<Integer> cardRefs = getCards(gameData.gameID, PLAY_ROW);
            // The go point needs a count below 31; for example, a count of 27 gives the next
            // player 1 point.
            int cardSum = getCount(cardRefs) - gameData.countOffset;
            if (addGoPoints(nextPlayer, gameData, cardSum)) {
                doGameWon(gameData);
            } else if (isRoundOver(gameData)) {
                doRoundOver(gameData);
            } else {
                doSequenceOver(nextPlayer, gameData);
            }
        } else {
            gameData.gameState = GAMESTATE.GO_GOING;
        }
        notifyGameChanged(gameData, true, false, true);
        return true;
    }

    /**
     * The parameter is an index into the player's current hand row, and each accepted call moves
     * one card to the crib. Once every hand is down to PLAY_HAND_SIZE the turn-up and play begin;
     * until then only listeners are notified.
     */
    private boolean actionDiscard(int gameID, PlayerState player, Object parameter) {
        List<Integer> playerHand = getPlayerHand(gameID, player);
        CribbageGameData gameData = (CribbageGameData) games.get(gameID);
        if (!gameData.gameState.equals(GAMESTATE.DISCARDS)) {
            return false;
        }
        if (playerHand.size() <= PLAY_HAND_SIZE) {
            return false;
        }
        // A negative index makes remove throw, which playerAction turns into a refused move.
        int card = (Integer) parameter;
        if (card >= playerHand.size()) {
            return false;
        }
        Integer cardRef = playerHand.remove(card);
        // The hand row is rewritten left-aligned, so the indexes of later cards shift down by one.
        setPlayerHand(gameID, player, playerHand);

        List<Integer> cribCards = getCards(gameID, CRIB_ROW);
        cribCards.add(cardRef);
        setCards(gameID, CRIB_ROW, cribCards);

        boolean waiting = false;
        // Every hand is checked, because players discard in any order while all of them hold the
        // turn.
        for (int i = 0; i < gameData.players.size();i++) {
            waiting |= getPlayerHand(gameID, gameData.players.get(i)).size() > PLAY_HAND_SIZE;
        }
        if (!waiting) {
            startRound(gameData);
        } else {
            notifyGameChanged(gameData, true, true, true);
        }
        return true;
    }

    /**
     * Plays the card at the given hand index onto the pile, announces the count, scores it and
     * decides what follows. The outcome is a win, the end of the round with a last-card point, a
     * reset at 31, continued solo play in GO_GOING, or passing the turn and switching to GO_NEXT
     * if the next player is stuck.
     */
    private boolean actionPlay(int gameID, PlayerState player, Object parameter) {
        List<Integer> playerHand = getPlayerHand(gameID, player);
        CribbageGameData gameData = (CribbageGameData) games.get(gameID);
        if (!gameData.gameState.equals(GAMESTATE.PLAY) && !gameData.gameState.equals(GAMESTATE.GO_GOING)) {
            return false;
        }
        int availableCardCount = getRemainingCardCount(playerHand);
        if (availableCardCount < 1) {
            return false;
        }
        int card = (Integer) parameter;
        if (card >= playerHand.size()) {
            return false;
        }
        Integer cardRef = playerHand.get(card);
        // Played cards stay in the hand row with their ref negated, so a negative entry means the
        // card was already played.
        if (cardRef < 0) {
            return false;
        }
        List<Integer> cardRefs = getCards(gameID, PLAY_ROW);
        int cardSum = getCount(cardRefs) - gameData.countOffset;
        // For example, a count of 25 plus a card counting 10 gives 35, so the card is refused and
        // the hand is unchanged.
        if (cardSum + getCard(cardRef).getCribbageCountValue() > 31) {
            return false;
        }
        // Negating rather than removing keeps the card at the same index, so later indexes stay
        // valid, and the card is still scored at round end because getCard drops the sign.
        playerHand.set(card, -cardRef);
        setPlayerHand(gameID, player, playerHand);
        cardRefs.add(cardRef);
        setCards(gameID, PLAY_ROW, cardRefs);

        cardSum = getCount(cardRefs) - gameData.countOffset;
        playerChat(gameID, player, String.valueOf(cardSum));

        if (getRemainingCardCount(playerHand) == 0) {
        }

        // Scores only the cards played since the last reset; see getPlayScore.
        List<CribbageScore> subScores = getPlayScore(gameData, cardRefs);
        for (CribbageScore score : subScores) {
            playerChat(gameID, player, score.toString());
            player.score += score.getValue();
        }

        // Order matters: a win is checked first, then the end of the round, then a count of
        // exactly 31.
        if (isGameWon(gameData)) {
            doGameWon(gameData);
        } else if (isRoundOver(gameData)) {
            // The last card of the round earns the go point unless it made 31, whose 2 points
            // getPlayScore already gave.
            if (addGoPoints(player, gameData, cardSum)) {
                doGameWon(gameData);
                return true;
            } else {
                doRoundOver(gameData);
            }
        }
        else if (getCount(getCards(gameData.gameID, PLAY_ROW)) - gameData.countOffset == 31) {
            if (addGoPoints(player, gameData, cardSum)) {
                doGameWon(gameData);
                return true;
            } else {
                doSequenceOver(player, gameData);
            }
        } else if (gameData.gameState == GAMESTATE.GO_GOING) {
            if (isUnableToPlay(gameData, player)) {
                if (addGoPoints(player, gameData, cardSum)) {
                    doGameWon(gameData);
                    return true;
                } else {
                    doSequenceOver(player, gameData);
                }
            }
        } else {
            // Normal play: pass the turn, and if the next player has no card that fits, move to
            // GO_NEXT so that player must declare go.
            nextTurn(gameData, player);
            if (isUnableToPlay(gameData, getPlayerWithTurn(gameData))) {
                gameData.gameState = GAMESTATE.GO_NEXT;
            }
        }
        notifyGameChanged(gameData, true, true, true);
        return true;
    }

    /**
     * Adds one point for the last card when the count is below 31 (a count of 31 is scored by
     * getPlayScore) and returns whether anyone has now won.
     */
    private boolean addGoPoints(PlayerState playerState, CribbageGameData gameData, int cardSum) {
        if (cardSum < 31) {
            playerState.score += 1;
            playerChat(gameData.gameID, playerState, "One for the Go (last card).");
        }
        return isGameWon(gameData);
    }

    /**
     * Starts a new count: the whole play row's count becomes the offset, so the running count is
     * 0, and the turn goes on from playerState. If the player who then holds the turn cannot play,
     * for example because their hand is used up, the state becomes GO_NEXT.
     */
    private void doSequenceOver(PlayerState playerState, CribbageGameData gameData) {
        gameData.countOffset = getCount(getCards(gameData.gameID, PLAY_ROW));
        gameData.gameState = GAMESTATE.PLAY;
        playerChat(gameData.gameID, playerState, "New Count. Your turn.");
        nextTurn(gameData, playerState);
        if (isUnableToPlay(gameData, getPlayerWithTurn(gameData))) {
            gameData.gameState = GAMESTATE.GO_NEXT;
        }
    }

    /**
     * Scores the show for two players: the non-dealer (index 1 - dealer) first, then the dealer's
     * hand and crib. A win is checked after each side, so a non-dealer who reaches 121 ends the
     * game before the dealer counts. Otherwise it reports who leads and starts the next round with
     * the next dealer.
     */
    private void doRoundOver(CribbageGameData gameData) {
        gameData.gameState = GAMESTATE.ROUND_ENDED;

        playerChat(gameData.gameID, gameData.players.get(gameData.dealer), "Time to peg the hands and crib");

        // Reset here; startRound sets the real offset once the next turn-up is drawn.
        gameData.countOffset = 0;
        PlayerState nonDealer = gameData.players.get(1 - gameData.dealer);
        // The hand row still holds all four cards, with the played ones negated, and getCard
        // ignores the sign, so the whole hand is scored together with the turn-up.
        List<CribbageScore> nonDealerScores = getHandScore(gameData, nonDealer);
        int nonDealerScoreValue = 0;
        if (nonDealerScores.size() == 0) {
            playerChat(gameData.gameID, nonDealer, "I have nothing");
        } else {
            for (CribbageScore score : nonDealerScores) {
                playerChat(gameData.gameID, nonDealer, score.toString());
                nonDealerScoreValue += score.getValue();
            }
            playerChat(gameData.gameID, nonDealer, "I pegged " + nonDealerScoreValue + " points");
            nonDealer.score += nonDealerScoreValue;
            // The same variable is then reused to total the dealer's hand and crib.
            nonDealerScoreValue = 0;
        }

        if (isGameWon(gameData)) {
            doGameWon(gameData);
        } else {
            PlayerState dealer = gameData.players.get(gameData.dealer);
            nonDealerScores = getHandScore(gameData, dealer);
            if (nonDealerScores.size() == 0) {
                playerChat(gameData.gameID, dealer, "I have nothing in my hand");
            } else {
                for (CribbageScore score : nonDealerScores) {
                    playerChat(gameData.gameID, dealer, score.toString());
                    nonDealerScoreValue += score.getValue();
                }
            }
            // The crib is scored from the crib row with the same turn-up, and a four-card flush
            // does not count for it.
            nonDealerScores = getHandScore(gameData, dealer, true);
            if (nonDealerScores.size() == 0) {
                playerChat(gameData.gameID, dealer, "I have nothing in my crib");
            } else {
                for (CribbageScore score : nonDealerScores) {
                    playerChat(gameData.gameID, dealer, "Crib: " + score.toString());
                    nonDealerScoreValue += score.getValue();
                }
            }
            if (nonDealerScoreValue > 0) {
                playerChat(gameData.gameID, dealer, "I pegged " + nonDealerScoreValue + " points");
                dealer.score += nonDealerScoreValue;
                nonDealerScoreValue = 0;
            }

            if (isGameWon(gameData)) {
                doGameWon(gameData);
            } else {
                if (nonDealer.score < dealer.score) {
                    playerChat(gameData.gameID, dealer, "I'm winning so far");
                } else if (nonDealer.score > dealer.score) {
                    playerChat(gameData.gameID, dealer, "You're winning so far");
                } else {
                    playerChat(gameData.gameID, dealer, "We're tied!");
                }

                startGame(gameData);
            }
        }
    }

    /**
     * Ends the game: clears every turn so that no player, human or computer, can act, then
     * announces each player with 121 points or more.
     */
    private void doGameWon(CribbageGameData gameData) {
        gameData.gameState = GAMESTATE.GAME_WIN;
        for (PlayerState playerState : gameData.players) {
            playerState.hasTurn = false;
            if (playerState.score >= 121) {
                playerChat(gameData.gameID, playerState, "I Win!");
            }
        }
        notifyGameChanged(gameData, true, true, true);
    }

    /**
     * Counts positive refs only; played cards (negative) are excluded, so the result is the number
     * of cards still to play.
     */
    private int getRemainingCardCount(List<Integer> cards) {
        int count = 0;
        for (Integer ref : cards) {
            if (ref > 0) {
                count++;
            }
        }
        return count;
    }

    public boolean isGameWon(CribbageGameData gameData) {
        PlayerState winner = getGameWinner(gameData);
        return winner != null;
    }

    /**
     * Returns the first player in list order with at least 121 points, or null if there is none.
     */
    public PlayerState getGameWinner(CribbageGameData gameData) {
        for (PlayerState ps : gameData.players) {
            if (ps.score >= 121) {
                return ps;
            }
        }
        return null;
    }

    /**
     * The round is over when no hand has any positive ref left.
     */
    private boolean isRoundOver(CribbageGameData gameData) {
        for (PlayerState ps : gameData.players) {
            List<Integer> cards = getPlayerHand(gameData.gameID, ps);
            if (getRemainingCardCount(cards) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the count is already 31 or more, or when no unplayed card fits; an empty or fully
     * played hand also gives true. For example, at a count of 24 a hand holding an 8 and a 10
     * cannot play.
     */
    private boolean isUnableToPlay(CribbageGameData gameData, PlayerState player) {
        // Get the current count
        List<Integer> cardRefs = getCards(gameData.gameID, PLAY_ROW);
        int cardSum = getCount(cardRefs) - gameData.countOffset;
        if (cardSum >= 31) {
            return true;
        }

        // Are there any cards we can play
        List<Integer> cards = getPlayerHand(gameData.gameID, player);
        // getCards skips negative refs, so only unplayed cards are tried.
        List<CribbageCard> handCards = getCards(cards);
        for (CribbageCard card : handCards) {
            if (card.getCribbageCountValue() + cardSum <= 31) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called once all discards are done. Draws the top deck card as the turn-up, scores it for the
     * dealer, then opens play.
     */
    private void startRound(CribbageGameData gameData) {
        gameData.gameState = GAMESTATE.TURN_UP;
        PlayerState dealer = gameData.players.get(gameData.dealer);
        // Only the dealer holds the turn while the turn-up is handled.
        for (int i = 0; i < gameData.players.size(); i++) {
            gameData.players.get(i).hasTurn = false;
        }
        dealer.hasTurn = true;
        List<Integer> deckCards = getCards(gameData.gameID, DECK_ROW);
        int cardRef = deckCards.remove(0);
        // Deck refs can carry a negative sign from cards gathered back from hand rows; it is
        // dropped so the play row holds a positive ref.
        if (cardRef < 0) {
            cardRef = -cardRef;
        }
        // gatherDeck cleared the play row, so the turn-up lands at index 0, where hand scoring and
        // gatherDeck expect it.
        List<Integer> playCards = getCards(gameData.gameID, PLAY_ROW);
        playCards.add(cardRef);
        setCards(gameData.gameID, DECK_ROW, deckCards);
        setCards(gameData.gameID, PLAY_ROW, playCards);
        // The offset equals the turn-up's count, so the first count of play starts at 0.
        gameData.countOffset = getCount(playCards);

        // A turned-up card of value 11 gives the dealer 2 points.
        if (getCard(cardRef).getValue() == 11) {
            // receive 2-for Nibs
            CribbageScore score = new CribbageScore("Two for His Heels (Nibs)", 2, new Card[]{getCard(cardRef)});
            playerChat(gameData.gameID, dealer, score.toString());
            dealer.score += score.getValue();
        }

        List<CribbageScore> subScores = getPlayScore(gameData, playCards);
        for (CribbageScore score : subScores) {
            playerChat(gameData.gameID, dealer, score.toString());
            dealer.score += score.getValue();
        }

        // Turn-up points can win the game; otherwise play opens through nextTurn from the dealer.
        if (isGameWon(gameData)) {
            doGameWon(gameData);
        } else {
            gameData.gameState = GAMESTATE.PLAY;
            nextTurn(gameData, dealer);
            notifyGameChanged(gameData, true, true, true);
        }
    }

    /**
     * Decodes a ref as value plus 100 times suit, ignoring the sign: 305 and -305 both give suit
     * 3, value 5. The card is built face up.
     */
    public static CribbageCard getCard(Integer cardRef) {
        int ref = cardRef;
        if (cardRef < 0) {
            ref = -cardRef;
        }
        int cardValue = ref % 100;
        int cardSuit = (ref - cardValue) / 100;
        return new CribbageCard(cardSuit, cardValue, true);
    }

    /**
     * Inverse of getCard: a card of value 5 in suit 3 gives 305.
     */
    private static Integer getCardRef(Card card) {
        return card.getValue() + 100 * card.getSuit();
    }

    /**
     * Scores the play pile, counting only the cards since the last reset. It walks i back from the
     * end while the prefix count exceeds countOffset, so it stops at the prefix whose count equals
     * the offset. For example, a pile [5, 10, 5] with offset 5 (the turn-up) stops at i = 1 and
     * scores [10, 5], a count of 15, for 2 points.
     */
    private List<CribbageScore> getPlayScore(CribbageGameData gameData, List<Integer> cardRefs) {
        List<Integer> currentCardRefs = new ArrayList<Integer>(cardRefs);
        int i = currentCardRefs.size();
        while (i > 0 && getCount(currentCardRefs.subList(0, i)) > gameData.countOffset) {
            i--;
        }
        return getPlayScore(currentCardRefs.subList(i, currentCardRefs.size()), gameData.gameState == GAMESTATE.GO_GOING);
    }

    /**
     * Scores the cards of one count, oldest first: 2 points for reaching exactly 15 or 31,
     * matching values among the newest cards, and the longest run that ends with the newest card.
     */
    public static List<CribbageScore> getPlayScore(List<Integer> cardRefs, boolean isGoGoing) {
        List<CribbageScore> scores = new ArrayList<CribbageScore>();
        int cardCountValue = getCount(cardRefs);
        if (cardCountValue == 15) {
            scores.add(new CribbageScore("Fifteen-Two", 2, cardRefs));
        } else if (cardCountValue == 31) {
            scores.add(new CribbageScore("Thirty-one", 2, cardRefs));
        }

        // Matches are checked backwards from the newest card, and a longer match replaces a
        // shorter one, so four alike score 12 rather than 12 plus 6 plus 2.
        if (cardRefs.size() > 1) {
            Card subCard1 = getCard(cardRefs.get(cardRefs.size() - 1));
            int subValue = subCard1.getValue();
            Card subCard2 = getCard(cardRefs.get(cardRefs.size() - 2));
            CribbageScore subScore = null;
            if (subValue == subCard2.getValue()) {
                subScore = new CribbageScore("Pair", 2, new Card[]{subCard1, subCard2});
                if (cardRefs.size() > 2) {
                    Card subCard3 = getCard(cardRefs.get(cardRefs.size() - 3));
                    if (subValue == subCard3.getValue()) {
                        subScore = new CribbageScore("Pair Royal (3-of-a-kind)", 6, new Card[]{subCard1, subCard2, subCard3});
                        if (cardRefs.size() > 3) {
                            Card subCard4 = getCard(cardRefs.get(cardRefs.size() - 4));
                            if (subValue == subCard4.getValue()) {
                                subScore = new CribbageScore("Double Pair Royal (4-of-a-kind)", 12, new Card[]{subCard1, subCard2, subCard3, subCard4});
                            }
                        }
                    }
                }
            }
            if (subScore != null) {
                scores.add(subScore);
            }
        }

        // Tries suffixes from longest to shortest. Each suffix is sorted with Card's natural
        // ordering and counts as a run if its values rise by 1 at each step, and the first run
        // found with 3 or more cards scores its length. main expects [301, 9, 13, 12, 311] to
        // score 3, from its last three values 13, 12 and 11.
        if (cardRefs.size() >= 3) {
            List<CribbageCard> cards = getCards(cardRefs);
            int runCount = 0;
            CribbageCard[] runCards = null;
            for (int i = 0; i < cards.size() - 2; i++) {
                List<Card> currentCards = new ArrayList<Card>(cards.subList(i, cards.size()));
                Collections.sort(currentCards);
                boolean hasRun = true;
                int value = currentCards.get(0).getValue();
                for (int j = 1; j < currentCards.size(); j++) {
                    if (currentCards.get(j).getValue() != value + 1) {
                        hasRun = false;
                        break;
                    } else {
                        value++;
                    }
                }
                if (hasRun) {
                    runCount = currentCards.size();
                    runCards = currentCards.toArray(new CribbageCard[0]);
                    break;
                }
            }
            if (runCount >= 3) {
                scores.add(new CribbageScore("Run of " + runCount, runCount, runCards));
            }
        }
        return scores;
    }

    private List<CribbageScore> getHandScore(CribbageGameData gameData, PlayerState player) {
        return getHandScore(gameData, player, false);
    }

    /**
     * Builds the five-ref list that getHandScore needs: the turn-up (play row index 0) first, then
     * the four cards of the player's hand row or, for the crib, of the crib row.
     */
    private List<CribbageScore> getHandScore(CribbageGameData gameData, PlayerState player, boolean isCribHand) {
        List<Integer> cardRefs;
        if (isCribHand) {
            cardRefs = getCards(gameData.gameID, CRIB_ROW);
        } else {
            cardRefs = getPlayerHand(gameData.gameID, player);
        }

        List<Integer> combinedHand = new ArrayList<Integer>(cardRefs);
        combinedHand.add(0, getCards(gameData.gameID, PLAY_ROW).get(0));

        return getHandScore(combinedHand, isCribHand);
    }

    /**
     * Scores a show hand in which index 0 is the turn-up and indexes 1 to 4 are the hand; fewer
     * than five refs make get throw. It adds His Nob, 2 points for each subset of 2 to 5 cards
     * counting 15, pairs, runs and a flush.
     */
    private static List<CribbageScore> getHandScore(List<Integer> cardRefs, boolean isCribHand) {
        List<CribbageScore> scores = new ArrayList<CribbageScore>();
        Card playCard = getCard(cardRefs.get(0));
        Card playerCard1 = getCard(cardRefs.get(1));
        Card playerCard2 = getCard(cardRefs.get(2));
        Card playerCard3 = getCard(cardRefs.get(3));
        Card playerCard4 = getCard(cardRefs.get(4));

        // One point for a hand card of value 11 in the turn-up's suit; this is skipped when the
        // turn-up itself has value 11, which startRound already scored for the dealer.
        if (playCard.getValue() != 11) {
            for (int i = 1; i < cardRefs.size(); i++) {
                Card card = getCard(cardRefs.get(i));
                if (card.getValue() == 11 && card.getSuit() == playCard.getSuit()) {
                    scores.add(new CribbageScore("One for His Nob", 1, new Card[]{card}));
                    break;
                }
            }
        }

        int count15 = 0;
        // iterate thru all sizes of hand
        for (int subSize = 5; subSize >= 2; subSize--) {
            List<List<Integer>> subSums = getSubsets(cardRefs, subSize);
            for (List<Integer> subset : subSums) {
                int cardCount = getCount(subset);
                if (cardCount == 15) {
                    count15++;
                }
            }
        }
        if (count15 == 1) {
            scores.add(new CribbageScore("Fifteen-Two", 2));
        } else if (count15 > 1) {
            scores.add(new CribbageScore("Fifteen-Two (" + count15 + " ways)", 2 * count15));
        }

        scores.addAll(getPairScores(cardRefs));
        scores.addAll(getRunScores(cardRefs));

        // A flush needs all four hand cards in one suit: 5 points if the turn-up matches as well,
        // otherwise 4. For the crib only the five-card flush counts.
        int suit = playerCard1.getSuit();
        if (suit == playerCard2.getSuit() && suit == playerCard3.getSuit() && suit == playerCard4.getSuit()) {
            if (suit == playCard.getSuit()) {
                scores.add(new CribbageScore("Flush", 5, new Card[]{playCard, playerCard1, playerCard2, playerCard3, playerCard4}));
            } else if (!isCribHand) {
                scores.add(new CribbageScore("Flush", 4, new Card[]{playerCard1, playerCard2, playerCard3, playerCard4}));
            }
        }

        return scores;
    }

    /**
     * Looks for runs from the largest subset size down to 3 and stops after the first size that
     * has any. Every run of that size scores, so a duplicated value gives several runs; for
     * example, values 1, 2, 3, 3 give two runs of 3, for 6 points.
     */
    private static List<CribbageScore> getRunScores(List<Integer> cardRefs) {
        List<Card> cards = new ArrayList<Card>();
        for (Integer ref : cardRefs) {
            cards.add(getCard(ref));
        }
        List<CribbageScore> scores = new ArrayList<CribbageScore>();
        for (int subSize = cards.size(); subSize >= 3; subSize--) {
            List<List<Card>> subSets = getSubsets(cards, subSize);
            int runCount = -1;
            for (List<Card> subSet : subSets) {
                List<Card> currentCards = new ArrayList<Card>(subSet);
                Collections.sort(currentCards);
                boolean hasRun = true;
                int value = currentCards.get(0).getValue();
                for (int j = 1; j < currentCards.size(); j++) {
                    if (currentCards.get(j).getValue() != value + 1) {
                        hasRun = false;
                        break;
                    } else {
                        value++;
                    }
                }
                if (hasRun) {
                    runCount = subSet.size();
                    scores.add(new CribbageScore("Run of " + runCount, runCount, currentCards.toArray(new Card[0])));
                }
            }
            if (runCount > 0) {
                break;
            }
        }
        return scores;
    }

    /**
     * Scores the largest set of equal values first. A four of a kind ends the search; otherwise
     * the first three of a kind is scored and pairs of its value are skipped, so 7, 7, 7 scores 6
     * rather than 6 plus three pairs. Every other pair scores 2.
     */
    private static List<CribbageScore> getPairScores(List<Integer> cardRefs) {
        List<Card> cards = new ArrayList<Card>();
        for (Integer ref : cardRefs) {
            cards.add(getCard(ref));
        }
        List<CribbageScore> scores = new ArrayList<CribbageScore>();

        // -100 means no match. It is also the value left after a loop that finds nothing, so in
        // that case the pair filter below excludes no value.
        int lastValue = -100;
        List<List<Card>> cardSums = getSubsets(cards, 4);
        for (List<Card> list : cardSums) {
            int value = list.get(0).getValue();
            lastValue = value;
            for (int i = 1; i < list.size(); i++) {
                if (value != list.get(i).getValue()) {
                    lastValue = -100;
                    break;
                }
            }
            if (lastValue != -100) {
                scores.add(new CribbageScore("Double Pair Royal (4-of-a-kind)", 12, list.toArray(new Card[0])));
                // don't bother looking for shorter sets
                break;
            }
        }

        // if we already found a 4-of-a-kind, no need to look for lower sets
        if (lastValue == -100) {
            cardSums = getSubsets(cards, 3);
            for (List<Card> list : cardSums) {
                int value = list.get(0).getValue();
                lastValue = value;
                for (int i = 1; i < list.size(); i++) {
                    if (value != list.get(i).getValue()) {
                        lastValue = -100;
                        break;
                    }
                }
                if (lastValue != -100) {
                    scores.add(new CribbageScore("Pair Royal (3-of-a-kind)", 6, list.toArray(new Card[0])));
                    // don't bother looking for shorter sets
                    break;
                }
            }

            // if we already found a 3-of-a-kind, don't look for a double in same value
            cardSums = getSubsets(cards, 2);
            for (List<Card> list : cardSums) {
                int value = list.get(0).getValue();
                if (value == list.get(1).getValue() && value != lastValue) {
                    scores.add(new CribbageScore("Pair", 2, list.toArray(new Card[0])));
                }
            }
        }

        return scores;
    }

    /**
     * Returns every combination of size elements, keeping the input order and listing combinations
     * in lexicographic order of index, as main's test of 5 choose 3 shows. A size of 0, or a size
     * larger than the list, gives an empty result.
     */
    static <T> List<List<T>> getSubsets(List<T> objects, int size) {
        List<List<T>> cardSums = new ArrayList<List<T>>();

        int[] currentSet = new int[size];
        for (int i = 0; i < currentSet.length; i++) {
            currentSet[i] = 0;
        }
        cardSums.addAll(getSubsets(currentSet,0, objects, size));

        return cardSums;
    }

    /**
     * Recursive step in which currentSet holds the chosen indexes. The index at this level starts
     * one past the previous level's index and counts up, and at the last level each position adds
     * one list. For 5 elements and size 3, with level 0 at index 0 and level 1 at index 1, it adds
     * [0,1,2], [0,1,3] and [0,1,4] before level 1 moves on.
     */
    private static <T> Collection<? extends List<T>> getSubsets(int[] currentSet, int level, List<T> objects, int size) {
        List<List<T>> lists = new ArrayList<List<T>>();
        // Past the last level nothing more is chosen, which ends the recursion after the call made
        // at level size - 1.
        if (level >= currentSet.length) {
            return lists;
        }
        // set the last value
        if (level > 0) {
            int nextValue = currentSet[level - 1] + 1;
            // No index is left after the previous one, so this branch adds nothing.
            if (nextValue > objects.size() - 1) {
                return lists;
            } else {
                currentSet[level] = nextValue;
            }
        } else {
            currentSet[level] = 0;
        }

        // iterate
        while (currentSet[level] < objects.size()) {
            if (level == size - 1) {
                // if we satisfied the desired size, add current set
                List<T> list = new ArrayList<T>(size);
                for (int i = 0; i < size; i++) {
                    list.add(objects.get(currentSet[i]));
                }
                lists.add(list);
            }
            // look for the next items adding to our current set
            lists.addAll(getSubsets(currentSet, level + 1, objects, size));
            currentSet[level]++;
        }
        return lists;
    }

    /**
     * Sums count values, with face cards as 10 and the sign of each ref ignored; for example, 305,
     * -210 and 13 give 5 + 10 + 10 = 25.
     */
    private static int getCount(List<Integer> cardRefs) {
        int count = 0;
        for (Integer ref : cardRefs) {
            count += getCard(ref).getCribbageCountValue();
        }
        return count;
    }

    /**
     * Skips negative refs, which in a hand row are the played cards.
     */
    public static ArrayList<CribbageCard> getCards(List<Integer> cardRefs) {
        ArrayList<CribbageCard> cards = new ArrayList<CribbageCard>();
        for (int ref : cardRefs) {
            if (ref >= 0) {
                cards.add(getCard(ref));
            }
        }
        return cards;
    }

    public List<Integer> getPlayerHand(int gameID, PlayerState player) {
        return getCards(gameID, getPlayerHandRow(player));
    }

    private void setPlayerHand(int gameID, PlayerState player, List<Integer> playerHand) {
        setCards(gameID, getPlayerHandRow(player), playerHand);
    }

    public CardStack getCardStack(int gameID, int row) {
        BoardState boardState = getBoardState(gameID);
        return boardState.getCards(row);
    }

    public void setCardStack(int gameID, int row, CardStack cards) {
        getBoardState(gameID).setCards(row, cards);
    }

    /**
     * Reads the row across the whole board width, so refs come back in column order with empty
     * slots dropped.
     */
    public List<Integer> getCards(int gameID, int row) {
        List<Integer> cardRefs = new ArrayList<Integer>();
        for (int x = 0; x < getBoardState(gameID).width; x++) {
            int cardRef = getBoardState(gameID).get(x, row);
            if (cardRef != 0) { // 0 marks an empty slot
                cardRefs.add(cardRef);
            }
        }
        return cardRefs;
    }

    /**
     * Writes the list left-aligned from column 0 and clears every column after it; a null list
     * clears the row, and entries beyond the board width are not written.
     */
    private void setCards(int gameID, int row, List<Integer> list) {
        for (int x = 0; x < getBoardState(gameID).width; x++) {
            if (list != null && x < list.size()) {
                getBoardState(gameID).set(x, row, list.get(x));
            } else {
                getBoardState(gameID).set(x, row, 0);
            }
        }
    }

    /**
     * The hand row is PLAYER1_ROW plus the player's color index; for example, the second color
     * gives row 4.
     */
    public int getPlayerHandRow(PlayerState player) {
        return PLAYER1_ROW + Arrays.asList(colors).indexOf(player.color);
    }

    /**
     * Board listeners are told when either play or deal changed; player listeners are told only
     * when that flag is set.
     */
    private void notifyGameChanged(CribbageGameData data, boolean isPlayDirty, boolean isDealDirty, boolean isPlayerDirty) {
        if (isPlayDirty || isDealDirty) {
            boardUpdated(data.gameID);
        }
        if (isPlayerDirty) {
            playersUpdated(data.gameID);
        }
    }

    /**
     * Starts a round: rotates the dealer, gives the turn to the dealer alone and waits in
     * ROUND_BEGIN for the DEAL action.
     */
    private void startGame(GameData gameData) {
        CribbageGameData data = (CribbageGameData) gameData;
        setNextDealer(data);
        PlayerState dealer = data.players.get(data.dealer);
        for (int i = 0; i < data.players.size(); i++) {
            data.players.get(i).hasTurn = false;
        }
        dealer.hasTurn = true;
        data.gameState = GAMESTATE.ROUND_BEGIN;
        playerChat(data.gameID, dealer, "I'll deal now.");
        notifyGameChanged(data, true, true, true);
    }

    /**
     * Handles DEAL: collects every card into the deck row, shuffles, deals six to each player,
     * then gives all players the turn so discards can come in any order.
     */
    private void dealGame(CribbageGameData gameData) {
        gatherDeck(gameData);
        shuffleDeck(gameData);
        dealHands(gameData);
        for (int i = 0; i < gameData.players.size(); i++) {
            gameData.players.get(i).hasTurn = true;
        }
        gameData.gameState = GAMESTATE.DISCARDS;
        playerChat(gameData.gameID, gameData.players.get(gameData.dealer), "First, discard 2 for my crib hand");
        notifyGameChanged(gameData, true, true, true);
    }

    /**
     * The dealer starts at 0 and is rotated before each round, so with two players the dealers go
     * 1, 0, 1 and so on. A negative dealer is reset to 0.
     */
    private int setNextDealer(CribbageGameData gameData) {
        if (gameData.dealer < 0) {
            gameData.dealer = 0;
        } else {
            gameData.dealer = (gameData.dealer + 1) % gameData.players.size();
        }
        return gameData.dealer;
    }

    /**
     * Shuffles by copying the deck row into a CardDeck and writing its stack back.
     */
    private void shuffleDeck(CribbageGameData gameData) {
        CardDeck deck = new CardDeck(getCardStack(gameData.gameID, DECK_ROW));
        deck.shuffle();
        setCardStack(gameData.gameID, DECK_ROW, deck.toStack());
    }

    /**
     * Returns the crib, the turn-up and the hand cards to the deck row and clears those rows.
     * Cards played during the round sit both in the play row and, negated, in hand rows; only play
     * row index 0, the turn-up, is taken from the play row, so each card comes back once, with
     * played ones still negative.
     */
    private void gatherDeck(CribbageGameData gameData) {
        List<Integer> deckCards = getCards(gameData.gameID, DECK_ROW);
        List<Integer> cribCards = getCards(gameData.gameID, CRIB_ROW);
        deckCards.addAll(cribCards);
        cribCards.clear();
        setCards(gameData.gameID, CRIB_ROW, cribCards);
        List<Integer> playCards = getCards(gameData.gameID, PLAY_ROW);
        if (playCards.size() > 0) {
            deckCards.add(playCards.get(0));
        }
        playCards.clear();
        setCards(gameData.gameID, PLAY_ROW, playCards);
        for (int i = 0; i < gameData.players.size(); i++) {
            int playerHandRow = getPlayerHandRow(gameData.players.get(i));
            List<Integer> playerCards = getCards(gameData.gameID, playerHandRow);
            deckCards.addAll(playerCards);
            playerCards.clear();
            setCards(gameData.gameID, playerHandRow, playerCards);
        }
        setCards(gameData.gameID, DECK_ROW, deckCards);
    }

    /**
     * Deals one card to each player in turn for six rounds, rewriting the deck row after each draw
     * so it always matches what is left; with two players this takes 12 cards from the top.
     */
    private void dealHands(CribbageGameData gameData) {
        List<Integer> deckCards = getCards(gameData.gameID, DECK_ROW);
        for (int i = 0; i < DEALT_HAND_SIZE; i++) {
            for (int p = 0; p < gameData.players.size(); p++) {
                int value = deckCards.remove(0);
                setCards(gameData.gameID, DECK_ROW, deckCards);
                // Gathered cards can be negated; the hand stores positive refs so that no dealt
                // card starts out marked as played.
                if (value < 0) {
                    value = -value;
                }
                int playerHandRow = getPlayerHandRow(gameData.players.get(p));
                List<Integer> playerCards = getCards(gameData.gameID, playerHandRow);
                playerCards.add(value);
                setCards(gameData.gameID, playerHandRow, playerCards);
            }
        }
    }

    /**
     * Builds a fresh game: a 52 by 7 board of zeros with a full deck in the deck row, and exactly
     * two players allowed, which the 1 - dealer indexing in doRoundOver depends on.
     */
    @Override
    public GameData newGameData(int gameID) {
        CribbageGameData boardGame = new CribbageGameData(gameID);
        boardGame.boardState = new BoardState(getBoardWidth(), getBoardHeight());
        for (int x = 0; x < boardGame.boardState.width; x++) {
            for (int y = 0; y < boardGame.boardState.height; y++) {
                boardGame.boardState.set(x, y, 0);
            }
        }
        CardDeck deck = new CardDeck();
        boardGame.boardState.setCards(DECK_ROW, deck.toStack());
        boardGame.minimumPlayers = 2;
        boardGame.maximumPlayers = 2;
        return boardGame;
    }

    // TEST
    public static void main(String[] args) {

        // subsets test
        List<Integer> testList = Arrays.asList(5, 4, 3, 2, 1);
        // The expected subsets of 3 from five elements, in getSubsets order: earlier elements stay
        // fixed while later ones advance.
        List<List<Integer>> expected = new ArrayList<List<Integer>>();
        expected.add(Arrays.asList(5, 4, 3));
        expected.add(Arrays.asList(5, 4, 2));
        expected.add(Arrays.asList(5, 4, 1));
        expected.add(Arrays.asList(5, 3, 2));
        expected.add(Arrays.asList(5, 3, 1));
        expected.add(Arrays.asList(5, 2, 1));
        expected.add(Arrays.asList(4, 3, 2));
        expected.add(Arrays.asList(4, 3, 1));
        expected.add(Arrays.asList(4, 2, 1));
        expected.add(Arrays.asList(3, 2, 1));
        List<List<Integer>> actual = getSubsets(testList, 3);
        if (actual.equals(expected)) {
            System.out.println("PASSED subset test");
        } else {
            System.out.println("FAILED subset test");
            System.out.println(actual);
        }


        // simple review of some test cases
        checkScore(16, Arrays.asList(205, 304, 5, 210, 106));
        checkScore(13, Arrays.asList(201, 211, 303, 103, 302));
        checkScore(6, Arrays.asList(201, 3, 303, 304, 204));
        // Refs decode as value plus 100 times suit: the turn-up is a 5, followed by a value 11 of
        // the same suit and three more fives, giving 16 for fifteens, 12 for four of a kind and 1
        // for His Nob.
        checkScore(29, Arrays.asList(5, 11, 305, 205, 105));
        checkScore(13, Arrays.asList(201, 101, 106, 7, 308));
        checkScore(5, Arrays.asList(301, 10, 4, 311, 3));

        checkPlayScore(3, Arrays.asList(301, 9, 13, 12, 311));
        // Values 1, 9 and 5 count 15, which gives Fifteen-Two.
        checkPlayScore(2, Arrays.asList(301, 9, 5));
    }

    /**
     * Runs the static hand scorer on a five-ref hand (turn-up first) and prints PASSED or FAILED,
     * listing each score on failure.
     */
    private static void checkScore(int expectedScore, List<Integer> testHand) {
        List<CribbageScore> scores = getHandScore(testHand, false);
        int sum = 0;
        for (CribbageScore score : scores) {
            sum += score.getValue();
        }
        if (sum != expectedScore) {
            System.out.println("Hand FAILED " + sum + "(" + testHand + ") != " + expectedScore);
            for (CribbageScore score : scores) {
                System.out.println(score + ":" + score.getValue());
            }
        } else {
            System.out.println("Hand PASSED " + sum + "(" + testHand + ")");
        }
    }

    /**
     * Same check for the static play scorer, treating the whole list as one count.
     */
    private static void checkPlayScore(int expectedScore, List<Integer> testPlay) {
        List<CribbageScore> scores = getPlayScore(testPlay, false);
        int sum = 0;
        for (CribbageScore score : scores) {
            sum += score.getValue();
        }
        if (sum != expectedScore) {
            System.out.println("Play FAILED " + sum + "(" + testPlay + ") != " + expectedScore);
            for (CribbageScore score : scores) {
                System.out.println(score + ":" + score.getValue());
            }
        } else {
            System.out.println("Play PASSED " + sum + "(" + testPlay + ")");
        }
    }


    /**
     * One scoring item: a label, its points and optionally the cards involved; toString appends
     * the card list when there is one.
     */
    private static class CribbageScore {
        private int _value;
        private String _name;
        private Card[] _cards;

        public CribbageScore(String name, int value) {
            this(name, value, (Card[]) null);
        }

        public CribbageScore(String name, int value, Card[] cards) {
            _name = name;
            _value = value;
            _cards = cards;
        }

        /**
         * Decodes each ref into a face-up card for display.
         */
        public CribbageScore(String name, int value, List<Integer> cardRefs) {
            this(name, value);
            _cards = new CribbageCard[cardRefs.size()];
            for (int i = 0; i < cardRefs.size(); i++) {
                _cards[i] = getCard(cardRefs.get(i));
            }
        }

        public long getValue() {
            return _value;
        }

        public String getName() {
            return _name;
        }

        @Override
        public String toString() {
            if (_cards != null && _cards.length > 0) {
                return getName() + " " + Arrays.asList(_cards);
            }
            return getName();
        }
    }


    /**
     * A card with its cribbage count, where values above 10 count as 10; for example, 12 counts 10
     * and 7 counts 7.
     */
    public static class CribbageCard extends Card {
        public CribbageCard(int suit, int value, boolean faceUp) {
            super(suit, value, faceUp);
        }

        public int getCribbageCountValue() {
            if (getValue() > 10) {
                return 10;
            } else {
                return getValue();
            }
        }
    }

}
