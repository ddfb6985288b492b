/*
 * Plays the Solitaire app under HmeHost from the welcome menu to a win on the nearly won deal from
 * Deals, then goes through help and a new deal. Cards are read back by position at 70 by 110. Play
 * stacks are 80 apart at y 133, home stacks start at x 240 at y 0, the deck is at 0,0 and a held
 * card shows at 5,23.
 */
package com.valrotia.david.tivo.solitaire;

import static com.valrotia.david.tivo.solitaire.Deals.cards;
import static com.valrotia.david.tivo.solitaire.Deals.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class TivoSolitaireTest {

    private static String card(String screen, int x, int y) {
        return Deals.card(screen, x, y, 70, 110);
    }

    @Test
    void playsAGameFromTheWelcomeScreenToItsWin() throws Exception {
        Deals.firstDeal = Deals::nearlyWonSolitaire;
        try (HmeHost host = new HmeHost(Deals.Solitaire.class.getName())) {
            String screen = host.screen();
            assertTrue(screen.contains("* 64,114 512x40 text \"Start\"") && screen.contains("\"Resume\"")
                && screen.contains("\"Help\"") && screen.contains("\"About\""), screen);
            screen = press(host, "select");
            // The deck holds only the face-down king of spades, which card reports as an empty
            // string.
            assertEquals("", card(screen, 0, 0));
            assertEquals("QS KH QH JH KC KD JS", String.join(" ", card(screen, 0, 133), card(screen, 80, 133),
                card(screen, 160, 133), card(screen, 240, 0), card(screen, 320, 0), card(screen, 400, 0), card(screen, 480, 0)));

            screen = press(host, "1 select");
            assertEquals("QS", card(screen, 5, 23), "held in the cursor");
            assertNull(card(screen, 0, 133));
            screen = press(host, "right right select");
            assertEquals("QS", card(screen, 5, 23), "a queen on a queen is refused: still held");
            assertEquals("QH", card(screen, 160, 133));
            screen = press(host, "left select");
            // A card put on another sits 23 lower, so the queen placed on the king at 80,133 shows
            // at 80,156.
            assertEquals("QS", card(screen, 80, 156), "put down on the king of hearts");
            assertNull(card(screen, 5, 23));
            screen = press(host, "replay");
            assertEquals("QS", card(screen, 0, 133), "undone");
            assertNull(card(screen, 80, 156));

            screen = press(host, "3 play");
            assertEquals("QH", card(screen, 240, 0), "moved home by play");
            screen = press(host, "advance");
            assertEquals("KS", card(screen, 90, 0), "drawn");
            screen = press(host, "play");
            // The queen of hearts went home, which left the third stack empty for the king.
            assertEquals("KS", card(screen, 160, 133), "a king goes to the empty stack");
            screen = press(host, "play");
            assertEquals(52, screen.split(" 35x55 color 0xffffff\n").length - 1, "all cards spell the win:\n" + screen);

            screen = press(host, "info");
            assertTrue(screen.contains("clear: press twice to start a new game"), screen);
            assertTrue(press(host, "clear").contains(" 35x55 color 0xffffff\n"), "help left");
            // A single clear, held or not, only asks for confirmation, so the win's 35x55 cards
            // stay on screen; the next clear deals.
            host.command("hold clear 2");
            assertTrue(host.screen().contains(" 35x55 color 0xffffff\n"), "one clear, even held, only asks");
            screen = press(host, "clear");
            // The seven stacks hold 1 to 7 cards, each card 23 below the one before, so the top of
            // the seventh stack is at 480,133+6×23=271.
            assertTrue(card(screen, 480, 271) != null && card(screen, 0, 133) != null, "dealt again: 1 to 7 cards\n" + screen);
        }
    }
}
