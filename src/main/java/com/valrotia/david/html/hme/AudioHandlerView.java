/*
 * Overlay bar on the application's above layer that plays one audio stream or an M3U or PLS
 * playlist. startAudio shows the bar and replaces any earlier AudioView child. That child chooses
 * how to set up the stream from the MIME type, and its AudioWatcher posts started, next and ended
 * actions. handleAction uses those actions to take over the pause, slow and forward keys and to
 * switch the app's idle timeout off or on. playingUntil holds the state: -1 for stopped, 0 for
 * playing with an unknown end, or a timestamp until which the closing fade still counts as
 * playing.
 */
package com.valrotia.david.html.hme;

import com.tivo.core.ds.TeDict;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.StreamResource;

import java.awt.Color;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Bar above the application that plays audio streams and playlists,
 * taking over some keys while playing
 */
@SuppressWarnings("unused")
public class AudioHandlerView extends BView {
	/**
	 * Child view that owns the current stream; startAudio replaces it and close removes it.
	 */
	private AudioView audioHolder;
	/**
	 * Set by a started or next action and cleared in close, so keys are claimed only while audio
	 * plays.
	 */
	private boolean dispatchOverride = false; 	
	private long playingUntil = -1; //-1 is not playing, 0 is unknown, other values are timestamps
	
	public AudioHandlerView(BApplication app, int x, int y, int w, int h, boolean visible) {
	    // The bar attaches to the application's above layer, not to a caller-supplied parent.
	    super( app.getAbove(), x, y, w, h, visible );  
	    String kbb = "com/tivo/hme/bananas/keyboard-datafield.png";
	    // The background is made of two half-width tiles of the same image, each with its own flag
	    // value.
	    new BView(this, 0, 0, w / 2, h).setResource(kbb, 8225);
	    new BView(this, w / 2, 0, w / 2, h).setResource(kbb, 8228);
	}
	
    /**
     * Returning true marks the key as consumed. Pause, slow and forward are swallowed on every
     * action so no event of theirs reaches the app, but the command runs only when getAction() is
     * 1.
     */
    public boolean keyDispatchOverride(HmeEvent.Key evt) {
	    if ( dispatchOverride ) {
		    boolean down = ( evt.getAction() == 1 );
		    switch ( evt.getCode() ) {
		        case KEY_PAUSE:
		            if  (down)
		                pause();
		            return true;
		        case KEY_SLOW:
		            if  (down)
		                close();
		            return true;
		        case KEY_FORWARD:
		            if  (down)
		                skip();
		            return true;
		        // Any other key goes on to normal dispatch.
		        default:
		            return false;
		    }
		}
	    else
	        return false;
	}
    
    private BView getResourceParent() {
        return this.audioHolder;
    }
	
	/**
	 * Only a StreamResource can be paused; a missing resource or any other kind is ignored.
	 */
	public void pause() {
	    if ( audioHolder != null && audioHolder.getResource() != null && audioHolder.getResource() instanceof StreamResource ) {
	        ((StreamResource)audioHolder.getResource()).pause();
	    }
	}
	
	/**
	 * A close by the user ends the playing state at once, unlike audio_ended, which leaves a fade
	 * window. It then hides the bar with no animation resource.
	 */
	public void close() {
		playingUntil = -1;
	    close(null);
	}
	
	/**
	 * Shared teardown: it turns the idle timeout back on, drops the key override, and removes the
	 * stream resource before its holder view. It then hides the bar using resEffect, which is null
	 * from close() and a timed fade from audio_ended.
	 */
	private void close(Resource resEffect) {
	    ((WebBrowserApp)getBApp()).setAllowIdleTimeout(true);
	    dispatchOverride = false;
	    if ( audioHolder != null ) {
	        if ( audioHolder.getResource() != null )
	            audioHolder.getResource().remove();
	        audioHolder.remove();
	    }
	    setTransparency(1, resEffect);
	    setVisible(false, resEffect);
	}
	
