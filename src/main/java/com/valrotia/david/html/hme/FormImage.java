/*
 * A focusable form image sized exactly as requested, whose picture is loaded from a source
 * resolved against a base URL. Select posts the action stored with setAction, and the value, form
 * and name are kept with the view.
 */
package com.valrotia.david.html.hme;

import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BView;

import java.net.URL;

public class FormImage extends BView {
	private Object form;
	private String name;
	private Object action;
	private String value;

	public FormImage(Object form, String name, BView parent,
			int x, int y, int width, int height) {
		super(parent, x, y, getWidth(width, ((WebBrowserApp)parent.getBApp()).getTheme()),
				getHeight(height, ((WebBrowserApp)parent.getBApp()).getTheme()));
		this.name = name;
		init(form);
	}


	/**
	 * Unlike the other form controls here, no theme offset is added.
	 */
	public static int getWidth(int width, WebBrowserTheme theme) {
		return width;
	}


	private static int getHeight(int height, WebBrowserTheme theme) {
		return height;
	}


	/**
	 * Stores the value and shows the image that URLConnectionHandler.getSrc resolves from baseURL
	 * and src.
	 */
	public void updateImage(String value, URL baseURL, String src) {
		this.value = value;
		setResource(URLConnectionHandler.getSrc(baseURL, src), 16384);
	}

    private void init(Object form) {
    	this.form = form;
        setFocusable(true);
		// The arrows sit a fixed 10 outside the view instead of using theme offsets.
		getHighlights().setWhisperingArrow("right", 83886080 + 10, 16777216, "right"); //$NON-NLS-1$ //$NON-NLS-2$
		getHighlights().setWhisperingArrow("left", 50331648 - 10, 16777216, "left"); //$NON-NLS-1$ //$NON-NLS-2$
		getHighlights().setWhisperingArrow("up", 16777216, 50331648 - 10, "up"); //$NON-NLS-1$ //$NON-NLS-2$
		getHighlights().setWhisperingArrow("down", 16777216, 83886080 + 10, "down"); //$NON-NLS-1$ //$NON-NLS-2$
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
        	// Select posts the action that was set, which may be null.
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
