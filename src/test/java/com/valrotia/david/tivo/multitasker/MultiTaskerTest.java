/*
 * Drives the multitasker apps end to end through HmeHost: each test writes an app settings file
 * into a temporary user.home, starts the app, sends remote-key commands and waits through
 * Screens.await until the rendered screen text shows what it expects. setUp runs once and builds
 * the shared fixtures: local pictures and music, a global properties file, and canned HTTP
 * responses in CONTENT that one local HttpServer answers, with the http proxy properties pointing
 * at it. Every request key lands in REQUESTS, tests may add responses before starting their app,
 * and tearDown restores the properties and stops the server.
 */
package com.valrotia.david.tivo.multitasker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.Screens.await;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.HmeHost;
import stubs.SystemProperties;

/**
 * The MultiTasker apps through the host: options from properties files in a user.home of the
 * test's own, feeds, images and music from a local server (the http proxy for fixed hosts).
 */
class MultiTaskerTest {
    /**
     * Fully qualified app class names passed to HmeHost; WEATHER also runs with no settings name,
     * reading multiweather.TivoMultiTasker.properties (see start).
     */
    private static final String SAMPLE = "com.valrotia.david.tivo.multitasker.applications.SampleMultitaskerApp";
    private static final String WEATHER = "com.valrotia.david.tivo.multitasker.applications.WeatherMultitaskerApp";
    /**
     * Package prefix joined with a simple class name to form plugin options, e.g. PLUGINS +
     * "GenericAudio" for Audio.class.
     */
    private static final String PLUGINS = "com.valrotia.david.tivo.multitasker.plugins.";
    /**
     * Canned responses keyed by the Host header plus request path, without scheme or query, e.g.
     * "images.example.com/cat1.jpg"; each value is {content type String, body byte[]}. A
     * concurrent map because tests call serve while the server thread reads it.
     */
    private static final Map<String, Object[]> CONTENT = new ConcurrentHashMap<>();
    /**
     * Every key the server receives, hits and 404s alike, in arrival order; copy-on-write so await
     * predicates on the test thread can scan it while the server thread appends.
     */
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    /**
     * The clock brand's text in any form the 12-hour clock produces, e.g. text "9:05 PM" or "12:30
     * AM"; used where matching the exact minute would race the test.
     */
    private static final Pattern CLOCK = Pattern.compile("text \"\\d{1,2}:\\d\\d [AP]M\"");
    /**
     * Holds the system properties set in setUp so tearDown can restore them.
     */
    private static final SystemProperties properties = new SystemProperties();
    /**
     * Static, so one directory serves the whole class; home lies inside it and secret.txt beside
     * home, just outside the folder the local file URLs reach.
     */
    @TempDir
    static Path root;
    private static Path home;
    private static HttpServer server;

