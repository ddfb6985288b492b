package com.valrotia.david.tivo.widgets;

import com.valrotia.david.tivo.Utility;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BText;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.StreamResource;
import com.tivo.hme.sdk.util.Ticker;

import java.awt.Color;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This class is a view that plays a single video with little control. 
 * 
 */
public class VideoView extends BView {
	public static final int RSRC_STATUS_END = 11;
	public static final int RSRC_STATUS_BUFFER_OVERFLOW = 12;

	private StreamResource videoStream = null;
	private int videoStatus = 0;  
	private long videoPosition = -1;
	private long videoDuration = -1;
	private double videoSpeed = 0;
	private long videoStart = -1;
	private String videoSpan = null;

	private TrickPlayView trickPlayBar;

	/**
	 * Constructor when you know the video to play.
	 * @param parent the parent view for this view.
	 * @param url the location of the video to play.
	 */
	public VideoView(BView parent, String url) {
		super(parent, parent.getX(), parent.getY(), parent.getWidth(),parent.getHeight());
		this.setFocusable(true);
		trickPlayBar = createTrickPlayBar();
		initVideo(url);
		if(videoStream == null){
			trickPlayBar.update(0, 0, false, RSRC_STATUS_ERROR, 0,"unsupported video stream",null);
		}
	}

	/**
	 * Constructor to be used when you expect to supply the video to play later.
	 * @param parent the parent view for this view.
	 */
	public VideoView(BView parent) {
		super(parent, parent.getX(), parent.getY(), parent.getWidth(),parent.getHeight());
		this.setFocusable(true);
		trickPlayBar = createTrickPlayBar();
		if(videoStream == null){
			trickPlayBar.update(0, 0, false, 0, 0,"unsupported video stream",null);
		}
	}

	int index = -1;