	public void startAudio(URL src, URL _baseURL, String srcType) {		
		setVisible(true);
		// The fade-in uses the "*" plus milliseconds resource form, the same form handleAction
		// uses for its fade-out.
		setTransparency(0, this.getResource("*200"));
		
	    // The earlier stream is removed first, so only one plays at a time.
	    if ( audioHolder != null ) {
	        if ( audioHolder.getResource() != null )
	            audioHolder.getResource().remove();
	        audioHolder.remove();
	    }
	    audioHolder = new AudioView(this, 4, 4, (getWidth()-8), (getHeight()-8));
	    // The actions are set before startAudio so that the watcher created there receives them.
	    audioHolder.setActions("audio_started", "audio_next", "audio_ended");
	    // The bar counts as playing with an unknown duration right away, before any started action
	    // arrives.
	    playingUntil = 0; //unknown duration audio
	    audioHolder.startAudio(src, _baseURL, srcType);
	}
	
	public boolean handleAction(BView view, Object action) {
	    if ( "audio_started".equals(action) || "audio_next".equals(action) ) {
	        //stop the idle timer
	        ((WebBrowserApp)getBApp()).setAllowIdleTimeout(false);
	        //flag next and done events
	        playingUntil = 0; //unknown duration audio
	        dispatchOverride = true;
	    }
	    if ( "audio_ended".equals(action) )  {
	        //clean up
	        int timeout = 1000;
			// Example: ending at time T gives playingUntil = T + 1200, so isPlaying stays true
			// through the 1000 ms fade plus a 200 ms margin.
			playingUntil = new Date().getTime() + timeout + 200; // still counts as playing until the fade out is over
	        close(getResource("*" + timeout));
	    }
	    // The action is passed up so ancestors still receive it.
	    return super.handleAction(view, action);
	}
	
    public boolean isPlaying() {
		// An expired timestamp is reset to -1 here, so later calls take the cheap branch.
		if  (playingUntil > 0) {
			//Yes - until the timestamp passes
			if (new Date().getTime() > playingUntil) {
				playingUntil = -1;
				return false;	
			}
			else
				return true;
		}
		else
			//0 (unknown duration) or -1
			return playingUntil == 0;	
    }
    
    /**
     * Shows the playlist's next stream as supplied by the watcher; with no holder or no watcher
     * this does nothing.
     */
    public void skip() {
        if ( audioHolder != null && audioHolder.audioWatcher != null ) {
            StreamResource sr = audioHolder.audioWatcher.startNextStream();
            audioHolder.setResource(sr);
        }
    }

    /**
     * Inner view with a green backdrop that holds the actual stream resource and the AudioWatcher
     * driving it.
     */
    public class AudioView extends BView {

		private AudioWatcher audioWatcher;

		/**
		 * Action names stored until a watcher exists; newAudioWatcher hands them over and clears
		 * this field.
		 */
		private String[] actions;
    	
    	public AudioView(AudioHandlerView parent, int x, int y, int w, int h) {
    	    super(parent, x, y, w, h);
    	    BView skin = new BView(this, 0, 0, w, h);
    	    skin.setResource(Color.green.darker());
    	}
    	
