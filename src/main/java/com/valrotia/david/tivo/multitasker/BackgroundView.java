/*
 * Runs a background slideshow with two stacked child views used as buffers: one shows the current
 * image while the other, which current() returns between steps, is loaded hidden with the next
 * one. nextImage fades the shown buffer out, and a setup callback fires after the fade delay plus
 * 100 ms. That callback fades the prepared buffer in, swaps bufferIndex and loads the next image
 * into the freed buffer, and a timer callback then calls nextImage again after
 * BackgroundImage.delay. Stream images report readiness through handleEvent, and two flags let
 * whichever of timer and stream event arrives second make the change. A bounded list of URIs lets
 * previousImage step back, with historyIndex marking the position.
 */
package com.valrotia.david.tivo.multitasker;

import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.StreamResource;

import java.util.ArrayList;
import java.util.List;

public class BackgroundView extends BView {
	private final BackgroundImage backgroundImage;
	/**
	 * Timer callback that advances the slideshow; scheduleNextTransition registers it.
	 */
	private class BackgroundCallback implements MultiTaskerApplication.ICallback {

		private final BackgroundView parent;
		
		public BackgroundCallback(BackgroundView view) {
			this.parent = view;
		}
		
		@Override
		public boolean call() {
			parent.nextImage(null);
			return true;
		}
		
	};
	
	/**
	 * Fires after the fade-out to bring in the prepared buffer and load the next one.
	 */
	private class BackgroundSetupCallback implements MultiTaskerApplication.ICallback {

		private final BackgroundView parent;
		
		public BackgroundSetupCallback(BackgroundView parent) {
			this.parent = parent;
		}
		
		@Override
		public boolean call() {
			parent.setUpNextImage();
			return true;
		}
		
	}
	
	private BackgroundCallback backgroundCallback;
	/**
	 * In normal play bufferIndex points at the hidden buffer being prepared, so previous() is the
	 * one on screen.
	 */
	private BView[] buffer;
	private int bufferIndex = 0;
	private static final int NUM_BUFFERS = 2;
	/**
	 * URIs in load order, the last being the prepared next image; prepNextBuffer trims it to
	 * BackgroundImage.history entries.
	 */
	private List history = new ArrayList();
	/**
	 * Sentinel outside every list index, meaning the slideshow is live rather than browsing
	 * history.
	 */
	private static final int NOT_IN_HISTORY = -100;
	private int historyIndex = NOT_IN_HISTORY;
	private final int startleft;
	private final int starttop;
	private final int startwidth;
	private final int startheight;
	/**
	 * Set by the last animated random transitionOut and reused for the instant reset of the
	 * prepared buffer.
	 */
	private int lastRandomChoice;
	private MultiTaskerApplication.ICallback backgroundSetupcallback;
	private Resource currentImage;
	/**
	 * Both flags are cleared once nextImage proceeds; one records a stream that became ready
	 * before the timer, the other a timer that fired before the stream was ready.
	 */
	private boolean streamEventFired = false;
	private boolean nextImageRequested = false;
	
	
	
	BackgroundView(BView parent, int left, int top, int width, int height,
			BackgroundImage backgroundImage) {
		
		super(parent,left,top,width,height);
		// Home position for transitionIn is this view's own origin, since the buffers are placed
		// relative to it.
		startleft = 0;
		starttop = 0;
		startwidth = width;
		startheight = height;
		
		buffer =  new BView[NUM_BUFFERS];
		for (int i = 0; i < buffer.length; i++) {
			// Buffers are children of this view, so hiding it hides the images; they can be moved
			// off-screen independently.
			buffer[i] = new BView(this, 0, 0, width, height, false);
		}
		
		this.backgroundImage = backgroundImage;
		
		// Loads the first image into buffer 0, then nextImage starts the cycle that shows it once
		// the setup callback fires.
		prepNextBuffer();
		nextImage(null);
		
		
		
	}
	
	/**
	 * Runs from the setup callback; in live mode it shows the prepared buffer and loads the next,
	 * in history mode it steps forward one entry.
	 */
	void setUpNextImage() {
		if (!getApp().isApplicationClosing()) {
			setUpNextBuffer();
			// Checked after setUpNextBuffer, which may have left history mode on reaching the
			// newest entry.
			if (historyIndex==NOT_IN_HISTORY) {
				prepNextBuffer();
			} else {
				//fast forwarding at end of history
		        current().setVisible(false);
			}
		}
		
	}

