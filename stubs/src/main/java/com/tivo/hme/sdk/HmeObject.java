// Stand-in, for this project, of the TiVo HME SDK HmeObject (written from the project's callers).
package com.tivo.hme.sdk;

import com.tivo.core.ds.TeDict;

import java.awt.Color;

/**
 * Common base of applications, views and resources: they belong to an application, have an id,
 * create resources through it and receive events.
 */
public abstract class HmeObject implements IHmeProtocol {
    /** Monitor of this object, for the state that subclasses guard with it. */
    protected Object lock = new Object();
    Application app;
    int id;

    HmeObject(Application app, int id) {
        this.app = app;
        this.id = id;
    }

    public Application getApp() {
        return app;
    }

    public int getID() {
        return id;
    }

    public Resource createAnimation(int ms) {
        return getApp().createAnimation(ms, 0);
    }

    public Resource createAnimation(int ms, float ease) {
        return getApp().createAnimation(ms, ease);
    }

    public Resource createColor(Color color) {
        return getApp().createColor(color);
    }

    public Resource createFont(String file, int style, int size) {
        return getApp().createFont(file, style, size, 0);
    }

    public Resource createFont(String file, int style, int size, int flags) {
        return getApp().createFont(file, style, size, flags);
    }

    public Resource createImage(Object image) {
        return getApp().createImage(image);
    }

    public StreamResource createStream(String uri) {
        return getApp().createStream(uri, null, true);
    }

    public StreamResource createStream(String uri, String contentType, boolean play) {
        return getApp().createStream(uri, contentType, play);
    }

    public StreamResource createStream(String uri, String contentType, boolean play, TeDict params) {
        return getApp().createStream(uri, contentType, play, params);
    }

    public Resource createText(Object font, Object color, String text) {
        return getApp().createText(font, color, text);
    }

    public Resource createTrueType(String name) {
        return getApp().createTrueType(name);
    }

    public Resource getResource(Object id) {
        return getApp().getResource(id);
    }

    /** Commands go to the in-memory receiver as they are made, so there is nothing to push. */
    public void flush() {
    }

    /**
     * Default event handling: a key event becomes handleKeyPress, handleKeyRepeat or
     * handleKeyRelease by its action.
     */
    public boolean handleEvent(HmeEvent event) {
        return event instanceof HmeEvent.Key && handleKey((HmeEvent.Key) event);
    }

    /** This object's own handleKeyPress, handleKeyRepeat or handleKeyRelease for the key. */
    final boolean handleKey(HmeEvent.Key key) {
        switch (key.getAction()) {
            case 1:
                return handleKeyPress(key.getCode(), key.getRawCode());
            case 2:
                return handleKeyRepeat(key.getCode(), key.getRawCode());
            case 3:
                return handleKeyRelease(key.getCode(), key.getRawCode());
            default:
                return false;
        }
    }

    public boolean handleKeyPress(int code, long rawcode) {
        return false;
    }

    public boolean handleKeyRepeat(int code, long rawcode) {
        return false;
    }

    public boolean handleKeyRelease(int code, long rawcode) {
        return false;
    }

    /** Delivers the event to this object now. */
    public void postEvent(HmeEvent event) {
        handleEvent(event);
    }

    /** Sends the event to this object on the receiver, which acts on it where it can. */
    public void sendEvent(HmeEvent event) {
        sendEvent(event, null);
    }

    /**
     * Sends the event to the receiver, which hands it back to the application once the animation
     * has run (at once without one).
     */
    public void sendEvent(HmeEvent event, Resource animation) {
        Receiver receiver = getApp().receiver;
        if (receiver != null) {
            receiver.echo(getApp(), event, animation == null ? 0 : animation.duration);
        }
    }

    protected void toString(StringBuffer buf) {
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(getClass().getSimpleName()).append("[#").append(id);
        toString(buf);
        return buf.append(']').toString();
    }
}
