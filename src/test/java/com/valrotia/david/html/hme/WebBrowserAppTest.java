/*
 * Runs WebBrowserApp inside an HmeHost against a local HttpServer and checks the screen text the
 * host reports after remote-key commands. PAGES holds fixed pages and answer adds four dynamic
 * paths, /echo, /imgproxy, /setcookie and /cookie; REQUESTS logs every request so a test can see
 * what a step fetched. The server starts once before all tests on a free loopback port and stops
 * after them, and the tests share its pages and request log. await blocks until the screen holds a
 * given text and returns the screen, so each command is usually followed by an await before the
 * next assertion.
 */
package com.valrotia.david.html.hme;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.Screens.await;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valrotia.david.html.ProxyCoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.HmeHost;

/** The web browser against pages this test serves on 127.0.0.1. */
class WebBrowserAppTest {
    /**
     * Path to {content type, body bytes}; concurrent because answer reads it on the server's
     * thread while a test may add a page.
     */
    private static final Map<String, Object[]> PAGES = new ConcurrentHashMap<>();
    /**
     * One "METHOD uri" entry a request in arrival order; tests compare sizes and sublists to find
     * what one command fetched.
     */
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    private static String site;

    @BeforeAll
    static void serve() throws IOException {
        // Port 0 takes any free port, and site is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", WebBrowserAppTest::answer);
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An all-black 40x30 PNG for every image on the pages.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        page("pic.png", "image/png", png.toByteArray());
        // The media bodies are zero bytes; only the content types and links matter to the audio
        // and video test.
        page("song.mp3", "audio/mpeg", new byte[2000]);
        page("clip.mp4", "video/mp4", new byte[2000]);
        // The second image's 1100-character query makes a long URL, which the image proxy test
        // expects sent in the compressed ?z= form; the fifteen short lines push "Bottom line"
        // below the first screen.
        page("index.html", "text/html", "<html><head><title>Test Home</title></head><body><h1>Welcome Home</h1>"
            + "<p>Some text with a <a href='page2.html'>second page link</a> in it.</p>"
            + "<img src='pic.png' width='40' height='30'><img src='pic.png?" + "q".repeat(1100) + "' width='40' height='30'>"
            + "<table border=1><tr><td>Cell A</td><td>Cell B</td></tr></table>"
            + "<p>Line 1</p><p>Line 2</p><p>Line 3</p><p>Line 4</p><p>Line 5</p><p>Line 6</p><p>Line 7</p><p>Line 8</p>"
            + "<p>Line 9</p><p>Line 10</p><p>Line 11</p><p>Line 12</p><p>Line 13</p><p>Line 14</p><p>Bottom line</p></body></html>");
        page("page2.html", "text/html", "<html><head><title>Second</title></head><body><p>This is page two.</p></body></html>");
        page("form.html", "text/html", "<html><head><title>Form</title></head><body><form action='echo' method='get'>"
            + "<p><input type='text' name='who' value=''> <input type='checkbox' name='agree' value='yes'> Agree</p>"
            + "<p><select name='color'><option value='red'>Red</option><option value='green'>Green</option></select></p>"
            + "<p><input type='submit' value='Go'></p></form></body></html>");
        // A required, empty name field submitted by POST; /echo answers "Name is required" when
        // who is empty.
        page("post.html", "text/html", "<html><head><title>Post</title></head><body><form action='echo' method='post'>"
            + "<p><input type='text' name='who' value='' required></p><p><input type='submit' value='Send'></p></form></body></html>");
        // The description holds escaped markup, "<b>one</b>" once unescaped, and the feed test
        // expects "one" drawn bold.
        String channel = "<channel><title>Local News</title><description>All the news</description>"
            + "<item><title>First story</title><link>" + site + "page2.html</link><description>Story &lt;b&gt;one&lt;/b&gt;</description></item>"
            + "</channel></rss>";
        // Declares only a CSS stylesheet, no XSLT.
        page("feed.xml", "text/xml", "<?xml version='1.0'?><?xml-stylesheet type=\"text/css\" href=\"feed.css\"?><rss version='2.0'>" + channel);
        page("feed.css", "text/css", "title { display: block }");
        // Two XSLT sheets, the print one first; the test expects the screen sheet used and
        // print.xsl never requested.
        page("own.xml", "text/xml", "<?xml version='1.0'?><?xml-stylesheet type=\"text/xsl\" media=\"print\" href=\"print.xsl\"?>"
            + "<?xml-stylesheet type=\"text/xsl\" media=\"screen\" href=\"own.xsl\"?><rss version='2.0'>" + channel);
        page("print.xsl", "text/xml", sheet("Print sheet"));
        page("own.xsl", "text/xml", sheet("Own sheet"));
        page("media.html", "text/html", "<html><head><title>Media</title></head><body>"
            + "<p><a href='song.mp3'>Song</a></p><p><a href='clip.mp4'>Clip</a></p></body></html>");
        page("tall.html", "text/html", "<html><head><title>Tall</title></head><body><p><img src='pic.png' width='40' height='300'></p>"
            + "<p><img src='pic.png' width='40' height='300'></p><p>Last words</p></body></html>");
        page("span.html", "text/html", "<html><head><title>Span</title></head><body><table border=1><tr><td colspan=3>Wide head</td>"
            + "<td>Side cell</td></tr><tr><td>a</td><td>b</td><td>c</td><td>d</td></tr></table><p>After table</p></body></html>");
        // Served at "cookie" without extension; answer appends the Cookie header it received.
        page("cookie", "text/html", "<html><head><title>Cookie</title></head><body><p><a href='setcookie'>set it</a></p></body></html>");
    }

