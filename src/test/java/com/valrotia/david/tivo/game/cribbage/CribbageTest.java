package com.valrotia.david.tivo.game.cribbage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class CribbageTest {
    private static final String BOX1 = "TiVo-000000000000001", BOX2 = "TiVo-000000000000002", BOX3 = "TiVo-000000000000003";

    private static void keys(HmeHost host, String... commands) throws Exception {
        for (String command : commands) {
            host.command(command);
        }
    }

    /** The screen once it shows what (the boxes poll the game every 500 ms), or after 3 s. */
    private static String await(HmeHost host, Pattern what) throws Exception {
        String screen = host.screen();
        for (int i = 0; i < 30 && !what.matcher(screen).find(); i++) {
            host.command("sleep 100");
            screen = host.screen();
        }
        return screen;
    }

    @Test
    void aHandAgainstTheComputerToTheShowThenTwoBoxesPlayTurns() throws Exception {
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.game.cribbage.Cribbage")) {
            String screen = host.screen();
            assertTrue(screen.contains("Start New Game and Wait for Players") && screen.contains("Start a Game against the Computer"), screen);
            keys(host, "down", "select");
            screen = await(host, Pattern.compile("Press a button to deal the next hands."));
            assertTrue(screen.contains("board.gif (complete)") && screen.contains("Press a button to deal the next hands."), screen);
            keys(host, "select", "1", "1"); // deal, then throw two to the crib
            // the computer moves when no one has acted for 1750 ms; play whenever it is this box's turn
            for (int i = 0; i < 80 && !screen.contains("Time to peg the hands and crib"); i++) {
                host.command("sleep 500");
                screen = host.screen();
                if (screen.matches("(?s).*" + BOX1 + " \\(\\d+\\)\" default-18-bold.*") && !screen.contains("After discards")) {
                    keys(host, screen.contains("You can't play") ? new String[] {"0"} : new String[] {"1", "2", "3", "4"});
                }
            }
            assertTrue(screen.contains("Time to peg the hands and crib\\n[Computer Player]: "), screen);
            assertTrue(screen.contains("I pegged") || screen.contains("I have nothing"), screen);
            assertTrue(Pattern.compile("text \"(Computer Player|" + BOX1 + ") \\([1-9]\\d*\\)\"").matcher(screen).find(), screen);

            host.open(null);
            keys(host, "session 2", "select");
            host.open(null);
            keys(host, "session 3", "down", "down", "down");
            assertTrue(host.screen().contains("* 0,60 495x20 text \"   Start Game with player " + BOX2 + "\""), host.screen());
            // box 3, the second to join, deals; box 2 leads and its second card is out of turn
            keys(host, "select", "select", "1", "1", "session 2", "1", "1", "1", "2", "session 3", "1");
            Pattern plays = Pattern.compile("\\[" + BOX2 + "\\]: \\d+\\\\n\\[" + BOX3 + "\\]: \\d+\\\\n");
            screen = await(host, plays);
            assertTrue(plays.matcher(screen).find(), screen);
            assertTrue(screen.matches("(?s).*" + BOX3 + " \\(\\d+\\)\" default-18.font.*") && screen.contains("0,0 640x480 color 0x000000 transparency 0.5"), screen);
        }
    }
}