    	public void startAudio(URL src, URL _baseURL, String srcType) {
    	    final BView self = this;
    	    final TeDict noParams = null;
    	    WebBrowserApp bapp = (WebBrowserApp)getBApp();
    	    // Only a type starting with audio/ is handled; a null or other type plays nothing.
    	    // Playlist types fetch the text and check its first line, so an M3U served under a PLS
    	    // type, or the reverse, still parses.
    	    if  ( srcType != null && srcType.toLowerCase().startsWith("audio/") ) {
    	        //special types
    	        List rawTypes = Arrays.asList(new String[] {"audio/x-mpegurl", "audio/mpeg-url", "application/x-winamp-playlist", "audio/scm3u", "audio/x-scm3u"});
    	        List rawPLSTypes = Arrays.asList(new String[] {"audio/scpls", "audio/x-scpls"});
    	        if ( rawTypes.contains(srcType.toLowerCase()) ) {
    	            //multiple streams are available at this url, representing a playlist
    	            StreamResource sr = null;
					String m3uData = bapp.connect.getRawText(src, _baseURL);
					if ( m3uData != null ) {
	                    if ( m3uData.startsWith("[playlist]") )
	                        //actually a PLS playlist, handle that too
	                        sr = setUpPLSStream(self, m3uData,  _baseURL, noParams);
	                    else
	                        sr = setUpM3UStream(self, m3uData,  _baseURL, noParams);
                	}
	                // The bonk plays when the text could not be fetched or the watcher produced no
	                // stream.
	                if ( sr == null )
	                    getBApp().play("bonk.snd"); //can't play anything - bonk noise
    	        }
    	        else if ( rawPLSTypes.contains(srcType.toLowerCase()) ) {
    	            //multiple streams are available at this url, representing a playlist
    	            StreamResource sr = null;
					String m3uData = bapp.connect.getRawText(src);
					if ( m3uData != null ) {
	                    if ( m3uData.startsWith("#EXTM3U") )
	                        //actually an M3U playlist, handle that too
	                        sr = setUpM3UStream(self, m3uData,  _baseURL, noParams);
	                    else
	                        sr = setUpPLSStream(self, m3uData,  _baseURL, noParams);
                	}
	                if ( sr == null )
	                    getBApp().play("bonk.snd"); //can't play anything - bonk noise
    	        }
    	        else {
	                // The source URL is first resolved through the connection's audio URL fixer
	                // against the base URL.
	                StreamResource sr = self.createStream(getSafeStreamURL(src.toString(), _baseURL), srcType, true, noParams);
	                // The watcher posts the start only for a playlist's streams, so it is posted here.
	                if ( actions != null )
	                    postEvent(new BEvent.Action(this, actions[0]));
	                // The start action is posted before this call because newAudioWatcher hands
	                // actions to the watcher and then nulls the field.
	                audioWatcher = newAudioWatcher(this, self, srcType);
	                sr.addHandler(audioWatcher);
	                self.setResource(sr);
    	        }
            }
    	}

		private String getSafeStreamURL(String m3uURL, URL _baseURL) {
			return (((WebBrowserApp)getBApp()).connect.getFixedAudioResourceSrc(m3uURL, _baseURL));
		}
		
		/**
		 * source is the MIME type for a single stream and null for playlists.
		 */
		private AudioWatcher newAudioWatcher(BView sp, BView streamTarget, String source) {
			AudioWatcher audioWatcher = new AudioWatcher(sp, streamTarget, source);
			if  ( actions != null ) {
				audioWatcher.setActions(actions[0], actions[1], actions[2]);
				actions = null;
			}
			audioWatcher.setTextFont("default-10-italic.font", Color.white);
			return audioWatcher;
		}
		
    	/**
    	 * The watcher parses the playlist and supplies its first stream; skip() later asks the
    	 * same watcher for the next one.
    	 */
    	private StreamResource setUpPLSStream(BView streamTarget, String m3uData, URL _baseURL, TeDict params) {
           	audioWatcher = newAudioWatcher(this, streamTarget, null);
            audioWatcher.setPLS(m3uData,  _baseURL);
            StreamResource sr = audioWatcher.startNextStream();
            streamTarget.setResource(sr);
       		return (sr);
    	}
    	
    	private StreamResource setUpM3UStream(BView streamTarget, String m3uData, URL _baseURL, TeDict params) {
           	audioWatcher = newAudioWatcher(this, streamTarget, null);
            audioWatcher.setM3U(m3uData,  _baseURL);
            StreamResource sr = audioWatcher.startNextStream();
            streamTarget.setResource(sr);
       		return (sr);
    	}

    	/**
    	 * Names given before a watcher exists, as from AudioHandlerView.startAudio, are stored for
    	 * newAudioWatcher.
    	 */
    	public void setActions(String started, String next, String ended) {
    	    if ( audioWatcher != null )
    	        audioWatcher.setActions(started, next, ended);
    	    else
    	        actions = new String[] {started, next, ended};
    	}

		public boolean isPlaying() {
			Resource res;
			if  (
					(res = getResource()) != null && res instanceof StreamResource
				)
				return (res.status >= 4 && res.status <= 8);
			else
				return false;
		}
    	
    }
}