	private BView current() {
		return buffer[bufferIndex];
	}
	
	/**
	 * Wraps around, so with two buffers the index alternates 0, 1, 0.
	 */
	private void nextBuffer() {
		bufferIndex++;
		bufferIndex %= buffer.length;
		
	}
	
	private BView previous() {
		if (bufferIndex>0) {
			return buffer[bufferIndex-1];
		} else {
			return buffer[buffer.length-1];
		}
		
	}
	
	/**
	 * Adding buffer.length once wraps negatives; with two buffers, bufferIndex 0 gives -2+2 = 0,
	 * the current buffer itself.
	 */
	private BView previous2() {
		int index = bufferIndex-2;
		if (index < 0) {
			index+= buffer.length;
		}
		return buffer[index];
	}
	
	
	
	
	/**
	 * Pauses and cancels both pending callbacks so no timer or setup step moves the slideshow
	 * while a history image is shown.
	 */
	void previousImage() {
		paused = true;
		if (backgroundCallback!=null) {
			getMultiTaskerApp().cancelCallback(backgroundCallback);
			backgroundCallback = null;
		}
		if (backgroundSetupcallback!=null) {
			getMultiTaskerApp().cancelCallback(backgroundSetupcallback);
			backgroundSetupcallback = null;
		}
		
		if (historyIndex==NOT_IN_HISTORY){
			// The newest entry is the next image, already prepared; entering history starts at the
			// one on screen, and the decrement below moves one step back. History [a,b,c] with b
			// on screen gives 1 then 0, so a is shown.
			historyIndex = history.size()-2;
		}
		historyIndex--;
		if (historyIndex<0) {
			//too far back
			historyIndex = 0;
			play("bonk.snd");
			return;
		} else if (historyIndex >= history.size()) {
			//too far forward
			historyIndex = NOT_IN_HISTORY;
			play("bonk.snd");
			return;
		} else {
	    	
	        // Same fade-out as nextImage; the history entry then goes into the hidden buffer and
	        // is faded in now if it is not a stream or its status is already 9, otherwise when
	        // handleEvent sees status 9.
	        transitionOut(previous());
	        transitionOut(current(),null);
	        current().setVisible(false);
	        flush();
	        //load next image
	        Resource nextImage = getResource(history.get(historyIndex));
	        if (nextImage != null) {
		        current().clearResource();
		        nextImage.removeHandler(this);
	            nextImage.addHandler(this);
	            current().setResource(nextImage, 16384);
	        }
	        
	        	        
	        if ( !(nextImage instanceof StreamResource) || ( ((StreamResource)nextImage).status==9)) {
	        	transitionInFromHistory();
	        }
			
		}

	}
	
	/**
	 * Shows the loaded buffer, advances bufferIndex so it becomes previous(), and leaves history
	 * mode once the newest entry is on screen.
	 */
	private void transitionInFromHistory() {
		current().setVisible(true);
        transitionIn(current());

        nextBuffer();
        
        if (historyIndex>=history.size()-1) {
        	//caught up to present
        	historyIndex = NOT_IN_HISTORY;
        }
	}
	