	/* This code will attempt to handle MultiStreamSource data and redirection, trying each listed url
	 * until a stream can be created.
	 */
	private void initVideo(String urlString){
		// convert the url to ensure it is not redirected
		urlString = Utility.handleRedirect(urlString);

		// check if we need to use MultiStreamSource
		List urls = Utility.handleMultiStreamSource(urlString);

		if(urls != null && urls.size() >= 1 ){
			index = 0;
		}

		boolean tryingUrls = true;
		// Only the first pass runs when index is -1; then tryingUrls turns false so the single url
		// is tried once. If urls is null, urls.size() is evaluated before that check.
		while(tryingUrls && index < urls.size()){
			if(index == -1){
				tryingUrls = false;
			}	
			else{
				urlString = (String) urls.get(index);
				// index is advanced before the attempt, so a failed url is skipped on the next
				// pass and the loop stops once every listed url has been tried.
				index++;
				urlString = Utility.handleRedirect(urlString);
			}

			try{
				URL url = new URL(urlString);
				URLConnection con = url.openConnection();
				String type = con.getContentType();

				// The first url whose content type yields a stream ends the loop; a url that
				// throws or gives a non-video type moves on to the next one.
				StreamResource createdStream = initVideo(urlString, type);
				if(createdStream != null){
					tryingUrls = false;
				}
			}
			catch(MalformedURLException mue){
				mue.printStackTrace();
			}
			catch(IOException io){
				io.printStackTrace();
			}
		}		
	}
	
	
private Object endAction = null;	
	/* (non-Javadoc)
	 * @see com.tivo.hme.bananas.BView#handleEvent(com.tivo.hme.sdk.HmeEvent)
	 */
	public boolean handleEvent(HmeEvent event) { 	

		if (event instanceof HmeEvent.ResourceInfo) {

			HmeEvent.ResourceInfo resInf = (HmeEvent.ResourceInfo) event;

			// Resource info with opcode 0x800 is handled apart from the video stream's own events;
			// only its preload status is acted on, by flashing the trick play bar.
			if (resInf.getOpCode() == 0x800) {
				switch (resInf.getStatus()) {	
				case RSRC_STATUS_PRELOAD:
					showTrickPlayBarBriefly();
					break;
				default:
					break;
				}
			} else {

				// events for the video stream
				if (resInf.getResource() == videoStream) {
					// Events for any resource other than the current stream are ignored, so a
					// stream left over from an earlier setVideo cannot change this view's state.
					videoStatus = resInf.getStatus();					
					Map resMap = resInf.getMap();
					if (resMap != null) {
						String erCod = (String) resMap.get("error.code");
						if (erCod != null) {
							errorCode = erCod;
						}
						String erMes = (String) resMap.get("error.text");
						if (erMes != null) {
							errorMess = erMes;
						}
						// Missing or unparsable numbers come back as -1 (or 0 for speed), so an
						// event without a field resets the stored value rather than keeping the
						// old one.
						videoDuration = getLong((String) resMap.get("duration"));
						videoPosition = getLong((String) resMap.get("position"));
						
						videoStart = getLong((String) resMap.get("start"));
						videoSpeed = getDouble((String) resMap.get("speed"));
						videoSpan = (String) resMap.get("span");

					}
					if (videoStatus == RSRC_STATUS_COMPLETE) {
						videoDownloaded = true;
					}
					// endOfStream is recomputed on every stream event, so it stays true only while
					// the latest status is end or buffer overflow.
					endOfStream = false;
					if (videoStatus == RSRC_STATUS_END
							|| videoStatus == RSRC_STATUS_BUFFER_OVERFLOW) {
						endOfStream = true;
						// Pausing at the end keeps videoSpeed at 0, which advance() and reverse()
						// test together with endOfStream to restart from the beginning or play
						// backwards.
						setSpeed(speed_paused);
						showTrickPlayBar();
					}
					updateTrickPlayBar();	
					if(endAction != null){
						// The end action is posted each time one of these statuses arrives, so a
						// repeated end status posts it again.
						if(videoStatus == RSRC_STATUS_ERROR || videoStatus == RSRC_STATUS_NOT_FOUND || videoStatus == RSRC_STATUS_END){
							// for any stream ending condition, show the trick play
							// and cause the action to perform.
							showTrickPlayBar();
							postEvent(new BEvent.Action(this, endAction));
						}
					}
					
				}
			}
		}
		
		return super.handleEvent(event);
	}
	
	
	/* (non-Javadoc)
	 * @see com.tivo.hme.bananas.BView#handleKeyPress(int, long)
	 */
	@Override
	public boolean handleKeyPress(int code, long rawcode) {
		
		switch (code) {
		case KEY_PLAY:
			play();
			return true;
		case KEY_PAUSE:
			pause();
			return true;
		case KEY_SLOW:
			slow();
			// also show the tick play.
			return true;
		
		case KEY_REPLAY:
			replay();
			return true;
		case KEY_ADVANCE:
			advance();
			return true;
		case KEY_FORWARD:			
			forward();
			return true;
		case KEY_REVERSE:
			reverse();
			return true;
		case KEY_CLEAR:
			clear();
			// also remove the trick play.
			return true;
		default:
							
		}
		return super.handleKeyPress(code, rawcode);
	}
	
	
	/**
	 * This method is called internally to display the trick play bar and then hide it after a delay
	 */
	public void showTrickPlayBarBriefly(){		
	   // show right now
	   showTrickPlayBar();
	   // set it up to be hidden when the delay expires.
	   hideTrickPlayClient = new HideTrickPlayClient();
       // The hide time is an absolute clock time, now plus 5000 ms. Each call makes a new client,
       // and only the latest is kept for showTrickPlayBar() to cancel.
       getTicker().add(hideTrickPlayClient,new Date().getTime() + getHideTrickPlayMillis(),null);
	}

	public void showTrickPlayBar() {
		trickPlayBar.setVisible(true);
		updateTrickPlayBar(); // to make sure it is the latest information.
		// Flushing sends the visibility and text change to the receiver at once instead of waiting
		// for the next batch.
		getApp().flush();
		// take out the hide client so we don't get an issue where the trick play is removed while
		// it is being shown again.
		if(hideTrickPlayClient != null){
			// remove the hide client
			getTicker().remove(hideTrickPlayClient, null);
		}
	}

	private Ticker ticker = null;
	private Ticker getTicker() {
	   if(ticker == null){
		   // The ticker is made on first use, so views whose bar is never shown briefly do not
		   // create one.
		   ticker = new Ticker("myVideoTrickBarTicker", 5);
	   }
	   return ticker;
	}
	

