/*
 * Supplies option values for a weather slideshow: an RSS ticker for a zipcode-based feed and a
 * fixed list of national map images, with local map images scraped from a web page and placed in
 * front of them. getOptionOverride returns values that win for a key, and getOptionDefault returns
 * fallbacks, passing unknown keys to the superclass. The scraped local list is fetched lazily and
 * kept in localImageUrls. init must call super.init before pushing the initial empty screen.
 */
package com.valrotia.david.tivo.multitasker.applications;

import com.valrotia.david.tivo.multitasker.MultiTaskerApplication;
import com.valrotia.david.tivo.multitasker.plugins.GenericBackgroundImage;
import com.valrotia.david.tivo.multitasker.plugins.RSSTicker;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.interfaces.IContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * A basic weather display app
 */
public class WeatherMultitaskerApp extends MultiTaskerApplication {
	// TODO: Remember to change these two identifiers to identify your application
	public static final String TITLE = "Multi Weather";
	public static final String URI = "multiweather";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valrotia.david.tivo.multitasker.MultiTaskerApplication#init(com.tivo.hme.interfaces.IContext)
	 */
	public void init(IContext context) throws Exception {
		super.init(context);
		initDisplays();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valrotia.david.tivo.multitasker.MultiTaskerApplication#getOptionOverride(java.lang.String)
	 */
	public String getOptionOverride(String key) {
		if (key.equals("TickerTape.class")) {
			// The ticker uses only the RSS ticker; its feed below is built from the "zipcode"
			// option.
			return RSSTicker.class.getName();
		} else if (key.equals("RSSTicker.feeds")) {
			return "http://rss.weather.com/weather/rss/local/" + getOption("zipcode", "87123");
		} else if (key.equals("BackgroundImage.class")) {
			return GenericBackgroundImage.class.getName();
		} else if (key.equals("GenericBackgroundImage.urls")) {
			String localImages = getLocalImageUrls();
			// A comma is added only when local urls exist, so the joined list never starts with an
			// empty entry.
			localImages = (localImages != null && localImages.length() > 0 ? localImages + "," : "");
			return localImages + "http://i.imwx.com/web/radar/us_radar_plus_usen.jpg," + "http://i.imwx.com/images/maps/current/acttemp_600x405.jpg,"
					+ "http://i.imwx.com/images/maps/forecast/amfcst_600x405.jpg," + "http://i.imwx.com/images/maps/forecast/midfcst_600x405.jpg,"
					+ "http://i.imwx.com/images/maps/forecast/pmfcst_600x405.jpg";
		} else if (key.equals("BackgroundImage.plane")) {
			return "normal";
		} else if (key.equals("BackgroundImage.on")) {
			return "true";
		} else if (key.equals("idle")) {
			return "backgroundimage";
		}
		// Returning null gives no override for this key.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valrotia.david.tivo.multitasker.MultiTaskerApplication#getOptionDefault(java.lang.String)
	 */
	public String getOptionDefault(String key) {
		if (key.equals("TickerTape.handleControlsNext") || key.equals("TickerTape.handleControlsPause")) {
			// tell the ticker tape to not handle the controls
			return "false";
		} else if (key.equals("TickerTape.height")) {
			// set the ticker tape height to 30
			return "30";
		} else if (key.equals("TickerTape.heading")) {
			// set the heading to 0
			return "0";
		} else if (key.equals("BackgroundImage.handleControls") || key.equals("BackgroundImage.handleControls.Pupd") || key.equals("BackgroundImage.handleControls.Next")
				|| key.equals("BackgroundImage.handleControls.Pause")) {
			return "true";
		} else if (key.equals("BackgroundImage.delay")) {
			return "30000";
		} else if (key.equals("BackgroundImage.transition")) {
			return "none";
		} else if (key.equals("BackgroundImage.transition.delay")) {
			return "0";
		} else if (key.equals("Audio.on")) {
			return "false";
		} else {
			return super.getOptionDefault(key);
		}
	}

	/**
	 * Holds the current local image urls
	 */
	private String localImageUrls = null;

	/**
	 * Gets the local image urls
	 * 
	 * @return String the urls
	 */
	private String getLocalImageUrls() {
		// null means not fetched yet. After an IOException the field becomes "", so the page is
		// not fetched again. If the page reads fine but has no map image, the field stays null and
		// the next call fetches the page again.
		if (localImageUrls == null) {
			try {
				String imgKey = "<IMG NAME=\"mapImg\" SRC=\"";
				String imgUrl = null;
				URL localMapPageUrl = new URL("http://www.weather.com/weather/map/" + getOption("zipcode", "87123"));
				InputStream pagestream = (InputStream) localMapPageUrl.getContent();
				BufferedReader sr = new BufferedReader(new InputStreamReader(pagestream));
				// Reads line by line and stops at the first line with the marker and a closing
				// quote after it. A marker without a closing quote on the same line is skipped.
				for (String line = sr.readLine(); line != null; line = sr.readLine()) {
					int keyIndex = line.indexOf(imgKey);
					if (keyIndex > -1) {
						int start = keyIndex + imgKey.length();
						int end = line.indexOf("\"", start);
						if (end > -1) {
							imgUrl = line.substring(start, end);
							break;
						}
					}
				}
				if (imgUrl != null) {
					String urls = "";
					// Takes the name between the last slash and the last dot, so
					// ".../maps/loc12.jpg" gives "loc12". That name picks the archive folder for
					// the looping frames.
					String filepart = imgUrl.substring(imgUrl.lastIndexOf("/") + 1, imgUrl.lastIndexOf("."));
					urls += imgUrl;
					// this puts links to each of the 5L.jpg's
					for (int i = 1; i <= 5; i++) {
						urls += ",";
						urls += "http://image.weather.com/looper/archive/" + filepart + "/" + i + "L.jpg";
					}
					localImageUrls = urls;
				}
			} catch (IOException e) {
				localImageUrls = "";
			}
		}
		return localImageUrls;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valrotia.david.tivo.multitasker.MultiTaskerApplication#handleKeyPress(int, long)
	 */
	public boolean handleKeyPress(int code, long rawcode) {
		if (code == KEY_LEFT) {
			// LEFT deactivates the app and consumes the key. All other keys go to the superclass.
			setActive(false);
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
