package com.valrotia.david.tivo;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

import stubs.SystemProperties;

/**
 * A web server on 127.0.0.1 that the JVM's http requests go to as their proxy, for the internet
 * hosts the applications name: images (png, jpg, gif) get a small blank picture, anything else
 * some media bytes said to last the duration (90 seconds), a URL of the feeds given its XML. It
 * keeps the URLs asked for.
 */
public class LocalWeb implements AutoCloseable {
    /**
     * Absolute URLs as the JVM sends them through its proxy.
     */
    public final List<String> requested = new CopyOnWriteArrayList<>();
    /** How long the media served lasts, in ms. */
    public volatile String duration = "90000";
    private final HttpServer server;
    private final SystemProperties properties = new SystemProperties();

    public LocalWeb() throws IOException {
        this(Map.of());
    }

    public LocalWeb(Map<String, String> feeds) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String url = exchange.getRequestURI().toString();
            requested.add(url);
            // Matches the end of the whole URL, so an image URL with a query string gets media
            // bytes instead.
            boolean image = url.matches("(?i).*\\.(png|jpe?g|gif)");
            // Feeds are keyed by the full absolute URL, which is how proxied requests arrive.
            String feed = feeds.get(url);
            byte[] body = feed != null ? feed.getBytes(StandardCharsets.UTF_8) : image ? png.toByteArray() : new byte[8192];
            exchange.getResponseHeaders().add("Content-Type", feed != null ? "text/xml" : image ? "image/png" : "video/mpeg");
            exchange.getResponseHeaders().add("X-TiVo-Accurate-Duration", duration);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Set only after the server starts, so the port is known. close restores the earlier
        // values.
        properties.set("http.proxyHost", "127.0.0.1");
        properties.set("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void close() {
        server.stop(0);
        properties.restore();
    }
}