	/**
	 * The timer path passes null and the stream-ready path passes the event. For a still-image
	 * stream, a timer call before status 9 only sets nextImageRequested unless the stream has
	 * already reported, and an event before any timer call only sets streamEventFired. Example:
	 * the event comes first and sets streamEventFired, so the later timer call passes through.
	 */
	void nextImage(HmeEvent ev) {
		if (!getApp().isApplicationClosing()) {
			paused = false;
    	
			// Video is judged only by the URI extension; a video is faded in and played at once
			// and schedules neither the setup callback nor the next timer.
			boolean isVideo = current().getResource() instanceof StreamResource && ((StreamResource)current().getResource()).getURI().matches(".*\\.(mp4|mv4|mpeg4|mpg4|mpeg|mp2|mpg)$");
	        if ( (current().getResource() instanceof StreamResource) && !isVideo) {
	        	       			
        		if (ev==null && ((StreamResource)current().getResource()).status<9  ) {
        			if (!streamEventFired) {
        				nextImageRequested = true;
        				debug("nextImage: stream not ready");
        				return;
        			}
        			//dont worry about it and show it
        		} else if (ev!=null && !nextImageRequested) {
        			streamEventFired = true;
        			debug("nextImage: next not requested");
        			return;
        		}
        	}
	        debug("nextImage: next");
	        backgroundCallback = null;
	        streamEventFired = false;
	        nextImageRequested = false;
	    	
	        // The shown buffer fades out; the hidden prepared one is reset instantly (null
	        // animation) to the out state, so transitionIn animates from there.
	        transitionOut(previous());
	        transitionOut(current(),null);
	        current().setVisible(false);
	        flush();
	        if (isVideo) {
	        	transitionIn(current());
	        	((StreamResource)current().getResource()).play();
	        }
	       
	        if (!isVideo) {
				backgroundSetupcallback = new BackgroundSetupCallback(this);
		        // The extra 100 ms lets the fade-out finish before the setup callback brings the
		        // next buffer in.
		        getMultiTaskerApp().addCallback(backgroundSetupcallback,createAnimation(getFadeDelay()+100));
	        }	
	        
	        if (isVideo) {
	        	return;
	        } //dont schedule next transition for video
	        
	        if (!paused) {
	        	scheduleNextTransition();
	        }
	        
		}		

	}
	
	/**
	 * Live mode shows the prepared buffer and advances. History mode moves forward one entry,
	 * loads it into the current buffer and shows it now or on the stream's status 9 event. Past
	 * the last entry nextImage stays null, so transitionInFromHistory runs on the buffer as it is
	 * and leaves history mode.
	 */
	private void setUpNextBuffer() {
		if (historyIndex==NOT_IN_HISTORY) {
			//make sure next is already set
			current().setVisible(true);
            transitionIn(current());
			nextBuffer();
		} else if (historyIndex < history.size() && historyIndex>=0) {
			//fast forwarding through history
			historyIndex++;
			//load next image
			Resource nextImage = null;
			if (historyIndex < history.size()) { 
			    nextImage = getResource(history.get(historyIndex));
			}
			
			if (nextImage != null) {
		        current().clearResource();
		        nextImage.removeHandler(this);
		        nextImage.addHandler(this);
			    current().setResource(nextImage, 16384);
		    }
			
			if ( !(nextImage instanceof StreamResource) || ( ((StreamResource)nextImage).status==9)) {
			    transitionInFromHistory();
			}
		}
	}
	
	/**
	 * Queued URIs, taken before backgroundImage is asked for more.
	 */
	private List remainingStreams = new ArrayList();
	
	/**
	 * Loads the next URI into the current, hidden buffer and appends it to history.
	 */
	private void prepNextBuffer() {
		if (!getApp().isApplicationClosing()) {
			//load up the next image
			
			String nextImageStream = null;
			debug("prep next buffer:" + current());
			current().setVisible(false);
			
			if (remainingStreams.size() > 0) {
				nextImageStream = (String)remainingStreams.remove(0);
				
			} else {
				
				nextImageStream = backgroundImage.getNextImage();
				
				// One call plus up to 100 retries makes 101 requests at most; if all return null,
				// nothing is loaded or added to history and the buffer keeps its old resource.
				int check = 0;
				while (nextImageStream == null && ++check <= 100) {
					nextImageStream = backgroundImage.getNextImage();
				}
				
				
			}
			
			
			
			
			if (nextImageStream != null) { 
				nextImageStream = handleStreamIssues(nextImageStream);
		        StreamResource nextImageResource = getMultiTaskerApp().createImageStream(nextImageStream);
		        if (nextImageResource == null) {
		        	// not known as an image: the receiver's failure status moves on to the next one
		        	nextImageResource = createStream(nextImageStream);
		        }
		
		        current().clearResource();
		
		        nextImageResource.addHandler(this);           
		        current().setResource(nextImageResource, 16384);
		        
		        history.add(nextImageStream);
		        // One removal per add keeps history at the option size; with a limit of 20, the
		        // 21st add drops the oldest entry.
		        if (history.size()>getMultiTaskerApp().getIntegerOption("BackgroundImage.history").intValue()) {
		        	history.remove(0);
		        }		        
		        		        		 		        
			}
			
		}
	   
	}
	
