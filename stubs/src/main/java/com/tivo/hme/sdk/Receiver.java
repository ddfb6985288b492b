// Stand-in, for this project, of the TiVo box that an HME application talks to: the receiver
// session behind an IContext, played in-process. It keeps the views in memory, reads images and
// streams by URL, echoes events, and prints what the screen shows. The wire protocol is not encoded.
package com.tivo.hme.sdk;

import com.tivo.core.ds.TeDict;
import com.tivo.hme.bananas.BList;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.interfaces.IHttpRequest;
import com.tivo.hme.interfaces.ILogger;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class Receiver implements IContext {
    /** The applications the hosts of this JVM serve, by base URL. */
    private static final Map<String, Factory> APPS = new ConcurrentHashMap<>();

    final Resolution resolution = new Resolution(640, 480);
    private final Factory factory;
    private final Map<String, String> attributes;
    /** The box's persistent data, by tsn, application name and key. */
    private final Map<String, String> store;
    private final Receiver parent;
    private final StreamResource parentStream;
    private final List<Receiver> children = new CopyOnWriteArrayList<>();
    /** The applications of this session: the current one first, those it transitioned from after it. */
    private final Deque<Application> apps = new ArrayDeque<>();
    private final Map<Application, byte[]> mementos = new HashMap<>();
    private final PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> !a[0].equals(b[0])
        ? Long.compare((Long) a[0], (Long) b[0]) : Long.compare((Long) a[1], (Long) b[1]));
    private long sequence;
    private boolean busy;
    private volatile boolean running = true;
    private volatile boolean ended;
    private final AtomicInteger reading = new AtomicInteger();
    private final ExecutorService reader = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "receiver-reader");
        t.setDaemon(true);
        return t;
    });
    private final ILogger logger;

    private Receiver(Factory factory, Map<String, String> attributes, Map<String, String> store, Receiver parent, StreamResource parentStream) {
        this.factory = factory;
        this.attributes = attributes;
        this.store = store;
        this.parent = parent;
        this.parentStream = parentStream;
        this.logger = (priority, message) -> System.err.println("[" + attributes.get("tsn") + " " + factory.getAppName() + "] " + message);
        Thread thread = new Thread(this::loop, "receiver-" + attributes.get("tsn"));
        thread.setDaemon(true);
        thread.start();
    }

    /** Makes the factory's application reachable at this base URL, for the host's HTTP and the receivers. */
    public static void register(Factory factory, URL base) {
        factory.assetURI = base;
        APPS.put(base.toString(), factory);
    }

    /**
     * Opens a receiver session of a box (its attributes carry its "tsn") on the factory's
     * application; the store keeps the persistent data of the boxes.
     */
    public static Receiver open(Factory factory, Map<String, String> attributes, Map<String, String> store) {
        Receiver receiver = new Receiver(factory, new LinkedHashMap<>(attributes), store, null, null);
        receiver.start(factory, null, null);
        return receiver;
    }

    /**
     * Serves an asset of the factory's application over HTTP: its stream, with the headers it
     * adds; no stream is a missing asset.
     */
    public static InputStream asset(Factory factory, String path, IHttpRequest request) throws IOException {
        InputStream in = factory.getStream(path);
        if (in == null) {
            throw new FileNotFoundException(path);
        }
        factory.addHeaders(request, path);
        return in;
    }

    public static void closeFactory(Factory factory) {
        APPS.values().remove(factory);
        factory.close();
    }

    // The context the application sees.

    public URL getBaseURI() {
        return factory.assetURI;
    }

    public String getConnectionAttribute(String name) {
        return attributes.get(name);
    }

    public Map getConnectionAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    /** The receiver's side of the handshake: the magic and its protocol version, 49. */
    public InputStream getInputStream() throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(reply);
        data.writeInt(Factory.MAGIC);
        data.writeInt(49);
        return new ByteArrayInputStream(reply.toByteArray());
    }

    /**
     * Each call gives a new buffer that nothing reads, so whatever the application writes here is
     * dropped, unlike a real connection, where the output stream carries the commands to the box.
     */
    public OutputStream getOutputStream() {
        return new ByteArrayOutputStream();
    }

    public ILogger getLogger() {
        return logger;
    }

    public String getPersistentData(String key) {
        return store.get(storeKey(key));
    }

    public void setPersistentData(String key, String value) {
        if (value == null) {
            store.remove(storeKey(key));
        } else {
            store.put(storeKey(key), value);
        }
    }

    private String storeKey(String key) {
        Application app = current();
        return attributes.get("tsn") + "|" + (app == null ? factory : app.getFactory()).getAppName() + "|" + key;
    }

    // The session: applications, events and keys.

    private synchronized Application current() {
        return apps.peekFirst();
    }

    synchronized void attach(Application app) {
        apps.addFirst(app);
    }

    /** Creates the factory's application, hands it its init and device information, and inits it. */
    private void start(Factory target, TeDict params, byte[] memento) {
        post(() -> {
            try {
                Application app = (Application) target.createApplication(this);
                if (app == null) {
                    throw new IOException("no application from " + target.getAppName());
                }
                app.handleEvent(new HmeEvent.InitInfo(app.id, params == null ? new TeDict() : params, memento));
                Map info = new HashMap();
                info.put("version", "stand-in 1.0");
                info.put("zoneinfo", TimeZone.getDefault().getID());
                info.put("host", "TiVo-" + attributes.get("tsn"));
                app.handleEvent(new HmeEvent.DeviceInfo(app.id, info));
                app.init(this);
                if (parentStream != null) {
                    parent.report(parentStream, 4, null);
                    parent.report(parentStream, 5, null);
                }
            } catch (Throwable e) {
                logger.log(3, "application failed to start: " + e);
                e.printStackTrace();
                end();
            }
        }, 0);
    }

    /** Runs the task on the session's event thread after the delay. */
    void post(Runnable task, long delay) {
        synchronized (queue) {
            queue.add(new Object[] {System.currentTimeMillis() + delay, sequence++, task});
            queue.notifyAll();
        }
    }

    private void loop() {
        while (running) {
            Runnable task;
            synchronized (queue) {
                Object[] next = queue.peek();
                long wait = next == null ? 0 : (Long) next[0] - System.currentTimeMillis();
                if (next == null || wait > 0) {
                    try {
                        queue.wait(next == null ? 0 : wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                queue.poll();
                task = (Runnable) next[2];
                busy = true;
            }
            try {
                task.run();
            } catch (Throwable e) {
                logger.log(3, "event failed: " + e);
                e.printStackTrace();
            } finally {
                synchronized (queue) {
                    busy = false;
                    queue.notifyAll();
                }
            }
        }
    }

    /** Delivers an event from the receiver to the current application. */
    void enqueue(HmeEvent event) {
        post(() -> {
            Application app = current();
            if (app != null && !ended) {
                app.handleEvent(event);
            }
        }, 0);
    }

    /** Hands an event the application sent back to it after the delay (sendEvent). */
    void echo(Application app, HmeEvent event, int delay) {
        post(() -> {
            if (!ended && !app.isApplicationClosing()) {
                app.handleEvent(event);
            }
        }, delay);
    }

    /** A key of the remote: press, then release. */
    public void key(int code) {
        hold(code, 0);
    }

    /** A key of the remote held down: press, the repeats, then release. */
    public void hold(int code, int repeats) {
        Application app = current();
        int id = app == null ? 1 : app.id;
        enqueue(new HmeEvent.Key(id, 1, code, 0));
        for (int i = 0; i < repeats; i++) {
            enqueue(new HmeEvent.Key(id, 2, code, 0));
        }
        enqueue(new HmeEvent.Key(id, 3, code, 0));
    }

    /** Characters of the keyboard: each a key whose code is 0x10000 plus the character. */
    public void type(String text) {
        Application app = current();
        int id = app == null ? 1 : app.id;
        for (char c : text.toCharArray()) {
            enqueue(new HmeEvent.Key(id, 1, 0x10000 + c, c));
            enqueue(new HmeEvent.Key(id, 3, 0x10000 + c, c));
        }
    }

    private boolean idle() {
        synchronized (queue) {
            Object[] next = queue.peek();
            if (busy || (next != null && (Long) next[0] <= System.currentTimeMillis()) || reading.get() > 0) {
                return false;
            }
        }
        for (Receiver child : children) {
            if (!child.idle()) {
                return false;
            }
        }
        return true;
    }

    /** Waits until no event is due, none is being handled and nothing is being read. */
    public boolean awaitIdle(long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (!idle()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** The application ended itself (setActive(false)): the session ends, unless the application went back already. */
    void ended(Application app) {
        post(() -> {
            synchronized (this) {
                if (!apps.contains(app)) {
                    return;
                }
            }
            end();
        }, 0);
    }

    private void end() {
        if (ended) {
            return;
        }
        ended = true;
        List<Application> all;
        synchronized (this) {
            all = List.copyOf(apps);
        }
        for (Application app : all) {
            try {
                app.destroy();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        for (Receiver child : children) {
            child.close();
        }
        if (parentStream != null) {
            parent.report(parentStream, 8, null);
        }
    }

    /** Ends the session: its applications are destroyed and its threads stop. */
    public void close() {
        post(this::end, 0);
        awaitIdle(5000);
        running = false;
        synchronized (queue) {
            queue.notifyAll();
        }
        reader.shutdownNow();
    }

    void transitionForward(Application from, String url, TeDict params, byte[] memento) {
        Factory target = lookup(url);
        if (target == null) {
            Map map = new HashMap();
            map.put("error.code", "404");
            map.put("error.text", "no application at " + url);
            enqueue(new HmeEvent.ApplicationInfo(from.id, map));
            return;
        }
        post(() -> {
            synchronized (this) {
                mementos.put(from, memento);
            }
            start(target, params, null);
        }, 0);
    }

    void transitionBack(Application from, TeDict params) {
        post(() -> {
            Application back;
            synchronized (this) {
                apps.remove(from);
                back = apps.peekFirst();
            }
            from.destroy();
            if (back == null) {
                end();
            } else {
                byte[] memento;
                synchronized (this) {
                    memento = mementos.remove(back);
                }
                back.handleEvent(new HmeEvent.InitInfo(back.id, params, memento));
            }
        }, 0);
    }

    /** Runs the HME application at the stream's URI inside a view of this one. */
    void openApplication(StreamResource stream, Map attrs) {
        Factory target = lookup(stream.uri);
        if (target == null) {
            error(stream, "404", "no application at " + stream.uri);
            return;
        }
        Map<String, String> childAttributes = new LinkedHashMap<>(attributes);
        childAttributes.putAll(query(stream.uri));
        if (attrs != null) {
            for (Object e : attrs.entrySet()) {
                childAttributes.put(String.valueOf(((Map.Entry) e).getKey()), String.valueOf(((Map.Entry) e).getValue()));
            }
        }
        Receiver child = new Receiver(target, childAttributes, store, this, stream);
        stream.embedded = child;
        children.add(child);
        child.start(target, null, null);
    }

    private static Factory lookup(String url) {
        String plain = url.replaceFirst("[?#].*", "");
        for (Map.Entry<String, Factory> e : APPS.entrySet()) {
            if ((plain.endsWith("/") ? plain : plain + "/").equals(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    private static Map<String, String> query(String url) {
        Map<String, String> map = new LinkedHashMap<>();
        int q = url.indexOf('?');
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    // Resources: the receiver reads them and reports their status.

    /** A status change (2048) of the resource, delivered on the event thread. */
    void report(Resource resource, int status, Map map) {
        post(() -> resource.handleEvent(new HmeEvent.ResourceInfo(2048, resource.id, resource, status, map)), 0);
    }

    private void info(Resource resource, int status, Map map) {
        post(() -> resource.handleEvent(new HmeEvent.ResourceInfo(3, resource.id, resource, status, map)), 0);
    }

    private void error(Resource resource, String code, String text) {
        Map map = new HashMap();
        map.put("error.code", code);
        map.put("error.text", text);
        report(resource, 10, map);
        info(resource, 10, map);
    }

    private void imageComplete(Resource resource, int width, int height) {
        Map map = new HashMap();
        map.put("width", String.valueOf(width));
        map.put("height", String.valueOf(height));
        report(resource, 9, new HashMap());
        info(resource, 9, map);
    }

    void reportPosition(StreamResource stream, long position) {
        Map map = new HashMap();
        map.put("position", String.valueOf(position));
        info(stream, stream.speed == 0 ? 6 : 5, map);
    }

    void imageRead(Resource resource, Image image) {
        imageComplete(resource, image.getWidth(null), image.getHeight(null));
    }

    /** An image the application reads from its own assets and sends over. */
    void readAsset(Resource resource, String name) {
        read(() -> {
            try (InputStream in = resource.getApp().getStream(name)) {
                BufferedImage image = ImageIO.read(in);
                if (image == null) {
                    error(resource, "2", "not an image: " + name);
                } else {
                    imageComplete(resource, image.getWidth(), image.getHeight());
                }
            } catch (IOException e) {
                error(resource, "404", "can't read " + name + ": " + e.getMessage());
            }
        });
    }

    /**
     * A stream by URI: built-in streams play at once; any other the receiver reads. An image
     * completes with its size; other media become ready and play (or pause) with position 0,
     * and end once their duration (X-TiVo-Accurate-Duration, from the server or the
     * application) has passed.
     */
    void openStream(StreamResource stream, TeDict params) {
        String uri = stream.uri;
        if (uri.startsWith("livetv:") || uri.startsWith("loopset:") || uri.startsWith("recording:")) {
            report(stream, 4, null);
            report(stream, stream.speed == 0 ? 6 : 5, null);
            return;
        }
        read(() -> {
            try {
                URL url = new URL(factory.assetURI, uri);
                URLConnection connection = url.openConnection();
                if (params != null) {
                    for (com.tivo.core.ds.TeIterator names = params.getNames(); names.hasNext(); ) {
                        String name = (String) names.next();
                        connection.setRequestProperty(name, String.valueOf(params.getValue(name, 0)));
                    }
                }
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
                    HttpURLConnection http = (HttpURLConnection) connection;
                    error(stream, String.valueOf(http.getResponseCode()), http.getResponseMessage());
                    http.disconnect();
                    return;
                }
                String type = stream.contentType != null ? stream.contentType : String.valueOf(connection.getContentType());
                try (InputStream in = connection.getInputStream()) {
                    if (type.startsWith("image/") || uri.matches("(?i).*\\.(png|jpe?g|gif|bmp)([?#].*)?")) {
                        BufferedImage image = ImageIO.read(in);
                        if (image == null) {
                            error(stream, "2", "not an image: " + uri);
                        } else {
                            imageComplete(stream, image.getWidth(), image.getHeight());
                        }
                        return;
                    }
                    in.read(new byte[4096]);
                }
                Map map = new HashMap();
                map.put("position", "0");
                String duration = connection.getHeaderField("X-TiVo-Accurate-Duration");
                Object given = params == null ? null : params.getValue("X-TiVo-Accurate-Duration", 0);
                map.put("duration", duration != null ? duration : given != null ? String.valueOf(given) : "0");
                report(stream, 4, null);
                report(stream, stream.speed == 0 ? 6 : 5, null);
                info(stream, stream.speed == 0 ? 6 : 5, map);
                stream.length = (long) Double.parseDouble((String) map.get("duration"));
                if (stream.length > 0) {
                    post(() -> ending(stream), stream.length);
                }
            } catch (IOException | RuntimeException e) {
                error(stream, "1", "can't read " + uri + ": " + e);
            }
        });
    }

    /** A stream that has come to its end plays again from the position, and ends again when it has played to its end. */
    void play(StreamResource stream, long position) {
        report(stream, stream.speed == 0 ? 6 : 5, null);
        reportPosition(stream, position);
        if (stream.length > position) {
            post(() -> ending(stream), stream.length - position);
        }
    }

    /** A stream of known length that is still playing when that time has passed comes to its end (11). */
    private void ending(StreamResource stream) {
        if (!stream.removed && stream.status == 5) {
            Map map = new HashMap();
            map.put("position", String.valueOf(stream.length));
            map.put("duration", String.valueOf(stream.length));
            report(stream, 11, map);
            info(stream, 11, map);
        }
    }

    private void read(Runnable task) {
        reading.incrementAndGet();
        reader.execute(() -> {
            try {
                task.run();
            } finally {
                reading.decrementAndGet();
            }
        });
    }

    /**
     * The metrics of a font, in proportion to its size: capitals and wide letters wider, narrow
     * letters and punctuation narrower.
     */
    void sendFontInfo(Resource.FontResource font) {
        float size = font.size;
        Map glyphs = new HashMap();
        for (char c = 32; c < 256; c++) {
            float share = " il.,:;'|!".indexOf(c) >= 0 ? 0.3f : "fjrt()[]{}\"-".indexOf(c) >= 0 ? 0.4f
                : "mwMW@".indexOf(c) >= 0 ? 0.85f : Character.isUpperCase(c) ? 0.7f : 0.55f;
            glyphs.put(Character.valueOf(c), new HmeEvent.FontInfo.GlyphInfo(c, Math.round(size * share), Math.round(size * share * 0.9f)));
        }
        float ascent = Math.round(size * 0.8f);
        float descent = Math.round(size * 0.25f);
        float gap = Math.round(size * 0.15f);
        post(() -> font.handleEvent(new HmeEvent.FontInfo(font.id, ascent, descent, ascent + descent + gap, gap, glyphs)), 0);
    }

    // The printed screen.

    /**
     * One line per visible view, indented by depth: its bounds, then what it shows; the focused
     * view (and the focused row of a focused list) is marked with "*".
     */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Application app = current();
        if (app == null || ended) {
            out.append("(no application)\n");
        } else {
            print(app, app.getRoot(), 0, out);
        }
        return out.toString();
    }

    private void print(Application app, View view, int depth, StringBuilder out) {
        if (!view.getVisible() || view.isRemoved()) {
            return;
        }
        View focus = app.getFocus();
        boolean focused = view == focus;
        if (focus instanceof BList && ((BList) focus).getFocus() >= 0) {
            try {
                focused |= view == ((BList) focus).getRow(((BList) focus).getFocus());
            } catch (RuntimeException e) {
                // the row was never made
            }
        }
        out.append("  ".repeat(depth)).append(focused ? "* " : "")
            .append(view.getX()).append(',').append(view.getY()).append(' ')
            .append(view.getWidth()).append('x').append(view.getHeight());
        Resource resource = view.getResource();
        if (resource != null && !resource.removed) {
            out.append(' ').append(resource.describe());
        }
        if (view.getTransparency() > 0) {
            out.append(" transparency ").append(view.getTransparency());
        }
        if (view.getTranslationX() != 0 || view.getTranslationY() != 0) {
            out.append(" translation ").append(view.getTranslationX()).append(',').append(view.getTranslationY());
        }
        out.append('\n');
        for (Object child : view.children) {
            print(app, (View) child, depth + 1, out);
        }
        if (resource instanceof StreamResource && ((StreamResource) resource).embedded != null && !resource.removed) {
            Receiver embedded = ((StreamResource) resource).embedded;
            Application inner = embedded.current();
            if (inner != null && !embedded.ended) {
                embedded.print(inner, inner.getRoot(), depth + 1, out);
            }
        }
    }
}
