/*
 * Plays one video stream in a view sized to its parent, and turns remote keys and transport calls
 * into changes of stream speed and position. A stream starts when a MIME type is taken from the
 * URL's connection or guessed from the URL, an MP4 or MPEG streamer is chosen, and the result is
 * made the view's resource. Resource-info events refresh the cached position, duration, speed,
 * status and error fields, which the trick-play bar renders. The speed methods step through a
 * fixed ladder of speed constants by comparing exactly against the cached speed, and they show the
 * bar either until it is cleared or for five seconds through a ticker client.
 */
package com.valrotia.david.html.hme;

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
import java.util.Map;

public class VideoView extends BView {
	private StreamResource videoStream = null;
	private int videoStatus = 0;
	/**
	 * Position, duration and start stay -1 until a resource-info map reports them; getLong also
	 * returns -1 when a key is absent or not numeric.
	 */
	private long videoPosition = -1;
	private long videoDuration = -1;
	private double videoSpeed = 0;
	private long videoStart = -1;
	private String videoSpan = null;
	public static final int RSRC_STATUS_END = 11;
	public static final int RSRC_STATUS_BUFFER_OVERFLOW = 12;
	
	private TrickPlayView trickPlayBar = null;
	/**
	 * When this is -1, initVideo(String) makes a single attempt; otherwise it keeps retrying until
	 * a stream resource is created.
	 */
	int index = -1;
	
	HideTrickPlayClient hideTrickPlayClient;
	private String errorCode;
	private String errorMess;
	
	/**
	 * The status handler clears endOfStream on every event and sets it again on END or
	 * BUFFER_OVERFLOW; videoDownloaded is latched by status 9 and reset only by initVideo.
	 * Together they mark "at the end of a complete download", which advance, reverse and
	 * frameForward test.
	 */
	private boolean endOfStream = false;
	private boolean videoDownloaded = false;
	private long rangeStart = -1;
	
	private Ticker ticker = null;
	
	/**
	 * The transport methods compare videoSpeed to these values with ==, so a speed reported by the
	 * stream that is not on this ladder, such as 2.0, falls into their default branches.
	 */
	protected static final float speed_forward3 = 60f;
	protected static final float speed_forward2 = 18f;
	protected static final float speed_forward1 = 3f;
	protected static final float speed_slow = 0.25f;
	protected static final float speed_normal = 1f;
	protected static final float speed_paused = 0f;
	protected static final float speed_reverse1 = -3f;
	protected static final float speed_reverse2 = -18f;
	protected static final float speed_reverse3 = -60f;
	
	/**
	 * The bar must exist before initVideo runs, because initVideo calls trickPlayBar.reset.
	 */
	public VideoView(BView parent, String url) {
		super(parent, parent.getX(), parent.getY(), parent.getWidth(), parent.getHeight());
		setFocusable(true);
		
		trickPlayBar = createTrickPlayBar();
		
		initVideo(url);
		if (videoStream == null) {
			trickPlayBar.update(0,0,false,0,0,"unsupported video stream",null);
		}
	}
	
	/**
	 * No stream exists yet, so the bar shows the unsupported message until setVideo is called.
	 */
	public VideoView(BView parent){
		super(parent, parent.getX(), parent.getY(), parent.getWidth(), parent.getHeight());
		setFocusable(true);
		
		trickPlayBar = createTrickPlayBar();
		
		if (videoStream == null) {
			trickPlayBar.update(0,0,false,0,0,"unsupported video stream",null);
		}
	}
	public void setRangeStart(long value) {
		this.rangeStart = value;
	}
	
