// Stand-in, for this project, of a TiVo box's own services that NowPlaying uses: the box
// advertises "_tivo-videos._tcp.local." on this machine by mDNS and answers TiVoConnect
// QueryContainer requests over HTTP from a folder of recordings given to it, asking for the user
// "tivo" and its media access key (HTTP Digest) as the box does. It also serves the recordings.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.jmdns.JmDNS;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * <pre>
 * TivoBox [--name NAME] &lt;folder&gt; &lt;media access key&gt;
 * </pre>
 * The folder is the box's Now Playing list. In it (and in each sub-folder):
 * <ul>
 * <li>NAME.xml: a recording, the TiVoConnect Item element that describes it (its Details, and its
 * Links if it names them); its content is the other file NAME.* beside it, if there is one;</li>
 * <li>any other file without a NAME.xml: a recording described from the file itself (title = name,
 * size, capture date = time modified);</li>
 * <li>a sub-folder: a folder of recordings (such as a series).</li>
 * </ul>
 * Containers: "/" (the box, holding Now Playing), "/NowPlaying" and "/NowPlaying/&lt;sub-folder
 * path&gt;". A query takes ItemStart, ItemCount (all when absent), SortOrder (Title and
 * CreationDate, comma-separated, each reversed by a leading "!") and Recurse (Yes lists the
 * recordings of the sub-folders in place of them). Runs until the process ends.
 */
public class TivoBox implements AutoCloseable {
    public static final String TYPE = "_tivo-videos._tcp.local.";
    private static final String REALM = "TiVo box";
    private static final String VIDEO = "video/mpeg";

    private final File folder;
    private final String name;
    private final String mediaKey;
    private final String nonce = Long.toHexString(new SecureRandom().nextLong());
    private final HttpServer server;
    private final String base;
    private final JmDNS jmdns;

    /** Serves the folder and advertises the box under the name. */
    public TivoBox(File folder, String mediaKey, String name) throws IOException {
        this.folder = folder.getCanonicalFile();
        this.name = name;
        this.mediaKey = mediaKey;
        InetAddress address = Mdns.address();
        // A real box answers TiVoConnect queries over HTTPS on port 443; this one serves plain
        // HTTP on any free port of the mDNS address.
        server = HttpServer.create(new InetSocketAddress(address, 0), 0);
        server.createContext("/", this::serve);
        server.start();
        int port = server.getAddress().getPort();
        base = "http://" + address.getHostAddress() + ":" + port;
        jmdns = new JmDNS(address);
        Mdns.advertise(jmdns, TYPE, name, port, Map.of("protocol", "http", "path", "/"));
    }

    /** The box's HTTP address, such as "http://192.0.2.2:40123". */
    public String getBase() {
        return base;
    }

