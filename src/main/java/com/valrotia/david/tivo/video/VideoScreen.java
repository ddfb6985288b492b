/*
 * Plays the video chosen by the argument the screen is entered with: an RSS item's enclosure, one
 * VideoItem's content URL, or each VideoItem of a Container in turn, moving from its end toward
 * index 0. setVideo builds the VideoView lazily, applies any time and byte offsets set beforehand,
 * then clears them so they affect only the next video. When a video ends, the screen moves to the
 * next container item or leaves five seconds later. The info, clear and arrow keys toggle an
 * overlay above the video.
 */
package com.valrotia.david.tivo.video;

import com.valrotia.david.tivo.Utility;
import com.valrotia.david.tivo.gadgets.RSSItem;
import com.valrotia.david.tivo.hmoclient.Container;
import com.valrotia.david.tivo.hmoclient.Item;
import com.valrotia.david.tivo.hmoclient.VideoItem;
import com.valrotia.david.tivo.widgets.VideoView;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BText;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.util.Ticker;

import java.awt.Color;
import java.util.Date;

public class VideoScreen extends BScreen {

	/**
	 * Package-visible so Video.handleIdle can read the player status.
	 */
	VideoView vidView = null;
	private RSSItem rssItem;
	private VideoItem videoItem;
	private Container container;
	private long containerIndex;
	/**
	 * Sentinel meaning no container item has been played yet.
	 */
	private static final int NO_INDEX = -100;
	private BText infoDesc;
	private BText infoTitle;
	private InfoView infoView;
	private long timeOffset;
	private long byteOffset;
	private long sourceSize;

	public VideoScreen(BApplication app) {
		super(app);
	}

	public boolean handleEnter(Object arg, boolean isReturn) {

		if (!isReturn && arg != null) {
			if (arg instanceof RSSItem) {
				this.rssItem = (RSSItem) arg;
				setVideo(rssItem.getEnclosureUrl());
				return true;
			} else if (arg instanceof VideoItem) {
				this.videoItem = (VideoItem) arg;
				setVideo(videoItem.getContentURL().toString());
				return true;
			} else if (arg instanceof Container) {
				this.container = (Container) arg;
				containerIndex = NO_INDEX;
				setNextVideo();
				return true;
			}
		}
		return super.handleEnter(arg, isReturn);
	}

	/**
	 * On the first call the walk starts at getLastItemIndex() - 1. If that returns 3, it tries
	 * index 2, then 1 and 0 while the items are not videos. Later calls play a sound and start one
	 * lower. A negative index ends the walk without playing anything.
	 */
	private void setNextVideo() {
		if (containerIndex == NO_INDEX) {
			containerIndex = container.getLastItemIndex() - 1;
		} else {
			this.play("pageup.snd");
			containerIndex--;
		}
		if (containerIndex < 0)
			return;
		Item arg = (Item) container.getItems().get((int) containerIndex);
		while (containerIndex >= 0 && !(arg instanceof VideoItem)) {
			containerIndex--;
			if (containerIndex < 0)
				return;
			arg = (Item) container.getItems().get((int) containerIndex);
		}
		if (arg instanceof VideoItem) {
			videoItem = (VideoItem) arg;
			setVideo(videoItem.getContentURL().toString());
		}
	}

	private void setVideo(String url) {
		if (vidView == null) {
			vidView = new VideoView(getBelow());
			vidView.setEndAction("vidEnded");
			this.setFocusDefault(vidView);
			this.setFocus(vidView);
		}
		url = Utility.handleRedirect(url);

		// For a URL without '?', a timeOffset of 3000 and a byteOffset of 500 append
		// "?Offset=3000&ByteOffset=500".
		if (timeOffset > 0) {
			if (url.indexOf("?") > -1) {
				url += "&";
			} else {
				url += "?";
			}
			url += "Offset=" + timeOffset;
		}
		if (byteOffset > 0) {

			if (url.indexOf("?") > -1) {
				url += "&";
			} else {
				url += "?";
			}
			url += "ByteOffset=" + byteOffset;
		}
		// The range is set from byteOffset before the reset below; sourceSize is not cleared, so
		// it carries over to later videos.
		vidView.setRangeStart(byteOffset);
		vidView.setRangeEnd(sourceSize);
		
		timeOffset = 0l;
		byteOffset = 0l;
		vidView.setVideo(url);
	}

	/*
	 * Handle "application specific" events.
	 */
	@Override
	public boolean handleAction(BView view, Object action) {

		if (action.equals("vidEnded")) {
			// Continue the container only while a lower index remains; index 0 means its last
			// video has played.
			if (this.container != null
					&& (containerIndex == NO_INDEX || containerIndex > 0)) {
				setNextVideo();
			} else {
				// leave the screen five seconds after the video ends
				new Ticker("VideoScreenTicker", 5).add(new Ticker.Client() {
					@Override
					public long tick(long tm, Object arg) {
						// quitScreen pops only if this screen is still on top, so a screen the
						// user has since moved to is not popped.
						quitScreen("end");
						return 0l;
					}
				}, (new Date()).getTime() + 5000l, null);
			}
			return true;
		}

		return super.handleAction(view, action);
	}

