/*
 * Scrolls a horizontal ticker along the bottom of the parent view, showing segments pulled from a
 * TickerTape in six child views used in rotation. The constructor sizes the bar from application
 * options and requests the ticker font, and the font-info event in handleEvent starts the first
 * nextAnimation. Each nextAnimation takes a queued piece or a fresh segment, splits it around
 * image tags with breakUpContent, and loads it into the next slot with setContent. It then starts
 * the slide and registers a TickerCallBack whose timer calls nextAnimation again, so the ticker
 * runs as a self-repeating loop. pause, fastForward and rewind work on the in-progress callbacks
 * and on screenDuration, the milliseconds taken to cross one screen width.
 */
package com.valrotia.david.tivo.multitasker;

import com.valrotia.david.tivo.Utility;
import com.valrotia.david.tivo.multitasker.MultiTaskerApplication.ICallback;
import com.valrotia.david.tivo.multitasker.TickerTape.TickerTapeSegment;
import com.valrotia.david.tivo.multitasker.TickerTape.TickerTapeSegmentDefault;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.HmeEvent.FontInfo;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.Resource.FontResource;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TickerView extends BView {
	/**
	 * Records one scrolling chunk's view, its measured width and its wall-clock start and expected
	 * end times, so pause can work out where the chunk is or should be.
	 */
	private class TickerCallBack implements ICallback
	{
		private final TickerView tickerView;
		final BView text;
		final long startTime;   // in Milliseconds
		final long endTime;     // in Milliseconds
		final int textWidth;

		public TickerCallBack(TickerView tickerView, BView text,
				int textWidth, long startTime, long endTime) {
			this.tickerView = tickerView;
			this.text = text;
			this.textWidth = textWidth;
			this.startTime = startTime;
			this.endTime = endTime;
		}

		/**
		 * Registered through addCallback with the timer animation; when invoked it drops itself
		 * from the in-progress list and starts the next piece.
		 */
		public boolean call()
		{
			tickerView.nextAnimation(this);
			return true;
		}

	}

	/**
	 * The y position is parent height minus 32 minus ticker height plus 10, so with a 480-pixel
	 * parent and a 50-pixel ticker the bar sits at y = 408.
	 */
	TickerView(BView parent, TickerTape source) {
		super(parent, 0, parent.getHeight() - BANANAS_BOTTOM_MARGIN - getTickerHeight((MultiTaskerApplication) parent.getApp()) + TICKER_OFFSET_FROM_BOTTOM, parent.getWidth(), getTickerHeight((MultiTaskerApplication) parent.getApp()));
		this.source = source;
		// Defaults to 4000 ms for text to travel one screen width.
		screenDuration = getMultiTaskerApp().getFloatOption("TickerTape.time", new Float(4000)).doubleValue();
		setResource(getTickerBackground());
		setTransparency(getTickerTransparency());
		headingImg = new BView(this,
				HEADING_IMAGE_X, 0,
				HEADING_IMAGE_WIDTH, getTickerHeadingHeight());
		heading = new BView(this,
				HEADING_IMAGE_X, 0,
				getWidth(), getTickerHeadingHeight());
		for (int i = 0; i < NUMBER_OF_CHUNKS; i++)
		{
			// Each chunk starts at x = getWidth(), just off the right edge, under the heading
			// strip.
			text[i] = new BView(this, getWidth(),
					getTickerHeadingHeight(),
					getWidth(),
					getHeight()
							- getTickerHeadingHeight());
		}
		// Text font size is the ticker height minus the heading height, 50 - 20 = 30 with the
		// defaults.
		tickerFontResource =
			(FontResource) createFont(getFontFamily(), TICKER_FONT_STYLE,
					getTickerHeight((MultiTaskerApplication) parent.getApp()) - getTickerHeadingHeight(), 3);
		// Registers this view for the font's events so handleEvent receives the metrics that
		// measureTextWidth needs later.
		tickerFontResource.addHandler(this);
		flush();
		// Preloads slot 1, the slot after currentText 0. setContent does not measure text, so it
		// works before the font metrics arrive.
		setContent(" ");		
	}
	private String getFontFamily() {
		return getMultiTaskerApp().getOption ("TickerTape.font.family", TICKER_FONT_FAMILY_DEFAULT);
	}
	/**
	 * Removing the finished callback first keeps pause from moving or rescheduling a chunk that
	 * has already handed off.
	 */
	void nextAnimation(TickerCallBack callback)
	{
		inProgressText.remove(callback);
		nextAnimation();
	}
	private int getTickerHeadingHeight() {
		return getMultiTaskerApp().getIntegerOption("TickerTape.heading", new Integer(TICKER_HEADING_HEIGHT));
	}
	private static int getTickerHeight(MultiTaskerApplication app) {
		return app.getIntegerOption("TickerTape.height", new Integer(TICKER_TOTAL_HEIGHT));
	}	
	private Object getTickerBackground() {
		return getMultiTaskerApp().getColorOption("TickerTape.background", null);
	}
	private MultiTaskerApplication getMultiTaskerApp() {
		return (MultiTaskerApplication) getApp();
	}
	private float getTickerTransparency()
	{
		return getMultiTaskerApp().getFloatOption("TickerTape.transparency", new Float(0.0));
	}
	public boolean handleEvent(HmeEvent event) {		
		// font info event: the ticker font metrics are now available
		if (event.getOpCode() == 6)
		{
			tickerFontInfo = (FontInfo) event;
			// nextAnimation measures text with tickerFontInfo, so the loop can only start after it
			// has been set here.
			nextAnimation();
		}
		return super.handleEvent(event);
	}
	private static final int TICKER_TOTAL_HEIGHT = 50;
	private static final int TICKER_HEADING_HEIGHT = 20;
	private static final int NUMBER_OF_CHUNKS = 6;
	private static final int TICKER_PADDING = 50;
	private static final int HEADING_AFTER_IMAGE_X = 116;
	private static final int HEADING_IMAGE_WIDTH = 50;
	/**
	 * Ring of view slots. currentText is the one most recently started, and setContent fills the
	 * one after it.
	 */
	private BView[] text = new BView[NUMBER_OF_CHUNKS];
	private BView heading;
	private BView headingImg;
	/**
	 * Raw string last loaded into each slot, before cleanText; nextAnimation measures this and
	 * checks it for a trailing newline.
	 */
	private String[] textString = new String[NUMBER_OF_CHUNKS];
	private int currentText = 0;
	private final TickerTape source;

	private FontResource tickerFontResource;
	private FontInfo tickerFontInfo;
	private static final int HEADING_IMAGE_X = 64;
	private String TICKER_FONT_FAMILY_DEFAULT = "default.ttf";
	private int TICKER_FONT_STYLE = 1;
	private static final int BANANAS_BOTTOM_MARGIN = 32;
	private static final int TICKER_OFFSET_FROM_BOTTOM = 10;
	private double screenDuration;
	/**
	 * Callbacks that have been registered but not yet fired, in start order; pause cancels or
	 * reschedules each one.
	 */
	private List inProgressText = new ArrayList();
	/**
	 * Loads content into the slot after currentText, hidden, and returns true for an image. Text
	 * containing "src=" is treated as an image reference: for `<img src="a.jpg" alt>` the tail
	 * `"a.jpg" alt>` is cut at its last space and its quotes are stripped, leaving a.jpg. An
	 * invalid URI leaves the slot with no new resource; any other text is cleaned and rendered in
	 * the ticker font.
	 */
	private boolean setContent(String text)
	{
		boolean isImg = false;
		// Uses the same formula as nextAnimation, so the slot filled here is the one nextAnimation
		// advances to next.
		int nextText = (currentText + 1) % NUMBER_OF_CHUNKS;
		this.text[nextText].setVisible(false);
		Resource contentResource;
		String src = "src=";
		int srcIndex = text.indexOf(src);
		if (srcIndex > -1) {
			isImg = true;
			String uri = text.substring(srcIndex + src.length()).trim();
			int spcidx = uri.lastIndexOf (" ");
			if (spcidx > -1) {
				uri = uri.substring (0, spcidx);
			}
			if (uri.startsWith("\"")) {
				int lastidx = uri.indexOf("\"", 1);
				if (lastidx < 0) 
					lastidx = uri.length ();
				uri = uri.substring(1, lastidx);
			}
			else if (uri.startsWith("'")) {
				int lastidx = uri.indexOf("'", 1);
				if (lastidx < 0) 
					lastidx = uri.length ();
				uri = uri.substring(1, lastidx);
			}
			
			// if the uri is not valid, then just show nothing
			if (MultiTaskerApplication.validUrl (uri)) {
				uri = MultiTaskerApplication.handleRedirect(uri);
				// Image slots are three times their height wide, the same width nextAnimation uses
				// for an image's travel.
				this.text[nextText].setSize(this.text[nextText].getHeight() * 3, this.text[nextText].getHeight());
				contentResource = createStream(uri);
			}
			else {
				contentResource = null;						
			}
		}
		else {
			contentResource = createText(tickerFontResource, getTextColor(nextText), Utility.cleanText (text));		
		}
		textString[nextText] = text;
		// The slot's previous resource is removed before the new one is set, so a slot never holds
		// two.
		Resource r = this.text[nextText].getResource();
		if (r != null) {
			r.remove();
		}
		if (contentResource != null) {
			this.text[nextText].setResource(contentResource, 16417);
		}
		return isImg;
	}
	private Color getTextColor(int i) {
		return getMultiTaskerApp().getColorOption("TickerTape.foreground", Color.yellow);
	}
	/**
	 * Pieces split off by breakUpContent, waiting in display order; they are used up before the
	 * source is asked again.
	 */
	private List remainingStreams = new ArrayList();
	/**
	 * Does nothing while the application is closing, which ends the callback loop. Otherwise it
	 * chooses content, updates the heading and image, and launches the slide plus a shorter timer
	 * that schedules the next piece.
	 */
	void nextAnimation()
	{
		if (!getApp().isApplicationClosing())
		{
			TickerTapeSegment nextContent;

			if (remainingStreams.size() > 0)
				nextContent = (TickerTapeSegment) remainingStreams.remove(0);
			else {
				nextContent = source.getNextContent ();
				// The source is asked at most 10 times in all: the first call plus 9 retries with
				// 100 ms sleeps, about 0.9 s. After that an empty segment keeps the loop alive.
				int tries = 10;
				while (nextContent == null && --tries > 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// Ignore, try again
					}
					nextContent = source.getNextContent();
				}
				if (nextContent == null) {
					nextContent = new TickerTapeSegmentDefault("");
				}
			}
			nextContent = breakUpContent(nextContent);
			boolean isImg = setContent(nextContent.getContent());
			// The heading is redrawn only for a segment with a group. Its font is the heading
			// height minus 5, so 15 with the default of 20; otherwise the old heading text stays.
			if (nextContent.getGroup() != null && getTickerHeadingHeight() > 5) {
				Resource headingResource = createText("system-" + (getTickerHeadingHeight() - 5) + "-bolditalic.font", getTextColor(-1), nextContent.getGroup());
				Resource r = heading.getResource();
				if (r != null) {
					r.remove();
				}
				heading.setResource(headingResource, 17);
			}
			String img = nextContent.getImage();
			// With an image, the heading slides right to x = 116 over 400 ms and the image is
			// drawn at x = 64. Without one, the heading slides back only if an image had been
			// shown.
			if (img != null && img.length() > 0) {
				heading.setLocation(HEADING_AFTER_IMAGE_X, heading.getY(), createAnimation(400, 0.5f));
				Resource headingImageResource = getResource(img);
				headingImg.setResource(headingImageResource, 16420);
			}
			else {
				Resource r = headingImg.getResource();
				if (r != null) {
					heading.setLocation(HEADING_IMAGE_X, heading.getY(), createAnimation(400, 0.5f));
					r.remove();
				}
				headingImg.clearResource();
			}
			// Advances to the slot that setContent just filled.
			int nextText = (currentText + 1) % NUMBER_OF_CHUNKS;
			currentText = nextText;
			int contentWidth = 0;
			if (isImg) {
				contentWidth = text[currentText].getHeight() * 3;
			}
			else {
				contentWidth = tickerFontInfo.measureTextWidth(textString[currentText]);
			}
			int duration = getDuration(contentWidth);
			Resource animation = createAnimation(duration);
			int tickerPadding = TICKER_PADDING; 
			// Images and text ending in a newline get no 50-pixel gap before the next piece.
			if (isImg || textString[currentText].endsWith("\n")) {
				tickerPadding = 0;
			}
			// getDuration(content - width + padding) is the time to move content + padding pixels.
			// With width 640, screenDuration 4000 and content 200, the slide lasts 5250 ms and the
			// timer 1562 ms, when the text's right edge is 50 pixels inside the bar.
			int duration2 = getDuration(contentWidth - getWidth() + tickerPadding);
			Resource animation2 = createAnimation(duration2);

			// ensure the view size is as big as the text in case it was clipped
			text[currentText].setSize(contentWidth, text[currentText].getHeight());
			// The chunk is placed at the right edge, shown, and then animated to minus its width,
			// which takes it fully off the left side.
			text[currentText].setLocation(getWidth(), getTickerHeadingHeight());
			text[currentText].setVisible(true);
			text[currentText].setLocation(-text[currentText].getWidth(), getTickerHeadingHeight(), animation);
			// Wall-clock start time, used by pause to estimate the current position.
			long starttime = new Date().getTime(); 
			TickerCallBack callback = new TickerCallBack(this, text[currentText], contentWidth, starttime , starttime + duration2);
			inProgressText.add(callback);
			getMultiTaskerApp().addCallback(callback, animation2);
		}
	}

	private boolean lastWasNotFinished = false;
	/**
	 * Splits content containing `<img` into text and tag pieces, returns the first piece and
	 * queues the rest. For "ab<img src=x>cd" it returns "ab" and queues "<img src=x>" and then
	 * "cd". Split pieces are marked unfinished, and the last one keeps the original flag.
	 * Searching is done on a lowercase copy, so "<IMG" also matches.
	 */
	private TickerTapeSegment breakUpContent(TickerTapeSegment nextContent) {
		TickerTapeSegment returnContent = nextContent;
		String cOnT = returnContent.getContent();
		String cont = cOnT.toLowerCase ();
		int imgIdx = cont.indexOf("<img");
		// A piece that is exactly one tag, such as one re-read from the queue, is not split again.
		if (imgIdx == 0 && cont.indexOf(">") == cont.length() - 1) {
			// if the ENTIRE tag is an image, then do nothing to break it up
			imgIdx = -1;
		}
		TickerTapeSegment imgPassReturn = null;
		while (imgIdx >= 0) {
			String beforeImg = cOnT.substring(0, imgIdx);
			int afterImgindex = cont.indexOf(">", imgIdx + 4);
			if (afterImgindex < 0) { afterImgindex = cont.length(); } else {afterImgindex++;}
			String img = cOnT.substring(imgIdx, afterImgindex);
			cOnT = cOnT.substring(afterImgindex);
			cont = cont.substring(afterImgindex);
			TickerTapeSegment imgTick = new TickerTapeSegmentDefault(returnContent.getGroup(), img, returnContent.getImage(), true);
			if (imgPassReturn == null) {
				if (beforeImg.length() > 0) {
					imgPassReturn = new TickerTapeSegmentDefault(returnContent.getGroup(), beforeImg, returnContent.getImage(), true);
					remainingStreams.add(imgTick);
				}
				else {
					imgPassReturn = imgTick;
				}
			}
			else {
				if (beforeImg.length() > 0) {
					remainingStreams.add(new TickerTapeSegmentDefault(returnContent.getGroup(), beforeImg, returnContent.getImage(), true));
				}
				remainingStreams.add(imgTick);
			}
			imgIdx = cont.indexOf("<img");
		}
		if (imgPassReturn != null) {
			remainingStreams.add(new TickerTapeSegmentDefault(returnContent.getGroup(), cOnT, returnContent.getImage(), returnContent.isNotFinished()));
			returnContent = imgPassReturn;
		}
		// At the start of a new segment, one not continuing an unfinished piece, a segment image
		// is shown first as a "src=" piece. The real content goes to the front of the queue, ahead
		// of any pieces split above.
		if (!lastWasNotFinished) {
			if ((returnContent.getImage() != null) && (returnContent.getImage().trim().length() != 0)) {
				remainingStreams.add(0, returnContent);
				returnContent = new TickerTapeSegmentDefault(returnContent.getGroup(), "src=" + returnContent.getImage(), returnContent.getImage(), true);
			}
		}
		// The injected image piece is marked unfinished, so the content that follows it does not
		// trigger the image a second time.
		lastWasNotFinished = returnContent.isNotFinished();
		return returnContent;
	}

	/**
	 * Time to move screenWidth + textWidth pixels at one screen width per screenDuration. With
	 * 640, 4000 and 200 that gives 4000 / 640 * 840 = 5250 ms.
	 */
	private int getDuration(int textWidth)
	{
		int screenWidth = getWidth();
		double totalWidth = screenWidth + textWidth;
		return (int) (getScreenDuration()/screenWidth * totalWidth);
	}

	private double getScreenDuration() {
		return screenDuration;
	}

	/**
	 * Shortens screenDuration by 500 ms, down to a floor of 500, and speeds up. Pausing and
	 * resuming around the change re-times the running chunks at the new speed.
	 */
	public void fastForward() {
		if (screenDuration > 500) {
			boolean wasPaused = paused;
			if (!wasPaused)
			{
				pause();
			}
			screenDuration -= 500;
			if (!wasPaused)
			{
				pause();
			}
		}
	}

	/**
	 * Lengthens screenDuration by 500 ms, up to a cap of 200000, and slows down. Running chunks
	 * are re-timed the same way as in fastForward.
	 */
	public void rewind() {
		if (screenDuration < 200000) {
			boolean wasPaused = paused;
			if (!wasPaused)
			{
				pause();
			}
			screenDuration += 500;
			if (!wasPaused)
			{
				pause();
			}
		}
	}

	public void next()
	{

	}

	private boolean paused = false;

	/**
	 * Toggles pause. Pausing cancels each callback and places its view where the elapsed time says
	 * it should be. Resuming restarts each view from its current x for the remaining fraction of
	 * its path.
	 */
	public void pause() {
		if (paused)
		{
			long currentTime = new Date().getTime();
			List newList = new ArrayList();
			// Each callback is removed during the loop and its replacement added afterwards, since
			// adding to the list while iterating it would fail.
			for (Iterator iter = inProgressText.iterator(); iter.hasNext();)
			{
				TickerCallBack callback = (TickerCallBack) iter.next();
				int pausePosition = callback.text.getX();
				int originalDistance = getWidth() - -callback.text.getWidth();
				int remainingDistance = pausePosition - -callback.text.getWidth();
				// With width 640 and a text width of 200, the full path is 840; at x = 220 the
				// remaining path is 420, so the ratio is 0.5, giving a 2625 ms slide and a 781 ms
				// timer.
				double ratio = ((double)remainingDistance / (double) originalDistance);
				int originalDuration = getDuration(callback.textWidth);
				int newDuration = (int)(originalDuration * ratio);
				// need to animate in the new duration
				Resource finalAnimation = createAnimation(newDuration);
				// need to start new callback so that it stops at the same time
				int originalCallbackDuration = getDuration(callback.textWidth - getWidth() + TICKER_PADDING);
				int newCallbackDuration = (int)(originalCallbackDuration * ratio);
				Resource finalAnimation2 = createAnimation(newCallbackDuration);
				callback.text.setLocation(-callback.text.getWidth(), callback.text.getY(), finalAnimation);
				// The start time is moved back by the portion already covered, so a later pause
				// computes the position consistently.
				TickerCallBack newCallback = new TickerCallBack(this, callback.text, callback.textWidth, currentTime - (originalDuration - newDuration), currentTime + newCallbackDuration);
				getMultiTaskerApp().addCallback(newCallback, finalAnimation2);
				// replace the old callback in inProgress with the new one
				newList.add(newCallback);
				iter.remove();
			}
			inProgressText.addAll(newList);
		}
		else {
			long currentTime = new Date().getTime();
			for (Iterator iter = inProgressText.iterator(); iter.hasNext();)
			{
				TickerCallBack callback = (TickerCallBack) iter.next();
				if (!getMultiTaskerApp().cancelCallback(callback))
				{
					System.out.println("callback cancel failed!");
				}
				// stop the text where it would be now, computed from the callback's timings
				double elapsedSinceStart = (currentTime - callback.startTime);
				// 500 ms is taken off the elapsed time, floored at 0, before it is converted to a
				// distance.
				elapsedSinceStart = elapsedSinceStart - 500;
				if (elapsedSinceStart < 0)
				{
					elapsedSinceStart = 0;
				}
				double expectedDuration = getDuration(callback.textWidth);
				double ratio = elapsedSinceStart / expectedDuration;
				int expectedDistance = getWidth() - -callback.text.getWidth();
				int elapsedDistance = (int) (expectedDistance * ratio); 
				// Elapsed time is scaled onto the width + textWidth path and measured back from
				// the right edge. The view jumps there with no animation.
				int pausePosition = getWidth() - elapsedDistance;
				callback.text.setLocation(pausePosition, callback.text.getY());
			}
		}
		paused  = !paused ;
	}

	public boolean isPaused() {
		return paused;
	}  

}
