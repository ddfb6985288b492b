/*
 * Shows an HME application stream inside a view that takes the parent's full size and is scaled
 * down to a requested size or factor. Both constructors create the stream from img and args and
 * set it as the view's resource. An ApplicationInfo event whose map reports active as "false"
 * drops the stream and hides the view, and remove() tears the stream down before the view itself.
 */
package com.valrotia.david.tivo;

import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.StreamResource;

import java.util.Map;

public class ApplicationView extends BView {

    /**
     * Null until initAppView runs, and null again after appClosed or remove; handleActive returns
     * false while it is null.
     */
    private StreamResource appStream = null;

    /**
     * viewWidth and viewHeight are how big you want the view to be; the app is scaled to fit them.
     * */
    public ApplicationView(BView parent, int x, int y, int viewWidth, int viewHeight, String img, Map args,
            boolean active) {

        super(parent, x, y, parent.getWidth(), parent.getHeight(), active);

        // Starting at 100 leaves the two ratios to decide, and the smaller one wins so the whole
        // app fits: a 640x480 parent with a 320x240 request gives 0.5 for both ratios, so the
        // scale is 0.5.
        float scale = 100.0f;
        scale = Math.min(scale, (float) viewWidth / parent.getWidth());
        scale = Math.min(scale, (float) viewHeight / parent.getHeight());

        setScale(scale, scale);
        initAppView(img, args);
    }

    /**
     * @param scale 1.0 == 100%
     * */
    public ApplicationView(BView parent, int x, int y, float scale, String img, Map args, boolean active) {
        super(parent, x, y, parent.getWidth(), parent.getHeight(), active);
        setScale(scale, scale);
        initAppView(img, args);
    }

    private void initAppView(String img, Map args) {
        appStream = getApp().createStream(img, args);
        setResource(appStream);
    }

    public boolean handleEvent(HmeEvent ev) {
        if (ev instanceof HmeEvent.ApplicationInfo) {
            HmeEvent.ApplicationInfo appEv = (HmeEvent.ApplicationInfo) ev;
            Map subevent = appEv.getMap();
            // Only the string form "false" closes the stream; a missing map or key passes the
            // event on to BView.
            if (subevent != null && subevent.get("active") != null &&
                    subevent.get("active").toString().equals("false")) {
                appClosed();
                return true;
            }
        }
        return super.handleEvent(ev);
    }

    public void activate() {
        appStream.play();
    }

    public boolean handleActive(boolean active) {
        if (appStream == null)
            return false;
        // The view is hidden while the application reports active and shown again when it does
        // not.
        if (active) {
            setVisible(false);
        } else {
            setVisible(true);
        }
        return true;
    }

    public void remove() {
        if (appStream != null) {
            // Exceptions from removing the stream are ignored so super.remove() still runs.
            try {
                appStream.remove();
                appStream = null;
            }
            catch (Exception e) {

            }
        }
        super.remove();
    }

    private void appClosed() {
        clearResource();
        appStream.remove();
        appStream = null;
        setVisible(false);
    }
}
