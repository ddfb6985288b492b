// Stand-in, for this project, of the TiVo HME SDK Resource (written from the project's callers).
package com.tivo.hme.sdk;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Something the receiver holds for the application: text, colour, image, font, animation or
 * stream. Its events (status 2048, info 3, font info 6) go to its handlers and to the views that
 * show it; when none of them takes an event, it goes to the application.
 */
public class Resource extends HmeObject {
    /** The latest status the receiver reported. */
    public int status;
    String kind = "resource";
    String description = "";
    /** The text a text resource shows. */
    String text;
    int duration;
    boolean removed;
    private final List handlers = new CopyOnWriteArrayList();
    final List views = new CopyOnWriteArrayList();

    /** Wraps a resource that already exists on the receiver under this id. */
    public Resource(Application app, int id) {
        super(app, id);
        app.resources.put(Integer.valueOf(id), new WeakReference(this));
    }

    Resource(Application app, String kind, String description) {
        this(app, app.newId());
        this.kind = kind;
        this.description = description;
    }

    public void addHandler(IHmeEventHandler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeHandler(IHmeEventHandler handler) {
        handlers.remove(handler);
    }

    /** Frees the resource; the views showing it show nothing and its events stop. */
    public void remove() {
        removed = true;
        getApp().resources.remove(Integer.valueOf(id));
    }

    /**
     * A status event sets the status first; then the event goes to the handlers and to the views
     * that show the resource, and to the application when none of them takes it.
     */
    public boolean handleEvent(HmeEvent event) {
        if (removed) {
            return false;
        }
        if (event instanceof HmeEvent.ResourceInfo && event.getOpCode() == 2048) {
            status = ((HmeEvent.ResourceInfo) event).getStatus();
        }
        boolean handled = false;
        for (Object handler : handlers) {
            if (handler instanceof View) {
                handled |= ((View) handler).handleEvent(event);
            } else {
                ((IHmeEventHandler) handler).postEvent(event);
                handled = true;
            }
        }
        for (Object view : views) {
            if (!handlers.contains(view) && ((View) view).getResource() == this) {
                handled |= ((View) view).handleEvent(event);
            }
        }
        if (!handled && event.getOpCode() != 6) {
            handled = getApp().handleEvent(event);
        }
        return handled;
    }

    /** A text resource's description ends with its text: "[#id,txt=TEXT]". */
    protected void toString(StringBuffer buf) {
        if (text != null) {
            buf.append(",txt=").append(text);
        }
    }

    /** What the printed screen shows of this resource. */
    String describe() {
        return kind + " " + description + (status == 0 ? "" : " (" + HmeEvent.ResourceInfo.statusToString(status) + ")");
    }

    /** A font resource. */
    public static class FontResource extends Resource {
        final float size;

        FontResource(Application app, String description, float size) {
            super(app, "font", description);
            this.size = size;
        }
    }
}