    private static String sheet(String name) {
        return "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'>"
            + "<html><body><p>" + name + ": <xsl:value-of select='rss/channel/title'/></p></body></html></xsl:template></xsl:stylesheet>";
    }

    private static void page(String path, String type, Object body) {
        // String bodies are stored as UTF-8 bytes, so answer can cast page[1] to byte[] for the
        // strings and byte arrays given here.
        PAGES.put("/" + path, new Object[] {type, body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : body});
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** Pages by path; /echo shows the form fields sent; /imgproxy serves what a proxy URL names; /cookie shows the cookie sent. */
    private static void answer(HttpExchange exchange) throws IOException {
        // The raw query keeps its percent-encoding; /echo decodes each value itself.
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        REQUESTS.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        // Looked up before the dynamic paths: /cookie edits this page, /echo and /imgproxy replace
        // it, /setcookie never uses it.
        Object[] page = PAGES.get(path);
        if (path.equals("/echo")) {
            String form = exchange.getRequestMethod().equals("POST")
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : query;
            Map<String, String> fields = new TreeMap<>();
            // For a GET of "who=Ann+Lee&agree=yes&color=green" the TreeMap sorts the keys and
            // decoding turns + into a space, giving "{agree=yes, color=green, who=Ann Lee}".
            for (String pair : form.split("&")) {
                // Limit 2 keeps any later "=" inside the value; a pair with no "=" gets an empty
                // value.
                String[] kv = pair.split("=", 2);
                fields.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            // Only an empty who gives the required message; a form without who lists its fields.
            String body = "".equals(fields.get("who")) ? "<p>Name is required</p>" : "<p>Fields " + fields + "</p>";
            page = new Object[] {"text/html", ("<html><head><title>Echo " + exchange.getRequestMethod() + "</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8)};
        } else if (path.equals("/imgproxy")) {
            // Turns the proxy URL back into the URL it names; the argument list is filled by the
            // call but not read here.
            String original = new ProxyCoder().getOriginalResourceAndArgs(exchange.getRequestURI().toString(), new ArrayList<>());
            // Strips the site and any query, so "pic.png?qqq…" serves /pic.png; a URL off this
            // site gets a 404.
            page = original.startsWith(site) ? PAGES.get("/" + original.substring(site.length()).replaceFirst("\\?.*", "")) : null;
        } else if (path.equals("/setcookie")) {
            // A 302 that sets a cookie and sends the browser back to /cookie; -1 means no body.
            exchange.getResponseHeaders().add("Set-Cookie", "who=one; Path=/");
            exchange.getResponseHeaders().add("Location", site + "cookie");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        } else if (page != null && path.equals("/cookie")) {
            String html = new String((byte[]) page[1], StandardCharsets.UTF_8);
            // getFirst gives null when no cookie came, so a fresh connection shows "Sent: null".
            page = new Object[] {page[0], html.replace("</body>", "<p>Sent: " + exchange.getRequestHeaders().getFirst("Cookie") + "</p></body>")
                .getBytes(StandardCharsets.UTF_8)};
        }
        if (page == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] bytes = (byte[]) page[1];
            exchange.getResponseHeaders().add("Content-Type", (String) page[0]);
            // The exact body length is sent, then the bytes written and the stream closed.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static HmeHost browse(String page) throws Exception {
        return new HmeHost("com.valrotia.david.html.hme.WebBrowserApp", site + page, "Test Browser");
    }

    /** Carries out the commands, split at spaces. */
    private static void keys(HmeHost host, String commands) throws Exception {
        // Splits on single spaces, so "select clear" is two commands; typed text goes through
        // host.command("type …") instead.
        for (String command : commands.split(" ")) {
            host.command(command);
        }
    }

    /** Menu, Advanced, then the option left of the Image Proxy button (or that button): its keyboard, cleared, gets the text. */
    private static void setAdvancedOption(HmeHost host, String moves, String text) throws Exception {
        // Opens the menu and its fourth entry, then waits for the Advanced screen before moving,
        // so the moves land on that screen.
        keys(host, "info down down down select");
        await(host, "* 118,217 118x40 text \"Advanced\"");
        // moves ends on the field, select opens its keyboard and clear empties it before the text
        // is typed and entered.
        keys(host, moves + " select clear");
        host.command("type " + text);
        keys(host, "enter");
    }

    @Test
    void showsThePageAsRowsOfTextLinksImagesAndTablesAndScrollsAndPages() throws Exception {
        try (HmeHost host = browse("index.html")) {
            String screen = await(host, "text \"Welcome Home\" default-26-bold.font");
            assertTrue(screen.contains("text \"Test Home\" system-15.font"), screen);
            assertTrue(screen.contains("text \"second page link\" default-15.font 0x0000ff"), screen);
            assertTrue(screen.contains("40x30 stream " + site + "pic.png (complete)"), screen);
            assertTrue(screen.contains("text \"Cell B\""), screen);
            // The tall index page leaves its last line off the first screen.
            assertFalse(screen.contains("Bottom line"), screen);
            // The first advance jumps to the end of the page, the second back to the top.
            host.command("advance");
            screen = host.screen();
            assertTrue(screen.contains("text \"Bottom line\"") && !screen.contains("Welcome Home"), screen);
            host.command("advance");
            assertTrue(host.screen().contains("Welcome Home"), host.screen());
            host.command("chdown");
            screen = host.screen();
            assertTrue(screen.contains("text \"Line 12\"") && !screen.contains("Welcome Home"), screen);
            host.command("chup");
            assertTrue(host.screen().contains("Welcome Home"), host.screen());
        }
    }

    @Test
    void followsALinkGoesBackAndReloads() throws Exception {
        try (HmeHost host = browse("index.html")) {
            await(host, "* 0,0 116x18");
            host.command("select");
            await(host, "text \"This is page two.\"");
            assertTrue(host.screen().contains("text \"Second\" system-15.font"), host.screen());
            // Requests before the reload, so the sublist below holds only what replay fetched.
            int fetched = REQUESTS.size();
            host.command("replay");
            await(host, "text \"This is page two.\"");
            assertTrue(REQUESTS.subList(fetched, REQUESTS.size()).contains("GET /page2.html"), REQUESTS.toString());
            host.command("reverse");
            await(host, "text \"Welcome Home\"");
        }
    }

    @Test
    void fillsInAndSubmitsFormsWithGetAndPost() throws Exception {
        try (HmeHost host = browse("form.html")) {
            await(host, "* 0,0 240x28");
            host.command("select");
            host.command("type Ann Lee");
            // Leaves the text field, checks the box, picks Green and submits; /echo shows the
            // three fields sent by GET.
            keys(host, "enter right select down select down select down select");
            String screen = await(host, "text \"Fields {");
            assertTrue(screen.contains("text \"Fields {agree=yes, color=green, who=Ann Lee}\""), screen);
            assertTrue(screen.contains("text \"Echo GET\""), screen);
        }
        try (HmeHost host = browse("post.html")) {
            await(host, "* 0,0 240x28");
            // Submits with the name left empty, so /echo answers with the required message.
            keys(host, "down select");
            await(host, "text \"Name is required\"");
            assertTrue(host.screen().contains("text \"Echo POST\""), host.screen());
        }
    }

    @Test
    void bookmarksThePageMovesItToAGroupAndDeletesItAndKeepsThemForTheBox() throws Exception {
        try (HmeHost host = browse("index.html")) {
            await(host, "text \"Welcome Home\"");
            // Thumbs up bookmarks the page and play opens the bookmark groups, starting with
            // Apps/.
            keys(host, "thumbsup play");
            await(host, "text \"    Apps/\"");
            keys(host, "down down down select");
            await(host, "text \"Test Home\" default-20.font 0xffff00");
            keys(host, "down down down select");
            await(host, "text \"Welcome Home\"");
            keys(host, "reverse");
            keys(host, "enter");
            // Enter on the page opens its bookmark's group setting, where typing News moves it to
            // a new group.
            await(host, "text \"Group: Apps/\"");
            keys(host, "down down down select");
            host.command("type News");
            keys(host, "enter");
            await(host, "text \"    News/\"");
            // A new connection with the same id in a new session still lists News, so bookmarks
            // stay with that id rather than the connection.
            host.open("000000000000001");
            host.command("session 2");
            await(host, "text \"Welcome Home\"");
            keys(host, "play");
            await(host, "text \"    Apps/\"");
            keys(host, "down down down select");
            await(host, "text \"    News/\"");
            keys(host, "down down down select");
            await(host, "text \"Test Home\" default-20.font 0xffff00");
            // Thumbs down on the bookmark deletes it; in the next session no Apps/ group is
            // listed.
            keys(host, "down down down thumbsdown");
            assertFalse(host.screen().contains("text \"Test Home\" default-20.font"), host.screen());
            host.open("000000000000001");
            host.command("session 3");
            await(host, "text \"Welcome Home\"");
            keys(host, "play");
            assertFalse(await(host, "Enter a web address").contains("Apps/"), host.screen());
        }
    }

    @Test
    void showsAnRssFeedThroughTheStylesheet() throws Exception {
        try (HmeHost host = browse("feed.xml")) {
            String screen = await(host, "text \"First story\"");
            assertTrue(screen.contains("text \"Local News\" default-26-bold.font"), screen);
            assertTrue(screen.contains("text \"one\" default-15-bold.font"), screen);
        }
    }

    @Test
    void xmlPagesUseTheXsltTheyDeclareForTheScreenOrTheBuiltInOne() throws Exception {
        try (HmeHost host = browse("own.xml")) {
            await(host, "text \"Own sheet: Local News\"");
            // Only the sheet for screen media was fetched.
            assertFalse(REQUESTS.contains("GET /print.xsl"), REQUESTS.toString());
        }
        // A second host running KeyCodes is listed in a TiVoContainer page; selecting its entry
        // must launch that app, whose "Key Press" text then shows.
        try (HmeHost player = new HmeHost("com.valrotia.david.tivo.KeyCodes")) {
            page("apps.xml", "text/xml", "<?xml version='1.0'?><TiVoContainer>"
                + "<Details><Title>Apps here</Title></Details><Item><Details><ContentType>application/x-hme</ContentType>"
                + "<Title>Key codes</Title></Details><Links><Content><Url>" + player.getBaseURL() + "</Url></Content></Links></Item></TiVoContainer>");
            try (HmeHost host = browse("apps.xml")) {
                await(host, "text \"Key codes\" default-15.font 0x0000ff");
                keys(host, "select");
                await(host, "text \"Key Press\"");
            }
        }
    }

    @Test
    void menuChangesTheFontSizeAndSendsImagesThroughTheImageProxy() throws Exception {
        try (HmeHost host = browse("index.html")) {
            await(host, "text \"Welcome Home\" default-26-bold.font");
            // "up up" reaches the Image Proxy field itself, and 3 then changes the font size,
            // heading 26 to 20 bold.
            setAdvancedOption(host, "up up", site + "imgproxy");
            keys(host, "3 info");
            String screen = await(host, "text \"Welcome Home\" default-20-bold.font");
            // A short image URL goes as ?u= with the image URL and r= the page that holds it, both
            // percent-encoded.
            assertTrue(screen.contains("stream " + site + "imgproxy?u=" + "http%3A%2F%2F127.0.0.1%3A" + server.getAddress().getPort()
                + "%2Fpic.png&r=http%3A%2F%2F127.0.0.1%3A" + server.getAddress().getPort() + "%2Findex.html (complete)"), screen);
            // The long-query image goes as ?z= with a compressed form.
            assertTrue(screen.matches("(?s).*stream " + site + "imgproxy\\?z=\\S* \\(complete\\).*"), screen);
        }
    }

    @Test
    void playsAudioInTheBarAndHandsVideoToTheVideoApp() throws Exception {
        try (HmeHost player = new HmeHost("com.valrotia.david.tivo.KeyCodes"); HmeHost host = browse("media.html")) {
            String app = player.getBaseURL().toString();
            await(host, "text \"Song\"");
            setAdvancedOption(host, "up up left", app.substring("http://".length(), app.length() - 1));
            keys(host, "info");
            keys(host, "select");
            // Selecting the song link plays the mp3 in the bar; pause pauses it and slow stops it,
            // removing the stream.
            await(host, "stream " + site + "song.mp3 (playing)");
            keys(host, "pause");
            assertTrue(host.screen().contains("stream " + site + "song.mp3 (paused)"), host.screen());
            keys(host, "slow");
            assertFalse(host.screen().contains("stream " + site + "song.mp3"), host.screen());
            keys(host, "down select");
            // The clip is handed to the app at that host as an application URL with uri, title and
            // mime parameters.
            String screen = await(host, "application " + app.substring(0, app.length() - 1) + "?uri="
                + "http%3A%2F%2F127.0.0.1%3A" + server.getAddress().getPort() + "%2Fclip.mp4&title=clip.mp4");
            assertTrue(screen.contains("mime=video%2Fmp4"), screen);
            assertTrue(screen.contains("text \"Key Press\""), screen);
        }
    }

    @Test
    void keepsCookiesPerConnection() throws Exception {
        try (HmeHost host = browse("cookie")) {
            await(host, "text \"Sent: null\"");
            keys(host, "select");
            await(host, "text \"Sent: who=one\"");
            // A new connection and session sends no cookie, so cookies are kept per connection.
            host.open(null);
            host.command("session 2");
            await(host, "text \"Sent: null\"");
        }
    }

    @Test
    void jumpsToTheEndOfAShortPageOfTallRows() throws Exception {
        try (HmeHost host = browse("tall.html")) {
            // Two 300-high images fill the first screen and hide the last line; advance must jump
            // to it.
            assertFalse(await(host, "40x300 stream " + site + "pic.png (complete)").contains("Last words"), host.screen());
            host.command("advance");
            await(host, "text \"Last words\"");
        }
    }

    @Test
    void laysOutARowAfterACellSpanningColumns() throws Exception {
        try (HmeHost host = browse("span.html")) {
            // A row that follows a three-column cell with four plain cells still lays out, with
            // the side cell and the text after the table shown.
            assertTrue(await(host, "text \"After table\"").contains("text \"Side cell\""), host.screen());
        }
    }
}
