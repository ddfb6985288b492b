package com.valrotia.david.tivo.solitaire;

import com.valrotia.david.game.solitaire.Card;
import com.valrotia.david.game.solitaire.CardStack;

import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The games with a first deal that a test lays out (the games deal from Math.random), and what
 * the printed screen shows of a card.
 */
class Deals {
    /** Laid out on the model after the game's own first deal. */
    static volatile Consumer<Object> firstDeal;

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
            int value = List.of("A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K")
                .indexOf(card.substring(0, card.length() - 1)) + 1;
            stack.add(new Card("HCDS".indexOf(card.charAt(card.length() - 1)), value, !down));
        }
        return stack;
    }

    /** Ace to the value, of the suit (H, C, D, S). */
    static CardStack run(char suit, int to) {
        String[] names = new String[to];
        for (int i = 0; i < to; i++) {
            names[i] = List.of("A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K").get(i) + suit;
        }
        return cards(names);
    }

    static void set(CardStack stack, CardStack cards) {
        stack.clear();
        stack.addAll(cards);
    }

    /** The face-up card shown at x,y of the card area ("QS"), "" for a card face down, else null. */
    static String card(String screen, int x, int y, int width, int height) {
        Matcher m = Pattern.compile("\n *(?:\\* )?" + x + "," + y + " " + width + "x" + height
            + " (?:color 0xffffff\n *\\d+,0 \\d+x\\d+ text \"(\\w+)\" [^\n]*\n *0,30 \\d+x\\d+ image (\\w)\\w*\\.png|image \\(java)").matcher(screen);
        return !m.find() ? null : m.group(1) == null ? "" : m.group(1) + m.group(2).toUpperCase();
    }
}
