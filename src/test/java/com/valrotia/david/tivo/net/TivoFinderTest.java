/*
 * Runs TivoFinder.main on a daemon thread while a TivoBox and an HmeHost serving KeyCodes
 * advertise over mDNS, collects the messages its logger publishes, and waits up to 30 seconds for
 * an "APPS " message before checking that the TIVOS list names this box and the APPS list names
 * KeyCodes. Skipped when no multicast interface exists.
 */
package com.valrotia.david.tivo.net;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.HmeHost;
import stubs.Multicast;
import stubs.TivoBox;

class TivoFinderTest {
    @Test
    void mainPrintsTheBoxesAndAppsAdvertisedOnThisMachine(@TempDir Path recordings) throws Exception {
        assumeTrue(Multicast.works(), "no multicast network interface: nothing can be found");
        // A name unique to this run, so adverts from other boxes cannot satisfy the check.
        String name = "Finder box " + Long.toHexString(System.nanoTime());
        List<String> logged = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger log = Logger.getLogger(TivoFinder.class.getName());
        log.addHandler(handler);
        try (TivoBox box = new TivoBox(recordings.toFile(), "1234567890", name);
                HmeHost host = new HmeHost("--mdns", "com.valrotia.david.tivo.KeyCodes")) {
            // main's last step, closing its JmDNS, is left to finish on its own.
            Thread finder = new Thread(() -> TivoFinder.main(new String[0]));
            // Daemon so a finder still running cannot keep the JVM from exiting.
            finder.setDaemon(true);
            finder.start();
            // Stops at the first APPS message or after 30 s; the asserts then print the whole log
            // on failure.
            for (long end = System.currentTimeMillis() + 30000; logged.stream().noneMatch(m -> m.startsWith("APPS "))
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
            }
            assertTrue(logged.stream().anyMatch(m -> m.startsWith("TIVOS [") && m.contains(name)), logged.toString());
            assertTrue(logged.stream().anyMatch(m -> m.startsWith("APPS [") && m.contains("KeyCodes")), logged.toString());
        } finally {
            // Removed so later tests' messages stop collecting here.
            log.removeHandler(handler);
        }
    }
}
