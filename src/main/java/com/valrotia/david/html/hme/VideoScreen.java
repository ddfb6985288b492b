/*
 * Shows one video URL in an inset VideoView and pops itself when the user presses left or the view
 * sends "VIDEO_ENDED". The constructor only stores the URL; the view is built each time the screen
 * is freshly entered.
 */
package com.valrotia.david.html.hme;

import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.View;

import java.net.URL;

public class VideoScreen extends BScreen {
    private URL videoURL;
    private VideoView video;
    
    
    public VideoScreen(BApplication app, URL video, String title) {
        super(app);
        
        this.videoURL = video;
    }

    @Override
    public boolean handleEnter(Object arg0, boolean arg1) {
        // arg1 false means a fresh entry rather than a return; any earlier VideoView and its
        // wrapper are removed first, so only one stays.
        if (!arg1) {
            // new screen          
            
            if (video != null) {
                View p = video.getParent();
                video.remove();
                
                p.remove();
            }
            
            int offx = 32;
            int offy = 24;
            
            // With a 640x480 below layer the wrapper sits at (32,24) and measures 576x432.
            BView w = new BView(getBelow(), offx,offy, getBelow().getWidth()-(offx*2),getBelow().getHeight()-(offy*2));
            video = new VideoView(w, videoURL.toString());
            
            
            setFocusDefault(video);
            setFocus(video);
        }
        return super.handleEnter(arg0, arg1);
    }

    @Override
    public boolean handleKeyPress(int code, long rawcode) {
        switch (code) {
            case KEY_LEFT:
            getBApp().pop();
            return true;
        }
        
        return super.handleKeyPress(code, rawcode);
    }

    @Override
    public boolean handleAction(BView view, Object arg) {
        // The action is printed and the screen popped; other actions go to BScreen.
        if (arg.equals("VIDEO_ENDED")) {
            System.out.println(arg);
            getBApp().pop();
            return true;
        }
        
        return super.handleAction(view, arg);
    }
    
    
}
