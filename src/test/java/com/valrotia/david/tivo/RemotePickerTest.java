/*
 * Puts a web browser app on a one-page local site, then drives its menu with key sequences to open
 * the picker. It checks that the picker lists remotes with their pictures and hands the one picked
 * back to the browser's Advanced page. It also checks that a key other than SELECT leaves the
 * earlier choice in place.
 */
package com.valrotia.david.tivo;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.Screens.await;
import static stubs.Screens.keys;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

/** The picker as the web browser's menu (info, Advanced, Remote) hands over to it, on a box of model 748. */
class RemotePickerTest {
    /**
     * Key path from the loaded page to the menu's Remote entry; the last select opens the picker.
     */
    private static final String[] TO_REMOTE = {"info", "down", "down", "down", "select", "up", "up", "left", "up", "select"};
    /**
     * Key path to the Advanced page, where the name of the current remote is shown.
     */
    private static final String[] TO_ADVANCED = {"info", "info", "down", "down", "down", "select"};

    @Test
    void startsAtTheBrowsersRemoteHandsThePickedOneBackAndAnotherKeyCancels() throws Exception {
        // A port of 0 takes a free port, and the page's single Home link gives the test a rendered
        // text to wait for before it sends keys.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            byte[] page = "<html><body><p><a href='/'>Home</a></p></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        try (HmeHost host = new HmeHost("--attr", "tsn=7480001234567890", "--app", "com.valrotia.david.tivo.RemotePicker",
            "com.valrotia.david.html.hme.WebBrowserApp", "http://127.0.0.1:" + site.getAddress().getPort() + "/", "Web")) {
            await(host, "text \"Home\"");
            keys(host, TO_REMOTE);
            // The picker opens on the Premiere remote: its picture is streamed from a URL, while
            // its key images come from the classpath.
            String screen = await(host, "text \"Premiere remote\" default-20.font");
            assertTrue(screen.contains("stream http://images.example.com/remotes/premiere.png"), screen);
            assertTrue(screen.contains("image com/valrotia/david/tivo/keys/a.png (complete)"), screen);
            keys(host, "down");
            await(host, "text \"Keyboard remote\" default-20.font");
            keys(host, "select");
            keys(host, TO_ADVANCED);
            await(host, "text \"Remote: Keyboard remote\"");

            keys(host, "info");
            keys(host, TO_REMOTE);
            await(host, "text \"Keyboard remote\" default-20.font");
            // CLEAR leaves the picker without a choice, so the Advanced page still names the
            // keyboard remote picked before.
            keys(host, "clear");
            keys(host, TO_ADVANCED);
            await(host, "text \"Remote: Keyboard remote\"");
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            site.stop(0);
        }
    }
}
