/*
 * Runs the map app against a MapServer stub set as the JVM's HTTP proxy, which knows the four
 * listed places. It checks the requested map image URL and the caption as keys pan, zoom, switch
 * map type, enter addresses or zip codes, and set and recall markers. The proxy and user.home
 * properties are set once for the class and put back after all tests.
 */
package com.valrotia.david.tivo.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.HmeHost;
import stubs.MapServer;

class MapTest {
    /**
     * Every map image request starts with this prefix, followed by the center and the query
     * parameters.
     */
    private static final String MAPS = "stream http://maps.googleapis.com/maps/api/staticmap?center=";
    @TempDir
    static Path home;
    private static MapServer server;
    private static Properties saved;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the stub take a free port; each entry is lat,lon followed by the place at
        // that point.
        server = new MapServer(0, List.of(
            "38.889484,-77.035279 Washington Monument, 2 15th St NW, Washington, DC 20024, USA",
            "38.897676,-77.036530 The White House, 1600 Pennsylvania Avenue NW, Washington, DC 20500, USA",
            "38.889814,-77.009080 United States Capitol, East Capitol St NE & First St SE, Washington, DC 20004, USA",
            "48.858370,2.294481 Eiffel Tower, Champ de Mars, 5 Avenue Anatole France, 75007 Paris, France"));
        // Cloned before the overrides so that stop() can restore every property.
        saved = (Properties) System.getProperties().clone();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // A static @TempDir is injected before @BeforeAll runs, so home is ready here.
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void stop() {
        System.setProperties(saved);
        server.close();
    }

    /** The map image now shown (the new one; the old one fades out). */
    private static String image(String screen) {
        // The outgoing image of a fade is drawn with a transparency, so the first prefix line
        // without one is the new map.
        for (String line : screen.split("\n")) {
            if (line.contains(MAPS) && !line.contains("transparency")) {
                // Returns the rest of the line, such as the query followed by the load state
                // "(complete)".
                return line.substring(line.indexOf(MAPS) + MAPS.length());
            }
        }
        // When no map line is found the test fails, with the whole screen as the message.
        throw new AssertionError(screen);
    }

    private static String caption(String screen) {
        // The caption is the text in the bold 20 font; its quoted string starts 6 characters after
        // the last 'text "' before the font name.
        int at = screen.indexOf("default-20-bold.font");
        assertTrue(at > 0, screen);
        String line = screen.substring(screen.lastIndexOf("text \"", at) + 6, at);
        // Only the caption's first line, up to the escaped \n, is kept.
        return line.substring(0, line.indexOf("\\n"));
    }

    private static HmeHost map(String... commands) throws Exception {
        HmeHost host = new HmeHost("com.valrotia.david.tivo.map.Map");
        // The app opens on its help screen; info leaves it before the given keys are sent.
        assertTrue(host.screen().contains("\"This help screen\""), host.screen());
        host.command("info");
        for (String command : commands) {
            host.command(command);
        }
        return host;
    }

    @Test
    void opensOnTheDefaultCenterAndPansZoomsAndSwitchesType() throws Exception {
        try (HmeHost host = map()) {
            String screen = host.screen();
            // The default center is sent as a place name, at zoom 14 and with the roadmap type.
            assertEquals("Washington+Monument%2CWashington+D.C.&zoom=14&size=576x432&maptype=roadmap&format=jpg&sensor=false (complete)", image(screen));
            assertEquals("Washington Monument,Washington D.C.", caption(screen));
            // Panning needs coordinates, so the name becomes 38.889484,-77.035279, and a right pan
            // at zoom 14 adds 0.02464 to the longitude: -77.035279 + 0.02464 = -77.010639.
            host.command("right");
            assertTrue(image(host.screen()).startsWith("38.889484%2C-77.010639&zoom=14&"), host.screen());
            assertEquals("38.889484,-77.010639", caption(host.screen()));
            // Down moves south by 0.0144 degrees: 38.889484 - 0.0144 = 38.875084.
            host.command("down");
            assertTrue(image(host.screen()).startsWith("38.875084%2C-77.010639&zoom=14&"), host.screen());
            // Channel up zooms in one level.
            host.command("chup");
            assertTrue(image(host.screen()).contains("&zoom=15&"), host.screen());
            // Advance switches the map type from roadmap to hybrid and back.
            host.command("advance");
            assertTrue(image(host.screen()).contains("&zoom=15&size=576x432&maptype=hybrid&"), host.screen());
            host.command("advance");
            assertTrue(image(host.screen()).contains("&maptype=roadmap&"), host.screen());
        }
    }

