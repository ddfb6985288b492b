/*
 * A view the size of its parent that plays a video stream as its resource and restarts it from the
 * beginning on a fixed cycle. initVideo resolves redirects and multi-stream sources, then tries
 * candidate URLs until one reports, or is guessed to have, a video content type, and sets a stream
 * for it. handleEvent watches resource info events, and one matching case starts a ticker owned by
 * this view. Every cycleDuration milliseconds that ticker seeks to 0 and resumes normal speed, but
 * only if a new live status has arrived since the last tick. The speed and position calls go
 * straight to the stream, so they need one to exist.
 */
package com.valrotia.david.tivo.widgets;

import com.valrotia.david.tivo.Utility;
import com.tivo.hme.bananas.BText;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.StreamResource;
import com.tivo.hme.sdk.util.Ticker;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;

public class VideoBackgroundView extends BView
{

	public static final int RSRC_STATUS_END  = 11;
	public static final int RSRC_STATUS_BUFFER_OVERFLOW = 12;


	private StreamResource videoStream = null;

	private int    videoStatus   = 0;
	private long   videoPosition = -1;
	private long   videoDuration = -1;
	private double videoSpeed    = 0;
	private long   videoStart    = -1;
	private String videoSpan     = null;
	private BText trickPlayBar;

	/**
	 * Milliseconds, used both for the first delay and for each rescheduled tick.
	 */
	final long cycleDuration;
	public VideoBackgroundView(BView parent,String url, long cycleDuration) {
		super(parent, parent.getX(), parent.getY(), parent.getWidth(), parent.getHeight());
		this.cycleDuration=cycleDuration;
		setFocusable(true);
		initVideo(url);
	
	}
	int index=-1;
	private String errorMess;
	private String errorCode;
	private boolean endOfStream=false;


	private boolean videoDownloaded=false;
	