	/**
	 * Returns the given resource when redirect and multi-source handling leave its URI unchanged;
	 * otherwise removes it and builds an image stream for the new URI.
	 */
	private Resource handleStreamIssues(StreamResource nextImage) {
		String nextImageStream = nextImage.getURI();
		nextImageStream = handleStreamIssues(nextImageStream);
		if (nextImageStream.equals(nextImage.getURI())) {
			return nextImage;
		} else {
			
			//create new resource
			nextImage.remove();
			return getMultiTaskerApp().createImageStream(nextImageStream);
		}
	}

	/**
	 * Resolves a redirect, then, if the URI is a multi-stream source, takes its first entry and
	 * resolves that entry's redirect too; the other entries are dropped.
	 */
	private String handleStreamIssues(String nextImageStream) {
		nextImageStream = MultiTaskerApplication.handleRedirect(nextImageStream);
		List streams = MultiTaskerApplication.handleMultiStreamSource(nextImageStream);
		if (streams != null && streams.size() > 0) {
			String firstStream = (String)streams.remove(0);                			
			if (!firstStream.equals(nextImageStream)) {
				firstStream = MultiTaskerApplication.handleRedirect(firstStream);
				nextImageStream = firstStream;
			}
		}
		return nextImageStream;
	}

	/**
	 * A delay of 0 or less schedules nothing, which stops automatic advancing.
	 */
	private void scheduleNextTransition() {
    	int backgroundDelay = getBackgroundDelay();
        if (backgroundDelay > 0) {
	        Resource animation = current().createAnimation(backgroundDelay);
	        backgroundCallback = new BackgroundCallback(this);
	        getMultiTaskerApp().addCallback(backgroundCallback,animation);
        }
	}

    /**
     * Animated over BackgroundImage.transition.delay ms, 500 by default.
     */
    private void transitionOut(BView view) {
        transitionOut(view,view.createAnimation(getFadeDelay()));
    	
    }
    
    /**
     * A null animation makes the move instant and reuses lastRandomChoice, which is 0, the fade
     * branch, until a random pick sets it. Math.round(random*6.25) gives 0 to 6: 0, 5 and 6 fade,
     * 1 to 4 slide. Example: 0.5 gives 3.125, rounded to 3, sliding off to the right. Fade comes
     * up for random below 0.08 or at least 0.72, about 36%. Other options leave choice at -1, so
     * the option string picks the branch.
     */
    private void transitionOut(BView view, Resource animation) {
    	debug("out " +  (animation!=null) + ":" + view+ view.getResource());
    	String transition = getMultiTaskerApp().getOption("BackgroundImage.transition", "fade").trim().toLowerCase();
    	int choice = -1;
    	int maxchoices = 5;
    	if (animation == null) {
    		//reuse last random choice
    		choice = lastRandomChoice;
    	} else if (transition.equals("random")) {
    		choice = (int)Math.round(Math.random() * maxchoices * 1.25);
    		lastRandomChoice = choice;
    	}
    	if (choice==0 || choice >= maxchoices || transition.equals("fade")) {
    		view.setTransparency(1f,animation);
    	} else if (choice==1 || transition.equals("slide0")) {
    		//top
    		view.setLocation(view.getX(), 0-view.getHeight(),animation);
    	} else if (choice==2 || transition.equals("slide1")) {
    		//top right
    		view.setLocation(view.getParent().getWidth()+view.getWidth(), 0-view.getHeight(),animation);
    	} else if (choice==3 || transition.equals("slide2")) {
    		//middle right
    		view.setLocation(view.getParent().getWidth()+view.getWidth(), view.getY(),animation);
    	} else if (choice==4 || transition.equals("slide3")) {
    		//bottom right
    		view.setLocation(view.getParent().getWidth()+view.getWidth(), view.getParent().getHeight()+view.getHeight(),animation);
    	}    	
    	
	}
    
    public Resource getCurrentImage(){
        return currentImage;
    }
    