	/**
	 * Numeric codes in the switch map to text; unlisted numbers, non-numeric strings and null come
	 * back unchanged. For example, "5" gives "Connection Timed Out" and "42" stays "42".
	 */
	static public String getResourceErrorCodeText(String rawerrorCode){
		String errorCode = rawerrorCode;
		
		if (rawerrorCode != null) {
			try {
				int i = Integer.parseInt(errorCode);
				switch (i) {
				case 0:
					errorCode = "Unknown Error";
					break;
				case 1:
					errorCode = "Software Error " + i;
					break;
				case 2:
					errorCode = "Software Error " + i;
					break;
				case 3:
					errorCode = "Software Error " + i;
					break;
				case 4:
					errorCode = "Connection Lost";
					break;
				case 5:
					errorCode = "Connection Timed Out";
					break;
				case 6:
					errorCode = "Connection Failed";
					break;
				case 7:
					errorCode = "Host Not Found Error";
					break;
				case 8:
					errorCode = "Error - incompatible";
					break;
				case 9:
					errorCode = "Error - not supported";
					break;
				case 20:
					errorCode = "Software Error " + i;
					break;
				case 21:
					errorCode = "Software Error " + i;
					break;
				case 100:
					errorCode = "General Error";
					break;
				}
			} catch (NumberFormatException e) {
				
			}
		}
		return errorCode;
	}

	private StreamResource initVideo(String url, String mimetype){
		return initVideo(url,mimetype,-1);
	}
	/**
	 * When mimetype is null, it is guessed from substrings of the lowercased URL; for example, a
	 * URL ending in clip.MOV contains ".mov" and becomes video/mp4. Types that are not video, or
	 * that cannot be guessed, leave videoStream null.
	 */
	private StreamResource initVideo(String url, String mimetype, int trickPlayState){
		videoDownloaded = false;
		endOfStream = false;
		trickPlayBar.reset(trickPlayState);
		if(mimetype==null){
			String fileName = url.toLowerCase(); 
	      
	        if (fileName.indexOf(".mp4")>-1 || fileName.indexOf(".mov")>-1){
	        	mimetype = "video/mp4";
	        }
	        else if (fileName.indexOf(".mpeg")>-1  || fileName.indexOf(".mpg") > -1 ||fileName.indexOf(".tivo") > -1){
	        	mimetype = "video/mpeg";
	        }
		}
		
		if (mimetype !=null && mimetype.startsWith("video/")){
			String streamer = "video/mpeg";
			// For example, "video/x-m4v" contains "4" and uses the MP4 streamer, while
			// "video/mpeg" keeps the MPEG streamer.
			if(mimetype.indexOf("4")>-1 || mimetype.toLowerCase().indexOf("quicktime")>-1){
				streamer = "video/mp4";
			}
		
		videoStream = createStream(url,streamer,true);
		setResource(videoStream);
		setFocus();
		setVisible(true);
		
			return videoStream;
		}
		// The view stays visible even with no stream, so the bar can still show its status.
		videoStream=null;
		setVisible(true);
		return null;
	}
	