	// Ticker client that hides the trick play bar when the delay expires.
	public class HideTrickPlayClient implements Ticker.Client {
		@Override
		public long tick(long tm, Object arg) {
			// The field is cleared before hiding, so a later showTrickPlayBar() does not try to
			// remove a client that has already fired.
			hideTrickPlayClient = null;
			hideTrickPlayBar();
			// Returning 0 does not reschedule this client; it fires once per
			// showTrickPlayBarBriefly().
			return 0;
		}
	}

	HideTrickPlayClient hideTrickPlayClient;

	public void hideTrickPlayBar() {
		trickPlayBar.setVisible(false);
	}

	private Resource trickPlayHideDelay = null;

	private Resource getTrickPlayHideDelay() {
		if (trickPlayHideDelay == null) {
			trickPlayHideDelay = createAnimation(getHideTrickPlayMillis());

		}
		return trickPlayHideDelay;
	}

	private int getHideTrickPlayMillis() {
		return 5000;
	}

	private String errorMess;
	private String errorCode;

	protected static final float speed_forward3 = 60f;
	protected static final float speed_forward2 = 18f;
	protected static final float speed_forward1 = 3f;
	protected static final float speed_slow = .25f;
	protected static final float speed_normal = 1f;
	protected static final float speed_paused = 0f;
	protected static final float speed_reverse1 = -3f;
	protected static final float speed_reverse2 = -18f;
	protected static final float speed_reverse3 = -60f;

	private boolean endOfStream = false;
	private boolean videoDownloaded = false;
	
	public void setSpeed(float newSpeed){
		videoSpeed = newSpeed;
		// videoSpeed is set before the stream is told, so the key handlers see the new speed at
		// once, before the next status event reports it.
		if(videoStream != null){
			videoStream.setSpeed(newSpeed);
		}
	}
	
	public void setPosition(long position){
		videoPosition = position;
		if(videoStream != null){
			videoStream.setPosition(position);
		}
	}

	public void slow() {		
		if (videoSpeed == speed_slow) {
			setSpeed(speed_normal);				
		} else {			
			setSpeed(speed_slow);
		}
		showTrickPlayBar();
	}

	public void replay() {
			// Jumps back 8 seconds, held at 0: at position 5000 the new position is 0, at 20000 it
			// is 12000.
			long pos = Math.max(0, videoPosition - 8000);
			setPosition(pos);					
			play("select.snd");
			
		setSpeed(speed_normal);
		showTrickPlayBarBriefly();
	}

	public void advance() {
		if (videoSpeed > speed_normal) {
			setPosition(videoDuration);
			setSpeed(speed_normal);	
			play("select.snd");
		} else if(videoSpeed < speed_paused){
			setPosition(0);
			setSpeed(speed_normal);	
			play("deselect.snd");
		}
		else if(videoSpeed == speed_paused && videoDownloaded && endOfStream){
			setPosition(0);
			// Setting pause before normal speed at the end of a downloaded stream makes the stream
			// see a change of speed after the jump to 0, so play restarts.
			setSpeed(speed_paused);
			setSpeed(speed_normal);	
			play("select.snd");
		}
		else{
			// Jumps ahead 30 seconds but not past the end: at 50000 of 60000 the new position is
			// 60000.
			long pos = Math.min(videoPosition + 30000, videoDuration);					
			setPosition(pos);					
			setSpeed(speed_normal);	
			play("select.snd");
		}
		showTrickPlayBarBriefly();
	}

	/*
	 * Hides the trick play bar.	
	 */
	public void clear() {
		hideTrickPlayBar();
	}

