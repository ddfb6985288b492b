/*
 * Starts one TivoBox per class on a temporary folder of recordings, with a shared media key. Each
 * test starts NowPlaying in an HmeHost, waits for the box name in the box list and reads screen
 * rows by font. Recordings are ordered by file modification time, and an item's XML file supplies
 * its details. Other tests start extra boxes with their own names, and the last test starts the
 * application with no key or with a wrong one.
 */
package com.valrotia.david.tivo.nowplaying;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static stubs.Screens.await;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.HmeHost;
import stubs.Multicast;
import stubs.TivoBox;

/** NowPlaying against a box stand-in of its own, found by mDNS. */
class NowPlayingTest {
    /**
     * The same key goes to the box and to the application, and a test that uses a different key is
     * refused.
     */
    private static final String KEY = "1234567890";
    /**
     * The name changes on every run, so the list can't match a box of the same name from another
     * run.
     */
    private static final String NAME = "Box " + Long.toHexString(System.nanoTime());
    /**
     * JUnit creates one directory for the whole class and deletes it afterwards.
     */
    @TempDir
    static Path recordings;
    private static TivoBox box;

    /** News (an item file with its content), a folder of two episodes (the newer 300 ms long), 53 older shows. */
    @BeforeAll
    static void startBox() throws Exception {
        // Without multicast every test is skipped.
        assumeTrue(Multicast.works(), "no multicast network interface: the box can't be found");
        Files.writeString(recordings.resolve("news.xml"), "<Item><Details><Title>Evening News</Title>"
            + "<ContentType>video/mpeg</ContentType><SourceSize>1000</SourceSize><Duration>1800000</Duration>"
            + "<CaptureDate>0x5ED4EE40</CaptureDate><EpisodeTitle>Tuesday</EpisodeTitle><Description>The day's news.</Description>"
            + "<SourceStation>KNBC</SourceStation><EpisodeNumber>12</EpisodeNumber><ByteOffset>500</ByteOffset>"
            + "<PausePointTime>60000</PausePointTime><Copyright>Copyright Tribune Media</Copyright></Details></Item>");
        // The modification time serves as the capture time, which sets the newest-first order and
        // the date shown on each row.
        recording(recordings.resolve("news.mpg"), Instant.parse("2020-06-01T12:00:00Z"));
        Path folder = Files.createDirectory(recordings.resolve("Simpsons"));
        recording(folder.resolve("ep1.mpg"), Instant.parse("2021-01-01T12:00:00Z"));
        recording(folder.resolve("ep2.mpg"), Instant.parse("2021-02-01T12:00:00Z"));
        // Because ep2 is only 300 ms long, playing the folder moves on to ep1 during the test.
        Files.writeString(folder.resolve("ep2.xml"), "<Item><Details><Title>ep2</Title><ContentType>video/mpeg</ContentType>"
            + "<Duration>300</Duration><CaptureDate>0x6017ED40</CaptureDate></Details></Item>");
        // Each show is one day newer than the last, so show53 is the newest of them and is listed
        // first.
        for (int i = 1; i <= 53; i++) {
            recording(recordings.resolve(String.format("show%02d.mpg", i)), Instant.parse("2019-01-01T12:00:00Z").plusSeconds(86400L * i));
        }
        box = new TivoBox(recordings.toFile(), KEY, NAME);
    }

    @AfterAll
    static void stopBox() {
        // The box is null when the assumption stopped the start before it was created.
        if (box != null) {
            box.close();
        }
    }

    private static void recording(Path file, Instant captured) throws Exception {
        Files.writeString(file, "MPEG " + file.getFileName());
        Files.setLastModifiedTime(file, FileTime.from(captured));
    }

    /** The texts of the screen in the font, in order. */
    private static List<String> texts(String screen, String font) {
        List<String> texts = new ArrayList<>();
        // Because . doesn't match a newline, each match stays within one screen line and takes the
        // text between the quotes that come before the font.
        Matcher m = Pattern.compile("text \"(.*)\" " + Pattern.quote(font)).matcher(screen);
        while (m.find()) {
            texts.add(m.group(1));
        }
        return texts;
    }

    /** Waits until the box is listed, moves to it and opens it. */
    private static void open(HmeHost host, String name) throws Exception {
        // The box list uses the 36-point bold font and can take up to 20 s to show the name.
        List<String> boxes = texts(await(host, s -> texts(s, "default-36-bold.font").contains(name), 20000), "default-36-bold.font");
        // Down is pressed as many times as the box's index in the list, so the focus lands on the
        // box.
        for (int i = 0; i < boxes.indexOf(name); i++) {
            host.command("down");
        }
        host.command("select");
    }

