/*
 * Base for handlers that recognise a kind of video URL and launch it through the shared
 * WebBrowserApp. Subclasses supply canHandle, launchVideo and getPosterImage, while getVideoLink
 * and launchHasPage have defaults. launchVideoContent is the shared path that resolves redirects,
 * fixes the media type and hands video types to playStreamVideo.
 */
package com.valrotia.david.html.hme;

import java.net.URL;

/**
 * Defines callback handlers for video sources.
 */
public abstract class VideoSourceHandler {
    /**
     * Used for connections, logging and playback.
     */
    protected WebBrowserApp _web;
    
    public VideoSourceHandler(WebBrowserApp web) {
        _web = web;
    }
    
    
    public abstract boolean canHandle(URL videoURL);
    
    public abstract boolean launchVideo(URL videoURL, URL refURL, boolean posterFirst);
    
    public abstract URL getPosterImage(URL videoURL);
    
    public URL getVideoLink(URL videoURL) {
        return videoURL;
    }
    
    public boolean launchHasPage(URL videoURL) {
        return true;
    }

    
    /**
     * Always returns true; on failure it logs the inputs and plays the bonk sound instead.
     */
    protected boolean launchVideoContent(URL aurl, URL refURL, String atype, boolean posterFirst, String title, String description, String thumb, int skip) {
        // play video!
        String type = atype;
        URL url = aurl;
        
        if (url != null) {         
            // follow redirects
            URL resURL = _web.connect.resolveRedirects(url, refURL);
            // The original URL is kept when no redirect target comes back.
            if (resURL != null) {
                url = resURL;
            }
            
            // detect media type, if needed
            if (type == null || type.trim().toLowerCase().startsWith("application/")) {
                // file should be a video, but reports incorrect media type, or no media type
                String target = URLConnectionHandler.guessContentType(url);
                
                // The reported type is kept when no guess can be made.
                if (target != null) {
                    _web.log("replaceMediaType", new String[] {String.valueOf(type), target, String.valueOf(url)});
                    type = target;
                }
            }
            
            if (type != null) {
                // remove options like "video/MP4V-ES; name="Vide o Media""
                int semic = type.indexOf(";");
                // "video/mp4; codecs=x" becomes "video/mp4"; a ';' at index 0 is left in place.
                if (semic > 0) {
                    type = type.substring(0, semic);
                }
            }
                                
            // Only types starting with "video/", in any case, reach playStreamVideo, and a false
            // result from it falls through to the failure path.
            if (type != null && type.toLowerCase().startsWith("video/")
                    && _web.playStreamVideo(url, type, posterFirst, title, description, thumb, skip)) {
                // success
                return true;
            }
            
            // fail?
            _web.log("launchVideoContentFAIL", new String[] {String.valueOf(url), type, String.valueOf(posterFirst), title, description, thumb, String.valueOf(skip)});
            _web.play("bonk.snd");
            return true;
        }
        
        
        // Reached only when the given URL is null.
        _web.log("launchVideoContentFAIL(null URL)", new String[] {String.valueOf(url), type, String.valueOf(posterFirst), title, description, thumb, String.valueOf(skip)});
        _web.play("bonk.snd");
        return true;
    }
}
