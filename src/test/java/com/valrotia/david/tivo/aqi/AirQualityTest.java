/*
 * Runs the air-quality app behind LocalWeb and walks it through regions and days, checking the map
 * image URL and the caption for each. It then opens a second receiver with the same tsn to show
 * that the region picked is remembered for that box.
 */
package com.valrotia.david.tivo.aqi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tivo.hme.sdk.Receiver;
import com.valrotia.david.tivo.LocalWeb;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class AirQualityTest {
    @Test
    void showsTheMapOfTheRegionAndDayAndRemembersTheRegionForTheBox() throws Exception {
        // Dates come from the clock, as they do in the app; yesterday's date names both the
        // archive folder and the peak map.
        Calendar today = Calendar.getInstance();
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DATE, -1);
        try (LocalWeb web = new LocalWeb(); HmeHost host = new HmeHost("--attr", "tsn=6480000000000aq", "com.valrotia.david.tivo.aqi.AirQuality")) {
            String screen = host.screen();
            assertTrue(screen.contains("\"Current Conditions\""), screen);
            assertTrue(screen.contains("stream http://www.epa.gov/airnow/today/cur_aqi_alaska.jpg (complete)"), screen);
            // Right then down moves the selection to the region whose maps end in ca_nv.
            host.command("right");
            host.command("down");
            assertTrue(host.screen().contains("cur_aqi_ca_nv.jpg (complete)"), host.screen());
            // Reverse steps back one day, to yesterday's peak map in a year/date folder, with that
            // date as the caption.
            host.command("reverse");
            screen = host.screen();
            assertTrue(screen.contains(String.format("/airnow/%1$tY/%1$tY%1$tm%1$td/peak_aqi_ca_nv.jpg (complete)", yesterday)), screen);
            assertTrue(screen.contains(String.format("\"%1$tB %1$td, %1$tY\"", yesterday)), screen);
            // Three forwards from yesterday reach today's forecast.
            host.command("forward");
            host.command("forward");
            host.command("forward");
            screen = host.screen();
            assertTrue(screen.contains("\"Today's Forecast\""), screen);
            assertTrue(screen.contains(String.format("/today/forecast_aqi_%1$tY%1$tm%1$td_ca_nv.jpg (complete)", today)), screen);
            // The logo is fetched through the proxy even though the test never looks at it on
            // screen.
            assertTrue(web.requested.contains("http://airnow.gov/images/airnow-logo-150x81.jpg"), web.requested.toString());

            // A new connection with the same tsn opens on the ca_nv region picked in the first
            // connection.
            Receiver again = host.open("6480000000000aq");
            assertTrue(again.screen().contains("cur_aqi_ca_nv.jpg"), again.screen());
        }
    }
}