    @Test
    void listsTheBoxRecordingsNewestFirstFiftyToAPage() throws Exception {
        try (HmeHost host = new HmeHost(NowPlaying.class.getName(), KEY)) {
            open(host, NAME);
            // The recording rows are the texts in the 25-point font.
            List<String> rows = texts(host.screen(), "default-25.font");
            assertEquals("Simpsons (2)", rows.get(0));
            // the box's session trusts its certificate; every other https connection keeps the checks
            assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("example.org", null));
            // The news row shows its title, quoted episode, station and capture date, all taken
            // from news.xml.
            assertTrue(rows.get(1).startsWith("Evening News: \"Tuesday\"  [KNBC] Mon Jun 01 "), rows.get(1));
            assertTrue(rows.get(2).startsWith("show53 "), rows.get(2));
            for (int i = 0; i < 50; i++) {
                host.command("down");
            }
            String screen = host.screen();
            // Rows run Simpsons, news, then show53 down to show01, so row k is show(55 - k). Fifty
            // downs from row 0 reach row 50, which is show05, and the focus marker sits two lines
            // above its text.
            assertTrue(Pattern.compile("\\* 0,\\d+ 576x35\\n.*\\n.*text \"show05 ").matcher(screen).find(), screen);
        }
    }

    @Test
    void aFolderOpensAndLeftGoesBack() throws Exception {
        String second = "Second " + NAME; // at the same address as the first, on another port
        try (TivoBox other = new TivoBox(recordings.resolve("Simpsons").toFile(), KEY, second);
                HmeHost host = new HmeHost(NowPlaying.class.getName(), KEY)) {
            open(host, NAME);
            // The focus starts on the Simpsons folder.
            host.command("select");
            List<String> rows = texts(host.screen(), "default-25.font");
            assertEquals(2, rows.size(), rows.toString());
            assertTrue(rows.get(0).startsWith("ep2 Mon Feb 01 ") && rows.get(1).startsWith("ep1 Fri Jan 01 "), rows.toString());
            host.command("left");
            assertEquals("Simpsons (2)", texts(host.screen(), "default-25.font").get(0));
            // A second left goes from the recordings back to the box list.
            host.command("left");
            open(host, second);
            // The second box serves only the Simpsons folder, so ep2 comes first.
            assertTrue(texts(host.screen(), "default-25.font").get(0).startsWith("ep2 "), host.screen());
        }
    }

    @Test
    void anItemShowsItsInfoAndPlaysOrResumesAndAFolderPlaysItsItems() throws Exception {
        try (HmeHost host = new HmeHost(NowPlaying.class.getName(), KEY)) {
            open(host, NAME);
            host.command("down");
            host.command("select");
            String info = host.screen();
            assertTrue(info.contains("text \"Evening News [KNBC]\""), info);
            // The duration of 1800000 ms divided by 60000 gives 30 minutes.
            assertTrue(info.contains("text \"\"Tuesday\" #12 (30 minutes) Mon Jun 01 ")
                && info.contains(" The day's news.[Copyright Tribune Media]\""), info);
            assertTrue(info.contains("text \"Play\"") && info.contains("text \"Resume Playing\""), info);
            host.command("play");
            // Play streams the file from its start.
            assertTrue(host.screen().contains("stream " + box.getBase() + "/download/news.mpg (playing)"), host.screen());
            host.command("left");
            host.command("down");
            host.command("select");
            // Resume passes the item's PausePointTime as Offset and its ByteOffset.
            assertTrue(host.screen().contains("stream " + box.getBase() + "/download/news.mpg?Offset=60000&ByteOffset=500 (playing)"),
                host.screen());
            host.command("left");
            host.command("left");
            host.command("up");
            // Play on the focused folder streams its items in turn, newest first.
            host.command("play");
            assertTrue(host.screen().contains("stream " + box.getBase() + "/download/Simpsons/ep2.mpg (playing)"), host.screen());
            await(host, "stream " + box.getBase() + "/download/Simpsons/ep1.mpg (playing)");
        }
    }

    @Test
    void anAppAdvertisedOnThisMachineRunsEmbedded() throws Exception {
        // The host also runs KeyCodes and advertises it over mDNS, and NowPlaying should offer it
        // from the info menu.
        try (HmeHost host = new HmeHost("--mdns", "--app", "com.valrotia.david.tivo.KeyCodes", NowPlaying.class.getName(), KEY)) {
            open(host, NAME);
            host.command("down");
            host.command("select");
            host.command("play");
            host.command("info");
            // The loop polls for up to 10 s, sending info twice every 200 ms until a KeyCodes
            // entry shows.
            for (long end = System.currentTimeMillis() + 10000; !host.screen().contains("text \"KeyCodes\"") && System.currentTimeMillis() < end; ) {
                Thread.sleep(200);
                host.command("info");
                host.command("info");
            }
            host.command("select");
            String screen = host.screen();
            // KeyCodes runs as an application view at 200,200 from an http URL ending in /tivo/.
            assertTrue(Pattern.compile("\\* 200,200 640x480 application http://[^ ]+/tivo/ \\(playing\\)").matcher(screen).find(), screen);
            assertTrue(screen.contains("text \"Key Press\""), screen);
        }
    }

    @Test
    void aWrongKeyIsRefusedAndAnEmptyOneStopsTheStart() throws Exception {
        // Without a key, the host's reflective start fails and the cause carries the message.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> new HmeHost(NowPlaying.class.getName()));
        assertEquals("Media Key Required! pass as first argument to the application!", e.getCause().getMessage());

        // Records can arrive from the application's threads, so the list takes concurrent adds.
        List<LogRecord> severe = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE) {
                    severe.add(record);
                }
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // The handler on NowPlaying's logger collects only SEVERE records.
        Logger log = Logger.getLogger(NowPlaying.class.getName());
        log.addHandler(handler);
        // A box of its own: the JDK keeps the credentials a box has accepted.
        String name = "Other " + NAME;
        try (TivoBox other = new TivoBox(recordings.toFile(), KEY, name);
                HmeHost host = new HmeHost(NowPlaying.class.getName(), "0000000000")) {
            open(host, name);
            assertTrue(texts(host.screen(), "default-36-bold.font").contains(name), host.screen());
            // The box is still listed after the refusal, but none of its recordings are.
            assertEquals(List.of(), texts(host.screen(), "default-25.font"));
            assertEquals(1, severe.size());
            // Exactly one SEVERE record is logged, and its message names a java.net class.
            assertTrue(severe.get(0).getMessage().contains("java.net."), severe.get(0).getMessage());
        } finally {
            // Removing the handler keeps other tests' logging out of the list.
            log.removeHandler(handler);
        }
    }
}