	/*
	 * Handle keypresses for this screen.
	 */
	public boolean handleKeyPress(int code, long rawcode) {
		switch (code) {
		case KEY_INFO:
			toggleInfo();
			return true;
		case KEY_CLEAR:
			if (isInfoShowing())
				toggleInfo();
			return true;
		case KEY_RIGHT: {
			System.out.println("VideoScreen Right, infoshowing?"
					+ isInfoShowing());
			if (isInfoShowing()) {
				// With the overlay up, right goes to the overlay; otherwise right opens it.
				infoView.handleKeyPress(code, rawcode);
			} else {
				toggleInfo();
			}
			return true;
		}

		case KEY_LEFT: {
			if (isInfoShowing()) {
				// Left hides the overlay only when the overlay does not consume the key; with no
				// overlay showing it leaves the screen.
				if (!infoView.handleKeyPress(code, rawcode))
					toggleInfo();
			} else {
				this.quitScreen("quit");
			}
			return true;
		}
		}
		// Other keys go first to a visible overlay, then to the default handling.
		if (isInfoShowing() && infoView.handleKeyPress(code, rawcode))
			return true;
		else
			return super.handleKeyPress(code, rawcode);

	}

	private boolean isInfoShowing() {
		return infoView != null && infoView.getVisible();
	}

	/**
	 * Overlay contract: implementations fill themselves from whichever item type the screen is
	 * playing.
	 */
	public static abstract class InfoView extends BView {
		public InfoView(BView parent, int x, int y, int width, int height) {
			super(parent, x, y, width, height);
		}

		public abstract void setItem(VideoItem item);

		public abstract void setItem(RSSItem item);
	}

	/**
	 * Swaps in a custom overlay and returns the previous one; toggleInfo builds the default only
	 * when none is set.
	 */
	public InfoView setInfoView(InfoView infoView) {
		InfoView retInfoView = this.infoView;
		this.infoView = infoView;
		return retInfoView;
	}

	private class InfoViewDefault extends InfoView {
		private BText _infoTitle;
		private BText _infoDesc;

		public InfoViewDefault(BView parent, int x, int y, int width, int height) {

			super(parent, x, y, width, height);

			setResource(Color.BLACK);
			setTransparency(0.25f);
			setVisible(false);

			_infoTitle = new BText(this, 0, 0, getWidth(), 40);
			_infoTitle.setShadow(true);
			_infoTitle.setFont("default-30-italic.font");
			_infoTitle.setFlags(274);
			_infoDesc = new BText(this, 0, 40, getWidth(), getHeight()
					- _infoTitle.getHeight());
			_infoDesc.setFont("default-20.font");
			_infoDesc.setFlags(273);
		}

		public void setItem(RSSItem item) {
			_infoTitle.setValue(Utility.cleanText(item.getTitle()));
			_infoDesc.setValue(Utility.cleanText(item.getPubDate() + " - "
					+ item.getDescription()));
		}

		public void setItem(VideoItem item) {
			_infoTitle.setValue(Utility.cleanText(item.getTitle()));
			String subTitle = item.getEpisodeTitle();
			// A missing episode title adds nothing; otherwise the title is quoted after the
			// capture field.
			if (subTitle == null)
				subTitle = "";
			else
				subTitle = " \"" + subTitle + "\"";
			_infoDesc.setValue(Utility.cleanText(item.getCaptured() + subTitle
					+ " - " + item.getDescription()));
		}
	}

	private void toggleInfo() {
		if (infoView == null) {
			infoView = new InfoViewDefault(getAbove(), 64, 48,
					getWidth() - 128, 300);
		}
		// The RSS item wins if both item fields are set, and the overlay is refilled on every
		// toggle.
		if (rssItem != null) {
			infoView.setItem(rssItem);
		} else if (videoItem != null) {
			infoView.setItem(videoItem);
		}
		infoView.setVisible(!infoView.getVisible());
		if (infoView.getVisible()) {
			infoView.setFocus();
		} else {
			infoView.getParent().setFocus();
		}
		getBApp().play("select.snd");

	}

	void quitScreen(String returnArg) {
		// Clears the playlist state and tears down the player so the next entry starts fresh;
		// setVideo rebuilds the VideoView.
		container = null;
		containerIndex = NO_INDEX;
		if (vidView != null) {
			vidView.removeVideo();
			vidView.remove();
			vidView = null;
		}
		if (getBApp().getCurrentScreen() == this)
			getBApp().pop(returnArg);
	}

	public void setByteOffset(long byteOffset) {
		this.byteOffset = byteOffset;
	}
	public void setTimeOffset(long timeOffset) {
		this.timeOffset = timeOffset;
	}
	public void setSourceSize(long sourceSize) {
		this.sourceSize = sourceSize;
	}
}
