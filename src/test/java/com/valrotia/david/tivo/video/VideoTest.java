package com.valrotia.david.tivo.video;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class VideoTest {
    private static void restore(String name, String value) {
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }

    @Test
    void opensAFeedAsItsItemsAndPlaysTheSelectedEnclosure() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String media = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/";
        String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Movies</title>"
            + "<item><title>The General</title><pubDate>Mon, 02 Mar 2009</pubDate><description>A &lt;b&gt;silent&lt;/b&gt;"
            + " comedy.</description><enclosure url=\"" + media + "General.mp4\" type=\"video/mp4\"/></item>"
            + "<item><title>Nosferatu</title><pubDate>Tue, 03 Mar 2009</pubDate><description>A vampire film."
            + "</description><enclosure url=\"" + media + "Nosferatu.mp4\" type=\"video/mp4\"/></item></channel></rss>";
        // the feed's fixed host is reached through this server as the http proxy
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            boolean isFeed = uri.startsWith("http://www.videopodcasts.tv/vc.php?action=gofeed&id=861");
            byte[] body = isFeed ? feed.getBytes(StandardCharsets.UTF_8) : new byte[4096];
            exchange.getResponseHeaders().add("Content-Type", isFeed ? "text/xml" : "video/mp4");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String[] proxy = {System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort")};
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.video.Video", "key")) {
            assertTrue(host.screen().contains("text \"Archived Classic Movies\""), host.screen());
            host.command("select");
            String screen = host.screen();
            assertTrue(screen.contains("text \"The General\"") && screen.contains("text \"Nosferatu\"")
                && screen.contains("text \"Mon, 02 Mar 2009 - A silent comedy.\""), screen);
            host.command("down");
            assertTrue(host.screen().contains("text \"Tue, 03 Mar 2009 - A vampire film.\""), host.screen());
            host.command("select");
            assertTrue(host.screen().contains("stream " + media + "Nosferatu.mp4 (playing)"), host.screen());
            assertTrue(requests.contains("/media/Nosferatu.mp4"), requests.toString());
            host.command("left");
            assertTrue(host.screen().contains("* 0,30 512x30") && !host.screen().contains("stream"), host.screen());
            host.command("left");
            assertTrue(host.screen().contains("text \"Archived Classic Movies\""), host.screen());
        } finally {
            restore("http.proxyHost", proxy[0]);
            restore("http.proxyPort", proxy[1]);
            server.stop(0);
        }
    }
}