	public void reverse() {
		// Any forward speed from slow to normal starts reverse at the first step, keeping the
		// current position.
		if (videoSpeed <= speed_normal && videoSpeed > speed_paused) {
			// dont change position
			play("speedup1.snd");
			setSpeed(speed_reverse1);
			showTrickPlayBar();
		} else if (videoSpeed == speed_reverse1) {
			play("speedup2.snd");
			setSpeed(speed_reverse2);
			showTrickPlayBar();
		} else if (videoSpeed == speed_reverse2) {
			play("speedup3.snd");
			setSpeed(speed_reverse3);
			showTrickPlayBar();
		} else if (videoSpeed == speed_paused) {
			// At the end of a fully downloaded stream a paused reverse starts reverse play;
			// otherwise paused reverse steps back a single frame.
			if(videoDownloaded && endOfStream){
				play("speedup1.snd");
				setSpeed(speed_paused);						
				setSpeed(speed_reverse1);
				showTrickPlayBar();
			}
			else{
				frameReverse();
			}
		} else if (videoSpeed == speed_forward2) {
			play("speedup1.snd");
			setSpeed(speed_forward1);
			showTrickPlayBar();
		} else if (videoSpeed > speed_forward2) {
			play("speedup2.snd");
			setSpeed(speed_forward1);
			showTrickPlayBar();
		} else {
			play("slowdown1.snd");
			setSpeed(speed_normal);
			showTrickPlayBarBriefly();
		}
	}

	/**
	 * About one frame at 30 frames per second, in milliseconds.
	 */
	private static int FRAME_TIME = 33;

	// frame by frame forward and reverse when paused.
	public void frameReverse() {
		// No step back at position 0; at 20 the result would be -13, since only a positive
		// position is checked.
		if(videoPosition > 0){
			setPosition(videoPosition - FRAME_TIME);
		}
		showTrickPlayBarBriefly();
	}

	public void frameForward() {
		// At the end of a downloaded stream there is nothing further to step to, so the position
		// is left as it is.
		if (!videoDownloaded || !endOfStream) {
			setPosition(videoPosition + FRAME_TIME);		
		}
		showTrickPlayBarBriefly();
	}

	public void forward() {
		if (videoSpeed == speed_normal) {
			play("speedup1.snd");
			setSpeed(speed_forward1);
			showTrickPlayBar();
		} else if (videoSpeed == speed_forward1) {
			play("speedup2.snd");
			setSpeed(speed_forward2);
			showTrickPlayBar();
		} else if (videoSpeed == speed_forward2) {
			play("speedup3.snd");
			setSpeed(speed_forward3);
			showTrickPlayBar();
		} else if (videoSpeed == speed_paused) {
			frameForward();
		} else if (videoSpeed == speed_reverse1) {
			play("slowdown1.snd");
			setSpeed(speed_normal);
			showTrickPlayBarBriefly();
		} else if (videoSpeed == speed_reverse2) {
			play("speedup1.snd");
			setSpeed(speed_reverse1);
			showTrickPlayBar();
		} else if (videoSpeed == speed_reverse3) {
			play("speedup2.snd");
			setSpeed(speed_reverse2);
			showTrickPlayBar();
		} else {
			play("slowdown1.snd");
			setSpeed(speed_normal);
			showTrickPlayBarBriefly();
		}
	}	
	
	public void setEndAction(Object obj){
		endAction = obj;
	}
	
	public Object getEndAction(){
		return endAction;
	}

	public int getVideoStatus() {
		return videoStatus;
	}
	
	/**
	 * causes the video to play unless it is already playing at normal speed.
	 */
	public void play(){
		// Already at normal speed nothing changes and no sound plays; the bar is only flashed.
		if (videoSpeed == speed_normal) {
			showTrickPlayBarBriefly();
			return;
		} else {
			// The slowdown sound plays only when leaving a trick speed, not when resuming from
			// pause.
			if(videoSpeed != speed_paused){
				play("slowdown1.snd");
			}
			setSpeed(speed_normal);
		}					
		showTrickPlayBarBriefly();
		
	}

	/**
	 * Pauses the video or if already paused, start playing.
	 */
	public void pause(){
		if (videoSpeed == speed_paused) {
			setSpeed(speed_normal);
		} else {
			setSpeed(speed_paused);					
		}
		showTrickPlayBarBriefly();
	}
	
	
	
	/**
	 * This is the text implementation of the trick play bar. It is shown to give the user visual feedback on
	 * the actions applied to a video or slideshow.
	 */
	public class TextTrickPlayBar extends BText implements TrickPlayView {
		
		public TextTrickPlayBar(BView parent, int x, int y, int width,
				int height, boolean visible) {
			super(parent, x, y, width, height, visible);
			setShadow(true);
			setColor(Color.white);
			setFont("default-20.font");
		}


