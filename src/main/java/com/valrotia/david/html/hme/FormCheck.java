/*
 * A focusable checkbox or radio view whose background, size and arrow positions come from the
 * theme's CHECKBOX or RADIO entries, chosen by isCheck. updateCheck creates the label view once
 * and sets on it the theme's detail image for the checked or unchecked state. Select posts the
 * action stored with setAction.
 */
package com.valrotia.david.html.hme;

import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BView;

import java.awt.Color;

public class FormCheck extends BView {
	private Object form;
	private String name;
	private Object action;
	private BView label;
	/**
	 * Chooses the CHECKBOX or RADIO theme entries for size, background, arrows and label
	 * placement.
	 */
	private boolean isCheck;

	public FormCheck(boolean isCheck, Object form, String name, BView parent,
			int x, int y, int width, int height) {
		super(parent, x, y, getWidth(width, ((WebBrowserApp)parent.getBApp()).getTheme(), isCheck),
				getHeight(height, ((WebBrowserApp)parent.getBApp()).getTheme(), isCheck));
		this.name = name;
		this.isCheck = isCheck;
		init(form);
	}
	

	/**
	 * Width adds index 1 of the chosen offsets and height adds index 0; a width of 20 with an
	 * offset of 4 gives 24.
	 */
	public static int getWidth(int width, WebBrowserTheme theme, boolean isCheck) {
		if (isCheck)
			return width + theme.getFormOffsets(WebBrowserTheme.FORM.CHECKBOX)[1];
		return width + theme.getFormOffsets(WebBrowserTheme.FORM.RADIO)[1];
	}


	public static int getHeight(int height, WebBrowserTheme theme, boolean isCheck) {
		if (isCheck)
			return height + theme.getFormOffsets(WebBrowserTheme.FORM.CHECKBOX)[0];
		return height + theme.getFormOffsets(WebBrowserTheme.FORM.RADIO)[0];
	}


	private void init(Object form) {
    	this.form = form;
       Object fr;
       if (isCheck)
    	   fr = ((WebBrowserApp)getBApp()).getTheme().getFormResource(WebBrowserTheme.FORM.CHECKBOX);
       else
    	   fr = ((WebBrowserApp)getBApp()).getTheme().getFormResource(WebBrowserTheme.FORM.RADIO);
       setResource(fr, 8226);

        setFocusable(true);
        int offsets[];
		if (isCheck)
            offsets = ((WebBrowserApp)getBApp()).getTheme().getFormOffsets(WebBrowserTheme.FORM.CHECKBOX);
        else
            offsets = ((WebBrowserApp)getBApp()).getTheme().getFormOffsets(WebBrowserTheme.FORM.RADIO);
		// Offsets 2 to 5 move the right, left, up and down arrows.
		getHighlights().setWhisperingArrow("right", 83886080 + offsets[2], 16777216, "right"); //$NON-NLS-1$ //$NON-NLS-2$
		getHighlights().setWhisperingArrow("left", 50331648 + offsets[3], 16777216, "left"); //$NON-NLS-1$ //$NON-NLS-2$
		getHighlights().setWhisperingArrow("up", 16777216, 50331648 + offsets[4], "up"); //$NON-NLS-1$ //$NON-NLS-2$
		getHighlights().setWhisperingArrow("down", 16777216, 83886080 + offsets[5], "down"); //$NON-NLS-1$ //$NON-NLS-2$
		getHighlights().setVisible("right", 2); //$NON-NLS-1$
		getHighlights().setVisible("left", 2); //$NON-NLS-1$
		getHighlights().setVisible("up", 2); //$NON-NLS-1$
		getHighlights().setVisible("down", 2); //$NON-NLS-1$
    }

	/**
	 * The type string, not isCheck, picks checkbox or radio images, and value picks the checked or
	 * unchecked image and its offsets; offsets[4] supplies the resource flags, OR-ed with 0x4000.
	 */
	void updateCheck(String type, boolean value, Color color, String font) {
		createLabel();
		if (color == null)
			color = Color.black;
		int offsets[];
		if (type.equals("checkbox")) { //$NON-NLS-1$
			offsets  = ((WebBrowserApp)getBApp()).getTheme().getFormDetailOffsets(WebBrowserTheme.FORM.CHECKBOX, value);
			label.setResource(((WebBrowserApp)getBApp()).getTheme().getFormDetailResource(WebBrowserTheme.FORM.CHECKBOX, value),offsets[4]|0x4000);			
		} else {
			offsets  = ((WebBrowserApp)getBApp()).getTheme().getFormDetailOffsets(WebBrowserTheme.FORM.RADIO, value);			
			label.setResource(((WebBrowserApp)getBApp()).getTheme().getFormDetailResource(WebBrowserTheme.FORM.RADIO, value),offsets[4]|0x4000);
		}
	}

	/**
	 * Creates the label that shows the checked state.
	 */
	private void createLabel() {
		// Built once; later calls reuse the same label, so only its resource changes.
		if (label == null) {
			int offsets[];
			if (isCheck)
				offsets = ((WebBrowserApp)getBApp()).getTheme().getFormDetailOffsets(WebBrowserTheme.FORM.CHECKBOX);
			else
				offsets = ((WebBrowserApp)getBApp()).getTheme().getFormDetailOffsets(WebBrowserTheme.FORM.RADIO);
			// Positioned at offsets 0 and 1, sized as this view plus offsets 2 and 3.
			label = new BView(this, offsets[0],offsets[1],getWidth()+offsets[2],getHeight()+offsets[3]);
		}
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
        	// Select posts the stored action, which may be null.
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
