/*
 * Applies a page element's background image to its view once the image's size is known. The
 * handler holds the foreground view, the image URL, the resource and the layout values. When an
 * HME resource info event reports a width and height, it caches the size in the app under the URL
 * string and calls adjustInlineBackgroundResource. That method can also be called directly when
 * the size is already known.
 */
package com.valrotia.david.html.hme;

import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.IHmeEventHandler;
import com.tivo.hme.sdk.Resource;

import java.awt.Dimension;
import java.net.URL;

public class InlineBackgroundResourceHandler implements IHmeEventHandler {
	private BView fgBView;
	private Resource bgresource;
	private int bgrepeat;
	private int bgposition;
	private URL bgu;
	public InlineBackgroundResourceHandler (BView foreGround, URL bgUrl, Resource bg, int repeat, int position) {
		fgBView = foreGround;
		bgu = bgUrl;
		bgresource = bg;
		bgrepeat = repeat;
		bgposition = position;
	}
	/**
	 * Events with other opcodes, and resource info without a map or without both width and height,
	 * are ignored and nothing is cached. The sizes are parsed from their string form, so a
	 * non-numeric value throws NumberFormatException out of this method.
	 */
	public void postEvent(HmeEvent event)
	{
		// resource info event
		if (event.getOpCode() == 3)
		{
			HmeEvent.ResourceInfo info = (HmeEvent.ResourceInfo)event;
			if (info.getMap() != null) {
				Object oWidth = info.getMap().get("width");
				Object oHeight = info.getMap().get("height");
				if (oWidth != null && oHeight != null) {
					int bgwidth = Integer.parseInt(oWidth.toString());
					int bgheight = Integer.parseInt(oHeight.toString());
					final Dimension dim = new Dimension (bgwidth, bgheight);
					((WebBrowserApp) fgBView.getBApp ()).putResourceCache (bgu.toString (), dim);
					adjustInlineBackgroundResource(fgBView, bgresource, bgrepeat, bgposition, bgwidth, bgheight);
				}
			}
		}
	}
    /**
     * Repeat values 3, 1 and 2 are handled as their branch comments say, and any other value
     * leaves the view unchanged. Each branch sets the resource with the same flags, then computes
     * how many tile widths or heights the view spans, clamped to at least 1, and logs the result.
     */
    public static void adjustInlineBackgroundResource (final BView fgBView, final Resource bgresource, final int repeat, final int position, final int bgwidth, final int bgheight) {
        if (repeat == 3 ) {
		// repeat tile across full dimensions
                fgBView.setResource(bgresource, 17);
		final int newWidth = fgBView.getWidth ();
		final int newHeight = fgBView.getHeight ();
		// For example, a 300x200 view with a 100x50 tile gives scales of 3.0 and 4.0; a tile 400
		// px wide gives 0.75, which is logged as 1.
		final float scaleWidth = (float)newWidth / (float)bgwidth;
		final float scaleHeight = (float)newHeight / (float)bgheight;
                final float setWidth = Math.max (1, scaleWidth);
				final float setHeight = Math.max (1, scaleHeight);
		WebBrowserApp.debugOut ("bg repeat " + newWidth + "x" + newHeight + " -> " + bgwidth + "*" + setWidth + " x " + bgheight + "*" + setHeight);
        } else if (repeat == 1 ) {
		// repeat tile across horizontally
                fgBView.setResource (bgresource, 17);
		final int newWidth = fgBView.getWidth ();
		final int newHeight = fgBView.getHeight ();
		final float scaleWidth = (float)newWidth / (float)bgwidth;
		final float scaleHeight = 1;
                final float setWidth = Math.max (1, scaleWidth);
		final float setHeight = Math.max(1, scaleHeight);
		WebBrowserApp.debugOut ("bg repeat-x " + newWidth + "x" + newHeight + " -> " + bgwidth + "*" + setWidth + " x " + newHeight + "*" + setHeight);
        } else if (repeat == 2 ) {
		// repeat tile across vertically
                fgBView.setResource(bgresource, 17);
		final int newWidth = fgBView.getWidth ();
		final int newHeight = fgBView.getHeight ();
		final float scaleHeight = (float)newHeight / (float)bgheight;
		final float scaleWidth = 1;
                final float setWidth = Math.max (1, scaleWidth);
		final float setHeight = Math.max(1, scaleHeight);
		WebBrowserApp.debugOut ("bg repeat-y " + newWidth + "x" + newHeight + " -> " + newWidth + "*" + setWidth + " x " + bgheight + "*" + setHeight);
        }
        
    }
}
