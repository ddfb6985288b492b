/*
 * Hosts an embedded HME app inside a view that covers the app's above layer and can shrink to a
 * picture-in-picture corner. startAppVideo replaces any earlier embedded app, sets key overrides
 * through setupPIP and starts the new one. The "app_started" and "app_ended" actions it registers
 * come back through handleAction, which rescales the view, switches the idle timeout and fades the
 * view out. playingUntil is shared state: -1 means idle, 0 means started or awaiting start, and a
 * positive value is a deadline in milliseconds after which isPlaying reports false. In full-screen
 * mode keyDispatchOverride forwards keys to the embedded app.
 */
package com.valrotia.david.html.hme;

import com.valrotia.david.tivo.AppPassThroughView;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BText;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.Resource;

import java.awt.Color;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

class VideoHandlerView extends BView {
    public static final float PIP_SCALE = 0.2857143f;    // 180/630
    /**
     * Pixel gap kept between the corner window and the top and right edges of the parent.
     */
    public static final int PIP_EDGE_OFFSET = 10;
    
    /**
     * Whether the view is laid out as the corner window; show, hide and scalePIP read it.
     */
    private boolean pip;
    
    private AppPassThroughView appPassthrough;
    private boolean showingLiveTV;
    private long playingUntil = -1;

    
    /**
     * Set true by setupPIP in full-screen mode and cleared when the embedded app ends;
     * keyDispatchOverride reads it.
     */
    private boolean dispatchOverride;
    
    public VideoHandlerView(BApplication app, boolean pip, boolean focus) {
        // The constructor also builds a half-transparent black panel with white text that covers
        // the whole view.
        super(app.getAbove(), 0,0, app.getAbove().getWidth(), app.getAbove().getHeight(), focus);
        
        this.pip = pip;
        
        // information panel
        BView w = new BView(this, 0,0, getWidth(), getHeight());
        w.setResource(Color.black);
        w.setTransparency(0.5f);
        
        BText txt = new BText(w, 0,0, getWidth(), getHeight());
        txt.setShadow(true);
        txt.setColor(Color.white);
        txt.setFont("default-50-bold.font");
        txt.setValue("Zoom / Aspect:\n\nToggle Full Screen");
    }
    
    /**
     * Returns true when the key was consumed by forwarding it to the embedded app, which happens
     * only while dispatchOverride is set.
     */
    public boolean keyDispatchOverride(HmeEvent.Key key) {
        if (dispatchOverride) {
            getResourceParent().postEvent(key);
            return true;
        } else {
            return false;
        }
    }
    private BView getResourceParent() {
        return appPassthrough;
    }
    
    
    // sends a press and a release of the pause key to the embedded app
    public void pause() {
        // Does nothing unless an app has been started and still has a resource.
        if (appPassthrough != null && appPassthrough.getResource() != null) {
            HmeEvent.Key press = new HmeEvent.Key(1, 1, KEY_PAUSE, 0L);
            appPassthrough.postEvent(press);
            HmeEvent.Key release = new HmeEvent.Key(1, 3, KEY_PAUSE, 0L);
            appPassthrough.postEvent(release);
        }
    }
    
    public void close() {
        // Resetting these makes isPlaying and isShowingLiveTV report false at once, with no
        // fade-out window.
        showingLiveTV = false;
        playingUntil = -1;
        
        allowIdleTimeout(true);
        
        if (appPassthrough != null) {
            if (appPassthrough.getResource() != null) {
                appPassthrough.getResource().remove();
            }
            appPassthrough.remove();
        }
        setVisible(false);
    }
    
    public void startAppVideo(String appURL, Map params, boolean pip) {
        setVisible(true);
        // The "*200" resource animates the fade to fully opaque over 200 ms.
        setTransparency(0f, getResource("*200"));

        
        if (appPassthrough != null) {
            // Clearing this when an app is replaced is why startLiveTV sets showingLiveTV again
            // after this call returns.
            showingLiveTV = false;
            
            // remove old app
            if (appPassthrough.getResource() != null) {
                appPassthrough.getResource().remove();
            }
            appPassthrough.remove();
        }
        // setupPIP must come after this, because it returns early while appPassthrough is null.
        appPassthrough = new AppPassThroughView(this, 0,0, getWidth(), getHeight());
        this.pip = pip;
        setupPIP(this.pip);
        // These names come back as the arg of handleAction.
        appPassthrough.setAppActions("app_started", "app_ended");
        playingUntil = 0;           // haven't received a start event yet
        
        appPassthrough.startApp(appURL, params);
    }
    
    private void allowIdleTimeout(boolean allow) {
        ((WebBrowserApp)getBApp()).setAllowIdleTimeout(allow);
    }
    