	private void initVideo(String url)
	{		
		videoDownloaded=false;
		endOfStream=false;
		url = Utility.handleRedirect(url);
		List urls = Utility.handleMultiStreamSource(url);
		// With an empty list, index stays -1, so the loop runs once on the original url and then
		// stops.
		if(urls!=null && urls.size()>=1)
		{
			index=0;
		}
		
		boolean tryingUrls=true;
		while(tryingUrls && index<urls.size()) {
			if (index == -1)
				tryingUrls=false;
			else {
				url = (String)urls.get(index);
				// index is advanced before the attempt, so it always names the next untried URL.
				index++;
				url = Utility.handleRedirect(url);	
			}
		
	
			try
			{
				URL mURL = new URL(url);
		
				URLConnection con = mURL.openConnection();
				String type = con.getContentType();
				// With no content type from the server, the URL's extension picks one; other URLs
				// stay untyped and are skipped.
				if(type == null)
				{
					String urlLower = url.toLowerCase();
					if(urlLower.indexOf(".mp4")>-1 || urlLower.indexOf(".mov")>-1)
					{
						type = "video/mp4"; // say it is anyway
					}
					else if(urlLower.indexOf(".mpg")>-1 || urlLower.indexOf(".tivo")>-1)
					{
						type = "video/mpeg";
					}
				}	
				if(type != null &&type.startsWith("video/")) {
					// Any video type containing "4" or naming quicktime is sent as video/mp4, and
					// every other type as video/mpeg; for example, video/x-m4v becomes video/mp4.
					if (type.indexOf("4")>-1 || type.toLowerCase().indexOf("quicktime")>-1)
						type = "video/mp4";
					else
						type = "video/mpeg";
	
					videoStream = createStream(url,type,true);
					setResource(videoStream);
					tryingUrls=false;
				}
			} 
			catch (MalformedURLException e)
			{
				// A failing URL is logged and the loop moves on to the next candidate, if any.
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Still trying here means no candidate worked, so no stream is kept; the view is shown
		// either way.
		if (tryingUrls)
			videoStream = null;
		setVisible(true);
	}

	boolean resourceLive;
	
	public boolean handleEvent(HmeEvent event) {
		if(event instanceof HmeEvent.ResourceInfo)
		{
			HmeEvent.ResourceInfo resInf = (HmeEvent.ResourceInfo)event;
			// Any status of 4 or higher marks the stream live, and the next tick consumes that
			// flag.
			if(resInf.getStatus() >= 4) {
				resourceLive = true;
			}
			// Each such event adds a new ticker client, and the field keeps only the latest one.
			if (resInf.getOpCode() == 2048 && resInf.getStatus() == 4) {
				startRepeatTicker();
			}	
		} 
		return super.handleEvent(event);
	}
	
	class VideoBackgroundTickerClient implements Ticker.Client {

		public long tick(long tm, Object arg) {
				
			if (resourceLive) {
				System.out.println("restart at " + tm);
				setPosition(0);
				setSpeed(speed_normal);
				resourceLive = false;
				
				// Reschedules one cycle later; returning 0 when no live status arrived ends this
				// client.
				return tm + cycleDuration;		
			} else 
				return 0;
		}
		
	}
		private Ticker ticker = null;	
	private VideoBackgroundTickerClient backgroundClient;

		/**
		 * Built on first use and owned by this view, not shared.
		 */
		private Ticker getTicker() {
			if (ticker == null)
				ticker = new Ticker("myVideoBackgroundTicker",Thread.NORM_PRIORITY);
			
			return ticker;
		}
		
		
		private void startRepeatTicker() {
			backgroundClient = new VideoBackgroundTickerClient();

			getTicker().add(backgroundClient, new Date().getTime() + cycleDuration, null);
		}


	/////////////////////////////////////////////////////////////////////////
	//
	//	Speeds
	//

	public void setSpeed(float newSpeed) { 	videoSpeed = newSpeed; videoStream.setSpeed(newSpeed);  }
	/**
	 * Both setters record the value locally and forward it to the stream, so they need a stream
	 * from initVideo.
	 */
	public void setPosition(long position) { videoPosition = position; videoStream.setPosition(position); }

	/**
	 * Toggles by comparing with the last speed set through setSpeed.
	 */
	public void slow() { if (videoSpeed == speed_slow) setSpeed (speed_normal); else setSpeed (speed_slow); } 

	private float  speed_forward3 = 60f, 
	speed_forward2 = 18f, 
	speed_forward1 = 3f,
	speed_slow = 0.25f,

	speed_paused = 0f,

	speed_reverse1 = -3f,
	speed_reverse2 = -18f, 
	speed_reverse3 = -60f;

	float speed_normal = 1f;

	public int getVideoStatus() { return videoStatus; }
	public void play() { setSpeed (speed_normal); }
	/**
	 * Pressing pause while paused resumes normal speed.
	 */
	public void pause() { if (videoSpeed == speed_paused) setSpeed (speed_normal); else setSpeed (speed_paused); }


	private long getLong(String v) {
		// Null or unparsable text yields -1.
		if (v == null) return -1;
		try { return Long.parseLong(v); } catch (NumberFormatException e) { return -1; }
	}

	private double getDouble(String v) {
		// Null or unparsable text yields 0.
		if (v == null) return 0;
		try { return Double.parseDouble(v); } catch (NumberFormatException e) { return 0.0; }
	}

	public void setVideo(String uri) {
		// The old stream is removed first, and initVideo then replaces the field.
		removeVideo();
		initVideo(uri);
	}

	public void removeVideo()
	{
		if(videoStream!=null) {
			videoStream.remove();
        }
	}
	
	protected void finalize() throws Throwable {
		// Removes the stream and this view's ticker client when the view is collected, and
		// swallows any error so that super.finalize still runs.
		try {
			removeVideo();
			System.out.println("finalize");
			getTicker().remove(backgroundClient, null);
		} catch (Throwable t) {	
		}
		super.finalize();
	}
}
