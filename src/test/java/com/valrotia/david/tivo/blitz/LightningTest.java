/*
 * Checks that the arrow keys move the lightning app between region maps, each fetched through
 * LocalWeb as a PNG stream named by its region code.
 */
package com.valrotia.david.tivo.blitz;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotia.david.tivo.LocalWeb;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class LightningTest {
    @Test
    void arrowsStepThroughTheMapsEachWithItsImage() throws Exception {
        try (LocalWeb web = new LocalWeb(); HmeHost host = new HmeHost("com.valrotia.david.tivo.blitz.Lightning")) {
            String image = "stream http://images.blitzortung.org/Images/image_b_%s.png (complete)";
            assertTrue(host.screen().contains(String.format(image, "us")), host.screen());
            // Each step pairs a key with the region code that the next image must carry, so the
            // order of the steps tests the moves between maps.
            String[][] steps = {{"right", "eu"}, {"right", "as"}, {"down", "oc"}, {"right", "sa"}, {"up", "us"}, {"left", "as"}};
            for (String[] step : steps) {
                host.command(step[0]);
                assertTrue(host.screen().contains(String.format(image, step[1])), step[0] + "\n" + host.screen());
            }
        }
    }
}
