package com.valrotia.david.tivo.multitasker;

import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.StreamResource;
import com.tivo.hme.sdk.View;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * an audio view provides a region that will play a stream.
 * after the stream is finished playing (or fails) it will ask for the next
 * stream.
 */
public class AudioView extends View{

	 private final Audio audioTask;
	 private StreamResource currentSong;
	 private View viewer;
	 
	AudioView(View parent,Audio audioTask) {
        // Fixed 20x10 region at 32,24, created hidden. It is made visible on the first resource
        // event.
        super(parent,32,24,20,10,false);
        this.audioTask = audioTask;
        // The child view fills this view and holds only the progress text.
        viewer = new View(this,0,0,this.getWidth(),this.getHeight());
        // Playback starts as soon as the view is built.
        playNextSong();
    }

	@Override
	public boolean handleEvent (HmeEvent event) {
		if (event.getOpCode() == 2048 ||
				event.getOpCode() == 3 ) {
		    	HmeEvent.ResourceInfo infoEvent = (HmeEvent.ResourceInfo) event;
		    	int stat = infoEvent.getStatus();
		         // finished or failed streams move on to the next one
		         if (	stat >= 8 || 
		         		stat == 9 || 
		         		stat == 10 ) {
		        	 this.setVisible(true);
		        	 clearViewer();
		             playNextSong ();
		         } else  {
		        	 setVisible(true);
	        		 Map info = infoEvent.getMap();
	        		 if(info!=null){
		        		 String pos = (String) info.get("pos");
		        		 if(pos!=null){
		        			 int slash = pos.indexOf("/");
			        		 // slash>0 requires a non-empty value before the "/".
			        		 if(pos!=null && slash>0){	        		 	
			        			 updateViewer(pos,slash);
			        		 }else{
			        			 clearViewer();
			        		 }
		        		 }else{
		        			 clearViewer();
		        		 }
	        		 }else{
	        			 clearViewer();
	        		 }
		             
		         }
		         // The event is consumed here, so the parent never sees resource events of these
		         // kinds.
		         return true;
		}
		return super.handleEvent(event);
	}

	/*
	 * pos is a progress indicator, convert to percent % 
	 * and draw on the view viewer.
	 */
	private void updateViewer(String pos, int slash) {
		
		
		if(getMultiTaskerApp().getBooleanOption("Audio.status.show", Boolean.FALSE)){
			//have to use something as a place
			String pos1 = pos.substring(0,slash);
			String pos2 = pos.substring(slash+1,pos.length());
			
			// "30/120" gives 0.25, shown as "25%". A non-numeric part throws
			// NumberFormatException.
			double p1 = Double.parseDouble(pos1);
			double p2 = Double.parseDouble(pos2);
			
			double perc = p1/p2;
			String percent = (((int) (perc * 100))) + "%";
			
			// The old text resource is removed so each update leaves only one attached.
			Resource r = viewer.getResource();
	        if (r != null)
	            r.remove();
			
	        r = createText("default-10-bold.font", Color.white, percent);
	        viewer.setResource(r);
	        
		}
		
	}

	private MultiTaskerApplication getMultiTaskerApp() {
		return (MultiTaskerApplication)getApp();
	}

	private void clearViewer() {
		if(getMultiTaskerApp().getBooleanOption("Audio.status.show", Boolean.FALSE)){
			Resource r = viewer.getResource();
	        if (r != null)
	            r.remove();
			
	        r = createText("default-10-bold.font", Color.white, "test");
	        viewer.setResource(r);
	        
		}
	}

	/**
	 * Queued playlist entries are played before audioTask is asked for another stream.
	 */
	private List remainingStreams = new ArrayList();
	
	private void playNextSong() {
		// No new stream is started while the application is closing.
		if(!this.getApp().isApplicationClosing()){
			boolean played = false;
			String nextAudioStream;
			if(remainingStreams.size()>0){
				nextAudioStream = (String)remainingStreams.remove(0);
			}else{
				nextAudioStream = audioTask.getNextAudioStream();
			}
			played = playSong(nextAudioStream);
			// An unplayable stream is only logged. Nothing is retried here.
			if(!played){
				getMultiTaskerApp().getFactory().log(3, "unplayable audio stream requested:"+nextAudioStream);
			}
		}
	}

	/*
	 * attempts to interpret nextAudioStream, and plays it if possible.
	 * plays the first stream from a playlist and saves the rest for 
	 * playing later. 
	 */
	private boolean playSong(String nextAudioStream) {
		// A null or blank stream plays nothing and returns false.
		if(nextAudioStream != null && nextAudioStream.trim().length()>0){
			
			nextAudioStream = MultiTaskerApplication.handleRedirect(nextAudioStream);
			
			List streams = MultiTaskerApplication.handleMultiStreamSource(nextAudioStream);
			if(streams!=null && streams.size()>0){
				// The first playlist entry plays now, and the rest queue behind any entries
				// already waiting.
				String firstStream = (String)streams.remove(0);
				remainingStreams.addAll(streams);
				if(!firstStream.equals(nextAudioStream)){
					//make 2nd attempt at following redirect if we got a playlist.
					//first attempt is done above 
					firstStream = MultiTaskerApplication.handleRedirect(firstStream);
					nextAudioStream = firstStream;
				}
			}
			
			if(MultiTaskerApplication.validUrl(nextAudioStream)){
				// Remove last resource
		        Resource resource = getResource();
		        if (resource != null)
		            resource.remove();

		        // The previous resource was removed above, so only one stream stays attached.
		        currentSong = getApp().createStream (nextAudioStream);
		        setResource(currentSong);
		        return true;
			}
			return false;
		}	
		return false;
	}

	public void next() {
		playNextSong();
	}

	/**
	 * Speed moves in 0.5 steps between -2 and 2, and 0 means paused. Pause switches between 0 and
	 * 1, so any fast-forward or rewind speed is lost.
	 */
	private float speed = 1;
    
	public void fastForward() {
		if(currentSong!=null){
			if(this.speed<2) this.speed+=0.5;
			currentSong.setSpeed(speed);
		}
	}

	public void rewind() {
		if(currentSong!=null){
			if(this.speed>-2) this.speed-=0.5;
			currentSong.setSpeed(speed);
		}
	}

	public void pause(){
		if(currentSong!=null){
			if(this.speed!=0){
				this.speed=0;
			}else{
				this.speed = 1;
			}
			currentSong.setSpeed(speed);
		}
	}

	public boolean isPaused() {
		// Having no stream counts as paused.
		if(currentSong==null) return true;
		return currentSong.getSpeed()==0;
	}
}