	/**
	 * The connection is opened only to read Content-Type. Exceptions are printed, and when index
	 * is -1 the loop still ends after that one attempt.
	 */
	private void initVideo(String url){
		boolean retry = true;
		while(retry){
			if (index == -1) {
				retry=false; //only final request attempts to download
			}
			
			try {
				URL purl = new URL(url);
				URLConnection connection = purl.openConnection();
				String mimetype = connection.getContentType();
				
				StreamResource resource = initVideo(url, mimetype);
				if(resource!= null){
					retry=false;
				}
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * An opcode-2048 event with status 4 only pops up the bar. Other info events count only when
	 * they refer to the current stream, and every event is still passed to super.
	 */
	public boolean handleEvent(HmeEvent event) {
		 if (event instanceof HmeEvent.ResourceInfo) {
			HmeEvent.ResourceInfo ri = (HmeEvent.ResourceInfo)event;
			int opc = ri.getOpCode();
			if(opc==2048){
				int state = ri.getStatus();
				if(state== 4){
					showTrickPlayBarBriefly();
				}
			}
			else if (ri.getResource() == this.videoStream) {
				videoStatus = ri.getStatus();

				Map map = ri.getMap();
				// When a key is missing, duration, position and start fall back to -1 and speed to
				// 0. Error code and text keep their earlier values when absent.
				if (map != null) {
					String code = (String) map.get("error.code");
					
					if (code != null) {
						errorCode = code;
					}
					
					String mess = (String) map.get("error.text");
			
					if (mess != null) {
						errorMess = mess;
					}
					
					videoDuration = getLong((String) map.get("duration"));
					videoPosition = getLong((String) map.get("position"));
					videoStart = getLong((String) map.get("start"));  
					videoSpeed = getDouble((String) map.get("speed"));
					videoSpan = (String) map.get("span");
					
					
				}	
				
				if(videoStatus == 9){
					videoDownloaded = true;
				}
				endOfStream = false;
				if(videoStatus == RSRC_STATUS_END || videoStatus == RSRC_STATUS_BUFFER_OVERFLOW ){
					endOfStream=true;
					setSpeed(speed_paused);
					showTrickPlayBar();
					
				} 
			
				updateTrickPlayBar();
				
				// The end action is posted on every event with status 10, 8 or END, so repeated
				// events post it again.
				if (endAction != null) {
					if (videoStatus == 10
							|| videoStatus == 8
							|| videoStatus == RSRC_STATUS_END) {
						showTrickPlayBar();
						postEvent(new BEvent.Action(this, endAction));
					}
				}
				
			}
		}
		return super.handleEvent(event);
	}
	
	public boolean handleKeyPress(int code, long rawcode) {
		switch (code) {
		case KEY_PLAY:
			play();
			return true;
		case KEY_PAUSE:
			pause();
			return true;
		case KEY_CLEAR:
			clear();
			return true;
		}
		return super.handleKeyPress(code, rawcode);
	}

	/**
	 * Calling showTrickPlayBar first drops any pending hide client, so only the newest five-second
	 * timer is left to hide the bar.
	 */
	public void showTrickPlayBarBriefly() {
		showTrickPlayBar();
		
		hideTrickPlayClient = new HideTrickPlayClient();
		getTicker().add(hideTrickPlayClient, new Date().getTime() + getHideTrickPlayMillis(), null);
	}
	
	/**
	 * Removing the pending hide client keeps the bar visible until clear() is called or a later
	 * brief show schedules a new hide.
	 */
	public void showTrickPlayBar() {
		trickPlayBar.setVisible(true);
		updateTrickPlayBar();
		getApp().flush();
	
		if (hideTrickPlayClient != null) {
			getTicker().remove(hideTrickPlayClient, null);
		}
	}
	
	/**
	 * Created lazily, and shared by every hide timer of this view.
	 */
	private Ticker getTicker() {
		if (ticker == null) {
			ticker = new Ticker("myVideoTrickBarTicker", 5);
		}
		return ticker;
	}
	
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
	
	/**
	 * The cached speed is updated even without a stream, so the ladder and the bar still reflect
	 * the request.
	 */
	public void setSpeed(float speed){
		videoSpeed = speed;
		if (videoStream != null) {
			videoStream.setSpeed(speed);
		}
	}
	
	public void setPosition(long position){
		videoPosition = position;
		if (videoStream != null) {
			videoStream.setPosition(position);
		}
	}


	 
	 public void slow() {
			if(videoSpeed==speed_slow){
				setSpeed(speed_normal);
			}
			else{				
				setSpeed(speed_slow);				
			}
			showTrickPlayBar();
		 
	 }
	 
 	/**
 	 * Jumps back 8 seconds, clamped at 0: position 20000 becomes 12000, and 5000 becomes 0.
 	 */
 	public void replay() {
 		setPosition(Math.max(0, videoPosition - 8000));
 		play("select.snd");
 		setSpeed(speed_normal);
 		showTrickPlayBarBriefly();
	}
	
 	/**
 	 * Fast-forward jumps to the end and rewinding jumps to the start. When paused at the end of a
 	 * complete download, playback restarts from 0. Otherwise it skips 30 seconds, capped at the
 	 * duration: 100000 of 110000 becomes 110000.
 	 */
 	public void advance() {
		if(videoSpeed>speed_normal){
			setPosition(videoDuration);
			setSpeed(speed_normal);
			play("select.snd");
		}
		else if(videoSpeed<0){ //rewinding
			setPosition(0);
			setSpeed(speed_normal);
			play("deselect.snd");
		}
		else if (videoSpeed == speed_paused  && videoDownloaded && endOfStream){ //at end and paused
			setPosition(0);
			setSpeed(speed_paused);
			setSpeed(speed_normal);
			play("select.snd");
		}
		else{
			setPosition(Math.min(videoPosition+30000, videoDuration));
			setSpeed(speed_normal);
			play("select.snd");
		}
		showTrickPlayBarBriefly();
	}
	
	 public void clear() {
		 hideTrickPlayBar();
		 
	 }
	 
	 /**
	  * The reverse ladder goes from normal or slow to -3, then -18, then -60. When paused it steps
	  * back one frame, unless a complete download is at its end, where it starts a -3 rewind. From
	  * 18 or above it drops to 3, and anything else, such as 3 or -60, returns to normal.
	  */
	 public void reverse(){
		 if (videoSpeed <= speed_normal && videoSpeed>0) {
			 play("speedup1.snd");
			 setSpeed(speed_reverse1);
			 showTrickPlayBar();
		 }
		 else if(videoSpeed == speed_reverse1){
			 play("speedup2.snd");
			 setSpeed(speed_reverse2);	
			 showTrickPlayBar();
			 
		 }
		 else if(videoSpeed == speed_reverse2){
			 play("speedup3.snd");
			 setSpeed(speed_reverse3);	
			 showTrickPlayBar();
		 }
		 else if(videoSpeed == speed_paused){ //already paused
			 if(videoDownloaded && endOfStream){
				 play("speedup1.snd");
				 setSpeed(speed_paused);
				 setSpeed(speed_reverse1);
				 showTrickPlayBar();
			 }
			 else{
				 frameReverse();
			 }
		 }
		 else if(videoSpeed == speed_forward2){
			 play("speedup1.snd");
			 setSpeed(speed_forward1);
			 showTrickPlayBar();
		 }
		  else if(videoSpeed > speed_forward2){
			 play("speedup2.snd");
			 setSpeed(speed_forward1);
			 showTrickPlayBar();
		 }
		 else{
			 play("slowdown1.snd");
			 setSpeed(speed_normal);
			 showTrickPlayBarBriefly();
		 }
	 }
	 
	 /**
	  * A 33 ms step moves about one frame at roughly 30 frames per second.
	  */
	 private static int FRAME_TIME= 33;
	 
	 public void frameReverse(){
		 if(videoPosition>0){
			 setPosition(videoPosition - FRAME_TIME);
		 }
		 
		 showTrickPlayBarBriefly();
	 }
	 /**
	  * A step is skipped only when a complete download is already at its end.
	  */
	 public void frameForward(){
		 if(!videoDownloaded || !endOfStream){
			 setPosition(videoPosition + FRAME_TIME);
		 }
		 showTrickPlayBarBriefly();
	 }
	 
	 /**
	  * The forward ladder goes from normal to 3, then 18, then 60, and when paused it steps one
	  * frame. Each rewind speed steps one rung toward normal, and any other speed returns to
	  * normal.
	  */
	 public void forward(){
		 if (videoSpeed ==speed_normal) { // >> to >>>
			 play("speedup1.snd");
			 setSpeed(speed_forward1);
			 showTrickPlayBar();
		 }
		 else if(videoSpeed == speed_forward1){
			 play("speedup2.snd");
			 setSpeed(speed_forward2);	
			 showTrickPlayBar();
			 
		 }
		 else if(videoSpeed == speed_forward2){
			 play("speedup3.snd");
			 setSpeed(speed_forward3);	
			 showTrickPlayBar();
		 }
		 else if(videoSpeed == speed_paused){ //already paused
			 frameForward();
		 }
		 else if(videoSpeed == speed_reverse1){ //rewind >>
			 play("slowdown1.snd");
			 setSpeed(speed_normal);
			 showTrickPlayBarBriefly();
		 }
		 else if(videoSpeed == speed_reverse2){ //rewind >>
			 play("speedup1.snd");
			 setSpeed(speed_reverse1);
			 showTrickPlayBar();
		 }
		 else if(videoSpeed == speed_reverse3){ //rewind >>
			 play("speedup2.snd");
			 setSpeed(speed_reverse2);
			 showTrickPlayBar();
		 }
		 else{
			 play("slowdown1.snd");
			 setSpeed(speed_normal);
			 showTrickPlayBarBriefly();
		 }
	 }

	public void setEndAction(Object action) {
		this.endAction = action;
	}
	
	
	private long rangeEnd;
	private Object endAction = null;

	public Object getEndAction() {
		return endAction;
	}

	public int getVideoStatus() {
		return videoStatus;
	}

	/**
	 * The sound plays only when leaving a speed other than paused or normal.
	 */
	public void play() {
		if (videoSpeed == speed_normal) {
			showTrickPlayBarBriefly();
		} else {
			if (videoSpeed != speed_paused) {
				play("slowdown1.snd");
			}
			setSpeed(speed_normal);
			showTrickPlayBarBriefly();
		}
	}


	/**
	 * Only an exact pause toggles back to normal; any other speed, such as 18, becomes paused.
	 */
	public void pause() {
		if (videoSpeed == speed_paused) {
			setSpeed(speed_normal);
		} else {
			setSpeed(speed_paused);
		}
		showTrickPlayBarBriefly();
	}

	/**
	 * Sits 64 px in from each side, 20 px tall, with its bottom edge 48 px above the view's
	 * bottom. Subclasses can override this to supply another TrickPlayView.
	 */
	protected TrickPlayView createTrickPlayBar() {
		trickPlayBar = new TextTrickPlayBar(this,64,getHeight() - 48 - 20, getWidth() - 128,20,true);
		return trickPlayBar;
	}

	/**
	 * Skipped while the bar is hidden, which is why showTrickPlayBar makes it visible before
	 * calling this.
	 */
	private void updateTrickPlayBar() {
		if (trickPlayBar != null && trickPlayBar.getVisible()) {
			trickPlayBar.update(videoPosition,videoDuration,videoDownloaded, videoStatus, videoSpeed, errorCode, errorMess);
		}
	}

	private long getLong(String s){
		if(s==null){
			return -1l;
		}
		try{
			return Long.parseLong(s);
		}catch(NumberFormatException e){
			return -1l;
		}
	}
	private double getDouble(String s){
		if(s==null){
			return  0.0;
		}
		try{
			return Double.parseDouble(s);
		}catch(NumberFormatException e){
			return 0.0;
		}
	}
	
	/**
	 * The old resource is removed before a new one is created; the three-argument form skips the
	 * connection used to find the MIME type.
	 */
	public void setVideo(String videoURL) {
		removeVideo();
		initVideo(videoURL);
	}
	
	public void setVideo(String videoResourceLocator, String mime, int trickPlayResetValue) {
		removeVideo();
		initVideo(videoResourceLocator, mime, trickPlayResetValue);
	}
	
	

	/**
	 * The videoStream field is left pointing at the removed resource.
	 */
	public void removeVideo() {
		if (videoStream != null) {
			videoStream.remove();
		}
	}
	
	
	protected void finalize() throws Throwable {

		try{
		    removeVideo();
		}catch(Throwable th)   {}
	 	super.finalize();	 
	 }
	
	public void setRangeEnd(long timeEndMsec) {
		rangeEnd = timeEndMsec;
	}
	
	/**
	 * update receives the raw cached values from VideoView, and reset receives the value given to
	 * initVideo, which is -1 by default.
	 */
	public interface TrickPlayView {
		
		public void setVisible(boolean visible);
		public boolean getVisible();
		public void update(long position,long duration, boolean  videoDownloaded, int videoStatus,double videoSpeed,String errorCode, String errorText);
		
		public void reset(int trickPlayReset);
	}
	
	public class TextTrickPlayBar extends BText implements TrickPlayView {

		public TextTrickPlayBar(BView parent, int x, int y, int width, int height, boolean parentIfHidden) {
			super(parent, x, y, width, height, parentIfHidden);
			setShadow(true);
			setColor(Color.white);
			setFont("default-20.font");
		}

		/**
		 * Builds a single status line; for example, position 30000 with duration 120000 gives "25%
		 * of 2 mins". For statuses up to 4 it adds that many extra dots after "loading...", so
		 * status 2 adds "..".
		 */
		public void update(long position, long duration, boolean videoDownloaded,
				int videoStatus, double videoSpeed, String errorCode, String errorText) {

			String s = "";
			
			if (position > -1 && duration > 0) {
				s+=((100 * position) / (duration)+"%") + " of "+ ((duration /60000)+" mins");
			}
			if(!videoDownloaded){
				// The spinner character is chosen by duration mod 4, so it changes only when the
				// reported duration changes.
				int val = (int) (duration%4);
			
				switch(val){
				case 0:
					s+=" (|)";
					break;
				case 1:
					s+=" (/)";
					break;
				case 2:
					s+=" (-)";
					break;
				case 3:
					s+=" (\\)";
					break;
				}
			}
			if (videoSpeed > speed_normal) {
				s+=" >>";
				if(videoSpeed>speed_forward1){
					s+=" >";
				}
				if(videoSpeed>speed_forward2){
					s+=" >";
				}
			}else if (videoSpeed > 0 && videoSpeed < speed_normal) {
				s+=" S>";
			}else if (videoSpeed < 0) {
				s+=" <<";
				if(videoSpeed < speed_reverse1){
					s+=" <";
				}
				if(videoSpeed < speed_reverse2){
					s+=" <";
				}
			
			}else if (videoSpeed == speed_paused && (videoStatus == 6 || videoStatus == RSRC_STATUS_BUFFER_OVERFLOW)) {
				s+=" ||";
			} else if (videoSpeed == speed_normal) {
				s+=" >";
			} 
			
			if(videoStatus == 10){
				String errorTxt = getResourceErrorCodeText(errorCode);
				s+=" error " + errorTxt + " / " + errorText;
				
			} else if(videoStatus <= 4){
				s+= " loading..." + "....".substring(4 - videoStatus);
			} else if(videoStatus == RSRC_STATUS_END ){
				s+= " (End)";
			} else if(videoStatus == RSRC_STATUS_BUFFER_OVERFLOW ){
				s+= " (loading - press play in a moment)";
			} else if(videoStatus > RSRC_STATUS_BUFFER_OVERFLOW || videoStatus <= 0 ){
				s+=" ??? "+videoStatus;
			}
			
			setValue(s);
		}
		
		
		/**
		 * The text bar has no state, so there is nothing to reset.
		 */
		public void reset(int resetMode){
		}
		
	}
	
	public  class HideTrickPlayClient implements Ticker.Client {
		
		/**
		 * Runs five seconds after showTrickPlayBarBriefly, clearing the pending reference so a
		 * later show does not try to remove it.
		 */
		public long tick(long now, Object data) {
			hideTrickPlayClient = null;
			hideTrickPlayBar();
			return 0;
		}
	}

}
