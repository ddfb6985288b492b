/*
 * Checks that the URL menu lists the labels from a properties file in user.home, and that
 * selecting an entry sends a request to its URL. A local HttpServer serves those URLs and records
 * each request it receives.
 */
package com.valrotia.david.tivo.urlmenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.HmeHost;

class URLMenuTest {
    @Test
    void listsTheEntriesByLabelAndSelectRequestsTheEntrysUrl(@TempDir Path home) throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 takes a free port; the handler answers 200 with no body and adds the path and
        // query to a thread-safe list that the test thread reads.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The backslash escapes the space, so the key is "Kitchen light".
        Files.writeString(home.resolve("urlmenu.properties"),
            "Kitchen\\ light=" + base + "/light?on=1\nAlarm=" + base + "/alarm\n");
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.urlmenu.URLMenu")) {
            String screen = host.screen();
            // Alarm comes first on screen, although the file lists it second.
            assertTrue(screen.indexOf("\"  Alarm\"") < screen.indexOf("\"  Kitchen light\"")
                && screen.contains("\"  Alarm\""), screen);
            host.command("down");
            host.command("select");
            assertEquals(List.of("/light?on=1"), requests);
        } finally {
            System.setProperty("user.home", userHome);
            server.stop(0);
        }
    }
}