    public void startLiveTV() {
        String title = "Live TV";
        String uri = "livetv:";
        
        try {
            // Both values are URL-encoded, so "Live TV" becomes "Live+TV" and "livetv:" becomes
            // "livetv%3A".
            URL url = new URL("hme://203.0.113.10:7288/videoplayer?title="+URLEncoder.encode(title, "UTF-8")+"&"+
            "uri="+URLEncoder.encode(uri, "UTF-8"));
            
            showingLiveTV = true;
            startAppVideo(((WebBrowserApp)getBApp()).connect.getHmeURL(url), ((WebBrowserApp)getBApp()).getHmeMap(url), true);
            showingLiveTV = true;
            
        } catch (Exception e) {
            // Any failure, including a malformed URL or a failed connect lookup, plays the bonk
            // sound instead.
            getBApp().play("bonk.snd");
        }
    }
    
    public boolean isShowingLiveTV() {
        return showingLiveTV;
    }
    
    public boolean isPip() {
        return pip;
    }
    public void setPip(boolean pip) {
        // Rescaling runs only on a real change.
        boolean changed = pip != this.pip;
        this.pip = pip;
        
        if (changed) {
            setupPIP(this.pip);
        }
    }

    /**
     * Builds the key override list: 22 is always added and 4 only in full-screen mode. Scaling
     * waits until the app has started; otherwise handleAction applies it on "app_started".
     */
    private void setupPIP(boolean pipMode) {
        if (appPassthrough != null) {
            List list = new ArrayList();
            list.add(Integer.valueOf(22));
            if (pipMode) {
                dispatchOverride = false;
            } else {
                list.add(Integer.valueOf(4));
                dispatchOverride = true;
            }
            appPassthrough.setKeyPressOverrides(list, this);
            
            if (appPassthrough.isStarted()) {
                scalePIP(pipMode);
            }
        }
    }
    
    
    
    public void show() {
        // Idle timeout stays off while shown; in PIP mode the view slides to the corner over 500
        // ms, in full-screen only visibility changes.
        allowIdleTimeout(false);
        show(getResource("*500"));
        setVisible(true);
    }
    private void show(Resource show) {
        if (pip) {
            //upper right
            int width = (int)(getParent().getWidth()*PIP_SCALE);
            setLocation((getParent().getWidth()-width)-PIP_EDGE_OFFSET, PIP_EDGE_OFFSET, show);
        }
    }
    public void hide() {
        allowIdleTimeout(true);
        if (pip) {
            // Slides the left edge to 10 px from the parent's right edge, pushing nearly the whole
            // view off screen; visibility is left as is.
            setLocation(getParent().getWidth()-PIP_EDGE_OFFSET, PIP_EDGE_OFFSET, getResource("*500"));
        }
    }
    private void scalePIP(boolean pipMode) {
        // Painting is suspended while the view moves and scales, and restored only if it had been
        // on before.
        synchronized(this) {
            boolean visible = getPainting();
            setPainting(false);
            
            if (pipMode) {
                float scale = PIP_SCALE;
                // A null resource moves to the corner without animation.
                show(null);
                
                // flush sends the pending location change before the 100 ms pause and the scale.
                flush();
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                setScale(scale, scale);
                
            } else {
                setLocation(0,0);
                
                flush();
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                setScale(1f,1f);
            }
            
            if (visible) {
                setPainting(true);
            }
        }
    }

    @Override
    public boolean handleAction(BView view, Object arg) {
        if (arg.equals("app_started")) {
            allowIdleTimeout(false);
            // isPlaying reports true from here until "app_ended".
            playingUntil = 0;           // 0 to indicate started, but haven't received a close yet
            scalePIP(pip);
        } else if (arg.equals("app_ended")) {
            showingLiveTV = false;
            
            allowIdleTimeout(true);
            // The fade lasts delay ms, and playingUntil is now plus 700 ms, so isPlaying stays
            // true through the fade plus 200 ms.
            int delay = 500;
            playingUntil = new Date().getTime()+delay+200;
            
            Resource r = getResource("*"+delay);
            setTransparency(1f, r);
            setVisible(false, r);
            
            // Keys stop going to the ended app.
            dispatchOverride = false;
        }
        
        return super.handleAction(view, arg);
    }

    @Override
    public boolean handleKeyPress(int code, long rawcode) {
        // KEY_WINDOW toggles PIP mode and KEY_LEFT forces it; every key, handled or not, is
        // reported as consumed.
        switch (code) {
            case KEY_WINDOW:
            setPip(!isPip());
            return true;


            case KEY_LEFT:
            setPip(true);
            return true;
        }
        return true;
    }


    public boolean isPlaying() {
        // If an app ended at t=1000, playingUntil is 1700: a check at 1500 returns true, and one
        // at 1701 returns false and resets it to -1.
        if (playingUntil > 0) {
            if ((new Date().getTime())  > playingUntil) {
                playingUntil = -1;
                return false;
            } else {
                return true;
            }
        } else return playingUntil == 0;
    }
}
