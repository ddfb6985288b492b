// Stand-in, for this project, of the map web services the Map application asks (they can't be
// reached from here): the geocoding service, which it answers from a list of places given to it
// (an address to its position, a position to the nearest place), and the static map images, blank
// ones of the size and format asked for. Reached as an HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort)
// or directly.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * <pre>
 * MapServer [--port N] PLACES_FILE
 * </pre>
 * A place is a line "lat,lng formatted address". An address asked for matches the first place
 * whose address holds all its words (letters and digits, in any case; "D.C." is "DC"); a position
 * asked for gives the nearest place.
 */
public class MapServer implements AutoCloseable {
    private final List<String[]> places = new ArrayList<>();
    private final HttpServer server;

    /** Serves on 127.0.0.1 (port 0: any free one) from the places, lines "lat,lng address". */
    public MapServer(int port, List<String> placeLines) throws IOException {
        for (String line : placeLines) {
            String[] place = line.trim().split("\\s+", 2);
            if (place.length == 2) {
                places.add(place);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/maps/api/geocode/xml", this::geocode);
        server.createContext("/maps/api/staticmap", this::staticMap);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static List<String> words(String text) {
        return Arrays.asList(text.toLowerCase(Locale.ROOT).replaceAll("[.']", "").split("[^\\p{L}\\p{N}]+"));
    }

    private void geocode(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        String[] found = null;
        String status;
        if (params.containsKey("address")) {
            List<String> wanted = new ArrayList<>(words(params.get("address")));
            wanted.remove("");
            // At most one result comes back, the first matching place, where the real geocoding
            // service can give several for an address.
            for (String[] place : places) {
                if (!wanted.isEmpty() && words(place[1]).containsAll(wanted)) {
                    found = place;
                    break;
                }
            }
            status = found != null ? "OK" : "ZERO_RESULTS";
        } else if (params.containsKey("latlng")) {
            double[] at = position(params.get("latlng"));
            double best = Double.MAX_VALUE;
            for (String[] place : places) {
                double[] p = position(place[0]);
                double dLon = (p[1] - at[1]) * Math.cos(Math.toRadians(at[0]));
                double distance = (p[0] - at[0]) * (p[0] - at[0]) + dLon * dLon;
                if (distance < best) {
                    best = distance;
                    found = place;
                }
            }
            status = found != null ? "OK" : "ZERO_RESULTS";
        } else {
            status = "INVALID_REQUEST";
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>\n");
        xml.append(" <status>").append(status).append("</status>\n");
        if (found != null) {
            double[] p = position(found[0]);
            xml.append(" <result>\n  <formatted_address>").append(escape(found[1])).append("</formatted_address>\n")
                .append("  <geometry>\n   <location>\n    <lat>").append(p[0]).append("</lat>\n    <lng>")
                .append(p[1]).append("</lng>\n   </location>\n  </geometry>\n </result>\n");
        }
        xml.append("</GeocodeResponse>\n");
        send(exchange, 200, "application/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static double[] position(String latLng) {
        String[] parts = latLng.split(",");
        return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A blank image of the size ("WxH") and format (jpg, png or gif) asked for. */
    private void staticMap(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        String[] size = params.getOrDefault("size", "").split("x");
        String format = params.getOrDefault("format", "png").replaceFirst("^jpg.*", "jpeg").replaceFirst("^png.*", "png");
        BufferedImage image;
        try {
            image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", ("bad size: " + params.get("size") + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE5E3DF));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!ImageIO.write(image, format, bytes)) {
            send(exchange, 400, "text/plain", ("bad format: " + format + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/" + format, bytes.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        try (exchange; OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        int i = 0;
        if (args.length > 1 && args[0].equals("--port")) {
            port = Integer.parseInt(args[1]);
            i = 2;
        }
        if (i >= args.length) {
            throw new IllegalArgumentException("usage: MapServer [--port N] PLACES_FILE");
        }
        MapServer server = new MapServer(port, Files.readAllLines(Path.of(args[i]), StandardCharsets.UTF_8));
        System.out.println("MapServer: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort());
    }
}
