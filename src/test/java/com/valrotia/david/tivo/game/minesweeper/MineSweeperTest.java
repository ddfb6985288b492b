/*
 * Plays the mine game with remote keys and reads the focused cell from the screen text. It moves,
 * flags and unflags a cell, and checks a 3x3 area. It then sweeps the board row by row with select
 * until a mine goes off, and quits with CLEAR.
 */
package com.valrotia.david.tivo.game.minesweeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class MineSweeperTest {
    /**
     * A focused cell is a 22x25 item marked with '*'; group 1 is its x,y.
     */
    private static final Pattern FOCUS = Pattern.compile("\\* (\\d+,\\d+) 22x25");

    /**
     * Returns the focus position, or an empty string when no cell has focus.
     */
    private static String focus(String screen) {
        Matcher m = FOCUS.matcher(screen);
        return m.find() ? m.group(1) : "";
    }

    private static int count(String screen, String what) {
        // A limit of -1 keeps trailing empty parts, so n matches give n+1 parts; for example,
        // "abab" split on "b" gives 3 parts and a count of 2.
        return screen.split(Pattern.quote(what), -1).length - 1;
    }

    @Test
    void movesFlagsChecksAndEndsOnAMine() throws Exception {
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.game.minesweeper.MineSweeper")) {
            // All 200 cells start hidden, each with the question image.
            assertEquals(200, count(host.screen(), "image emotion_question.png (complete)"));
            // After right, 6 and 9 the focus must sit at 153,170.
            host.command("right");
            host.command("6");
            host.command("9");
            assertEquals("153,170", focus(host.screen()), host.screen());
            // Pause flags the focused cell with the radioactivity image.
            host.command("pause");
            assertTrue(host.screen().contains("* 153,170 22x25 image radioactivity.png"), host.screen());
            host.command("select"); // a check on a flag takes it off
            assertTrue(host.screen().contains("* 153,170 22x25 image emotion_question.png"), host.screen());
            host.command("play"); // the 3x3 area around (3,1)
            String screen = host.screen();
            // Either a mine was hit, or at least 9 cells (200 - 191) were opened.
            assertTrue(screen.contains("image bomb.png") || count(screen, "emotion_question.png") <= 191, screen);
            String dir = "right";
            // Each round selects a cell and steps sideways; at a row's edge the focus stays put,
            // so the sweep goes down and reverses direction, and 400 rounds bound it.
            for (int i = 0; i < 400 && !screen.contains("image bomb.png"); i++) {
                host.command("select");
                screen = host.screen();
                if (screen.contains("image bomb.png")) {
                    break;
                }
                String at = focus(screen);
                host.command(dir);
                if (focus(host.screen()).equals(at)) {
                    host.command("down");
                    dir = dir.equals("right") ? "left" : "right";
                }
            }
            // Either of these two marks of a lost game must be on the screen.
            assertTrue(screen.contains("0,0 640x480 color 0x7c0000") || screen.contains("loopset:Central"), screen);
            host.command("clear");
            assertEquals("(no application)\n", host.screen());
        }
    }
}
