/*
 * Drives the ShowFile app through HmeHost. The first test uses the app's start folder, FOLDER,
 * which setUp fills with a text file, a log and a PNG and tearDown empties again, deleting the
 * folder only when setUp created it; the chooser lists the text files but not the PNG, and the
 * test moves focus to showfile-test.txt, shows it, then backs out twice until the app ends. The
 * second starts the app with -localRoot and checks that raw files and scaled images come from that
 * folder and an encoded ../ is refused.
 */
package com.valrotia.david.tivo.showfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.HmeHost;

class ShowFileTest {
    private static final String APP = "com.valrotia.david.tivo.showfile.ShowFile";
    /**
     * A focused row: marked *, at x 0 with height 45, whose text line two lines down names
     * showfile-test.txt.
     */
    private static final Pattern FOCUSED = Pattern.compile("\\* 0,\\d+ 576x45\n[^\n]*\n *20,0 576x45 text \"showfile-test.txt\"");

    /** The folder the app starts in: on this machine a relative name, made in the working directory. */
    private static final Path FOLDER = Path.of("C:\\Documents and Settings\\Owner");
    private static final Path[] FILES = {FOLDER.resolve("showfile-test.txt"), FOLDER.resolve("showfile-test.log"),
        FOLDER.resolve("showfile-test.png")};
    /**
     * True only if FOLDER was absent before setUp, so tearDown never removes a folder it found.
     */
    private static boolean made;

    @BeforeAll
    static void setUp() throws IOException {
        made = !Files.exists(FOLDER);
        Files.createDirectories(FOLDER);
        // Written with CRLF and no final newline; the test expects "first line\nsecond line\n" on
        // screen.
        Files.writeString(FILES[0], "first line\r\nsecond line");
        Files.writeString(FILES[1], "boot ok\n");
        Files.writeString(FILES[2], "not text");
    }

    @AfterAll
    static void tearDown() throws IOException {
        for (Path file : FILES) {
            Files.deleteIfExists(file);
        }
        if (made) {
            Files.delete(FOLDER);
        }
    }

    @Test
    void choosesATextFileOfItsFolderShowsItAndEndsWhenLeftWithoutAChoice() throws Exception {
        try (HmeHost host = new HmeHost(APP)) {
            String screen = host.screen();
            assertTrue(screen.contains("text \"Select a File.\"") && screen.contains("text \"showfile-test.log\""), screen);
            assertFalse(screen.contains("showfile-test.png"), screen);
            // At most 20 downs, so a list that never focuses the file ends in a failed assert
            // instead of looping.
            for (int i = 0; i < 20 && !FOCUSED.matcher(screen).find(); i++) {
                host.command("down");
                screen = host.screen();
            }
            host.command("select");
            screen = host.screen();
            assertTrue(screen.contains("text \"first line\\nsecond line\\n\""), screen);
            host.command("left");
            assertTrue(host.screen().contains("text \"Select a File.\""), host.screen());
            // A second left, from the chooser, leaves no application running.
            host.command("left");
            assertEquals("(no application)", host.screen().trim());
        }
    }

    @Test
    void factoryServesFilesAndScaledImagesUnderTheLocalRootOnly(@TempDir Path root) throws Exception {
        Path local = Files.createDirectories(root.resolve("root"));
        Files.writeString(local.resolve("a.txt"), "served");
        // 960x720, so localimage/ should return it halved to 480x360.
        ImageIO.write(new BufferedImage(960, 720, BufferedImage.TYPE_INT_RGB), "png", local.resolve("big.png").toFile());
        Files.writeString(root.resolve("secret.txt"), "outside");
        try (HmeHost host = new HmeHost(APP, "-localRoot", local.toString())) {
            String base = host.getBaseURL().toString();
            try (InputStream in = new URL(base + "local/a.txt").openStream()) {
                assertEquals("served", new String(in.readAllBytes()));
            }
            BufferedImage scaled = ImageIO.read(new URL(base + "localimage/big.png"));
            assertEquals(480, scaled.getWidth());
            assertEquals(360, scaled.getHeight());
            // %2F keeps the ../ inside one path segment; the server still answers 404.
            assertEquals(404, ((HttpURLConnection) new URL(base + "local/..%2Fsecret.txt").openConnection()).getResponseCode());
        }
    }
}
