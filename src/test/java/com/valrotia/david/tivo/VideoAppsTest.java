/*
 * Runs the two video sample apps while LocalWeb answers their internet requests with media bytes
 * and a duration header, and checks what each app shows on screen.
 */
package com.valrotia.david.tivo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class VideoAppsTest {
    @Test
    void testAppPlaysItsBackgroundVideoAsAStreamOverItsThumbnailAgainEachTimeItEnds() throws Exception {
        try (LocalWeb web = new LocalWeb()) {
            // A 200 ms duration lets the stream end quickly enough for the replay to be seen
            // within the test.
            web.duration = "200";
            try (HmeHost host = new HmeHost("com.valrotia.david.tivo.TestApp")) {
                String playing = "    0,0 640x480 stream http://archive.org/download/SlowMotionFlame/slomoflame_512kb.mp4 (playing)\n";
                assertTrue(host.screen().contains(playing), host.screen());
                // LocalWeb records every URL it is asked for, so this shows the thumbnail was
                // fetched.
                assertTrue(web.requested.contains("http://archive.org/download/SlowMotionFlame/SlowMotionFlame.thumbs/slomoflame_000005.jpg"),
                    web.requested.toString());
                // 700 ms is more than three times the 200 ms duration, time enough for the video
                // to end and start again.
                Thread.sleep(700);
                assertTrue(host.screen().contains(playing), "played again after its ends: " + host.screen());
            }
        }
    }

    @Test
    void vidTestShowsThePositionAndDurationTheReceiverReports() throws Exception {
        try (LocalWeb web = new LocalWeb(); HmeHost host = new HmeHost("com.valrotia.david.tivo.VidTest")) {
            String screen = host.screen();
            assertTrue(screen.startsWith("0,0 640x480 stream http://ia600504.us.archive.org/19/items/CC517_commodore_64/CC517_commodore_64.mpeg (playing)"), screen);
            // LocalWeb's default duration of 90000 ms is 1.5 minutes, which is the value the app
            // shows; the position is still 0.0.
            assertTrue(screen.contains("text \"INFO (minutes): position=0.0 duration=1.5\""), screen);
        }
    }
}
