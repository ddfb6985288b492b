package com.valrotia.david.tivo.multitasker.plugins;

import com.valrotia.david.tivo.multitasker.Audio;
import com.valrotia.david.tivo.multitasker.MultiTaskerApplication;

/**
 * Implementation to pick one audio from a collection of audios
 */
public class AudioCollectionAudio  {
    /**
     * The feeds available
     * 
     */
    protected Object[] feeds = null;
    
    /**
     * The default audio classes to use
     */
    protected Object[] defaultFeeds = new Object[] {"com.valrotia.david.tivo.multitasker.plugins.LocalAudio"
	};
    
    /**
     * The index of the next stream
     */
    private int index = 0;
    
    /**
     * The application given to init, used for audios created later
     */
    private MultiTaskerApplication application;
    
    /**
     * Get the audios to use
     * 
     * @return Object[] the feeds: urls, class names or Audio instances
     */
    protected Object[] getFeeds() {
    	// Subclasses override this; the result is cached in feeds on first use.
    	return defaultFeeds;
    }
    
	/* (non-Javadoc)
	 * @see com.valrotia.david.tivo.multitasker.Audio#getNextAudioStream()
	 */
	public String getNextAudioStream() {
	    if (feeds == null) {
	    	feeds = getFeeds();
	    }
	    // Wraps to the first feed; index advances once per call, so feeds are taken in turn.
	    if (index >= feeds.length) {
			index = 0;
	    }
		Object feed = feeds[index];
		String url;
		if (feed instanceof String) {
			url = (String)feed;
			// A string not starting with http, in any case, is taken as a class name; on success
			// the instance replaces the entry, and on failure the string stays and is tried again
			// on its next turn.
			if (!url.toLowerCase().startsWith("http")) {
				try {
					Class audioClass = Class.forName(url);
					Audio audioInstance = (Audio)audioClass.newInstance();
					audioInstance.init(application);
					feeds[index] = audioInstance;
					url = audioInstance.getNextAudioStream();
				} catch (ClassCastException e) {
				} catch (ClassNotFoundException e) {
				} catch (InstantiationException e) {
				} catch (IllegalAccessException e) {
				}
			}
		} else {
			url = ((Audio)feed).getNextAudioStream();
		}
		index++;
		return url;
	}
	

    /* (non-Javadoc)
     * @see com.valrotia.david.tivo.multitasker.MultiTaskerComponent#init(com.valrotia.david.tivo.multitasker.MultiTaskerApplication)
     */
    public void init(MultiTaskerApplication app) {
	    application = app;
	    if (feeds == null) {
	    	feeds = getFeeds();
	    }
	    // Only entries that are already Audio instances are initialized here.
	    for (int i = 0; i < feeds.length; i++) {
	    	Object feed = feeds[i];
	    	if (feed instanceof Audio) {
	    		((Audio)feed).init(app);
	    	}
	    }
    }
}
