package com.valrotia.david.tivo.multitasker.applications;

import com.valrotia.david.tivo.multitasker.MultiTaskerApplication;
import com.valrotia.david.tivo.multitasker.plugins.GenericBackgroundImage;
import com.valrotia.david.tivo.multitasker.plugins.LocalStreamedBackgroundImage;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.interfaces.IContext;

/**
 * A sample multi-tasking slideshow application
 * <p>
 * Shows background images with a ticker tape and lets the user toggle random image order.
 * 
 */
public class SampleMultitaskerApp extends MultiTaskerApplication {
	// TODO: Remember to change these two identifiers to identify your application
	public static final String TITLE = "Multi SlideShow";
	public static final String URI = "multislideshow";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valrotia.david.tivo.multitasker.MultiTaskerApplication#init(com.tivo.hme.interfaces.IContext)
	 */
	public void init(IContext context) throws Exception {
		// Base initialization runs first, and only then is the first screen pushed.
		super.init(context);
		initDisplays();
	}

	/* (non-Javadoc)
	 * @see com.valrotia.david.tivo.multitasker.MultiTaskerApplication#getOptionOverride(java.lang.String)
	 */
	public String getOptionOverride(String key) {
		// Keys not matched here return null; defaults for the remaining keys come from
		// getOptionDefault below.
		if (key.equals("TickerTape.handleControlsNext") || key.equals("TickerTape.handleControlsPause")) {
			// tell the ticker tape to not handle the controls
			return "false";
		} else if (key.equals("BackgroundImage.plane")) {
			return "normal";
		} else if (key.equals("BackgroundImage.on")) {
			return "true";
		} else if (key.equals("BackgroundImage.handleControls") || key.equals("BackgroundImage.handleControls.Pupd")) {
			return "true";
		}
		return null;
	}
	
	/**
	 * Get whether or not the images should be used randomly
	 * 
	 * @return boolean Whether or not the images should be used randomly
	 */
	private boolean isRandomImages() {
		return randomImages;
	}

	/**
	 * Holds whether or not images should be random
	 */
	private boolean randomImages = true;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valrotia.david.tivo.multitasker.MultiTaskerApplication#getOptionDefault(java.lang.String)
	 */
	public String getOptionDefault(String key) {
		if (key.equals("TickerTape.class")) {
			// Several ticker classes, separated by commas in one string.
			return "com.valrotia.david.tivo.multitasker.AudioCaptionTicker,com.valrotia.david.tivo.multitasker.plugins.TivoTicker,com.valrotia.david.tivo.multitasker.BackgroundImageCaptionTicker";
		} else if (key.equals("idle")) {
			return "backgroundimage";
		} else if (key.equals("BackgroundImage.handleControls.Pause")) {
			return "true";
		} else if (key.equals("BackgroundImage.class")) {
			// Built from the class objects, so the option value stays in step if a class is
			// renamed.
			return GenericBackgroundImage.class.getName() + "," + LocalStreamedBackgroundImage.class.getName();
		} else if (key.equals("GenericBackgroundImage.urls")) {
			return "http://feedproxy.google.com/ICanHasCheezburger?format=xml";
		} else if (key.equals("BackgroundImage.random")) {
			// Read on every lookup, so the value follows the toggle in handleKeyPress: "true" or
			// "false".
			return String.valueOf(isRandomImages());
		}
		return super.getOptionDefault(key);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valrotia.david.tivo.multitasker.MultiTaskerApplication#handleKeyPress(int, long)
	 */
	public boolean handleKeyPress(int code, long rawcode) {
		// Keys handled here return true; every other key goes to the superclass.
		if (code == KEY_LEFT) {
			System.err.println("got KEY_LEFT: setActive(false)");
			setActive(false);
			System.err.println(" finished setActive(false)");
			return true;
		} else if (code == KEY_PLAY) {
			// toggle between random and ordered
			randomImages = !randomImages;
			// The sound tells the user which mode is now on: speedup for random, slowdown for
			// ordered.
			if (randomImages) {
				play("speedup3.snd");
			} else {
				play("slowdown1.snd");
			}
			return true;
		}
		return super.handleKeyPress(code, rawcode);
	}

	/**
	 * Set up the initial displays
	 */
	private void initDisplays() {
		BScreen sc = new BScreen(this);
		push(sc, 0);
	}
}