		public void update(long videoPosition, long videoDuration,
				boolean videoDownloaded, int videoStatus, double videoSpeed,
				String errorCode, String errorMess) {
			String text = "";
			// The percentage needs a known position and a positive duration, which also keeps the
			// division from dividing by zero. 30000 of 120000 ms shows "25% of 2 mins".
			if (videoPosition > -1 && videoDuration > 0) {
				// only provide duration if known to be correct
				text += (videoPosition * 100 / videoDuration) + "% of ";
				text += (videoDuration / 60000) + " mins";
			}
			if (!videoDownloaded) {
				// show a spinner while downloading.
				switch ((int)(videoDuration % 4)) {
				case 0:
					text += " (|)";
					break;
				case 1:
					text += " (/)";
					break;
				case 2:
					text += " (-)";
					break;
				case 3:
					text += " (\\)";
					break;
				}
			}
			if (videoSpeed > speed_normal) {
				text += " >>";
				if (videoSpeed > speed_forward1) {
					text += " >";
				}
				if (videoSpeed > speed_forward2) {
					text += " >";
				}
			} else if (videoSpeed > speed_paused && videoSpeed < speed_normal) {
				text += " S>";
			} else if (videoSpeed < speed_paused) {
				text += " <<";
				if (videoSpeed < speed_reverse1) {
					text += " <";
				}
				if (videoSpeed < speed_reverse2) {
					text += " <";
				}
			} else if (videoSpeed == speed_paused
					&& (videoStatus == 6 || videoStatus == RSRC_STATUS_BUFFER_OVERFLOW)) {
				text += " ||";

			} else if (videoSpeed == speed_normal) {
				text += " >";
			}

			if (videoStatus == RSRC_STATUS_ERROR) {
				errorCode = getResourceErrorCodeText(errorCode);				
				text += " error " + errorCode + " / "+errorMess;
			} else if (videoStatus <= RSRC_STATUS_PRELOAD) {
				// Statuses up to preload add dots: status 4 adds four, status 1 adds one. A status
				// below 0 would make the substring index exceed the length and throw.
				text += " loading..."
						+ "....".substring(RSRC_STATUS_PRELOAD - videoStatus);
			} else if (videoStatus == RSRC_STATUS_END) {
				text += " (End)";
			} else if (videoStatus == RSRC_STATUS_BUFFER_OVERFLOW) {
				text += " (loading - press play in a moment)";
			} else if (videoStatus > RSRC_STATUS_BUFFER_OVERFLOW
					|| videoStatus <= 0) {
				text += " ??? " + videoStatus;
			}
			this.setValue(text);
		}


		public void reset(int expectedDuration) {
			// nothing to reset for the text bar.
			
		}
	}
	
	public interface TrickPlayView {

		public void setVisible(boolean visible);
		
		public boolean getVisible();
		
		public void update(long videoPosition, long videoDuration,
				boolean videoDownloaded, int videoStatus, double videoSpeed,
				String errorCode, String errorMess);
		
		public void reset(int expectedDuration);
	}
	

	protected TrickPlayView createTrickPlayBar() {
		// The bar sits 64 pixels in from each side and 48 pixels above the bottom, 20 pixels high.
		this.trickPlayBar = new TextTrickPlayBar(this, 64, getHeight()
				- 48 - 20, getWidth() - 128, 20, true);		
		return trickPlayBar;
	}
	
	private void updateTrickPlayBar(){
		// A hidden bar is not updated; showTrickPlayBar() updates it when it is shown again.
		if (trickPlayBar != null && trickPlayBar.getVisible()) {
			trickPlayBar.update(videoPosition, videoDuration, videoDownloaded, videoStatus, videoSpeed, errorCode, errorMess);
		}
	}
	
