package com.valrotia.david.html.hme;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

/**
 * One ad parsed from a line of the ads file. The static list is shared by all callers and reloaded
 * at most hourly.
 */
public class Advertisement {
	public String title; // ad title
	public String image; // ad image
	public String url; // ad link
	public String options; // URL options built from the options field
	public boolean isApp; // true when the priority field is a number
	public int appPriority; // app priority
	public String genre; // app genre
	public boolean hidden; // ad hidden

	private static Vector<Advertisement> ads = new Vector<Advertisement>(); // the
																			// Advertisements
	private static long adRefresh = 0; // Ads last loaded / refreshed timestamp

	// a line from the Ads file, tab delimited:
	// <Url> TAB <Title> TAB <Image> TAB <Options> TAB <app priority> TAB
	// <genre> TAB <hidden>
	// trailing fields may be omitted
	public Advertisement(String line) {
		// String.split drops trailing empty strings, so an empty last field counts as omitted.
		String[] fields = line.split("\t");
		if (fields.length > 0) {
			url = fields[0];
			if (fields.length > 1) {
				title = fields[1];
				if (fields.length > 2) {
					image = fields[2];
					if (fields.length > 3) {
						setOptions(fields[3]);
						if (fields.length > 4) {
							// isApp stays false unless a fifth field exists and parses as an int.
							// Only app ads go to getAppAds, and only non-apps are preferred by
							// getRandomAd.
							try {
								// parse the app priority
								appPriority = Integer.valueOf(Integer.parseInt(fields[4]));
								// if we get this far its a Priority...
								isApp = true;
							} catch (Exception omit) {
								// if we get here, its not a number
								isApp = false;
							}
							if (fields.length > 5) {
								genre = fields[5];
								// Boolean.valueOf is true only for "true" in any case. Anything
								// else means not hidden.
								if (fields.length > 6)
									hidden = Boolean.valueOf(fields[6]);
							}
						}
					}
				}
			}
		}
	}

	private void setOptions(String options) {
		WebBrowserOptions oo = new WebBrowserOptions(null);
		oo.loadOptions(options);
		this.options = oo.getURLOptions();
	}

	// App ads only
	// (1) title, (2) url, (3) image, (4) appPriority, (5) genre, (6) options, (7) hidden
	public static Vector<Object[]> getAppAds() {
		Vector<Object[]> result = new Vector<Object[]>();
		// Hold the lock across reload and iteration so a refresh can't clear the list mid-loop.
		synchronized (ads) {
			loadAds(ads);
			for (Advertisement ad : ads) {
				if (ad.isApp)
					try {
						result.add(getAdItem(ad));
					} catch (MalformedURLException e) {
						WebBrowserApp.debugOut("ad URL error: " + e.getMessage());
					}
			}
		}
		return result;
	}

	// (1) title, (2) url, (3) image, (4) appPriority, (5) genre, (6) options, (7) hidden
	private static Object[] getAdItem(Advertisement ad) throws MalformedURLException {
		// A slot stays null when its source field is empty. A bad url throws, and the caller drops
		// the whole item.
		Object[] item = new Object[7];
		if (ad.title != null && ad.title.length() > 0)
			item[0] = ad.title;
		if (ad.url != null && ad.url.length() > 0)
			item[1] = new URL(ad.url);
		if (ad.image != null && ad.image.length() > 0)
			item[2] = ad.image;
		if (ad.isApp)
			item[3] = new Integer(ad.appPriority);
		if (ad.genre != null && ad.genre.length() > 0)
			item[4] = ad.genre.trim();
		if (ad.options != null && ad.options.length() > 0)
			item[5] = ad.options;
		if (ad.hidden)
			item[6] = Boolean.valueOf(ad.hidden);
		return item;
	}

	// Ad as Object Array for display on Browser home page or, any
	// "advertisement" single page:
	// (1) title, (2) url, (3) image
	// detects / skips Apps
	public static Object[] getRandomAd() {
		// to return
		String title = WebBrowserApp.BROWSER_NAME + " suggested links";
		URL url = null;
		String image = null;
		// find one
		try {
			synchronized (ads) {
				//init/refresh
				loadAds(ads);
				if (ads.size() > 0) {
					Advertisement ad = null;
					// This allows at most 101 draws. If every draw hits an app, the last app drawn
					// is returned anyway.
					int tries = 100; //just in case, avoid infinite loop if all are apps
					do {
						int i = (int) Math.floor(Math.random() * ads.size());
						if (i < 0 || i >= ads.size())
							i = 0;
						ad = ads.get(i);
					} while (--tries >= 0 && ad.isApp);
					return getAdItem(ad);
				}
			}
		} catch (MalformedURLException e) {
			WebBrowserApp.debugOut("ad URL error: " + e.getMessage());
		}
		// couldn't
		try {
			// Reached when the list is empty or the chosen ad's URL is malformed.
			url = new URL("http://browser-links.example/enter-webz-links#main-content");
			title = "<" + title + " page>"; // built-in ad pointing to the suggested links page
		} catch (MalformedURLException omit) {
			title = "Have a Nice Day!";
		}
		return new Object[] { title, url, image };
	}

	// Loads the Ads from the file named by the "ads" system property
	// (default ads.txt); falls back to a link to the suggested links page
	// if the file couldn't be read
	private static void loadAds(Vector<Advertisement> ads) {
		long now = (new Date()).getTime();
		// Example: loaded at t, calls before t + 3,600,000 ms reuse the list. An empty list
		// reloads on every call.
		if (ads.size() > 0 && (now - adRefresh) < (60 * 60 * 1000)) {
			return; // refresh every hour (if needed)
		}
		// Stamped before reading, so with the fallback ad in place a failed read isn't retried for
		// an hour.
		adRefresh = now;
		ads.clear();
		String ads_file = System.getProperty("ads", "ads.txt");
		try {
			BufferedReader in = new BufferedReader(new FileReader(ads_file));
			String row = in.readLine();
			while (row != null) {
				// The "#" test runs before trimming, so an indented "#" line is parsed as an ad.
				if (!row.startsWith("#") && row.trim().length() != 0) {
					ads.add(new Advertisement(row));
					WebBrowserApp.debugOut("Load Ad: " + row);
				}
				row = in.readLine();
			}
			in.close();
			return;
		} catch (FileNotFoundException e) {
			WebBrowserApp.debugOut("load Ads " + ads_file + ": " + e.getMessage());
		} catch (IOException e) {
			WebBrowserApp.debugOut("load Ads " + ads_file + ": " + e.getMessage());
		}
		// Fallback, suggest the suggested links page if no Ads are loaded
		if (ads.size() == 0) {
			// Four fields: empty image, "false" as options, and no priority, so this ad is never
			// an app.
			ads.add(new Advertisement("http://browser-links.example/enter-webz-links#main-content" + "\t" + "["
					+ WebBrowserApp.BROWSER_NAME + " suggested links]" + "\t" + "" + "\t" + "false"));
		}
	}
}