    @Test
    void anAddressTypedOnTheKeyboardMovesTheMapAndAnUnknownOneResetsItOnPanning() throws Exception {
        // Select opens the text entry, filled in with the current location.
        try (HmeHost host = map("select")) {
            String screen = host.screen();
            assertTrue(screen.contains("text \"Enter Any Location or Landmark\""), screen);
            assertTrue(screen.contains("text \"Washington Monument,Washington D.C.\" default.ttf-20"), screen);
            host.command("clear");
            host.command("type Eiffel Tower");
            host.command("select");
            screen = host.screen();
            // A typed name is sent as the center as it stands, with spaces as +.
            assertTrue(image(screen).startsWith("Eiffel+Tower&zoom=14&"), screen);
            assertEquals("Eiffel Tower", caption(screen));
            // The pan turns the Eiffel Tower into 48.858370,2.294481 and adds 0.02464, giving
            // 2.319121; the latitude is printed without its trailing zero.
            host.command("right");
            assertTrue(image(host.screen()).startsWith("48.85837%2C2.319121&zoom=14&"), host.screen());

            host.command("select");
            host.command("clear");
            host.command("type Atlantis");
            host.command("select");
            assertEquals("Atlantis", caption(host.screen()));
            // not geocoded: the map goes back to 0,0 at zoom 1, where zooming out stops
            host.command("left");
            assertTrue(image(host.screen()).startsWith("0%2C0&zoom=1&"), host.screen());
            host.command("chdown");
            assertTrue(image(host.screen()).startsWith("0%2C0&zoom=1&"), host.screen());
        }
    }

    @Test
    void aZipCodeTypedWithTheDigitsMovesTheMap() throws Exception {
        // Digits build a zip code and reverse removes the last one, so 2,0,5,0,1, reverse, 0 gives
        // 20500.
        try (HmeHost host = map("2", "0", "5", "0", "1", "reverse", "0")) {
            // The digits typed so far are shown in the yellow 30 font.
            assertTrue(host.screen().contains("text \"20500\" default-30.font 0xffff00"), host.screen());
            host.command("select");
            assertTrue(image(host.screen()).startsWith("20500&zoom=14&"), host.screen());
            // 20500 resolves to 38.897676,-77.036530, and up adds 0.0144 to the latitude:
            // 38.912076.
            host.command("up");
            assertTrue(image(host.screen()).startsWith("38.912076%2C-77.03653&zoom=14&"), host.screen());
        }
    }

    @Test
    void aDigitTypedAfterPanningLeavesTheCachedMapShowing() throws Exception {
        // After a pan, a digit typed and a return to roadmap, the panned roadmap must still be the
        // image shown, fully loaded.
        try (HmeHost host = map("1", "right", "2", "advance", "advance")) {
            assertTrue(image(host.screen()).startsWith("38.889484%2C-77.010639&zoom=14&size=576x432&maptype=roadmap&")
                && image(host.screen()).endsWith(" (complete)"), host.screen());
        }
    }

    @Test
    void playNamesTheCenterThumbsUpMarksItForwardAndReverseRecallMarksInfoHelpsPauseQuits() throws Exception {
        try (HmeHost host = map("thumbsup", "right", "thumbsup")) {
            // Each thumbs up adds the current center as a markers parameter, in the order the
            // markers were set.
            String markers = "&markers=Washington+Monument%2CWashington+D.C.&markers=38.889484%2C-77.010639 (complete)";
            assertTrue(image(host.screen()).endsWith(markers), host.screen());
            // Play names the center: the panned point's name is the Capitol's full listed address,
            // which also becomes the new center.
            host.command("play");
            String screen = host.screen();
            assertEquals("United States Capitol, East Capitol St NE & First St SE, Washington, DC 20004, USA", caption(screen));
            assertTrue(image(screen).startsWith("United+States+Capitol%2C+East+Capitol+St+NE+%26+First+St+SE%2C"), screen);
            // Reverse and forward step back and on through the markers.
            host.command("reverse");
            assertEquals("Washington Monument,Washington D.C.", caption(host.screen()));
            host.command("forward");
            assertEquals("38.889484,-77.010639", caption(host.screen()));
            host.command("info");
            assertTrue(host.screen().contains("\"Set/Recall a marker\""), host.screen());
            // Select while the help is shown leaves the center where forward put it.
            host.command("select");
            assertEquals("38.889484,-77.010639", caption(host.screen()));
            // Pause quits the app.
            host.command("pause");
            assertEquals("(no application)\n", host.screen());
        }
    }

    @Test
    void latLonReadsTwoNumbersOnly() {
        // LatLon takes only "lat,lon": a name fails to parse, a single number has no second part,
        // and three numbers are refused.
        assertThrows(NumberFormatException.class, () -> new LatLon("Washington Monument,Washington D.C."));
        assertThrows(IndexOutOfBoundsException.class, () -> new LatLon("20500"));
        assertThrows(NumberFormatException.class, () -> new LatLon("1,2,3"));
    }
}
