/*
 * Opens the Video app's feed through LocalWeb, which answers for the feed's fixed address, and
 * walks the item list under HmeHost. Each item shows its date and its description with the markup
 * removed. select plays the enclosure, which is fetched through LocalWeb, and left goes back one
 * level.
 */
package com.valrotia.david.tivo.video;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotia.david.tivo.LocalWeb;

import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class VideoTest {
    @Test
    void opensAFeedAsItsItemsAndPlaysTheSelectedEnclosure() throws Exception {
        String media = "http://media.example/";
        // The feed has three items: two videos with dates and descriptions, and a third that is an
        // image with neither.
        String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Movies</title>"
            + "<item><title>The General</title><pubDate>Mon, 02 Mar 2009</pubDate><description>A &lt;b&gt;silent&lt;/b&gt;"
            + " comedy.</description><enclosure url=\"" + media + "General.mp4\" type=\"video/mp4\"/></item>"
            + "<item><title>Nosferatu</title><pubDate>Tue, 03 Mar 2009</pubDate><description>A vampire film."
            + "</description><enclosure url=\"" + media + "Nosferatu.mp4\" type=\"video/mp4\"/></item>"
            + "<item><title>Poster</title><enclosure url=\"" + media + "Poster.png\" type=\"image/png\"/></item></channel></rss>";
        // the feed's fixed host is reached through the local server as the http proxy
        try (LocalWeb web = new LocalWeb(Map.of("http://www.videopodcasts.tv/vc.php?action=gofeed&id=861", feed));
                HmeHost host = new HmeHost("com.valrotia.david.tivo.video.Video", "key")) {
            assertTrue(host.screen().contains("text \"Archived Classic Movies\""), host.screen());
            host.command("select");
            String screen = host.screen();
            assertTrue(screen.contains("text \"The General\"") && screen.contains("text \"Nosferatu\"")
                && screen.contains("text \"Mon, 02 Mar 2009 - A silent comedy.\""), screen);
            host.command("down");
            assertTrue(host.screen().contains("text \"Tue, 03 Mar 2009 - A vampire film.\""), host.screen());
            host.command("select");
            assertTrue(host.screen().contains("stream " + media + "Nosferatu.mp4 (playing)"), host.screen());
            assertTrue(web.requested.contains(media + "Nosferatu.mp4"), web.requested.toString());
            host.command("left");
            // Back in the list, the focus highlight is at 0,30 and the stream view is gone.
            assertTrue(host.screen().contains("* 0,30 512x30") && !host.screen().contains("stream"), host.screen());
            host.command("down");
            host.command("select");
            host.command("play");
            // Play on the image item leaves the 512x20 detail text, which starts with ">", on
            // screen.
            assertTrue(host.screen().contains("512x20 text \" >"), "an item that is no video still takes the play key: " + host.screen());
            host.command("left");
            host.command("left");
            assertTrue(host.screen().contains("text \"Archived Classic Movies\""), host.screen());
        }
    }
}
