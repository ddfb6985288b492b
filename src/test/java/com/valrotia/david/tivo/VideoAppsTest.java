package com.valrotia.david.tivo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class VideoAppsTest {
    @Test
    void testAppPlaysItsBackgroundVideoAsAStreamOverItsThumbnail() throws Exception {
        try (LocalWeb web = new LocalWeb(); HmeHost host = new HmeHost("com.valrotia.david.tivo.TestApp")) {
            String screen = host.screen();
            assertTrue(screen.contains("    0,0 640x480 stream http://archive.org/download/SlowMotionFlame/slomoflame_512kb.mp4 (playing)\n"), screen);
            assertTrue(web.requested.contains("http://archive.org/download/SlowMotionFlame/SlowMotionFlame.thumbs/slomoflame_000005.jpg"),
                web.requested.toString());
        }
    }

    @Test
    void vidTestShowsThePositionAndDurationTheReceiverReports() throws Exception {
        try (LocalWeb web = new LocalWeb(); HmeHost host = new HmeHost("com.valrotia.david.tivo.VidTest")) {
            String screen = host.screen();
            assertTrue(screen.startsWith("0,0 640x480 stream http://ia600504.us.archive.org/19/items/CC517_commodore_64/CC517_commodore_64.mpeg (playing)"), screen);
            assertTrue(screen.contains("text \"INFO (minutes): position=0.0 duration=1.5\""), screen);
        }
    }
}
