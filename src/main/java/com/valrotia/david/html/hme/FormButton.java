/*
 * A focusable form button drawn from the theme's button resource in two halves. Its size is
 * enlarged by the theme's button offsets, and a text label is added on demand. Select posts
 * whatever action was stored with setAction, and the form and name are kept for the caller to
 * read.
 */
package com.valrotia.david.html.hme;

import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BView;

import java.awt.Color;

public class FormButton extends BView {
	private Object form;
	private String name;
	private Object action;
	private BView label;

	public FormButton(Object form, String name, BView parent,
			int x, int y, int width, int height) {
		// The size goes through static helpers because instance methods cannot be used inside the
		// super call.
		super(parent, x, y, getWidth(width, ((WebBrowserApp)parent.getBApp()).getTheme()),
				getHeight(height, ((WebBrowserApp)parent.getBApp()).getTheme()));
		this.name = name;
		init(form);
	}

	public static int getHeight(int height, WebBrowserTheme theme) {
		// Adds the theme's button height offset at index 1; a height of 20 with an offset of 6
		// gives 26.
		return height + theme.getFormOffsets(WebBrowserTheme.FORM.BUTTON)[1];
	}


	public static int getWidth(int width, WebBrowserTheme theme) {
		return width + theme.getFormOffsets(WebBrowserTheme.FORM.BUTTON)[0];
	}


	/**
	 * Creates the label on first use; a null color falls back to white.
	 */
	void updateButton(String value, Color color, String font) {
		createLabel();
		if (color == null)
			color = Color.white;
		label.setResource(label.createText(font, color, value));
	}

	/**
	 * Creates the label to display the button's text...
	 */
	private void createLabel() {
		if (label == null) {
			int[] offsets = ((WebBrowserApp)getBApp()).getTheme().getFormLabelOffsets(WebBrowserTheme.FORM.BUTTON);
			// The label is placed at offsets 0 and 1, and its size is the button's size plus
			// offsets 2 and 3.
			label = new BView(this,offsets[0],offsets[1],getWidth()+offsets[2],getHeight()+offsets[3]);
		}
	}

    private void init(Object form) {
    	this.form = form;
    	BView back1 = new BView(this, 0, 0, getWidth()/2, getHeight());
    	// The right half takes the remainder so odd widths are covered; width 101 gives halves of
    	// 50 and 51.
    	BView back2 = new BView(this, getWidth()/2, 0, getWidth()-getWidth()/2, getHeight());
       back1.setResource(((WebBrowserApp)getBApp()).getTheme().getFormResource(WebBrowserTheme.FORM.BUTTON),
    		   8225);
       back2.setResource(((WebBrowserApp)getBApp()).getTheme().getFormResource(WebBrowserTheme.FORM.BUTTON),
    		   8228);
        setFocusable(true);
		// Offsets 2 to 5 shift the right, left, up and down arrows from their base positions.
		int[] offsets = ((WebBrowserApp)getBApp()).getTheme().getFormOffsets(WebBrowserTheme.FORM.BUTTON);
		getHighlights().setWhisperingArrow("right", 83886080 + offsets[2], 16777216, "right"); //$NON-NLS-1$ //$NON-NLS-2$
		getHighlights().setWhisperingArrow("left", 50331648 + offsets[3], 16777216, "left"); //$NON-NLS-1$ //$NON-NLS-2$
		getHighlights().setWhisperingArrow("up", 16777216, 50331648 + offsets[4], "up"); //$NON-NLS-1$ //$NON-NLS-2$
		getHighlights().setWhisperingArrow("down", 16777216, 83886080 + offsets[5], "down"); //$NON-NLS-1$ //$NON-NLS-2$
		getHighlights().setVisible("right", 2); //$NON-NLS-1$
		getHighlights().setVisible("left", 2); //$NON-NLS-1$
		getHighlights().setVisible("up", 2); //$NON-NLS-1$
		getHighlights().setVisible("down", 2); //$NON-NLS-1$
    }

	public Object getForm() {
		return form;
	}

	public String getName() {
		return name;
	}

    @Override
    public boolean handleKeyPress(int code, long rawcode) {
        switch (code) {
        	// Select posts whatever action was set, which may be null.
        	case KEY_SELECT:
        		postEvent(new BEvent.Action(this, getAction()));
        		return true;
        }
        return super.handleKeyPress(code, rawcode);
    }

	private Object getAction() {
		return action;
	}

	public void setAction(Object action) {
		this.action = action;
	}

}
