package com.valrotia.david.tivo.multitasker.plugins;

import com.valrotia.david.tivo.multitasker.Brand;
import com.valrotia.david.tivo.multitasker.LocalOptionProvider;
import com.valrotia.david.tivo.multitasker.MultiTaskerApplication;
import com.tivo.hme.bananas.BText;
import com.tivo.hme.bananas.BView;

import java.awt.Color;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple Clock @ HH:MM [AM|PM]
 */
public class ClockBrand implements Brand, LocalOptionProvider {
	/**
	 * The keys to use when looking up the font size and color
	 */
	private static final String OPTION_FONT_SIZE = "ClockBrand.fontSize";
	private static final String OPTION_FONT_COLOR = "ClockBrand.fontColor";
	
	/**
	 * The application currently in use
	 */
	private MultiTaskerApplication app;    
    
    /**
	 * @see com.valrotia.david.tivo.multitasker.Brand#init(com.valrotia.david.tivo.multitasker.MultiTaskerApplication)
	 */
	public void init(MultiTaskerApplication app) {
		this.app = app;
	}

	/**
	 * The component we use to display the clock
	 */
	private BView myBrand = null;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valrotia.david.tivo.multitasker.Brand#getUpdatedBrand(com.tivo.hme.bananas.BView)
	 */
	public BView getUpdatedBrand(BView brandParent) {
		if (myBrand == null) {
			// Created once as a BText; the cast below relies on this field holding only a BText.
			myBrand = new BText(brandParent, 0, 0, brandParent.getWidth(), brandParent.getHeight());
		}
		Calendar date = Calendar.getInstance();
		int minute = date.get(Calendar.MINUTE);
		// Pads minutes to two digits: 5 becomes "005", then "05".
		String min = "00" + minute;
		min = min.substring(min.length() - 2);
		// HOUR runs 0-11 in the default time zone; 0 is shown as 12, giving 12:05 AM.
		int hour = date.get(Calendar.HOUR);
		if (hour == 0)
			hour = 12;
		String text = hour + ":" + min + " " + (date.get(Calendar.AM_PM) == Calendar.PM ? "PM" : "AM");

		// Size and color are read on each update, so option changes show on the next refresh; size
		// 20 gives "default-20.font", and white is passed as the color fallback.
		int fontSize = app.getIntegerOption(OPTION_FONT_SIZE);
		Color fontColor = app.getColorOption(OPTION_FONT_COLOR, Color.white);
		String font = "default-" + fontSize + ".font";
		BText btext = (BText) myBrand;
		btext.setValue(text);
		btext.setFont(font);
		btext.setColor(fontColor);
		btext.setShadow(true);
		return myBrand;
	}

    public String getLocalOptionDefault(String key) {
		// Only font size has a local default; color is left to the fallback passed in
		// getUpdatedBrand.
		if (key.equals(OPTION_FONT_SIZE)) {
			return "20";
		}
		return null;
	}

	/**
	 * Get the local options available
	 * 
	 * @return Collection the local option names
	 */
	public Collection getLocalOptionNames() {
		return getLocalOptionPreferences().keySet();
	}
	
	/**
	 * Holds the local option preferences
	 */
	private LinkedHashMap prefs = null;

	/**
	 * Get the local preferences
	 * 
	 * @return Map
	 */
	public Map getLocalOptionPreferences() {
		// Built once; LinkedHashMap keeps insertion order, so color is listed before size. Each
		// value is "type,label".
		if (prefs == null) {
			prefs = new LinkedHashMap();
			prefs.put(OPTION_FONT_COLOR, "Color,Color of clock");
			prefs.put(OPTION_FONT_SIZE, "Integer,Size of clock font");
		}
		return prefs;
	}
}