    /** Withdraws the advertisement and stops serving. */
    public void close() {
        Mdns.withdraw(jmdns);
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!authorized(exchange)) {
                exchange.getResponseHeaders().add("WWW-Authenticate",
                    "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", qop=\"auth\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            File file = path.startsWith("/download/") ? inFolder(path.substring("/download/".length())) : null;
            String id = query.getOrDefault("Container", "/");
            File dir = container(id);
            if (path.equals("/TiVoConnect") && "QueryContainer".equals(query.get("Command")) && (dir != null || id.equals("/"))) {
                byte[] body = queryContainer(dir, query);
                exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else if (file != null && file.isFile()) {
                exchange.getResponseHeaders().add("Content-Type", VIDEO);
                String duration = duration(file);
                if (duration != null) {
                    exchange.getResponseHeaders().add("X-TiVo-Accurate-Duration", duration);
                }
                exchange.sendResponseHeaders(200, file.length());
                try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = exchange.getResponseBody()) {
                    in.transferTo(out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (ParserConfigurationException | SAXException | TransformerException e) {
            throw new IOException(e);
        }
    }

    /** Whether the request's Digest authorization is the user "tivo" with the media key. */
    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header.substring(7));
        while (m.find()) {
            p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String ha1 = md5("tivo:" + REALM + ":" + mediaKey);
        String ha2 = md5(exchange.getRequestMethod() + ":" + p.get("uri"));
        String response = "auth".equals(p.get("qop"))
            ? md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2)
            : md5(ha1 + ":" + nonce + ":" + ha2);
        return "tivo".equals(p.get("username")) && nonce.equals(p.get("nonce"))
            && exchange.getRequestURI().toString().equals(p.get("uri")) && response.equals(p.get("response"));
    }

    /** The folder of a container id: "/NowPlaying" or a sub-folder of it; null for any other. */
    private File container(String id) {
        if (id.equals("/NowPlaying")) {
            return folder;
        }
        File dir = id.startsWith("/NowPlaying/") ? inFolder(id.substring("/NowPlaying/".length())) : null;
        return dir != null && dir.isDirectory() ? dir : null;
    }

    /** A file by its path in the folder; null if the path leads out of it. */
    private File inFolder(String path) {
        try {
            File file = new File(folder, URLDecoder.decode(path, StandardCharsets.UTF_8)).getCanonicalFile();
            return file.toPath().startsWith(folder.toPath()) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The Duration (ms) that the NAME.xml beside a recording's content gives, or null. */
    private static String duration(File content) throws ParserConfigurationException, SAXException, IOException {
        File xml = new File(content.getParentFile(), content.getName().replaceFirst("\\.[^.]*$", "") + ".xml");
        Element details = xml.isFile() ? child(DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(xml).getDocumentElement(), "Details") : null;
        return details == null ? null : text(details, "Duration");
    }

    /** The TiVoContainer answer for the folder (null: the box's root). */
    private byte[] queryContainer(File dir, Map<String, String> query)
            throws ParserConfigurationException, SAXException, IOException, TransformerException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("TiVoContainer");
        doc.appendChild(root);
        List<Element> items = new ArrayList<>();
        Element details = add(root, "Details", null);
        if (dir == null) {
            add(details, "Title", name);
            add(details, "ContentType", "x-tivo-container/box");
            items.add(container(doc, "Now Playing", "x-tivo-container/recordings", "/NowPlaying", 0, 0));
        } else {
            add(details, "Title", dir.equals(folder) ? "Now Playing" : dir.getName());
            add(details, "ContentType", dir.equals(folder) ? "x-tivo-container/recordings" : "x-tivo-container/folder");
            items = items(doc, dir, "Yes".equalsIgnoreCase(query.get("Recurse")));
            items.sort(order(query.get("SortOrder")));
        }
        add(details, "TotalItems", String.valueOf(items.size()));
        int start = Math.min(Math.max(0, number(query.get("ItemStart"), 0)), items.size());
        int end = Math.min(items.size(), start + Math.max(0, number(query.get("ItemCount"), items.size())));
        add(root, "ItemStart", String.valueOf(start));
        add(root, "ItemCount", String.valueOf(end - start));
        for (Element item : items.subList(start, end)) {
            root.appendChild(item);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    /** The Item elements of the folder's recordings and sub-folders, by file name. */
    private List<Element> items(Document doc, File dir, boolean recurse) throws ParserConfigurationException, SAXException, IOException {
        List<Element> items = new ArrayList<>();
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String base = file.getName().replaceFirst("\\.[^.]*$", "");
            if (file.isDirectory() && recurse) {
                items.addAll(items(doc, file, true));
            } else if (file.isDirectory()) {
                List<Element> inside = items(doc, file, false);
                long newest = inside.stream().mapToLong(TivoBox::captureDate).max().orElse(0);
                items.add(container(doc, file.getName(), "x-tivo-container/folder",
                    "/NowPlaying/" + folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'),
                    inside.size(), newest));
            } else if (file.getName().endsWith(".xml")) {
                Element item = (Element) doc.importNode(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(file).getDocumentElement(), true);
                File[] content = dir.listFiles((d, n) -> n.startsWith(base + ".") && !n.equals(file.getName()));
                if (child(item, "Links") == null && content.length > 0) {
                    link(add(item, "Links", null), content[0]);
                }
                items.add(item);
            } else if (!new File(dir, base + ".xml").exists()) {
                Element item = doc.createElement("Item");
                Element details = add(item, "Details", null);
                add(details, "Title", base);
                add(details, "ContentType", VIDEO);
                add(details, "SourceSize", String.valueOf(file.length()));
                add(details, "CaptureDate", "0x" + Long.toHexString(file.lastModified() / 1000).toUpperCase());
                link(add(item, "Links", null), file);
                items.add(item);
            }
        }
        return items;
    }

    /** A container's Item element; its date (seconds) is that of its newest recording. */
    private Element container(Document doc, String title, String type, String id, int total, long date) {
        Element item = doc.createElement("Item");
        Element details = add(item, "Details", null);
        add(details, "Title", title);
        add(details, "ContentType", type);
        add(details, "TotalItems", String.valueOf(total));
        if (date > 0) {
            add(details, "CaptureDate", "0x" + Long.toHexString(date).toUpperCase());
        }
        Element content = add(add(item, "Links", null), "Content", null);
        add(content, "Url", "/TiVoConnect?Command=QueryContainer&Container=" + URLEncoder.encode(id, StandardCharsets.UTF_8));
        add(content, "ContentType", type);
        return item;
    }

    /** The Content link of a recording's file. */
    private void link(Element links, File file) {
        String path = folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        Element content = add(links, "Content", null);
        add(content, "Url", base + "/download/" + URLEncoder.encode(path, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/"));
        add(content, "ContentType", VIDEO);
    }

    /** The order of a SortOrder: its fields in turn, each reversed by "!"; none keeps file order. */
    private static Comparator<Element> order(String sortOrder) {
        Comparator<Element> order = (a, b) -> 0;
        for (String field : sortOrder == null ? new String[0] : sortOrder.split(",")) {
            boolean reverse = field.startsWith("!");
            Comparator<Element> by = switch (reverse ? field.substring(1) : field) {
                case "Title" -> Comparator.comparing(e -> text(child(e, "Details"), "Title"), String.CASE_INSENSITIVE_ORDER);
                case "CreationDate", "CaptureDate" -> Comparator.comparingLong(TivoBox::captureDate);
                default -> (a, b) -> 0;
            };
            order = order.thenComparing(reverse ? by.reversed() : by);
        }
        return order;
    }

    /** A recording's capture date, or a folder's newest, in seconds; 0 when it has none. */
    private static long captureDate(Element item) {
        String date = text(child(item, "Details"), "CaptureDate");
        if (date == null) {
            return 0;
        }
        return date.startsWith("0x") || date.startsWith("0X") ? Long.parseLong(date.substring(2), 16) : Long.parseLong(date);
    }

    private static Element child(Element parent, String tag) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String tag) {
        Element e = child(parent, tag);
        return e == null ? null : e.getTextContent().trim();
    }

    private static Element add(Element parent, String tag, String text) {
        Element e = parent.getOwnerDocument().createElement(tag);
        if (text != null) {
            e.setTextContent(text);
        }
        parent.appendChild(e);
        return e;
    }

    private static int number(String value, int otherwise) {
        try {
            return value == null ? otherwise : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int i = 0;
        String name = "TiVo";
        if (args.length > 1 && args[0].equals("--name")) {
            name = args[1];
            i = 2;
        }
        if (args.length - i != 2) {
            System.err.println("usage: TivoBox [--name NAME] <folder> <media access key>");
            System.exit(2);
        }
        TivoBox box = new TivoBox(new File(args[i]), args[i + 1], name);
        // JmDNS 1.0's own shutdown hook hangs in its close: once the box has withdrawn, the JVM halts.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            box.close();
            Runtime.getRuntime().halt(0);
        }));
        System.err.println("TivoBox: " + name + " at " + box.getBase());
        Thread.currentThread().join();
    }
}
