// Stand-in, for this project, of the TiVo HME SDK Application (written from the project's callers).
package com.tivo.hme.sdk;

import com.tivo.core.ds.TeDict;
import com.tivo.hme.interfaces.IApplication;
import com.tivo.hme.interfaces.IArgumentList;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.interfaces.IFactory;
import com.tivo.hme.interfaces.ILogger;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One HME application, created by its factory for one receiver connection. It makes the
 * resources its views show; the receiver it is connected to reports back through events.
 */
public class Application extends HmeObject implements IApplication {
    final Map resources = Collections.synchronizedMap(new HashMap());
    private final AtomicInteger ids = new AtomicInteger(2048);
    Receiver receiver;
    private Factory factory;
    private IContext context;
    private View root;
    private View focus;
    private volatile boolean closing;
    private Object monitor = this;

    public Application() {
        super(null, 1);
        app = this;
    }

    int newId() {
        return ids.getAndIncrement();
    }

    /**
     * The factory of an application class: its nested class named after it with "Factory"
     * appended when there is one, else a plain Factory, initialised with the arguments.
     */
    public static IFactory getAppFactory(String appClassName, ClassLoader loader, IArgumentList args) {
        try {
            Class appClass = Class.forName(appClassName, true, loader);
            Class factoryClass = Factory.class;
            try {
                factoryClass = Class.forName(appClassName + "$" + appClass.getSimpleName() + "Factory", true, loader);
            } catch (ClassNotFoundException e) {
                // no factory of its own
            }
            Factory factory = (Factory) factoryClass.getDeclaredConstructor().newInstance();
            factory.initFactory(appClassName, loader, args);
            return factory;
        } catch (ReflectiveOperationException e) {
            throw new HmeException("can't make the factory of " + appClassName + ": " + e);
        }
    }

    public void setFactory(Factory factory) {
        this.factory = factory;
    }

    public Factory getFactory() {
        return factory;
    }

    /** Called by the factory before init: the connection and the protocol version it agreed on. */
    protected void setContext(IContext context, int version) {
        this.context = context;
        if (context instanceof Receiver) {
            receiver = (Receiver) context;
            receiver.attach(this);
        }
        Resolution resolution = receiver == null ? new Resolution(640, 480) : receiver.resolution;
        root = new View(this, resolution.getWidth(), resolution.getHeight());
    }

    public IContext getContext() {
        return context;
    }

    /** Called once the application is connected; applications build their first screen here. */
    public void init(IContext context) throws Exception {
        if (this.context == null) {
            setContext(context, 49);
        }
    }

    public View getRoot() {
        return root;
    }

    public int getWidth() {
        return root.getWidth();
    }

    public int getHeight() {
        return root.getHeight();
    }

    public Resolution getCurrentResolution() {
        return new Resolution(getWidth(), getHeight());
    }

    public HmeEvent.ResolutionInfo getReceiverResolutionInfo() {
        Resolution preferred = receiver == null ? getCurrentResolution() : receiver.resolution;
        return new HmeEvent.ResolutionInfo(id, getCurrentResolution(), preferred);
    }

    /** Asks the receiver to render at this resolution; rootBoundsChanged follows. */
    public void setReceiverResolution(Resolution resolution) {
        Rectangle bounds = new Rectangle(0, 0, resolution.getWidth(), resolution.getHeight());
        if (receiver != null) {
            receiver.post(() -> rootBoundsChanged(bounds), 0);
        } else {
            rootBoundsChanged(bounds);
        }
    }

