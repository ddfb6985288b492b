package com.valrotia.david.tivo.solitaire;

import static com.valrotia.david.tivo.solitaire.Deals.cards;
import static com.valrotia.david.tivo.solitaire.Deals.run;
import static com.valrotia.david.tivo.solitaire.Deals.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotia.david.game.solitaire.SolitaireDeck;
import com.valrotia.david.game.solitaire.SolitaireGame;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class TivoSolitaireTest {
    private HmeHost host;

    /** The screen after the keys. */
    private String press(String keys) throws Exception {
        for (String key : keys.split(" ")) {
            host.command(key);
        }
        return host.screen();
    }

    private static String card(String screen, int x, int y) {
        return Deals.card(screen, x, y, 70, 110);
    }

    @Test
    void playsAGameFromTheWelcomeScreenToItsWin() throws Exception {
        // all but the queens and kings of hearts and spades at home; the king of spades in the deck
        Deals.firstDeal = model -> {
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
            game.deck = new SolitaireDeck(cards("~KS"));
        };
        try (HmeHost host = new HmeHost(Deals.Solitaire.class.getName())) {
            this.host = host;
            String screen = host.screen();
            assertTrue(screen.contains("* 64,114 512x40 text \"Start\"") && screen.contains("\"Resume\"")
                && screen.contains("\"Help\"") && screen.contains("\"About\""), screen);
            screen = press("select");
            assertEquals("", card(screen, 0, 0));
            assertEquals("QS KH QH JH KC KD JS", String.join(" ", card(screen, 0, 133), card(screen, 80, 133),
                card(screen, 160, 133), card(screen, 240, 0), card(screen, 320, 0), card(screen, 400, 0), card(screen, 480, 0)));

            screen = press("1 select");
            assertEquals("QS", card(screen, 5, 23), "held in the cursor");
            assertNull(card(screen, 0, 133));
            screen = press("right right select");
            assertEquals("QS", card(screen, 5, 23), "a queen on a queen is refused: still held");
            assertEquals("QH", card(screen, 160, 133));
            screen = press("left select");
            assertEquals("QS", card(screen, 80, 156), "put down on the king of hearts");
            assertNull(card(screen, 5, 23));
            screen = press("replay");
            assertEquals("QS", card(screen, 0, 133), "undone");
            assertNull(card(screen, 80, 156));

            screen = press("3 play");
            assertEquals("QH", card(screen, 240, 0), "moved home by play");
            screen = press("advance");
            assertEquals("KS", card(screen, 90, 0), "drawn");
            screen = press("play");
            assertEquals("KS", card(screen, 160, 133), "a king goes to the empty stack");
            screen = press("play");
            assertEquals(52, screen.split(" 35x55 color 0xffffff\n").length - 1, "all cards spell the win:\n" + screen);

            screen = press("info");
            assertTrue(screen.contains("clear: press twice to start a new game"), screen);
            assertTrue(press("clear").contains(" 35x55 color 0xffffff\n"), "help left");
            assertTrue(press("clear").contains(" 35x55 color 0xffffff\n"), "one clear only asks");
            screen = press("clear");
            assertTrue(card(screen, 480, 271) != null && card(screen, 0, 133) != null, "dealt again: 1 to 7 cards\n" + screen);
        }
    }
}