    @BeforeAll
    static void setUp() throws IOException {
        home = root.resolve("home");
        // Target of the encoded ../ request in the factory test, which must answer 404.
        write(root.resolve("secret.txt"), "outside the local root");
        // The factory and slideshow tests expect beach served at 480x360, half its 960x720 with
        // the 4:3 shape kept, while hill keeps its 200 width.
        image(home.resolve("pics/Trip/beach.jpg"), 960, 720);
        image(home.resolve("pics/Trip/hill.png"), 200, 100);
        // Names sort in play order; the music test expects the leading track number gone from the
        // caption, and the third name's + and % must survive in the stream URL the audio view
        // plays.
        write(home.resolve("music/Artist/Album/01 First Song.mp3"), "first song");
        write(home.resolve("music/Artist/Album/02 Second Song.mp3"), "second song");
        write(home.resolve("music/Artist/Album/03 Rock+Roll 100%.mp3"), "third song");
        // Global options for every app, with folder names the factory test reaches as
        // local/pics/... URLs; start writes each app's own file beside this one.
        write(home.resolve("TivoMultiTasker.properties"),
            "localImageFolder=pics\nlocalMusicFolder=music\nBackgroundImage.transition=fade\n");

        // Picture feed with three items: the first and third name their image by media:content,
        // the second by an enclosure, so the slideshow covers both forms and shows them in this
        // order between the local pictures.
        serve("feedproxy.google.com/ICanHasCheezburger", "text/xml", rss("Cats",
            "<item><title>one</title><media:content url=\"http://images.example.com/cat1.jpg\"/></item>"
            + "<item><title>two</title><enclosure url=\"http://images.example.com/cat2.jpg\" type=\"image/jpeg\"/></item>"
            + "<item><title>three</title><media:content url=\"http://images.example.com/Cat3.jpg\"/></item>"));
        // Each feed image is a blank 300x200 JPEG.
        for (String cat : new String[] {"cat1", "cat2", "Cat3"}) {
            serve("images.example.com/" + cat + ".jpg", "image/jpeg", jpeg(300, 200));
        }
        serve("weather.example/logo.png", "image/jpeg", jpeg(40, 20));
        // Weather fixtures per zip code: channel title, logo, two items, a map page and two radar
        // images. The weather app shows 87123 when no zipcode is set, as the ticker test relies
        // on, and 90210 when its settings name it.
        for (String zip : new String[] {"87123", "90210"}) {
            // The channel is passed as markup, so rss uses it whole. The first description hides
            // an escaped img tag mid-text, which the ticker test expects split into "Sunny, 75 F "
            // and " wind calm"; the second wraps HTML in CDATA that must come out as "Clear and
            // cool".
            serve("rss.weather.com/weather/rss/local/" + zip, "text/xml", rss("<title>Weather for " + zip
                + "</title><image><url>http://weather.example/logo.png</url></image>",
                "<item><title>Now " + zip + "</title><description>Sunny, 75 F "
                + "&lt;img src=\"http://weather.example/logo.png\"&gt; wind calm</description></item>"
                + "<item><title>Tonight</title><description><![CDATA[Clear <b>and</b> cool]]></description></item>"));
            // The map page names the radar image through an IMG called mapImg; the weather test
            // checks this page was fetched and that image shown.
            serve("www.weather.com/weather/map/" + zip, "text/html",
                ("<html><IMG NAME=\"mapImg\" SRC=\"http://image.weather.com/web/maps/map" + zip + ".jpg\"></html>").getBytes());
            serve("image.weather.com/web/maps/map" + zip + ".jpg", "image/jpeg", jpeg(100, 100));
            // The looper frame that chdown brings up after the map.
            serve("image.weather.com/looper/archive/map" + zip + "/1L.jpg", "image/jpeg", jpeg(100, 100));
        }
        // A two-entry PLS playlist; its mp3 entries are answered by the .mp3 fallback in the
        // handler.
        serve("radio.example/list.pls", "audio/x-scpls",
            "[playlist]\nNumberOfEntries=2\nFile1=http://radio.example/one.mp3\nFile2=http://radio.example/two.mp3\n".getBytes());
        // Podcast feed whose two enclosures play first, in the order listed; the streams after
        // them come from outside this feed.
        serve("www.npr.org/rss/podcast.php", "text/xml", rss("NPR",
            "<item><title>News</title><enclosure url=\"http://podcast.example/news1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Older</title><enclosure url=\"http://podcast.example/news0.mp3\" type=\"audio/mpeg\"/></item>"));

        // Port 0 binds a free port, read back from getAddress below; backlog 0 leaves the queue
        // length to the system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Through a proxy the request line carries the absolute URL, so the host comes from
            // the Host header and getPath drops any query, giving keys like
            // "radio.example/list.pls".
            String key = exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
            // Recorded before lookup, so misses show in REQUESTS too.
            REQUESTS.add(key);
            Object[] content = CONTENT.get(key);
            // Any .mp3 without an entry answers with its own key as body, so playlist and podcast
            // streams play without serve calls; e.g. "radio.example/one.mp3" returns those very
            // bytes.
            if (content == null && key.endsWith(".mp3")) {
                content = new Object[] {"audio/mpeg", key.getBytes()};
            }
            if (content == null) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type", (String) content[0]);
                // Fixed length from the body array, so the client reads exactly these bytes.
                exchange.sendResponseHeaders(200, ((byte[]) content[1]).length);
                exchange.getResponseBody().write((byte[]) content[1]);
            }
            // close ends the exchange and releases its streams for both outcomes.
            exchange.close();
        });
        server.start();
        // Set after the server is bound so the proxy port is the real one; apps started later read
        // user.home and the proxy from these.
        properties.set("user.home", home.toString());
        properties.set("http.proxyHost", "127.0.0.1");
        properties.set("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterAll
    static void tearDown() {
        // restore puts back the properties set in setUp; stop(0) then waits for no pending
        // exchange.
        properties.restore();
        server.stop(0);
    }

    /**
     * Heading 23 and height 50 size the strip and logo, TickerTape.time is 1000 with the pause
     * option on, and a 60 s background delay keeps pictures still. The test checks an item arrives
     * in parts and in order, that 40 reverse keys slow the ticker until nothing moves within a
     * second, that pause freezes a chunk part way across, and that forward keys set it moving
     * again.
     */
    @Test
    void tickerScrollsFeedItemsUnderHeadingsWhileSpeedKeysAndPauseWork() throws Exception {
        try (HmeHost host = start(WEATHER, "ticker", "TickerTape.heading=23\nTickerTape.height=50\nTickerTape.time=1000\n"
            + "TickerTape.handleControlsPause=true\nBackgroundImage.delay=60000\n")) {
            String screen = await(host, s -> s.contains("text \"Now 87123 - Sunny, 75 F \""));
            // Only the text before the image is out yet, showing the item's parts come in order.
            assertFalse(screen.contains("text \" wind calm\""), "the item's parts in order: " + screen);
            screen = await(host, s -> s.contains("text \" wind calm\"") && s.contains("text \"Tonight - Clear and cool\""));
            assertTrue(screen.contains("text \"Weather for 87123\" system-18-bolditalic.font"), screen);
            // The channel logo sits at 64,0 at the heading height of 23 and has finished loading.
            assertTrue(screen.contains("64,0 50x23 stream http://weather.example/logo.png (complete)"), screen);

            keys(host, "reverse", 40);
            // Positions after slowing; one second later they must be unchanged.
            List<String> slowed = ticker(host.screen());
            Thread.sleep(1000); // before rewind an item came at least every 0.9 s
            assertEquals(slowed, ticker(host.screen()), "items came at the speed before rewind");
            host.command("pause");
            List<String> paused = ticker(host.screen());
            // At least one chunk must be frozen while overlapping the strip, not off either end.
            assertTrue(paused.stream().anyMatch(line -> stoppedOnScreen(line)), String.join("\n", paused));
            // The second pause resumes; 41 forward keys outweigh the 40 reverse ones, and await
            // waits until any chunk moves.
            host.command("pause");
            keys(host, "forward", 41);
            List<String> resumed = ticker(host.screen());
            await(host, s -> !ticker(s).equals(resumed));
        }
    }

    /**
     * Fixed order, zero transition delay, audio off and the caption ticker naming each picture.
     * Feed and local pictures alternate, cat1, beach, cat2, hill, Cat3, with chup stepping back
     * one.
     */
    @Test
    void slideshowOfFeedAndLocalPicturesStepsWithChannelKeys() throws Exception {
        try (HmeHost host = start(SAMPLE, "slides", "BackgroundImage.random=false\nBackgroundImage.delay=60000\n"
            + "BackgroundImage.transition.delay=0\nAudio.on=false\nTickerTape.time=500\n"
            + "TickerTape.class=com.valrotia.david.tivo.multitasker.BackgroundImageCaptionTicker\n")) {
            await(host, s -> shown(s).equals("http://images.example.com/cat1.jpg"));
            host.command("chdown");
            // Local pictures come through the app's own server under /slides/, the name given to
            // start, captioned with file name and folder.
            String screen = await(host, s -> shown(s).contains("/slides/mapped_") && s.contains("text \"beach\""));
            assertTrue(screen.contains("text \"Pictured: (Trip)\""), screen);
            // Kept to check that chup returns the same mapped URL and to fetch it below.
            String beach = shown(screen);
            host.command("chdown");
            await(host, s -> shown(s).equals("http://images.example.com/cat2.jpg"));
            host.command("chup");
            await(host, s -> shown(s).equals(beach));
            host.command("chdown");
            await(host, s -> shown(s).equals("http://images.example.com/cat2.jpg"));
            host.command("chdown");
            await(host, s -> shown(s).contains("/slides/mapped_") && s.contains("text \"hill\""));
            host.command("chdown");
            await(host, s -> shown(s).equals("http://images.example.com/Cat3.jpg"));

            // The mapped URL serves the 960x720 beach scaled to 480x360.
            BufferedImage scaled = ImageIO.read(new URL(beach));
            assertEquals(480, scaled.getWidth());
            assertEquals(360, scaled.getHeight());
        }
    }

    @Test
    void slideshowSkipsAFeedItemThatIsNoImage() throws Exception {
        // The first item's URL has no CONTENT entry, so the local server answers 404; the test
        // passes only if the slideshow moves on to cat1.
        serve("fail.example/feed", "text/xml", rss("Pictures",
            "<item><title>gone</title><media:content url=\"http://images.example.com/gone\"/></item>"
            + "<item><title>one</title><media:content url=\"http://images.example.com/cat1.jpg\"/></item>"));
        // GenericBackgroundImage reads only this feed, with the ticker and audio off.
        try (HmeHost host = start(SAMPLE, "skip", "BackgroundImage.random=false\nBackgroundImage.delay=60000\n"
            + "Audio.on=false\nTickerTape.on=false\nBackgroundImage.class=" + PLUGINS + "GenericBackgroundImage\n"
            + "GenericBackgroundImage.urls=http://fail.example/feed\n")) {
            await(host, s -> shown(s).equals("http://images.example.com/cat1.jpg"));
        }
    }

    @Test
    void factoryServesLocalFilesScaledImagesAndNothingOutsideTheRoot() throws Exception {
        // The local root here is home: local/ returns file bytes unchanged, localimage/ takes the
        // path with slashes as %2F and returns the image scaled, beach 960x720 to 480x360 and hill
        // left at 200 wide. An encoded ../ and a missing file both give 404.
        try (HmeHost host = start(SAMPLE, "files", "Audio.on=false\nTickerTape.on=false\nBackgroundImage.delay=60000\n")) {
            String base = host.getBaseURL().toString();
            assertArrayEquals(Files.readAllBytes(home.resolve("pics/Trip/hill.png")), read(base + "local/pics/Trip/hill.png"));
            BufferedImage scaled = ImageIO.read(new URL(base + "localimage/pics%2FTrip%2Fbeach.jpg"));
            assertEquals(480, scaled.getWidth());
            assertEquals(360, scaled.getHeight());
            BufferedImage small = ImageIO.read(new URL(base + "localimage/pics%2FTrip%2Fhill.png"));
            assertEquals(200, small.getWidth());
            assertEquals(404, status(base + "local/..%2Fsecret.txt"));
            assertEquals(404, status(base + "local/pics/none.jpg"));
        }
    }

    /**
     * With random off tracks play in name order, and each advance moves on one.
     */
    @Test
    void localMusicPlaysAndAdvanceGoesToTheNextSong() throws Exception {
        try (HmeHost host = start(SAMPLE, "music", "Audio.random=false\nTickerTape.time=500\nBackgroundImage.delay=60000\n")) {
            // Captions drop the track number and pad with spaces to one width: " First Song" is 11
            // characters plus 10 spaces, " Second Song" 12 plus 9, both 21.
            String screen = await(host, s -> s.contains("text \" First Song          \""));
            assertTrue(screen.contains("text \"Playing: (Artist/Album)\""), screen);
            // Fetching the playing URL returns the file's bytes, so it names the right file.
            assertEquals("first song", new String(read(playing(screen)), StandardCharsets.UTF_8));
            host.command("advance");
            screen = await(host, s -> s.contains("text \" Second Song         \""));
            assertEquals("second song", new String(read(playing(screen)), StandardCharsets.UTF_8));
            host.command("advance");
            // Matched as a prefix so the padding after it need not be counted; + and % must come
            // through both caption and stream URL.
            screen = await(host, s -> s.contains("text \" Rock+Roll 100%"));
            assertEquals("third song", new String(read(playing(screen)), StandardCharsets.UTF_8));
        }
    }

    @Test
    void tickerNamesTheHostOfAStreamWithoutAPath() throws Exception {
        // The stream URL has no path, but the request still asks for "/", so the key is
        // "radio.example/".
        serve("radio.example/", "audio/mpeg", "stream".getBytes());
        try (HmeHost host = start(SAMPLE, "host", "Audio.random=false\nBackgroundImage.delay=60000\nTickerTape.time=500\n"
            + "TickerTape.class=com.valrotia.david.tivo.multitasker.AudioCaptionTicker\n"
            + "Audio.class=" + PLUGINS + "GenericAudio\nGenericAudio.urls=http://radio.example\n")) {
            // The audio caption shows the host name when the URL has no path.
            await(host, s -> s.contains("text \"Playing: (radio.example)\""));
        }
    }

    @Test
    void playlistAndFeedEnclosuresResolveToTheirStreams() throws Exception {
        // Shared options ending in the plugin prefix; each session appends a class name and its
        // own settings.
        String quiet = "Audio.random=false\nTickerTape.on=false\nBackgroundImage.delay=60000\nAudio.class=" + PLUGINS;
        try (HmeHost host = start(SAMPLE, "radio", quiet + "GenericAudio\nGenericAudio.urls=http://radio.example/list.pls\n")) {
            // The .pls entries play in order; their bytes come from the .mp3 fallback.
            await(host, s -> playing(s).equals("http://radio.example/one.mp3"));
            host.command("advance");
            await(host, s -> playing(s).equals("http://radio.example/two.mp3"));
        }
        // After the two podcast enclosures come a stream matched only by its shape, with date and
        // time parts, then a fixed stream.
        try (HmeHost host = start(SAMPLE, "news", quiet + "HourlyNewsAudio\n")) {
            await(host, s -> playing(s).equals("http://podcast.example/news1.mp3"));
            host.command("advance");
            await(host, s -> playing(s).equals("http://podcast.example/news0.mp3"));
            host.command("advance");
            await(host, s -> playing(s).matches("http://podcasts\\.cnn\\.net/cnn/services/podcasting/newscast/audio/"
                + "\\d{4}/\\d\\d/\\d\\d/CNN-News-\\d\\d-\\d\\d-\\d\\d-\\d{1,2}[AP]M\\.mp3"));
            host.command("advance");
            await(host, s -> playing(s).equals("http://msnbcpod.rd.llnwd.net/e1/audio/podcast/vh.mp3"));
        }
    }

    @Test
    void clockBrandShowsTheTimeAndRefreshes() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try (HmeHost host = start(SAMPLE, "clock", "Brand.on=true\nBrand.time=200\nAudio.on=false\n"
            + "TickerTape.on=false\nBackgroundImage.delay=60000\n")) {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
            // clock() is computed in the same default zone and await retries, so a minute turning
            // over only delays the match. The brand also sits at 533,381 at transparency 0.3.
            await(host, s -> s.contains(clock()) && s.contains("533,381 75x75 transparency 0.3"));
            // Five hours ahead changes the hour shown, so a match now needs a redraw.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
            await(host, s -> s.contains(clock()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Ticker and audio start off while pictures show, so each menu select has a visible effect.
     * The down steps reach the rows in this order: ticker, audio, audio pause, pictures, clock.
     */
    @Test
    void menuTurnsEachDisplayOnAndOffAndClearHidesAndShowsThem() throws Exception {
        try (HmeHost host = start(SAMPLE, "menu", "TickerTape.on=false\nAudio.on=false\nAudio.random=false\n"
            + "TickerTape.time=500\nBackgroundImage.delay=60000\n")) {
            await(host, s -> shown(s).equals("http://images.example.com/cat1.jpg"));
            // slow opens the menu.
            host.command("slow");
            assertTrue(host.screen().contains("text \"menu Settings\""), host.screen());
            host.command("select");
            // The 640x50 strip at 0,408 is the ticker.
            await(host, s -> s.contains("0,408 640x50"));
            host.command("select");
            assertFalse(host.screen().contains("0,408 640x50"), host.screen());
            // Ticker back on for the clear checks at the end.
            host.command("select");
            keys(host, "down", 1);
            host.command("select");
            await(host, s -> s.contains("32,24 20x10 stream") && s.contains("(playing)"));
            keys(host, "down", 1);
            host.command("select");
            assertTrue(host.screen().contains(".mp3 (paused)"), host.screen());
            keys(host, "down", 1);
            host.command("select");
            // Pictures off: no full-size image line remains.
            assertEquals("", shown(host.screen()));
            host.command("select");
            assertEquals("http://images.example.com/cat1.jpg", shown(host.screen()));
            keys(host, "down", 1);
            host.command("select");
            await(host, s -> CLOCK.matcher(s).find());
            // left closes the menu.
            host.command("left");
            String screen = host.screen();
            assertFalse(screen.contains("Ticker On/Off"), screen);

            // clear hides ticker, clock and audio view together; a second clear brings all three
            // back.
            host.command("clear");
            screen = host.screen();
            assertFalse(screen.contains("0,408 640x50") || CLOCK.matcher(screen).find() || screen.contains("20x10 stream"), screen);
            host.command("clear");
            screen = host.screen();
            assertTrue(screen.contains("0,408 640x50") && CLOCK.matcher(screen).find() && screen.contains("20x10 stream"), screen);
        }
    }

    /**
     * Walks the settings lists by key counts, editing a boolean, a number, a choice, a string and
     * a folder kept in the app's file and a colour kept in the global one, then checks both files
     * and a new session that uses the saved values.
     */
    @Test
    void settingsScreensEditEachKindOfOptionSaveAndUseIt() throws Exception {
        try (HmeHost host = start(SAMPLE, "prefs", "TickerTape.time=500\nBackgroundImage.delay=60000\n")) {
            host.command("slow");
            keys(host, "down", 5);
            host.command("select");
            assertTrue(host.screen().contains("text \"Audio Class:(" + PLUGINS + "LocalAudio)\""), host.screen());
            keys(host, "down", 22);
            host.command("select");
            assertTrue(host.screen().contains("text \"Brand On:true\""), host.screen());
            keys(host, "down", 1);
            host.command("select");
            assertTrue(host.screen().contains("text \"0.3|\""), host.screen());
            // record types a decimal point and a second one adds nothing, so the field holds ".";
            // left does not leave the editor on it.
            for (String key : new String[] {"clear", "record", "record", "left"}) {
                host.command(key);
            }
            assertTrue(host.screen().contains("text \".|\""), "a number that isn't stays: " + host.screen());
            // With ".5" left saves and returns to the list, which shows the new value.
            for (String key : new String[] {"clear", "record", "5", "left"}) {
                host.command(key);
            }
            assertTrue(host.screen().contains("text \"Brand Transparency (0.0-1.0):.5\""), host.screen());
            keys(host, "down", 5);
            host.command("select");
            // slide1 is one row down in the choices; selecting it sets the option.
            assertTrue(host.screen().contains("text \"slide1\""), host.screen());
            host.command("down");
            host.command("select");
            assertTrue(host.screen().contains("text \"Image change:slide1\""), host.screen());
            keys(host, "down", 14);
            // type enters text into the string editor; select saves it.
            for (String key : new String[] {"select", "clear", "type http://pics.example/feed", "select"}) {
                host.command(key);
            }
            assertTrue(host.screen().contains("text \"Image URLs to display:http://pics.example/feed\""), host.screen());
            keys(host, "down", 2);
            host.command("select");
            assertTrue(host.screen().contains("text \"Select a Folder.\""), host.screen());
            host.command("select");
            assertTrue(host.screen().contains("text \"File Folder containing Images:/pics\""), "select on .. at the top keeps the folder: " + host.screen());
            // Reopens the chooser; down then picks Trip under /pics.
            host.command("select");
            host.command("down");
            host.command("select");
            assertTrue(host.screen().contains("text \"File Folder containing Images:/pics/Trip\""), host.screen());
            host.command("left");

            // The menu row six down leads to a colour chooser for the ticker text; the six-digit
            // hex is captured to check the file and the screen.
            host.command("slow");
            keys(host, "down", 6);
            host.command("select");
            keys(host, "down", 10);
            host.command("select");
            host.command("down");
            host.command("select");
            host.command("select");
            Matcher colour = Pattern.compile("text \"Ticker Text:([0-9a-f]{6})\"").matcher(host.screen());
            assertTrue(colour.find(), host.screen());
            host.command("left");

            // Properties storage escapes the colon in the URL, hence http\:; each line must end in
            // \n.
            String app = Files.readString(home.resolve("prefs.TivoMultiTasker.properties"));
            for (String line : new String[] {"Brand.on=true", "Brand.transparency=.5", "BackgroundImage.transition=slide1",
                "localImageFolder=/pics/Trip", "GenericBackgroundImage.urls=http\\://pics.example/feed"}) {
                assertTrue(app.contains(line + "\n"), app);
            }
            // The ticker colour goes to the shared file, not the app's.
            String global = Files.readString(home.resolve("TivoMultiTasker.properties"));
            assertTrue(global.contains("TickerTape.foreground=" + colour.group(1) + "\n"), global);

            // A second session reads the saved files: the clock is on, the ticker draws in the
            // chosen colour, the brand is at 0.5 and the new feed URL is requested.
            host.open(null);
            host.command("session 2");
            String screen = await(host, s -> CLOCK.matcher(s).find() && s.contains(" 0x" + colour.group(1)));
            assertTrue(screen.contains("533,381 75x75 transparency 0.5"), screen);
            await(host, s -> REQUESTS.contains("pics.example/feed"));
        }
    }

    /**
     * The Audio Class editor refuses a name that is no class and reopens; a real plugin name is
     * then saved, and the bad one never reaches the file.
     */
    @Test
    void settingsRefuseAClassThatIsNoneAndReopenTheEditor() throws Exception {
        try (HmeHost host = start(SAMPLE, "classes", "TickerTape.time=500\nBackgroundImage.delay=60000\n")) {
            host.command("slow");
            keys(host, "down", 5);
            for (String key : new String[] {"select", "select", "clear", "type no.such.Klass", "select"}) {
                host.command(key);
            }
            assertTrue(host.screen().contains("text \"Audio Class\" default-25.font"), "the editor again: " + host.screen());
            for (String key : new String[] {"clear", "type " + PLUGINS + "NPRAudio", "select"}) {
                host.command(key);
            }
            assertTrue(host.screen().contains("text \"Audio Class:" + PLUGINS + "NPRAudio\""), host.screen());
            host.command("left");
            String app = Files.readString(home.resolve("classes.TivoMultiTasker.properties"));
            assertTrue(app.contains("Audio.class=" + PLUGINS + "NPRAudio\n") && !app.contains("Klass"), app);
        }
    }

    @Test
    void weatherWithAZipCodeShowsItsFeedAndRadarImages() throws Exception {
        // With name null the app runs without -uriAndTitle and reads
        // multiweather.TivoMultiTasker.properties, here set to 90210; the first picture is the
        // radar image named on the map page.
        try (HmeHost host = start(WEATHER, null, "zipcode=90210\nBackgroundImage.random=false\n"
            + "BackgroundImage.delay=60000\nTickerTape.time=500\n")) {
            await(host, s -> s.contains("text \"Now 90210 - Sunny, 75 F \"")
                && shown(s).equals("http://image.weather.com/web/maps/map90210.jpg"));
            host.command("chdown");
            await(host, s -> shown(s).equals("http://image.weather.com/looper/archive/map90210/1L.jpg"));
            assertTrue(REQUESTS.contains("www.weather.com/weather/map/90210"), REQUESTS.toString());
        }
    }

    /** Starts the app under this name (null: its own), with these options in its own settings file. */
    private static HmeHost start(String app, String name, String settings) throws Exception {
        // Overwrites any earlier file of that name; the name also becomes the app's URI and title,
        // which is why slideshow URLs contain /slides/.
        write(home.resolve((name == null ? "multiweather" : name) + ".TivoMultiTasker.properties"), settings);
        return name == null ? new HmeHost(app) : new HmeHost(app, "-uriAndTitle", name + ":" + name);
    }

    /**
     * Sends the same command the given number of times in a row.
     */
    private static void keys(HmeHost host, String key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            host.command(key);
        }
    }

    /** The image the slideshow shows: the visible buffer under the image view, or "". */
    private static String shown(String screen) {
        // The line must start with six spaces of indent and the stream must be complete; the first
        // match wins.
        Matcher image = Pattern.compile("\n {6}0,0 576x432 stream (\\S+) \\(complete\\)\n").matcher(screen);
        return image.find() ? image.group(1) : "";
    }

    /** The stream the audio view plays, or "". */
    private static String playing(String screen) {
        // A paused stream does not match, so playing returns "" then.
        Matcher audio = Pattern.compile("32,24 20x10 stream (\\S+) \\(playing\\)").matcher(screen);
        return audio.find() ? audio.group(1) : "";
    }

    /** The ticker's text chunks, each with its place. */
    private static List<String> ticker(String screen) {
        // Lines are picked by the ticker font and trimmed, so equal lists mean no chunk moved.
        return screen.lines().filter(line -> line.contains("default.ttf-27-bold")).map(String::trim).collect(Collectors.toList());
    }

    /** A chunk stopped part way across, not at either end of its scroll. */
    private static boolean stoppedOnScreen(String line) {
        // Captures x and width; e.g. "-100,0 300x" overlaps since -100 > -300, while "-300,0 300x"
        // has just left and x 640 has not yet entered the 640-wide strip.
        Matcher bounds = Pattern.compile("^(-?\\d+),\\d+ (\\d+)x").matcher(line);
        return bounds.find() && Integer.parseInt(bounds.group(1)) > -Integer.parseInt(bounds.group(2))
            && Integer.parseInt(bounds.group(1)) < 640;
    }

    /** What ClockBrand shows now. */
    private static String clock() {
        Calendar now = Calendar.getInstance();
        // Calendar.HOUR gives 0 at noon and midnight, shown as 12: 00:07 becomes "12:07 AM", 13:05
        // becomes "1:05 PM".
        int hour = now.get(Calendar.HOUR) == 0 ? 12 : now.get(Calendar.HOUR);
        return String.format("text \"%d:%02d %s\"", hour, now.get(Calendar.MINUTE), now.get(Calendar.AM_PM) == Calendar.PM ? "PM" : "AM");
    }

    private static byte[] read(String url) throws IOException {
        // Closes the stream after reading the whole body.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static int status(String url) throws IOException {
        // getResponseCode returns 404 rather than throwing as openStream would.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    private static void serve(String hostAndPath, String type, byte[] body) {
        // A later call for the same key replaces the response.
        CONTENT.put(hostAndPath, new Object[] {type, body});
    }

    private static byte[] rss(String channel, String items) {
        // A channel starting with "<" is used as markup unchanged; anything else becomes its
        // title. The media namespace is declared so media:content items parse.
        String title = channel.startsWith("<") ? channel : "<title>" + channel + "</title>";
        return ("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
            + title + items + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] jpeg(int width, int height) throws IOException {
        var out = new java.io.ByteArrayOutputStream();
        // A new TYPE_INT_RGB image is all black; only its size matters.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private static void image(Path file, int width, int height) throws IOException {
        Files.createDirectories(file.getParent());
        // PNG for .png names, JPEG for anything else.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB),
            file.toString().endsWith(".png") ? "png" : "jpg", file.toFile());
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        // Replaces any existing file; start relies on this to give each test fresh settings.
        Files.writeString(file, text);
    }
}
