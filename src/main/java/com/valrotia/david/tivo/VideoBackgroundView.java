/*
 * Provides a full-size background view that plays a video stream and can also loop part of it and
 * show a backup image. setVideo records the stream spec and loop points, and startVideo creates
 * the stream once. handleEvent then watches that stream's resource-info events: it seeks forward
 * to the start point, jumps back to loopRestart when loopEnd is reached, and shows or hides the
 * backup image by status and position. For "loopset:" specs, no handler is attached and no backup
 * is shown.
 */
package com.valrotia.david.tivo;

import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.StreamResource;

public class VideoBackgroundView extends BView {

	private String resourceType;
	private String resourceSpec;
	/**
	 * A value of -1 or below turns off the loop-end check in handleEvent.
	 */
	private int loopEnd;
	private int start;
	private int loopRestart;
	/**
	 * Set when a seek back to loopRestart is issued and cleared by a later event below loopEnd, so
	 * each pass triggers only one seek.
	 */
	private boolean restarting;
	private String backupResource;
	private BView backupView;
	private StreamResource videoResource;

	public VideoBackgroundView(BView parent) {
		super(parent, 0, 0, parent.getWidth(), parent.getHeight());
	}

	public VideoBackgroundView(BView parent, String videoRes, String type, int startInMillis, int loopReturnIn, int loopReturnTo) {
		this(parent, videoRes, type, startInMillis, loopReturnIn, loopReturnTo, null);
	}

	/**
	 * setVideo must run first, because showBackupResource checks resourceSpec for the "loopset:"
	 * prefix.
	 */
	public VideoBackgroundView(BView parent, String videoRes, String type, int startInMillis, int loopReturnIn, int loopReturnTo, String backup) {
		this(parent);
		setVideo(videoRes, type, startInMillis, loopReturnIn, loopReturnTo);
		setBackupResource(backup);
		startVideo();
	}

	public void setVideo(String videoRes, String type, int startInMillis, int loopReturnIn, int loopReturnTo) {
		start = startInMillis;
		loopEnd = loopReturnIn;
		loopRestart = loopReturnTo;
		resourceSpec = videoRes;
		resourceType = type;

		// A negative start becomes 0, while a negative loopReturnTo falls back to the raw
		// startInMillis. The preset methods pass -1 for all three, giving start 0, loopRestart -1
		// and loopEnd -1.
		if (startInMillis < 0) start = 0;
		if (loopReturnTo < 0) loopRestart = startInMillis;
		if (getResource() != null) {
		}
	}

	public void setVideoNowPlaying() {
		setVideo("loopset:NowPlaying", "video/mpeg", -1, -1, -1);
	}

	public void setVideoSetup() {
		setVideo("loopset:Setup", "video/mpeg", -1, -1, -1);
	}

	public void setVideoShowcases() {
		setVideo("loopset:Showcases", "video/mpeg", -1, -1, -1);
	}

	public void setVideoCentral() {
		setVideo("loopset:Central", "video/mpeg", -1, -1, -1);
	}

	public void setBackupResource(String res) {
		backupResource = res;
		// The backup image is shown at once only while no resource is set; after that, handleEvent
		// controls it.
		if (getResource() == null) {
			showBackupResource();
		}
	}

	public void startVideo() {
		// Does nothing while a resource is set, and closeVideo clears it so that a later call
		// creates a new stream.
		if (getResource() != null)
			return;

		videoResource = createStream(resourceSpec, resourceType, true);
		if (!resourceSpec.startsWith("loopset:")) {
			videoResource.addHandler(this);
		}
		setResource(videoResource);
	}

	public boolean handleEvent(HmeEvent event) {

		if (event instanceof HmeEvent.ResourceInfo) {

			HmeEvent.ResourceInfo res = (HmeEvent.ResourceInfo) event;

			// Matching on the resource ID lets events for other resources fall through to the
			// superclass.
			if (videoResource != null && res.getResource().getID() == videoResource.getID()) {

				switch (res.getStatus()) {
				case 11:
					if (restarting == false && getResource() != null) {
						restarting = true;
						((StreamResource)getResource()).setPosition(loopRestart);
						((StreamResource)getResource()).setSpeed(1.0f);
					}
					break;

				case 12:
					if (restarting == false && getResource() != null && ((StreamResource)getResource()).getSpeed() != 1.0f) {
						((StreamResource)getResource()).setSpeed(1.0f);
					}
					break;

				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 7:
				case 8:
					// These statuses cover the view with the backup image.
					showBackupResource();
					break;

				default:
					int sec = getPosition(res);
					// getPosition returns -1 when "position" is missing or not an integer, and the
					// event is then ignored.
					if (sec >= 0) {
						// Still in the lead-in: with start 5000, loopRestart 5000 and position
						// 1200, the backup image is shown and the stream seeks to 5000 if the
						// duration reaches it.
						if (sec < start && sec < loopRestart) {
							showBackupResource();

							int duration = getDuration(res);
							if (duration >= start) {
								((StreamResource)getResource()).setPosition(start);
							}
						} else {
							hideBackupResource();
							// With loopEnd 60000 and loopRestart 10000, position 60200 seeks to
							// 10000 and sets restarting. A later event at 10100 clears it.
							if (loopEnd > -1 && sec >= loopEnd) {
								if (restarting == false && getResource() != null) {
									restarting = true;
									((StreamResource)getResource()).setPosition(loopRestart);
								}
							} else if (restarting) {
								restarting = false;
							}
						}
					}
					break;
				}
				return true;
			}
		}
		return super.handleEvent(event);
	}

	private int getPosition(HmeEvent.ResourceInfo res) {
		try {
			// Any failure, including a missing key that String.valueOf renders as "null", gives
			// -1.
			return Integer.parseInt(String.valueOf(res.getMap().get("position")));
		} catch (Exception e) {  return -1; }
	}

	private int getDuration(HmeEvent.ResourceInfo res) {
		try {
			return Integer.parseInt(String.valueOf(res.getMap().get("duration")));
		} catch (Exception e) {  return -1; }
	}

	public void closeVideo() {
		// The backup image goes up before the stream is cleared, so the area is not left empty.
		showBackupResource();
		if (getResource() != null) {
			clearResource();
		}
	}

	// show the backup image over this view, unless a built-in loopset video is used
	private void showBackupResource() {
		if (backupResource == null)
			return;
		
		if (resourceSpec != null && resourceSpec.startsWith("loopset:"))
			return;

		if (backupView == null) {
			// Created only once, as a child the same size as this view.
			backupView = new BView(this, 0, 0, getWidth(), getHeight(), false);
		}
		backupView.setResource(backupView.getResource(backupResource), 16418);
		backupView.setVisible(true);
	}

	private void hideBackupResource() {
		if (backupView == null)
			return;

		backupView.setVisible(false);
	}
}
