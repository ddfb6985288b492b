/*
 * Focusable view for one link region that carries its link target and up to three colors. It sets
 * whisper arrows on all four sides and sets them again after each resize. When focus changes it
 * sets focusability on every BLinkView with the same link among its grandparent's children's
 * children, itself included: off on gaining focus and on again on losing it.
 */
package com.valrotia.david.html.hme;

import com.tivo.hme.bananas.BHighlights;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.View;

import java.awt.Color;

public class BLinkView extends BView {

	private String link;
	/**
	 * Colors in order: normal, active, visited; missing entries fall back to the normal color,
	 * then to blue.
	 */
	private Color[] linkColors;
	
	public BLinkView(String link, Color[] linkColors, BView parent, int x, int y, int w, int h, boolean visible) {
	    super(parent, x, y, w, h, visible);
	    init(link, linkColors);
	}
	
	private void init(String link, Color[] linkColors) {
	    this.link = link;
	    this.linkColors = linkColors;
	    setFocusable(true);
	    setHighlights();
	}
	
	private void setHighlights() {
	    // whispering arrows on all four sides
	    BHighlights arrows = getHighlights();
	    arrows.setWhisperingArrow("right", 83886090, 16777216, "right");
	    arrows.setWhisperingArrow("left", 50331638, 16777216, "left");
	    arrows.setWhisperingArrow("up", 16777216, 50331638, "up");
	    arrows.setWhisperingArrow("down", 16777216, 83886090, "down");
	    arrows.setVisible("right", 2);
	    arrows.setVisible("left", 2);
	    arrows.setVisible("up", 2);
	    arrows.setVisible("down", 2);
	}
	
	public BLinkView(String link, Color[] linkColors, BView parent, int x, int y, int w, int h) {
		super(parent, x, y, w, h);
	    init(link, linkColors);
	}
	
	
    public boolean handleFocus(boolean gainedFocus, BView lostFocusTo, BView gainedFocusFrom) {
    	BLinkView view = this;
    	// other views in the grandparent's rows that share this link can't take focus while this one has it
    	String link = view.getLink();
        if ( link != null && view.getParent() != null && view.getParent().getParent() != null )
	    	for ( int i = 0 ; i < view.getParent().getParent().getChildCount() ; i++ ) {
	    		View r = view.getParent().getParent().getChild(i);
	    		for ( int j = 0 ; j < r.getChildCount() ; j++ ) {
	    			View d = r.getChild(j);
	    			if ( d instanceof BLinkView && link.equals(((BLinkView)d).getLink()) ) {
	    				((BLinkView)d).setFocusable(!gainedFocus);
	    			}
	    		}
	    	}
    	return super.handleFocus(gainedFocus, lostFocusTo, gainedFocusFrom);
	}
	
	
	/**
	 * @return the link
	 */
	public String getLink() {
		return link;
	}
	
	/**
	 * @return the linkColor
	 */
	public Color getLinkColor() {
	    // Example: {red} gives red from all three color getters, while null or an empty array
	    // gives blue.
	    if ( linkColors != null && linkColors.length > 0 )
	        return linkColors[0];
	    return Color.blue;
	}
	
	
	/**
	 * @return the linkActiveColor
	 */
	public Color getLinkActiveColor() {
	    if ( linkColors != null && linkColors.length > 1 )
	        return linkColors[1];
	    return getLinkColor();
	}
	
	/**
	 * @return the linkVisitedColor
	 */
	public Color getLinkVisitedColor() {
	    if ( linkColors != null && linkColors.length > 2 )
	        return linkColors[2];
	    return getLinkColor();
	}
	
	 public void setSize(int w, int h) {
        super.setSize(w, h);
        // The arrows are set again after the size changes.
        setHighlights(); 
	 }
}