    public void rootBoundsChanged(Rectangle bounds) {
        root.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /** The live resources: Integer id to a WeakReference of the Resource. */
    public Map getResources() {
        return resources;
    }

    public InputStream getStream(String name) throws IOException {
        return factory.getStream(name);
    }

    public ILogger getLogger2() {
        return context.getLogger();
    }

    /** false ends the application: the receiver goes back to what it showed before. */
    public void setActive(boolean active) {
        if (!active && !closing) {
            closing = true;
            if (receiver != null) {
                receiver.ended(this);
            }
        }
    }

    public boolean isApplicationClosing() {
        return closing;
    }

    public void destroy() {
        closing = true;
    }

    /** Answers the receiver's idle notice; the stand-in receiver sends none. */
    public void acknowledgeIdle(boolean handled) {
    }

    public boolean handleIdle(boolean isIdle) {
        return false;
    }

    public boolean handleActive(boolean active) {
        return false;
    }

    public boolean handleApplicationError(int code, String text) {
        context.getLogger().log(3, "application error " + code + ": " + text);
        return false;
    }

    public void setMonitor(Object monitor) {
        this.monitor = monitor;
    }

    public View getFocus() {
        return focus;
    }

    public void setFocus(View view) {
        this.focus = view;
    }

    /**
     * Application events: a key goes through dispatchKeyEvent; the others are the
     * application's to act on.
     */
    public boolean handleEvent(HmeEvent event) {
        if (event instanceof HmeEvent.Key) {
            dispatchKeyEvent((HmeEvent.Key) event);
            return true;
        }
        return false;
    }

    /**
     * A key goes to the focused view (the root without one), up through its parents, and
     * last to the application's own key handlers.
     */
    protected void dispatchKeyEvent(HmeEvent.Key key) {
        synchronized (monitor) {
            boolean handled = false;
            for (View view = focus != null ? focus : root; view != null && !handled; view = view.getParent()) {
                handled = view.handleEvent(key);
            }
            if (!handled) {
                handleKey(key);
            }
        }
    }

    /** Leaves for another HME application, which can come back with transitionBack. */
    public void transitionForward(String url, TeDict params, byte[] memento) {
        receiver.transitionForward(this, url, params, memento);
    }

    /** Goes back to the application that transitioned forward to this one. */
    public void transitionBack(TeDict params) {
        receiver.transitionBack(this, params);
    }

    /** Starts another HME application as a stream, to be shown in a view. */
    public StreamResource createStream(String uri, Map attributes) {
        StreamResource stream = new StreamResource(this, uri, "application/x-hme", true);
        stream.kind = "application";
        if (receiver != null) {
            receiver.openApplication(stream, attributes);
        }
        return stream;
    }

    // The resources, made for real here; the other objects ask their application for them.

    public Resource createAnimation(int ms, float ease) {
        // The ease argument is ignored in this stub, so every animation runs at an even pace; in
        // the HME SDK, the ease goes with the duration into the animation resource.
        Resource animation = new Resource(this, "animation", ms + "ms");
        animation.duration = ms;
        return animation;
    }

    public Resource createColor(Color color) {
        return new Resource(this, "color", colorName(color));
    }

    public Resource createFont(String file, int style, int size, int flags) {
        String[] styles = {"", "-bold", "-italic", "-bolditalic"};
        Resource.FontResource font = new Resource.FontResource(this, file + "-" + size + styles[style & 3], size);
        if (flags != 0 && receiver != null) {
            receiver.sendFontInfo(font);
        }
        return font;
    }

    /** An image from a URL is read by the receiver; any other name from the application's assets. */
    public Resource createImage(Object image) {
        if (image instanceof Image) {
            Resource resource = new Resource(this, "image", "(java.awt.Image)");
            if (receiver != null) {
                receiver.imageRead(resource, (Image) image);
            }
            return resource;
        }
        String name = String.valueOf(image);
        if (name.matches("(?i)(https?|file):.*")) {
            return createStream(name, null, true);
        }
        Resource resource = new Resource(this, "image", name);
        if (receiver != null) {
            receiver.readAsset(resource, name);
        }
        return resource;
    }

    public StreamResource createStream(String uri, String contentType, boolean play) {
        return createStream(uri, contentType, play, null);
    }

    public StreamResource createStream(String uri, String contentType, boolean play, TeDict params) {
        StreamResource stream = new StreamResource(this, uri, contentType, play);
        if (receiver != null) {
            receiver.openStream(stream, params);
        }
        return stream;
    }

    /** font: a descriptor such as "default-15.font" or a font resource; color: a Color or "0xRRGGBB". */
    public Resource createText(Object font, Object color, String text) {
        String fontName = font instanceof Resource ? ((Resource) font).description : String.valueOf(font);
        String colorName = color instanceof Color ? colorName((Color) color)
            : color instanceof Resource ? ((Resource) color).description : String.valueOf(color);
        String shown = String.valueOf(text).replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
        Resource resource = new Resource(this, "text", "\"" + shown + "\" " + fontName + " " + colorName);
        resource.text = String.valueOf(text);
        return resource;
    }

    public Resource createTrueType(String name) {
        return new Resource.FontResource(this, name, 0);
    }

    /**
     * A resource by descriptor: a Resource itself, an id (Integer), a Color, "*ms[,ease]" an
     * animation, "0xRRGGBB" a colour, a URL or "http://..." a stream, any other string an image.
     */
    public Resource getResource(Object key) {
        if (key instanceof Resource) {
            return (Resource) key;
        }
        if (key instanceof Number) {
            Integer rid = Integer.valueOf(((Number) key).intValue());
            java.lang.ref.WeakReference ref = (java.lang.ref.WeakReference) resources.get(rid);
            Resource existing = ref == null ? null : (Resource) ref.get();
            return existing != null ? existing : new Resource(this, rid.intValue());
        }
        if (key instanceof Color) {
            return createColor((Color) key);
        }
        if (key instanceof URL) {
            return createStream(key.toString(), null, true);
        }
        String name = String.valueOf(key);
        if (name.startsWith("*")) {
            String[] parts = name.substring(1).split(",");
            return createAnimation(Integer.parseInt(parts[0].trim()), parts.length > 1 ? Float.parseFloat(parts[1]) : 0);
        }
        if (name.startsWith("0x")) {
            return createColor(new Color(Integer.parseInt(name.substring(2), 16)));
        }
        if (name.matches("(?i)(https?|file):.*")) {
            return createStream(name, null, true);
        }
        return createImage(name);
    }

    static String colorName(Color color) {
        return String.format("0x%06x", color.getRGB() & 0xffffff);
    }
}
