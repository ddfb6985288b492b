package com.valrotia.david.tivo.widgets;

import com.valrotia.david.tivo.Utility;
import com.tivo.core.ds.TeDict;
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
 * A window for viewing video, which uses the StreamResource to view MPEG and QuickTime video
 * including the MP4 format.
 */
public class VideoView extends BView {

	/**
	 * events that concerns us once we know about them
	 */
	public static final int RSRC_STATUS_END             = 11;
	public static final int RSRC_STATUS_BUFFER_OVERFLOW = 12;

	private StreamResource videoStream = null;
	private int videoStatus = 0;
	private long videoPosition = -1;
	private long videoDuration = -1;
	private double videoSpeed = 0.0d;
	private long videoStart = -1;
	private String videoSpan = null;

	/**
	 * create a new video view that plays a piece of video
	 *
	 * @param parent the parent view for this one
	 * @param videoUrl the absolute URL for this piece of video (can be on or off your box,
	 * must be MPEG video or MP4 video) and can point to a text file
	 * holding the path.
	 */
	public VideoView(BView parent, String videoUrl) {
		super(parent, parent.getX(), parent.getY(), parent.getWidth(), parent.getHeight());
		setFocusable(true);

		initVideo(videoUrl);

		createTrickPlayBar();
	}


	/**
	 * For a default we just create an empty video view that takes up the entire screen
	 *
	 * @param parent the parent view for this one
	 */
	public VideoView(BView parent) {
		super(parent, parent.getX(), parent.getY(), parent.getWidth(), parent.getHeight());
		setFocusable(true);

		createTrickPlayBar();
	}

	// index of the next source to try when there are several, -1 for a single source
	int index = -1;
	HideTrickPlayClient hideTrickPlayClient;  // the task to hide the trickplay bar


	private String errorMess;
	private String errorCode;
	private boolean endOfStream = false;
	private boolean videoDownloaded = false;  // do we know the video is fully downloaded?
	private long rangeStart = -1;
	private long rangeEnd;

	/**
	 * Only fetch the video from this point onwards
	 *
	 * @param byteOffset the point in the video source to start from
	 */
	public void setRangeStart(long byteOffset) {
		this.rangeStart = byteOffset;
	}

