/*
 * Holds what one render step yields: the view it produced, the width it took, any chunk still left
 * to render, and whether rendering must wait for a resource.
 */
package com.valrotia.david.html.hme;

import com.valrotia.david.html.HTMLChunk;
import com.tivo.hme.bananas.BView;

public class RenderResult {
	public HTMLChunk remainingChunk;
	public HTMLBreakdown.RenderProgress tableCellProgress; // when chunk is a TABLE but it ends with an incomplete CELL
	public BView view;
	public int width;
	/**
	 * A value of 1 marks a result that is waiting for a resource; otherwise it stays at 0.
	 */
	private int flag;

	public RenderResult(BView view,	HTMLChunk remainingChunk, boolean waitforResource) {
		this(view,remainingChunk,waitforResource,-1);
	}
	
	public RenderResult(BView view,	HTMLChunk remainingChunk, boolean waitforResource, int width) {
		this.view=view;
		this.remainingChunk=remainingChunk;
		if(waitforResource) {
			this.setFlag(1);
		}
		// A negative width means "use the view's width". For example, -1 with a 640-wide view
		// stores 640, while -1 with no view stays -1.
		if (width < 0 && this.view != null) {
			this.width = view.getWidth();
		} else {
			this.width = width;
		}
	}

	private RenderResult setFlag(int flag) {
		this.flag=flag;
		return this;
	}
	
	public boolean isWaitforResource() {
		return this.flag == 1;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer("RenderResult:");
		buf.append(this.remainingChunk).append(":").append(this.view).append(":").append(this.width);
		if (this.tableCellProgress != null) {
			buf.append("[").append(this.tableCellProgress.toString()).append("]");
		}
		return buf.toString();
	}
	
}
