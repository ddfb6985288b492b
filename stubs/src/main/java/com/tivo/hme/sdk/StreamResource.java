// Stand-in, for this project, of the TiVo HME SDK StreamResource (written from the project's callers).
package com.tivo.hme.sdk;

/**
 * A stream the receiver reads by URI: an image, audio or video, a built-in stream ("livetv:",
 * "loopset:...", "recording:...") or another HME application shown inside a view.
 */
public class StreamResource extends Resource {
    final String uri;
    final String contentType;
    float speed;
    /** How long the stream plays, in ms, once the receiver knows it (0: not known). */
    long length;
    /** The receiver session of the embedded application, for an application stream. */
    Receiver embedded;

    StreamResource(Application app, String uri, String contentType, boolean play) {
        super(app, "stream", uri);
        this.uri = uri;
        this.contentType = contentType;
        this.speed = play ? 1 : 0;
    }

    public String getURI() {
        return uri;
    }

    public float getSpeed() {
        return speed;
    }

    public void play() {
        setSpeed(1);
    }

    public void pause() {
        setSpeed(0);
    }

    /** Trick play; the receiver reports the stream playing, or paused at speed 0. */
    public void setSpeed(float speed) {
        this.speed = speed;
        if (!removed && status >= 4 && status <= 7 && getApp().receiver != null) {
            getApp().receiver.report(this, speed == 0 ? 6 : 5, null);
        }
    }

    /** A seek; a stream that has come to its end (11) plays again from the position. */
    public void setPosition(long position) {
        if (!removed && status >= 4 && status <= 7 && getApp().receiver != null) {
            getApp().receiver.reportPosition(this, position);
        } else if (!removed && status == 11 && getApp().receiver != null) {
            getApp().receiver.play(this, position);
        }
    }

    /** Stops the stream; an embedded application ends. */
    public void close() {
        if (embedded != null) {
            embedded.close();
        }
        if (!removed && getApp().receiver != null) {
            getApp().receiver.report(this, 8, null);
        }
    }

    public void remove() {
        if (embedded != null) {
            embedded.close();
        }
        super.remove();
    }

    /**
     * For an application stream: false hands the remote's keys back to the application that
     * shows it; the stand-in receiver always gives them to that application.
     */
    public void setActive(boolean active) {
    }

    /** A key sent to an application stream goes to the embedded application. */
    public void sendEvent(HmeEvent event) {
        if (embedded != null) {
            embedded.enqueue(event);
        }
    }

    String describe() {
        return super.describe() + (speed == 1 || speed == 0 ? "" : " speed " + speed);
    }
}
