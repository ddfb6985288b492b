package com.valrotia.david.html.hme;

import com.tivo.hme.bananas.BSkin;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;

import java.awt.Color;

/**
 * Sits against the parent's right edge with page hints above and below. Parent y 0, height 400
 * gives the bar y 20, height 360, pageUp at 0 and pageDown at 380.
 */
public class BScrollBar extends BView {
	
	private static int pagerHeight = 20;
	private static int scrollerWidth = 20;
	
	// split the bar into 2 pieces, this is needed to put the same gradient across both, but the difference in size can give a nice fade like behavior
	private BView scrollerTop;
	private BView scrollerBottom;
	
	// page indicators, don't do anything, just tell users to use page up/down buttons on remote
	private BView pageUp;
	private BView pageDown;
	
	// TODO I don't like this as a hack solution to some annoying behavior, what do I
	// do when the whole screen scroller dissapears?  I have to do a bounce here in 2
	// directions, or make scroll so small they can't see it at all...
	// This is an optimization so that if the minimal size of a scroller changes that
	// I don't suck up more real estate as the user screws with the scroller size,
	private int scrollMaxHeight = -1;
	
	
	private int width;
	
	public BScrollBar(BView parent, BView pagerRoot) {
		this(parent, pagerRoot, -1);
	}
	
	/**
	 * @param parent
	 * @param pagerRoot will be the root for the page indicators, under this views draw stack
	 * @param width
	 */
	public BScrollBar(BView parent, BView pagerRoot, int width) {
		// buffer the width and height for 2 pagers
		super(pagerRoot, parent.getWidth() + parent.getX(), parent.getY() + BScrollBar.pagerHeight,
				width > 0 ? width : BScrollBar.scrollerWidth, parent.getHeight() - BScrollBar.pagerHeight * 2);
		
		// Keeps the raw argument; zero or less means the default width.
		this.width = width;
		
		// setup bg bar
		Object bar = getSkinResource("scroll_bg", Color.DARK_GRAY);
		// Integer halves: a height of 361 gives two 180-pixel halves.
		int halfH = getHeight() / 2;
		BView bgBarTop = new BView(this, 0, 0, getWidth(), halfH);
		bgBarTop.setResource(bar, 4114);
		BView bgBarBottom = new BView(this,  0, halfH, getWidth(), halfH);
		bgBarBottom.setResource(bar, 4162);
		
		// setup bar
		Object bar2 = getSkinResource("scroll_bar", Color.blue);
		int halfSH = getHeight() / 2;
		scrollerTop = new BView(this, 0, 0, getWidth(), halfSH);
		scrollerTop.setResource(bar2, 4114);
		scrollerBottom = new BView(this,  0, halfSH, getWidth(), halfSH);
		scrollerBottom.setResource(bar2, 4162);
		
		// add page indicators for scroll
		pageUp = new BView(pagerRoot, getX(), getY() - BScrollBar.pagerHeight, getScrollerWidth(), BScrollBar.pagerHeight);
		pageUp.getHighlights().setPageHint("pageup", 16777216, 83886080);
		
		pageDown = new BView(pagerRoot, getX(), getY() + getHeight(), getScrollerWidth(), BScrollBar.pagerHeight);
		pageDown.getHighlights().setPageHint("pagedown", 16777216, 50331648);
		
		setVisible(false);
	}

	/**
	 * Returns def if the skin lookup throws, has no element, or the element has no resource.
	 */
	private Object getSkinResource(String name, Object def) {
		BSkin.Element sResource = null;
		try {
			sResource = getBApp().getSkin().get(name);
		} catch (Exception ex) {
			return def;
		}

		Resource r = null;
		if (sResource != null) r = sResource.getResource();
		if (r == null) return def;
		
		return r;
	}
	
	private int getScrollerWidth() {
		return width > 0 ? width : BScrollBar.scrollerWidth;
	}
	
	public void setVisible(boolean flag, Resource r) {
		
		pageUp.setVisible(flag, r);
		pageUp.getHighlights().setVisible("pageup", 2);
		
		pageDown.setVisible(flag, r);
		pageDown.getHighlights().setVisible("pagedown", 2);
		
		super.setVisible(flag, r);
	}

	public void updateScroller(int total, int begin, int end, Resource res) {
		// begin and end are inclusive indices into total, so isEnd means the last index is shown.
		boolean isBegin = (begin <= 0);
		boolean isEnd = (end >= total - 1);
		
		int barHeight = -1;
		
		int minHeight = 20;
		int top = 0;
		if (total > 0) {
			// Example: total 100, begin 20, end 39, height 360 gives percentSize 0.2 and bar 72.
			// percentTop is 20/81 ≈ 0.247, so top = 0.247 × 288 = 71.
			float percentSize = (float) (end - begin + 1) / total;
			float percentTop = 0;
			
			if (begin >= 0) {
				percentTop = (float)begin / (total - (end - begin));
			}
			
			barHeight = Math.max((int)(percentSize * getHeight()),minHeight);
			
			// The first call records the height. Later calls clamp to the smallest seen, so the
			// bar can only shrink for this instance.
			if (scrollMaxHeight < 0) scrollMaxHeight = barHeight;
			else {
				scrollMaxHeight = barHeight = Math.min(scrollMaxHeight, barHeight);
			}
			
			top = (int) (percentTop * (getHeight() - barHeight));
		}
		
		// With total 0 or less, the bar spans the full height at top 0.
		if (barHeight < 0) barHeight = getHeight();
		
		// When everything fits on screen, the bar and its pagers hide.
		if (isBegin && isEnd) {
			setVisible(false);
			
		} else {
			setVisible(true);
			
			int halfSH = barHeight / 2;
			scrollerTop.setBounds(scrollerTop.getX(), top, scrollerTop.getWidth(), halfSH, res);
			scrollerBottom.setBounds(scrollerTop.getX(), top + halfSH, scrollerTop.getWidth(), halfSH, res);
		}
		
		pageUp.getHighlights().setVisible("pageup", isBegin ? 2 : 1);
		pageDown.getHighlights().setVisible("pagedown", isEnd ? 2 : 1);
	}
}
