// Stand-in, for this project, of the HME host program and of the TiVo box that connects to it:
// it loads an application class, serves its factory over HTTP on 127.0.0.1, opens receiver
// sessions in-process and plays the remote from commands on standard input.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tivo.hme.interfaces.IArgumentList;
import com.tivo.hme.sdk.Factory;
import com.tivo.hme.sdk.IHmeProtocol;
import com.tivo.hme.sdk.Receiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.jmdns.JmDNS;

/**
 * <pre>
 * HmeHost [--port N] [--attr key=value]... [--app class]... [--mdns] &lt;app class&gt; [app args...]
 * </pre>
 * "--app" serves another application beside the first (it gets no session of its own, but can be
 * shown inside the first's views); "--mdns" advertises every application served as
 * "_tivo-hme._tcp.local." and serves them at this machine's mDNS address instead of 127.0.0.1.
 * Commands, one a line: a key (up down left right select play pause slow reverse forward
 * replay advance thumbsup thumbsdown chup chdown record info clear enter window tivo 0..9),
 * "hold KEY N" (a key held down: press, N repeats, release), "type TEXT", "screen", "sleep MS",
 * "open [TSN]" (another box), "session N" (the box that gets the next keys), "quit". At the end
 * of input the screen is printed and the host closes.
 */
public class HmeHost implements AutoCloseable {
    private static final Map<String, Integer> KEYS = new HashMap<>();

    static {
        String[] names = {"tivo", "up", "down", "left", "right", "select", "play", "pause", "slow", "reverse",
            "forward", "replay", "advance", "thumbsup", "thumbsdown"};
        for (int i = 0; i < names.length; i++) {
            KEYS.put(names[i], i + 1);
        }
        KEYS.put("chup", IHmeProtocol.KEY_CHANNELUP);
        KEYS.put("chdown", IHmeProtocol.KEY_CHANNELDOWN);
        KEYS.put("record", IHmeProtocol.KEY_RECORD);
        KEYS.put("window", IHmeProtocol.KEY_WINDOW);
        KEYS.put("info", IHmeProtocol.KEY_INFO);
        KEYS.put("clear", IHmeProtocol.KEY_CLEAR);
        KEYS.put("enter", IHmeProtocol.KEY_ENTER);
        for (int i = 0; i <= 9; i++) {
            KEYS.put(String.valueOf(i), IHmeProtocol.KEY_NUM0 + i);
        }
    }

    private final Factory factory;
    private final HttpServer server;
    private final URL base;
    private final Map<String, Factory> served = new LinkedHashMap<>();
    private final JmDNS jmdns;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    /** The persistent data of the boxes this host plays. */
    private final Map<String, String> persistent = new ConcurrentHashMap<>();
    private final List<Receiver> sessions = new ArrayList<>();
    private Receiver session;