    /**
     * Records the resource being shown so that getCurrentImage reports it.
     */
    private void transitionIn(BView view) {
    	currentImage = view.getResource();
        transitionIn(view,view.createAnimation(getFadeDelay()));
    	
    }
    private void transitionIn(BView view, Resource animation) {
        debug(view.toString()+view.getResource());
        view.setVisible(true);
    	String transition = getMultiTaskerApp().getOption("BackgroundImage.transition", "fade").trim().toLowerCase();
		boolean fromRandom = transition.equals("random");
    	// fromRandom is forced true, so every transition in fades to opaque and moves back to
    	// (startleft, starttop), undoing any fade or slide out.
    	if (!fromRandom) fromRandom = true; //always fade in and reset the location
    	if (fromRandom || transition.equals("fade")) {
    		view.setTransparency(0f,animation);
    	}
    	if (fromRandom || transition.startsWith("slide")) {
    		view.setLocation(startleft,starttop,animation);
    	}
    	debug(view.toString()+view.getResource());
	}
    /**
     * With next true, pending timer and setup callbacks are cancelled before advancing at once;
     * with false they stay scheduled.
     */
    void nextImage(boolean next) {
        if (next && backgroundCallback!=null) {
            getMultiTaskerApp().cancelCallback(backgroundCallback);
        }
        if (next && backgroundSetupcallback!=null) {
        	getMultiTaskerApp().cancelCallback(backgroundSetupcallback);
        }
        nextImage(null);
    }
    
    private int getFadeDelay() {

    	return getMultiTaskerApp().getIntegerOption("BackgroundImage.transition.delay", new Integer(500));
		
    }
	
    private int getBackgroundDelay() {

    	return getMultiTaskerApp().getIntegerOption("BackgroundImage.delay", new Integer(10000));
		
    }
    
    private MultiTaskerApplication getMultiTaskerApp() {

    	return (MultiTaskerApplication) getApp();
		
    }
    
    
    private boolean paused = false;
    /**
     * Toggles the state: resuming reschedules the timer and pausing cancels it; the setup callback
     * is left alone, so a fade already under way still completes.
     */
    public void pause() {
        if (paused) {
            scheduleNextTransition();
        } else {
            if (backgroundCallback!=null) {
                 getMultiTaskerApp().cancelCallback(backgroundCallback);
                 backgroundCallback = null;
            }
        }
        paused = !paused;
    }
    public boolean isPaused() {return paused;}

    
    

    @Override
    public boolean handleEvent(HmeEvent ev) {
    	  // Only resource-info events for streams are handled here; everything else goes to BView.
    	  if (ev.getOpCode() == 2048) {

    		     HmeEvent.ResourceInfo info = (HmeEvent.ResourceInfo)ev;
    		     if (info.getResource() instanceof StreamResource) {
     		    	
     		    	int stat = info.getStatus();
     		    	
     	            debug("stream event " + stat+":"+ info.getResource());
     		    		    		      
    		      // Status 9 is the value this class waits for before showing a stream. Live mode
    		      // hands it to nextImage; in history mode the loaded entry is shown, and if that
    		      // caught up, a new image is prepared and the timer restarts unless paused.
    		      if (stat == 9) {
    		    	 if (historyIndex==NOT_IN_HISTORY) {
    		    	     nextImage(ev);
    		    	 } else {
    		    		 //fast forwarding in history so transition 
    		    		 streamEventFired = false;
    		    		 nextImageRequested = false;
    		    		 transitionInFromHistory();
    		    		 if (historyIndex==NOT_IN_HISTORY) {
    		    			 prepNextBuffer();
    		    		 }
    		    		 if (!paused) {
    		    			 scheduleNextTransition();
    		    		 }
    		    	 }
    		    	 return true;
    		    	 
    		      } else if (stat == 10 || stat == 5) {
    		    	  info.getResource().remove();
    		    	  //bad buffer
    		    	  prepNextBuffer();
    		    	  //advance if the new buffer is ready
    		    	  if (!(current().getResource() instanceof StreamResource) || ((StreamResource)current().getResource()).status==9) {
    		    	      nextImage(null);
    		    	  }
    		    	  return true;
    		      } 
    		    }

    		  }

    		  return super.handleEvent(ev);
    }

    private void debug(String string) {
	}
    
    
}