	// resource status codes used by this view.
	private static final int RSRC_STATUS_COMPLETE = 9;
	private static final int RSRC_STATUS_NOT_FOUND = 8;
	private static final int RSRC_STATUS_ERROR = 10;
	private static final int RSRC_STATUS_PRELOAD = 4;
	
	
	/**
	 * This function takes a code from a resource error and returns a descriptive
	 * text to place on the screen.
	 * 
	 * @param errorCodeNum - a string representing the error code number.
	 * @return the descriptive text, or the code as given if it is not known.
	 */
	public static String getResourceErrorCodeText(String errorCodeNum){

		if(errorCodeNum != null){
			try {
				// A code that is not a number is returned unchanged, as is null.
				int erCode = Integer.parseInt(errorCodeNum);
				switch(erCode){
				case 0:
					errorCodeNum = "Unknown Error";
					break;
				case 4:
					errorCodeNum = "Connection Lost";
					break;
				case 5:
					errorCodeNum = "Connection Timed Out";
					break;
				case 6:
					errorCodeNum = "Connection Failed";
					break;
				case 7:
					errorCodeNum = "Host Not Found Error";
					break;
				case 8:
					errorCodeNum = "Error - incompatible";
					break;
				case 9:
					errorCodeNum = "Error - not supported";
					break;
				case 100:
					errorCodeNum = "General Error";
					break;
				case 1:
				case 2:
				case 3:
				case 20:
				case 21:
					errorCodeNum = "Software Error " + erCode;
					break;
				default:
					// unknown code, leave it as it was sent
					break;
				}
			} catch (NumberFormatException nfe) {
				// no need to worry, we leave the code as it was sent.
			}
		}
		return errorCodeNum;
	}

	
	private long getLong(String value) {
		if (value == null)
			return -1;
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return -1;
		} 
	}

	private double getDouble(String value) {
		if (value == null)
			return 0;
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 0;
		} 
	}
	
	public void setVideo(String url) {
		// remove the existing video, if there is one
		removeVideo();
		initVideo(url);
		if(videoStream == null){
			trickPlayBar.update(0, 0, false, RSRC_STATUS_ERROR, 0,"unsupported video stream",null);
		}
	}
	
	public void setVideo(String url, String type, int expectedDuration) {
		// remove the existing video, if there is one
		removeVideo();
		initVideo(url, type, expectedDuration);
	}
	
	/**
	 * removes the current video stream, if one has been created
	 */
	public void removeVideo(){
		// The field is not cleared after removal, so videoStream still points at the removed
		// stream until the next initVideo sets it.
		if(videoStream != null){
			videoStream.remove();
		}		
	}
	
	@Override
	protected void finalize() throws Throwable{
		try{
		 removeVideo();
		} catch(Throwable t){
		}
		super.finalize();
	}

	private long rangeStart = -1;
	private long rangeEnd;
	public void setRangeStart(long newStart){
		rangeStart  = newStart;
	}
	public void setRangeEnd(long sourceSize) {
		rangeEnd = sourceSize;		
	}
	
    private StreamResource initVideo(String urlString, String type,	int expectedDuration) {
    	videoDownloaded = false;
		endOfStream = false;
		
        trickPlayBar.reset(expectedDuration);
		// With no content type the type is guessed from the url: an mp4 or mov extension means
		// mp4, an mpeg, mpg or tivo extension means mpeg, and anything else gives no stream.
		if (type == null) {
			String urlLower = urlString.toLowerCase();
			if(urlLower.indexOf(".mp4") > -1 || urlLower.indexOf(".mov") > -1){
				type = "video/mp4";
			}
			else if(urlLower.indexOf(".mpeg") > -1 || urlLower.indexOf(".mpg") > -1 || urlLower.indexOf(".tivo") > -1){
				type = "video/mpeg";
			}			
		}
		if(type != null && type.startsWith("video/")){
			// Any video type containing a "4" or naming quicktime is sent as mp4, every other
			// video type as mpeg.
			if(type.indexOf("4") > -1 || type.toLowerCase().indexOf("quicktime") > -1){
				type = "video/mp4";
			}
			else{
				type = "video/mpeg";
			}
					videoStream = createStream(urlString,type,true);
	    	setResource(videoStream);
	    	setFocus();// give this view the focus
	    	setVisible(true);
	    	return videoStream;
		}
		else{
			// A non-video type leaves videoStream null, which the multi-url loop reads as a
			// failure and tries the next url.
			videoStream = null;// indicate no video stream could be created.
	        setVisible(true);
	        return null;
		}
	}
	
    private StreamResource initVideo(String urlString, String type) {
		return initVideo(urlString,type, -1);
	}

}