    /** Starts the application of the arguments and opens the first receiver session. */
    public HmeHost(String... args) throws IOException, ReflectiveOperationException {
        System.setProperty("java.awt.headless", "true");
        int port = 0;
        int i = 0;
        List<String> others = new ArrayList<>();
        InetAddress address = InetAddress.getByName("127.0.0.1");
        boolean mdns = false;
        for (; i < args.length && args[i].startsWith("--"); i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--attr")) {
                String[] pair = args[++i].split("=", 2);
                attributes.put(pair[0], pair.length > 1 ? pair[1] : "");
            } else if (args[i].equals("--app")) {
                others.add(args[++i]);
            } else if (args[i].equals("--mdns")) {
                mdns = true;
                address = Mdns.address();
            } else {
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (i >= args.length) {
            throw new IllegalArgumentException("usage: HmeHost [--port N] [--attr key=value]... [--app class]... [--mdns] <app class> [app args...]");
        }
        factory = factory(args[i], Arrays.copyOfRange(args, i + 1, args.length));
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        jmdns = mdns ? new JmDNS(address) : null;
        base = serve(factory, address);
        for (String other : others) {
            serve(factory(other, new String[0]), address);
        }
        server.createContext("/", this::serve);
        server.start();
        open(attributes.get("tsn"));
    }

    /** The factory of the application class, from its getAppFactory. */
    private static Factory factory(String appClass, String[] args) throws ReflectiveOperationException {
        ClassLoader loader = HmeHost.class.getClassLoader();
        Class<?> cls = Class.forName(appClass, true, loader);
        IArgumentList appArgs = new ArgumentList(args);
        return (Factory) cls.getMethod("getAppFactory", String.class, ClassLoader.class, IArgumentList.class)
            .invoke(null, appClass, loader, appArgs);
    }

    /** Serves the factory's application at its name (advertised if asked); returns its base URL. */
    private URL serve(Factory app, InetAddress address) throws IOException {
        URL url = new URL("http", address.getHostAddress(), server.getAddress().getPort(), "/" + app.getAppName());
        Receiver.register(app, url);
        served.put(url.getPath(), app);
        if (jmdns != null) {
            Mdns.advertise(jmdns, "_tivo-hme._tcp.local.", app.getAppTitle(), url.getPort(), Map.of("path", url.getPath()));
        }
        System.err.println("HmeHost: " + app.getAppTitle() + " at " + url);
        return url;
    }

    /** Serves /&lt;app name&gt;/... from its factory's getStream, with the headers it adds. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String prefix = served.keySet().stream().filter(path::startsWith).findFirst().orElse(null);
        try (exchange) {
            if (prefix == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Factory factory = served.get(prefix);
            String uri = path.substring(prefix.length()) + (query == null ? "" : "?" + query);
            InputStream in;
            try {
                in = Receiver.asset(factory, uri, (name, value) -> exchange.getResponseHeaders().add(name, value));
            } catch (IOException e) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            try (in; OutputStream out = exchange.getResponseBody()) {
                exchange.sendResponseHeaders(200, 0);
                in.transferTo(out);
            }
        }
    }

    /** Opens a receiver session of another box (a new tsn when none is given); it does not take the keys yet. */
    public Receiver open(String tsn) {
        Map<String, String> attrs = new LinkedHashMap<>(attributes);
        String id = tsn != null ? tsn : String.format("%015d", sessions.size() + 1);
        attrs.put("tsn", id);
        attrs.put("TiVo_TCD_ID", id);
        Receiver receiver = Receiver.open(factory, attrs, persistent);
        sessions.add(receiver);
        if (session == null) {
            session = receiver;
        }
        receiver.awaitIdle(10000);
        return receiver;
    }

    /** The base URL the application is served at. */
    public URL getBaseURL() {
        return base;
    }

    /** What the current session's screen shows now. */
    public String screen() {
        session.awaitIdle(10000);
        return session.screen();
    }

    /** Carries out one command; returns what it prints (the screen for "screen"), else "". */
    public String command(String line) throws InterruptedException {
        String command = line.trim();
        String word = command.split("\\s+", 2)[0];
        String rest = command.substring(word.length()).trim();
        switch (word) {
            case "":
                return "";
            case "screen":
                return screen();
            case "type":
                session.type(rest);
                break;
            case "sleep":
                Thread.sleep(Long.parseLong(rest));
                break;
            case "open":
                open(rest.isEmpty() ? null : rest);
                break;
            case "session":
                session = sessions.get(Integer.parseInt(rest) - 1);
                break;
            case "hold":
                String[] held = rest.split("\\s+");
                session.hold(key(held[0], line), held.length > 1 ? Integer.parseInt(held[1]) : 1);
                break;
            default:
                session.key(key(word, line));
        }
        session.awaitIdle(10000);
        return "";
    }

    /** The code of the key of that name. */
    private static int key(String name, String line) {
        Integer code = KEYS.get(name);
        if (code == null) {
            throw new IllegalArgumentException("unknown command: " + line);
        }
        return code;
    }

    /** Ends every session and the application's factory, and stops serving. */
    public void close() {
        for (Receiver receiver : sessions) {
            receiver.close();
        }
        if (jmdns != null) {
            Mdns.withdraw(jmdns);
        }
        for (Factory factory : served.values()) {
            Receiver.closeFactory(factory);
        }
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        try (HmeHost host = new HmeHost(args)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                if (line.trim().startsWith("#")) {
                    continue;
                }
                System.out.print(host.command(line));
                System.out.flush();
            }
            System.out.print(host.screen());
            System.out.flush();
        }
        System.exit(0);
    }

    /** The application's arguments: "-name value" pairs, and positional ones taken in turn. */
    static class ArgumentList implements IArgumentList {
        private final List<String> positional = new ArrayList<>();
        private final Map<String, String> named = new HashMap<>();

        ArgumentList(String[] args) {
            for (int i = 0; i < args.length; i++) {
                if (args[i].startsWith("-") && args[i].length() > 1 && i + 1 < args.length) {
                    named.put(args[i], args[++i]);
                } else {
                    positional.add(args[i]);
                }
            }
        }

        public String shift() {
            return positional.isEmpty() ? null : positional.remove(0);
        }

        public int getRemainingCount() {
            return positional.size();
        }

        public String getValue(String name) {
            return named.get(name);
        }

        public String getValue(String name, String defaultValue) {
            return named.getOrDefault(name, defaultValue);
        }
    }
}
