/*
 * Drives the FreeCell app through HmeHost from its welcome screen to a win, using the nearly won
 * deal that Deals lays out, and reads cards back off the printed screen by position. Each press
 * returns the screen after its keys, so every assertion checks the state left by the keys before
 * it.
 */
package com.valrotia.david.tivo.solitaire;

import static com.valrotia.david.tivo.solitaire.Deals.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class TivoFreeCellTest {
    /**
     * Cards in this layout are 62 by 102, and a card held in the cursor shows at 4,23.
     */
    private static String card(String screen, int x, int y) {
        return Deals.card(screen, x, y, 62, 102);
    }

    @Test
    void playsAGameWithFreeCellsAndCardsGoingHomeByThemselves() throws Exception {
        // Set before the host starts the app, so the deal the game makes is replaced by this
        // layout.
        Deals.firstDeal = Deals::nearlyWonFreeCell;
        try (HmeHost host = new HmeHost(Deals.FreeCell.class.getName())) {
            assertTrue(host.screen().contains("* 64,114 512x40 text \"Start\""), host.screen());
            String screen = press(host, "select");
            StringBuilder shown = new StringBuilder();
            for (int x = 0; x < 280; x += 70) {
                shown.append(card(screen, x, 0)).append(' ');
            }
            for (int x = 304; x < 580; x += 70) {
                shown.append(card(screen, x, 0)).append(' ');
            }
            // Play stacks are 70 apart from x 12; the first two hold two cards each, so their top
            // card sits 23 lower, at 156 instead of 133.
            for (int x = 12; x < 570; x += 70) {
                shown.append(card(screen, x, x < 152 ? 156 : 133)).append(' ');
            }
            assertEquals("JH JC QH QC 8H 8C JD JS KS KD 10H 10C KH KC QD QS ", shown.toString());

            screen = press(host, "3 play");
            assertEquals("10H", card(screen, 152, 133), "no place for it: it stays");
            assertNull(card(screen, 4, 23), "nothing held");
            screen = press(host, "1 select right select");
            assertEquals("KS", card(screen, 4, 23), "a king on a king is refused: still held");
            screen = press(host, "replay");
            assertEquals("KS", card(screen, 12, 156), "undone");
            assertNull(card(screen, 4, 23));

            // From stack 1 the focus goes up twice to the jack of hearts in the first free cell,
            // and play sends it onto the queen of spades, one card down at 502,156.
            screen = press(host, "1 up up play");
            assertEquals("JH", card(screen, 502, 156), "from the free cell onto the queen of spades");
            screen = press(host, "1 select play");
            assertEquals("KS", card(screen, 0, 0), "to the free cell");
            assertEquals("10H", card(screen, 304, 0), "the nine and ten of hearts went home by themselves");
            screen = press(host, "2 play");
            // The win lays all 52 cards out at 31x51, and splitting on that view text gives one
            // piece more than the number of matches.
            assertEquals(52, screen.split(" 31x51 color 0xffffff\n").length - 1, "all home, the win:\n" + screen);

            assertTrue(press(host, "info").contains("1-8: focus on play area stacks"));
            screen = press(host, "clear clear clear");
            assertTrue(!screen.contains(" 31x51 ") && screen.split(" 62x22 color 0xffffff\n").length > 30, "dealt again\n" + screen);
        }
    }
}
