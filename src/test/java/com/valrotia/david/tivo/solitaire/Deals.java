package com.valrotia.david.tivo.solitaire;

import com.valrotia.david.game.solitaire.Card;
import com.valrotia.david.game.solitaire.CardStack;
import com.valrotia.david.game.solitaire.FreeCellGame;
import com.valrotia.david.game.solitaire.SolitaireDeck;
import com.valrotia.david.game.solitaire.SolitaireGame;

import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.HmeHost;

/**
 * The games with a first deal that a test lays out (the games deal from Math.random), and what
 * the printed screen shows of a card.
 */
class Deals {
    /** Laid out on the model after the game's own first deal. */
    static volatile Consumer<Object> firstDeal;

    /**
     * Each subclass lets the game deal as usual, then hands its model to firstDeal; firstDeal must
     * be set before the host starts, or this throws a NullPointerException.
     */
    public static class Solitaire extends TivoSolitaire {
        protected void gameNewGame() {
            super.gameNewGame();
            firstDeal.accept(game(TivoSolitaire.class, this));
        }
    }

    public static class FreeCell extends TivoFreeCell {
        protected void gameNewGame() {
            super.gameNewGame();
            firstDeal.accept(game(TivoFreeCell.class, this));
        }
    }

    public static class SolitaireMulti extends TivoSolitaireMulti {
        protected void gameNewGame() {
            super.gameNewGame();
            firstDeal.accept(game(TivoSolitaireMulti.class, this));
        }
    }

    public static class FreeCellMulti extends TivoFreeCellMulti {
        protected void gameNewGame() {
            super.gameNewGame();
            firstDeal.accept(game(TivoFreeCellMulti.class, this));
        }
    }

    /**
     * getDeclaredField sees only fields declared by that class, so the app class is passed rather
     * than the subclass.
     */
    private static Object game(Class<?> app, Object instance) {
        try {
            java.lang.reflect.Field field = app.getDeclaredField("game");
            field.setAccessible(true);
            return field.get(instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Cards such as "QS" (queen of spades), "10H", "AC", face up; "~" before one: face down. */
    static CardStack cards(String... names) {
        CardStack stack = new CardStack();
        for (String name : names) {
            boolean down = name.startsWith("~");
            String card = name.substring(down ? 1 : 0);
            // A rank out of the list gives 0 (indexOf -1, plus 1). For "10H" the rank is "10",
            // value 10, and suit H is index 0 in "HCDS".
            int value = List.of("A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K")
                .indexOf(card.substring(0, card.length() - 1)) + 1;
            stack.add(new Card("HCDS".indexOf(card.charAt(card.length() - 1)), value, !down));
        }
        return stack;
    }

    /** Ace to the value, of the suit (H, C, D, S). */
    static CardStack run(char suit, int to) {
        // to runs from 0 to 13; 14 or more throws from List.get.
        String[] names = new String[to];
        for (int i = 0; i < to; i++) {
            names[i] = List.of("A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K").get(i) + suit;
        }
        return cards(names);
    }

    /** Solitaire with all but the queens and kings of hearts and spades at home; the king of spades in the deck. */
    static void nearlyWonSolitaire(Object model) {
        // Home stacks are indexed as "HCDS": 0 hearts, 1 clubs, 2 diamonds, 3 spades.
        SolitaireGame game = (SolitaireGame) model;
        set(game.goalStack[0], run('H', 11));
        set(game.goalStack[1], run('C', 13));
        set(game.goalStack[2], run('D', 13));
        set(game.goalStack[3], run('S', 11));
        set(game.playStack[0], cards("QS"));
        set(game.playStack[1], cards("KH"));
        set(game.playStack[2], cards("QH"));
        for (int i = 3; i < 7; i++) {
            game.playStack[i].clear();
        }
        // The deck holds only the king of spades, face down.
        game.deck = new SolitaireDeck(cards("~KS"));
    }

    /** FreeCell with the free cells full, the nines of hearts and clubs under kings, the rest at home. */
    static void nearlyWonFreeCell(Object model) {
        FreeCellGame game = (FreeCellGame) model;
        set(game.goalStack[0], run('H', 8));
        set(game.goalStack[1], run('C', 8));
        set(game.goalStack[2], run('D', 11));
        set(game.goalStack[3], run('S', 11));
        String[] cells = {"JH", "JC", "QH", "QC"};
        for (int i = 0; i < 4; i++) {
            set(game.singleStack[i], cards(cells[i]));
        }
        // The two kings lie on top of the nines of hearts and clubs.
        String[][] stacks = {{"9H", "KS"}, {"9C", "KD"}, {"10H"}, {"10C"}, {"KH"}, {"KC"}, {"QD"}, {"QS"}};
        for (int i = 0; i < 8; i++) {
            set(game.playStack[i], cards(stacks[i]));
        }
    }

    /** The screen after the keys. */
    static String press(HmeHost host, String keys) throws Exception {
        // Keys are split on single spaces; the screen is read once, after the last key.
        for (String key : keys.split(" ")) {
            host.command(key);
        }
        return host.screen();
    }

    /**
     * Cleared first, so the stack ends up holding exactly the given cards.
     */
    static void set(CardStack stack, CardStack cards) {
        stack.clear();
        stack.addAll(cards);
    }

    /** The face-up card shown at x,y of the card area ("QS"), "" for a card face down, else null. */
    static String card(String screen, int x, int y, int width, int height) {
        // The card node at x,y of that size, focused or not. A face-up card is white with its rank
        // as text and an image whose name begins with the suit letter; a face-down card is a plain
        // image and leaves group 1 null.
        Matcher m = Pattern.compile("\n *(?:\\* )?" + x + "," + y + " " + width + "x" + height
            + " (?:color 0xffffff\n *\\d+,0 \\d+x\\d+ text \"(\\w+)\" [^\n]*\n *0,30 \\d+x\\d+ image (\\w)\\w*\\.png|image \\(java)").matcher(screen);
        return !m.find() ? null : m.group(1) == null ? "" : m.group(1) + m.group(2).toUpperCase();
    }
}
