/*
 * Plays cribbage on one host. First a hand against the computer runs up to the show, with cards
 * keyed whenever the screen shows this box's turn. Then two more sessions join one game, one
 * starting it and the other joining, and they play in turn. Screens.await waits for the screen to
 * match, which lets the loop keep pace with the computer's timed moves.
 */
package com.valrotia.david.tivo.game.cribbage;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.Screens.await;
import static stubs.Screens.keys;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class CribbageTest {
    /**
     * Names shown for the players of the three sessions.
     */
    private static final String BOX1 = "TiVo-000000000000001", BOX2 = "TiVo-000000000000002", BOX3 = "TiVo-000000000000003";

    @Test
    void aHandAgainstTheComputerToTheShowThenTwoBoxesPlayTurns() throws Exception {
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.game.cribbage.Cribbage")) {
            String screen = host.screen();
            assertTrue(screen.contains("Start New Game and Wait for Players") && screen.contains("Start a Game against the Computer"), screen);
            // Down then select picks the game against the computer.
            keys(host, "down", "select");
            screen = await(host, "Press a button to deal the next hands.");
            assertTrue(screen.contains("board.gif (complete)"), screen);
            keys(host, "select", "1", "1"); // deal, then throw two to the crib
            // the computer moves when no one has acted for 1750 ms; play whenever the box shows this box's turn anew
            String peg = "Time to peg the hands and crib";
            // This box's name with its score in the bold 18 font marks its turn.
            Pattern turn = Pattern.compile(BOX1 + " \\(\\d+\\)\" default-18-bold");
            screen = host.screen();
            // The loop is bounded at 80 rounds and ends as soon as the show begins.
            for (int i = 0; i < 80 && !screen.contains(peg); i++) {
                String last = screen;
                // Waits for the show, or for a changed screen showing this box's turn outside the
                // discard step, so that each turn is keyed only once.
                screen = await(host, s -> s.contains(peg) || !s.equals(last) && turn.matcher(s).find() && !s.contains("After discards"));
                if (!screen.contains(peg)) {
                    // '0' is sent when the screen says no card can be played; otherwise the card
                    // keys 1 to 4 are sent in turn.
                    keys(host, screen.contains("You can't play") ? new String[] {"0"} : new String[] {"1", "2", "3", "4"});
                    screen = host.screen();
                }
            }
            // At the show the computer speaks first, either pegging or having nothing, and some
            // player's score is above zero.
            assertTrue(screen.contains("Time to peg the hands and crib\\n[Computer Player]: "), screen);
            assertTrue(screen.contains("I pegged") || screen.contains("I have nothing"), screen);
            assertTrue(Pattern.compile("text \"(Computer Player|" + BOX1 + ") \\([1-9]\\d*\\)\"").matcher(screen).find(), screen);

            // open(null) adds a connection, and the 'session 2' key command then addresses it.
            host.open(null);
            keys(host, "session 2", "select");
            host.open(null);
            keys(host, "session 3", "down", "down", "down");
            // Session 3 sees session 2's waiting game as the focused fourth line of its menu.
            assertTrue(host.screen().contains("* 0,60 495x20 text \"   Start Game with player " + BOX2 + "\""), host.screen());
            // box 3, the second to join, deals; box 2 leads and its second card is out of turn
            keys(host, "select", "select", "1", "1", "session 2", "1", "1", "1", "2", "session 3", "1");
            // Box 2's count followed by box 3's count on the next line shows that both have
            // played, box 2 first.
            Pattern plays = Pattern.compile("\\[" + BOX2 + "\\]: \\d+\\\\n\\[" + BOX3 + "\\]: \\d+\\\\n");
            screen = await(host, s -> plays.matcher(s).find());
            // After the plays the screen shows box 3's score in the regular 18 font and a
            // half-transparent black layer over the whole screen.
            assertTrue(screen.matches("(?s).*" + BOX3 + " \\(\\d+\\)\" default-18.font.*") && screen.contains("0,0 640x480 color 0x000000 transparency 0.5"), screen);
        }
    }
}
