/*
 * Runs Solitaire and FreeCell on the MultiTasker framework under HmeHost, with the news ticker and
 * its audio beside the game. Before any test, the class points user.home at a temporary directory
 * that holds the framework's options file and serves the news feed from LocalWeb; after all tests,
 * it restores both. Each test lays out a nearly won deal through Deals and waits for the audio to
 * start. It then checks that game keys still act while the stream keeps playing.
 */
package com.valrotia.david.tivo.solitaire;

import static com.valrotia.david.tivo.solitaire.Deals.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.Screens.await;

import com.valrotia.david.tivo.LocalWeb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.HmeHost;
import stubs.SystemProperties;

/**
 * The games on the MultiTasker framework: options from a user.home of the test's own, the news
 * audio (its feed on a fixed host) from LocalWeb.
 */
class TivoSolitaireMultiTest {
    /**
     * Records the system properties it changes so that tearDown can put them back.
     */
    private static final SystemProperties properties = new SystemProperties();
    @TempDir
    static Path home;
    private static LocalWeb web;

    @BeforeAll
    static void setUp() throws IOException {
        Files.writeString(home.resolve("TivoMultiTasker.properties"), "TickerTape.time=500\n");
        String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>NPR</title><item><title>News</title>"
            + "<enclosure url=\"http://podcast.example/news1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";
        // The feed's one item points its enclosure at podcast.example, the stream that the tests
        // wait for.
        web = new LocalWeb(Map.of("http://www.npr.org/rss/podcast.php?id=500005", feed));
        properties.set("user.home", home.toString());
    }

    @AfterAll
    static void tearDown() {
        properties.restore();
        web.close();
    }

    @Test
    void solitairePlaysUnderTheNewsTickerAndTheMenu() throws Exception {
        Deals.firstDeal = Deals::nearlyWonSolitaire;
        try (HmeHost host = new HmeHost(Deals.SolitaireMulti.class.getName())) {
            String news = "32,24 20x10 stream http://podcast.example/news1.mp3 (playing)";
            // The audio starts after the feed is fetched, so the test polls the screen until both
            // the status text and the playing stream show.
            String screen = await(host, s -> s.contains("text \"Playing: (podcast.example)\"") && s.contains(news));
            assertTrue(screen.contains("* 64,114 512x40 text \"Start\""), screen);
            screen = press(host, "select advance");
            // Cards here are 70 by 110; the drawn king of spades shows at 90,0, so advance went to
            // the game while the audio kept playing.
            assertEquals("KS", Deals.card(screen, 90, 0, 70, 110), "advance draws: the audio keeps it not");
            assertTrue(screen.contains(news), screen);
            screen = press(host, "1 select right select");
            assertEquals("QS", Deals.card(screen, 80, 156, 70, 110), "put down on the king of hearts");

            // slow opens the menu with the ticker switch, and select on that switch removes the
            // 640x50 ticker strip at 0,408.
            screen = press(host, "slow");
            assertTrue(screen.contains("text \"Ticker On/Off\"") && screen.contains("Settings\""), screen);
            screen = press(host, "select");
            assertFalse(screen.contains("0,408 640x50"), "ticker off: " + screen);
            screen = press(host, "left");
            assertFalse(screen.contains("Ticker On/Off"), screen);
            screen = press(host, "clear clear");
            // After the new deal nothing has been drawn, so no card shows at 90,0.
            assertNull(Deals.card(screen, 90, 0, 70, 110), "clear twice dealt again: " + screen);
            assertTrue(screen.contains(news), screen);
        }
    }

    @Test
    void freeCellPutsBackWhatPlayCannotPlaceAndSendsCardsHome() throws Exception {
        Deals.firstDeal = Deals::nearlyWonFreeCell;
        try (HmeHost host = new HmeHost(Deals.FreeCellMulti.class.getName())) {
            await(host, s -> s.contains("text \"Playing: (podcast.example)\""));
            // select leaves the welcome screen, and the rest repeats the steps of the single-app
            // FreeCell test.
            String screen = press(host, "select 3 play");
            assertEquals("10H", Deals.card(screen, 152, 133, 62, 102), "no place for it: it stays");
            assertNull(Deals.card(screen, 4, 23, 62, 102), "nothing held");
            screen = press(host, "1 up up play 1 select play");
            assertEquals("KS", Deals.card(screen, 0, 0, 62, 102), "to the free cell");
            assertEquals("10H", Deals.card(screen, 304, 0, 62, 102), "the nine and ten of hearts went home by themselves");
            screen = press(host, "2 play");
            assertEquals(52, screen.split(" 31x51 color 0xffffff\n").length - 1, "all home, the win:\n" + screen);
        }
    }
}