	// try each source in turn until one has a video content type we can stream
	private void initVideo(String videoUrl) {

		videoDownloaded = false;
		endOfStream = false;

		final String handleRedirect = Utility.handleRedirect(videoUrl);
		videoUrl = handleRedirect;

		List <String> videoUrls = Utility.handleMultiStreamSource(handleRedirect);  // some urls are multiple streams

		if (videoUrls!=null && videoUrls.size() >= 1) {
			index = 0;
		} else {
			index = -1;
		}

		boolean tryingUrls = true;
		// With a list, index runs from 0 to the list size; with no list, index stays -1 and the
		// loop body runs once on the single redirected URL.
		while (tryingUrls && (videoUrls == null ? index == -1 : index < videoUrls.size())) {

			if (index == -1) {
				tryingUrls = false;
			} else {

				videoUrl = (String) videoUrls.get(index);
				index++;

				videoUrl = Utility.handleRedirect(videoUrl);
			}

			try {

				// check the content type is something we can handle
				//
				URL url =  new URL(videoUrl);
				URLConnection con = url.openConnection();

				// A Range header is only sent when a positive start offset was set, on this check
				// and on the stream; with no end set it runs to the end of the source.
				TeDict params = new TeDict();
				if (this.rangeStart > 0) {
					String range = "bytes=" + rangeStart + "-" + (rangeEnd > 0 ? String.valueOf(rangeEnd) : "");
					con.setRequestProperty("Range", range);
					params.add("Range", range);
					System.out.println("range set to " + range);
				}

				String supportedContentType = con.getContentType();
				if (supportedContentType == null) {
					// guess the type from the file extension
					String tmp = videoUrl.toLowerCase();
					if (tmp.indexOf (".mp4") > -1 || tmp.indexOf (".mov") > -1) {
						supportedContentType = "video/mp4";
					} else 	if (tmp.indexOf (".mpg") > -1 || tmp.indexOf (".tivo") > -1) {
						supportedContentType = "video/mpeg";
					}
				}

				// Any "video/" type containing a 4 or "quicktime" is streamed as MP4; every other
				// video type is streamed as MPEG, so only two content types ever reach
				// createStream.
				if (supportedContentType != null && supportedContentType.startsWith("video/")) {
					    if (supportedContentType.indexOf("4") > -1 || supportedContentType.toLowerCase().indexOf("quicktime") > -1) {
					    	supportedContentType = "video/mp4";
					    } else {
					    	supportedContentType = "video/mpeg";
					    }

						// we had a valid content type so stream this video
						videoStream = createStream(videoUrl, supportedContentType, true, params);

						setResource(videoStream);
						tryingUrls = false;
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		// If no source gave a video content type, tryingUrls stays true and the stream is cleared,
		// so the unsupported text from createTrickPlayBar stays in place.
		if (tryingUrls) {
			videoStream = null;
		} else {
			setFocus();  // when we add the video we reset the focus
		}

		setVisible(true);
	}

	@Override
	public boolean handleEvent(HmeEvent event) {
		if (event instanceof HmeEvent.ResourceInfo) {
			HmeEvent.ResourceInfo resInf = (HmeEvent.ResourceInfo) event;

			// Events with op code 2048 are handled before the resource check, so they show the bar
			// whatever resource they name.
			if (resInf.getOpCode() == 2048) {
				if (resInf.getStatus() == 4) {
					showTrickPlayBarBriefly();
				}
			} else if (resInf.getResource() == videoStream) {

				// The error code and text, unlike these values, keep their last non-null value
				// across later events.
				videoStatus = resInf.getStatus();

				Map resMap = resInf.getMap();

				if (resMap != null) {

					// update the video data status
					//
					String erCod = (String)resMap.get("error.code");
					if (erCod != null) {
						errorCode = erCod;
					}

					String erMes = (String)resMap.get("error.text");
					if (erMes != null) {
						errorMess = erMes;
					}

					// Each status map overwrites all five values; a key missing from the map
					// resets that value to -1, or to 0 for speed.
					videoDuration = getLong((String)resMap.get("duration"));
					videoPosition = getLong((String)resMap.get("position"));
					videoStart = getLong((String)resMap.get("start"));
					videoSpeed = getDouble((String)resMap.get("speed"));
					videoSpan = (String)resMap.get("span");
				}

				// update my best guess about whether it is downloaded
				//
				if (videoStatus == 9) {
					videoDownloaded = true;
				}

				// pause once we reach the end
				if (this.endOfStream = (videoStatus == RSRC_STATUS_END || videoStatus == RSRC_STATUS_BUFFER_OVERFLOW)) {
				    setSpeed(speed_paused);
					showTrickPlayBar();
				}

				// refresh the trickplay bar text
				//
				updateTrickPlayBar();

				// post an end action when there is one or if have failed basically
				//
				if (endAction != null && (videoStatus == 10 || videoStatus == 8 || videoStatus == RSRC_STATUS_END)) {
					showTrickPlayBar();
					postEvent(new BEvent.Action(this, endAction));
				}
			}
		}
		return super.handleEvent(event);
	}

	/**
	 * map the transport keys of the remote to the playback controls
	 */
	@Override
	public boolean handleKeyPress(int code, long rawcode) {

		switch (code) {

		case 7:
			play();
			return true;

		case 8:
			pause();
			return true;

		case 9:
			slow();
			return true;

		case 10:
			reverse();
			return true;

		case 11:
			forward();
			return true;

		case 12:
			replay();
			return true;

		case 13:
			advance();
			return true;

		case 28:
			clear();
			return true;

		default:
			break;
		}

		return super.handleKeyPress(code, rawcode);
	}

	// hide the trickplaybar after a predefined number of seconds
	public void showTrickPlayBarBriefly() {

		showTrickPlayBar();
		 hideTrickPlayClient = new HideTrickPlayClient();

	    // The hide task is due 5000 ms from now; showTrickPlayBar removes any pending task, so
	    // each new call restarts the delay.
	    getTicker().add(hideTrickPlayClient, new Date().getTime() + getHideTrickPlayMillis(), null);
	}

	// shows the trick play bar and cancels the ticker if required
	public void showTrickPlayBar() {

        // show the trickplay bar - the user does have something to show
        //
		trickPlayBar.setVisible(true);
		updateTrickPlayBar();

		// flush so the bar shows straight away
		getApp().flush();

		// remove the pending hide - as we are visible now
		if (hideTrickPlayClient != null) {
			getTicker().remove(hideTrickPlayClient,null);
		}
	}

	// the task run by the ticker to hide the trickplay bar after a delay
	public class HideTrickPlayClient implements Ticker.Client {

	    public long tick(long tm, Object arg) {
	    	// Clearing the field first stops a later showTrickPlayBar from removing a task that
	    	// has already run.
	    	hideTrickPlayClient = null;
	        hideTrickPlayBar();
	        // Returning 0 means the task is not scheduled again.
	        return 0;
	    }
	}

    private Ticker ticker = null;

    private Ticker getTicker () {
    	if (ticker == null) {
            ticker = new Ticker("myVideoTrickBarTicker", 5);
    	}
		return ticker;
	}

    // hide the trick play bar
    //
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

    public void setSpeed(float newSpeed) {
    	videoSpeed = newSpeed;
		// Nothing is sent when no stream was created.
		if (videoStream != null) {
			videoStream.setSpeed(newSpeed);
		}
	}

    public void setPosition(long position) {
    	videoPosition = position;
		if (videoStream != null) {
			videoStream.setPosition(position);
		}
	}


    /**
     * add slow motion - or turn if off
     */
    public void slow() {
    	if (videoSpeed == speed_slow) {
    		setSpeed(speed_normal);
    	} else {
    		setSpeed(speed_slow);
    	}
    	showTrickPlayBar();
    }

    /**
     * rewind by 8 seconds but always play forwards at normal speed
     */
    public void replay() {

    	// go back 8 seconds
    	long pos = Math.max(0,videoPosition - 8000);

    	// speed always returns to normal
    	setPosition(pos);
    	play("select.snd");
    	setSpeed(speed_normal);

    	// show the trick play bar briefly to show what is going on
    	showTrickPlayBarBriefly();
     }

    /**
     * advances the video - unless it is one of the reverse speeds in which case it
     * returns to the beginning - same with forwards and end - paused at the end of
     * a downloaded stream plays it back from the start
     */
    public void advance() {

    	// Fast forward jumps to the end, rewind jumps to the start, and otherwise the position
    	// moves 30 s on, capped at the duration: at 50000 of 60000 ms it goes to 60000.
    	if (videoSpeed > 1) {
    		setPosition(videoDuration);
    		setSpeed(speed_normal);
    		play("select.snd");
    	} else if (videoSpeed < 0) {
    		setPosition(0);
    		setSpeed(speed_normal);
    		play("deselect.snd");
    	} else if (videoSpeed == speed_paused &&  videoDownloaded && endOfStream) {
    		// Setting paused before normal mirrors reverse(), where a paused step is needed after
    		// the stream ends for the first frame to show.
    		setPosition(0);
    		setSpeed(speed_paused);
    		setSpeed(speed_normal);
    		play("select.snd");
    	} else {
    		long pos = Math.min(videoPosition + 30000, videoDuration); // don't go past the end
    		setPosition(pos);
    		setSpeed(speed_normal);
    		play("select.snd");
    	}

    	// show the trick play bar briefly to show what is going on
    	showTrickPlayBarBriefly();
    }


    public void clear() {
    	hideTrickPlayBar();
    }

	private float speed_forward3 = 60;
    private float speed_forward2 = 18;
    private float speed_forward1 = 3;
    private float speed_slow     = (float)0.25;
    private float speed_normal   = 1;
    private float speed_paused   = 0;
    private float speed_reverse1 = -3;
    private float speed_reverse2 = -18;
    private float speed_reverse3 = -60;

    /**
     * rewind - stepping through the reverse speeds, or back one frame when paused;
     * from fast forward it slows back down
     */
    public void reverse() {

    	// Speeds between paused and normal, including slow motion, all go to the first reverse
    	// speed.
    	if (videoSpeed <= speed_normal && videoSpeed > speed_paused) {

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

	    	if (videoDownloaded && endOfStream) {
				play("speedup1.snd");
				setSpeed(speed_paused);  // appears to be required after stream ends or the first frame will not show
				setSpeed(speed_reverse1);
		    	showTrickPlayBar();
	    	} else {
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


    // roughly one frame in milliseconds
    private static int FRAME_TIME = 33;

    /**
     * go back a frame
     */
    public void frameReverse() {
    	// Only guarded against a zero position, so a position of 10 ms steps back to -23.
    	if (videoPosition > 0) {
    		setPosition(videoPosition - FRAME_TIME);
    	}

    	showTrickPlayBarBriefly();
     }

    /**
     * go forward a frame
     */
    public void frameForward() {
    	// don't advance past the end of the load
    	if (!videoDownloaded || !endOfStream) {
    		setPosition(videoPosition + FRAME_TIME);
    	}

    	showTrickPlayBarBriefly();
     }

    /**
     * fast forward - unless it is paused when it goes forwards one frame or reverse in
     * which case it slows down the reverse or goes forwards at normal speed
     */
    public void forward() {

	    // Speeds compare exactly against these float constants; videoSpeed is a double set from
	    // them or parsed from the map, so a reported speed that is not one of them falls to the
	    // last branch.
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

    private Object endAction = null;

    /**
     * an action to post when the video ends, is closed or fails
     *
     * @param obj the action to fire
     */
    public void setEndAction(Object obj) {
        endAction = obj;
    }

    // get the end action
    public Object getEndAction() {
        return endAction;
    }


    // get the latest resource status
    public int getVideoStatus () {
        return videoStatus;
    }


    /**
     * make sure it at normal speed and if it was not beep
     */
    public void play() {
        if (videoSpeed == speed_normal) {
        	showTrickPlayBarBriefly();
        } else {
        	// No sound plays when starting from pause, only when leaving another speed.
        	if (videoSpeed != speed_paused) {
            	play("slowdown1.snd");
            }
        	setSpeed(speed_normal);
        	showTrickPlayBarBriefly();
        }
    }


    /** toggle between paused and normal speed
     */
    public void pause() {
        if (videoSpeed == speed_paused) {
            setSpeed(speed_normal);
        } else {
            setSpeed(speed_paused);
        }
        showTrickPlayBarBriefly();
    }

    private BText trickPlayBar;

    private void createTrickPlayBar() {
    	if (this.trickPlayBar == null) {
    		// The bar sits 64 px in from each side and 48 px above the bottom edge, 20 px high.
    		this.trickPlayBar = new BText(this, 64, getHeight() - 48 - 20, getWidth() - 128, 20, true);
			trickPlayBar.setShadow(true);
			trickPlayBar.setColor(Color.white);
			trickPlayBar.setFont("default-20.font");
		}

    	if (this.videoStream == null) {
			trickPlayBar.setValue("unsupported video stream");
    	}
    }

    private void updateTrickPlayBar() {
    	if (trickPlayBar != null && trickPlayBar.getVisible()) {

			String text = "";

			// Percentage uses whole-number division: 90000 of 600000 ms gives "15% of 10 mins".
			if (videoPosition > -1 && videoDuration > 0) {
				text += videoPosition  * 100 / videoDuration + "% of ";
				text += videoDuration / 60000 + " mins";
			}

			if (!videoDownloaded) {
				// The spinner character depends on the duration modulo 4, so it changes only as
				// the reported duration grows.
				switch ((int)(videoDuration % 4)) {
				case 0: text += " (|)";
					break;
				case 1: text += " (/)";
					break;
				case 2: text += " (-)";
					break;
				case 3: text += " (\\)";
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
			} else if (videoSpeed == speed_paused && (videoStatus == 6 || videoStatus == RSRC_STATUS_BUFFER_OVERFLOW)) {
				text += " ||";
			} else if (videoSpeed == speed_normal) {
				text += " >";
			}

			if (videoStatus == 10 ) {

				String errDesc = errorCode;
				try {
					// A code that is not a number, or not listed, is shown as its raw text.
					int erCode = Integer.parseInt(errorCode);
					switch (erCode) {

					case 100: errDesc = "General Error";
						break;
					case 0: errDesc = "Unknown Error";
						break;
					case 1:
					case 2:
					case 3:
					case 20:
					case 21:
							errDesc = "Software Error " + erCode;
							break;

					case 4: errDesc = "Connection Lost";
							break;
					case 5: errDesc = "Connection Timed Out";
							break;
					case 6: errDesc = "Connection Failed";
							break;
					case 7: errDesc = "Host Not Found Error";
							break;
					case 8: errDesc = "Error - incompatible";
							break;
					case 9: errDesc = "Error - not supported";
							break;
					}
				} catch (NumberFormatException nfe) {}

				text += " error " + errDesc + " / " + errorMess;

			} else if (videoStatus <= 4) {

				// one more dot for each loading stage
				text += " loading..." + ("....".substring((4 - videoStatus)));

			} else if (videoStatus == RSRC_STATUS_END) {

				text += " (End)";

			} else if (videoStatus == RSRC_STATUS_BUFFER_OVERFLOW) {

				text += " (loading - press play in a moment)";

			} else if (videoStatus > RSRC_STATUS_BUFFER_OVERFLOW || videoStatus <= 0) {

				text += " ??? " + videoStatus;
			}

			trickPlayBar.setValue(text);
		}
	}


    // parse a value from the resource info map, -1 when missing or not a number
    private long getLong(String value) {
    	// A missing or unparsable value gives -1, which the bar reads as unknown.
    	if (value == null) {
    		return -1;
		}

    	try {
			return  Long.parseLong(value);
		} catch (NumberFormatException e) {}
		return -1;
	}

    /**
     * A missing or unparsable speed gives 0, the same as paused.
     */
    private double getDouble(String value) {
    	if (value == null) {
    		return 0;
		}

    	try {
			return  Double.parseDouble(value);
		} catch (NumberFormatException e) {}
		return 0;
	}

	/**
     * set a new video to be seen - we may want to flip through videos for instance
     */
    public void setVideo(String videoSource) {

		// remove existing media resource
		removeVideo();

		// create and setup the new one
		initVideo(videoSource);
    }


    /**
     * remove the current video stream if there is one
     */
    public void removeVideo() {
		// The field is not cleared, so removing twice calls remove on the same stream again.
		if (videoStream != null) {
			videoStream.remove();
		}
	}

    /**
     * make sure that the stream stops being fetched if we are garbage collected
     */
	@Override
	protected void finalize() throws Throwable {
       // Errors are swallowed so finalization of the superclass always runs.
       try {
    	   removeVideo();
       }
       catch(Throwable t) {
       }
       super.finalize();
    }


	public void setRangeEnd(long sourceSize) {
		this.rangeEnd = sourceSize;
	}



}
