/*
 * Wraps a view together with a separate background view that always takes the same location, size
 * and bounds, so background colors and images are painted beneath the content without being part
 * of it. A row or cell sets its background through setRowParentBG. That call stores the color,
 * image and base URL, then paints them onto the background view. Before painting a cell's
 * background, isBGSameAsRowParent is asked whether an enclosing BRowViewParent already shows the
 * same background. When a view has no background of its own, that check walks up the view tree.
 */
package com.valrotia.david.html.hme;

import com.valrotia.david.html.HTMLTableCell;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;

import java.awt.Color;
import java.net.URL;

public class BRowViewParent extends BView {

	/**
	 * Receives every background resource. Each location, size and bounds setter below forwards
	 * here so the background stays aligned with this view.
	 */
	private BView bgParent;
	
	// current BG vars
	private String bg;
	private Color bgcolor;
	
	/**
	 * Base URL stored with bg; bg is resolved against it when backgrounds are compared.
	 */
	private URL baseURL;
	
	public static BRowViewParent newInstance(BView p, int x, int y, int width,int height) {
		return newInstance(p, x, y, width, height, null);
	}
	public static BRowViewParent newInstance(BView p, int x, int y, int width,int height, BView parent) {
		// With no background view given, one is created under the same parent p with identical
		// bounds.
		if (parent == null) parent =  new BView(p, x, y, width, height);
		
		BRowViewParent brv = new BRowViewParent(p, x, y, width, height);
		brv.bgParent = parent;
		
		return brv;
	}
	
	private BRowViewParent(BView p, int x, int y, int width,int height) {
		super(p, x, y, width, height);
	}
	
	public BView getBGParent() {
		return bgParent;
	}
	
	public void setLocation(int x,int y) {
		super.setLocation(x, y);
		bgParent.setLocation(x, y);
	}
	
	public void setLocation(int x, int y, Resource r) {
		super.setLocation(x, y, r);
		bgParent.setLocation(x, y, r);
	}
	
	public void setSize(int width, int height) {
		super.setSize(width, height);
		bgParent.setSize(width, height);
	}
	public void setSize(int width, int height, Resource r) {
		super.setSize(width, height, r);
		bgParent.setSize(width, height, r);
	}
	
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		bgParent.setBounds(x, y, width, height);
	}
	public void setBounds(int x, int y, int width, int height, Resource r) {
		super.setBounds(x, y, width, height, r);
		bgParent.setBounds(x, y, width, height, r);
	}
	
	public void setRowParentBG(URL baseURL,HTMLTableCell cell) {
		// Assumes the grandparent view is a BRowViewParent. The cell's background is applied only
		// when that ancestor chain reports a different one.
		if(!((BRowViewParent)getParent().getParent()).isBGSameAsRowParent(baseURL,cell.bgcolor,cell.bg)) {
			WebBrowserApp.debugOut("SET cell "+cell.bgcolor+" "+cell.bg+" over "+((BRowViewParent)getParent().getParent()).bgcolor+" "+((BRowViewParent)getParent().getParent()).bg);
		
			setRowParentBG(baseURL,cell.bgcolor,cell.bg,cell.bgposition,cell.bgrepeat);
		}
	}
	
	/**
	 * This method expects that the bg image is relative to the current doc, NOT to a parent
	 * @param baseURL
	 * @param bgcolor
	 * @param bgimage
	 * @return
	 */
	public boolean isBGSameAsRowParent(URL baseURL,Color bgcolor,String bgimage) {
		// cfu is the candidate image resolved against the caller's base; nfu is this view's stored
		// image resolved against its own base.
		URL cfu = null                                                                                                                  , nfu = null;
		
		// A failed resolution leaves the URL null, so it is compared as if there were no image.
		try {
			if (baseURL != null && bgimage != null)
				cfu = URLConnectionHandler.getURL(baseURL, bgimage);
		} catch (Exception e) {
		}
		
		try {
			if (this.baseURL != null && this.bg != null)
				nfu = URLConnectionHandler.getURL(this.baseURL, this.bg);
		} catch (Exception e) {
		}
		
		// With no background here, the question is passed to the nearest BRowViewParent up to
		// three levels above. If none is found, the checks below run with nothing stored.
		if (nfu == null && this.bgcolor == null) {
			// This recursion check is due to cells ending up getting assigned off of BV and BVB layers
			// by HTML alignment code
			if (getParent() instanceof BRowViewParent) {
				return ((BRowViewParent)getParent()).isBGSameAsRowParent(baseURL,bgcolor,bgimage);
				
			} else if (getParent().getParent() instanceof BRowViewParent) {
				return ((BRowViewParent)getParent().getParent()).isBGSameAsRowParent(baseURL,bgcolor,bgimage);
				
			} else if (getParent().getParent().getParent() instanceof BRowViewParent) {
				return ((BRowViewParent)getParent().getParent().getParent()).isBGSameAsRowParent(baseURL,bgcolor,bgimage);
			}
		}
		
		// When the candidate image resolves, only the image URL decides the result and the color
		// is ignored.
		if (cfu != null) return cfu.equals(nfu);
		
		// For example, candidate red against stored red gives true, while candidate red against no
		// stored color gives false.
		if (cfu == null && bgcolor != null) {
			return bgcolor.equals(this.bgcolor);
		}
		
		// A candidate with neither image nor color matches, since there is nothing to paint.
		return true;
	}
	
	/**
	 * This method expects that the bgimage is relative to and already resolved to the baseURL
	 * @param baseURL
	 * @param bgcolor
	 * @param bgimage
	 * @param position
	 * @param repeat
	 */
	public void setRowParentBG(URL baseURL,Color bgcolor,String bgimage,int position,int repeat) {
		// Stored before painting, so later comparisons see the new background even if image setup
		// throws.
		this.baseURL = baseURL;
		this.bgcolor = bgcolor;
		this.bg = bgimage;
		
		if (bgcolor != null) {
			bgParent.setResource(bgcolor);
						
			if (bgimage != null) {
				try {
					// With a color present, the image goes on a new full-size child view so it
					// sits over the color fill. Without a color, it goes directly on the
					// background view.
					BView front = new BView(bgParent, 0, 0, bgParent.getWidth(), bgParent.getHeight());
					
					HTMLBreakdown.setupInlineBackground(front, baseURL, bgimage, position, repeat);
				} catch (Exception e) {
				}
			}
			
		} else if (bgimage != null) {
			try {
				HTMLBreakdown.setupInlineBackground(bgParent, baseURL, bgimage, position, repeat);
			} catch (Exception e) {
			}
		}
	}
}
