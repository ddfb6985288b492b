/*
 * Supplies background image URLs from a comma-separated option list, cycling through them or
 * picking at random under BackgroundImage.random. Entries that expand into several streams feed a
 * shared queue that is served before the list advances. init must run before getNextImage, because
 * it builds the list and the per-entry counters.
 */
package com.valrotia.david.tivo.multitasker.plugins;

import com.valrotia.david.tivo.multitasker.BackgroundImage;
import com.valrotia.david.tivo.multitasker.LocalOptionProvider;
import com.valrotia.david.tivo.multitasker.MultiTaskerApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GenericBackgroundImage implements BackgroundImage, LocalOptionProvider
{

	public static final String OPTION_URLS = "GenericBackgroundImage.urls";
	public static final String OPTION_PREVENT_DUPLICATES = "GenericBackgroundImage.preventDuplicates";
	private MultiTaskerApplication app;
	private List urls = new ArrayList();
	/**
	 * Per entry, the number of queued images its last expansion added; random picks spend one per
	 * queued serve.
	 */
	private int[] urlcount;
	private int index = 0;
	private ArrayList remainingStreams;
	
	public void init(MultiTaskerApplication app_)
	{
		this.app = app_;
		String urlList = app_.getOption(this.OPTION_URLS);
		urls.addAll(Arrays.asList(urlList.split(",")));
		urlcount = new int[urls.size()];
		Arrays.fill(urlcount, 0);
		remainingStreams = new ArrayList();
		
	}
	
	private boolean shuffle() {
		return app.getBooleanOption("BackgroundImage.random", Boolean.TRUE).booleanValue();
	}

	public String getNextImage() {
		if (urls.size() == 0) return null;
		boolean fromRemaining = (remainingStreams.size() > 0);
		int streamIndex;
		int before,after;
		String imageUri;
		if (shuffle()) {
			index = getRandom(urls.size());
			// An entry with credit left serves a random queued image instead of being fetched
			// again.
			fromRemaining = (urlcount[index] > 0) ? true : false;
			if (fromRemaining) {
				urlcount[index]--;
			}
		}
		if (fromRemaining) {
			streamIndex = 0;
			if (shuffle()) {
				streamIndex = getRandom(remainingStreams.size());
			}
			imageUri = (String) this.remainingStreams.remove(streamIndex);
		} else {
			imageUri = urls.get(index).toString().trim();
			before = remainingStreams.size();
			imageUri = handleStreamIssues(imageUri);
			after = remainingStreams.size();
			// Credits the entry with its queued images; index then wraps, so three entries run 0,
			// 1, 2, 0.
			urlcount[index] = after - before;
			index ++;
			index %= urls.size();
		}
		return imageUri;
	}

	/**
	 * Result lies in 0 to size-1; a rounded draw equal to size is lowered by one.
	 */
	private int getRandom(int size) {
		int result = (int)Math.round( Math.random() * size );
		if (result == size) {
			result--;
		} else if (result < 0) result = 0;
		return result;
	}

	/**
	 * After redirects, the first component is returned and the others are queued, without repeats
	 * when prevent-duplicates is on.
	 */
	private String handleStreamIssues(String nextImageStream) {
		nextImageStream = MultiTaskerApplication.handleRedirect(nextImageStream);
		List streams = MultiTaskerApplication.handleMultiStreamSource(nextImageStream);
		if (streams != null && streams.size() > 0 ) {
			boolean preventDuplicates = app.getBooleanOption(OPTION_PREVENT_DUPLICATES, Boolean.TRUE).booleanValue();
			String s1 = (String) streams.remove(0);
			if (preventDuplicates) {
				// Leading components already in the queue are skipped, stopping at the last
				// component.
				while (s1 != null && remainingStreams.contains(s1) && streams.size() > 0) {
					s1 = (String) streams.remove(0);
				}
				for (int i=0;i<streams.size();i++) {
					Object s2 = streams.get(i);
					if (! this.remainingStreams.contains(s2)) remainingStreams.add(s2);
				}
			} else {
				remainingStreams.addAll(streams);
			}
			if (!s1.equals(nextImageStream)) {
				s1 = MultiTaskerApplication.handleRedirect(s1);
				nextImageStream = s1;
			}
		}
		return nextImageStream;
	}
	
	public Collection getLocalOptionNames() {
		return this.getLocalOptionPreferences().keySet();
	}

	private LinkedHashMap prefs = null;
	/**
	 * Cached map of option key to a type token and a label separated by a comma.
	 */
	public Map getLocalOptionPreferences() {
		if (prefs == null) {
			prefs = new LinkedHashMap();
			prefs.put(OPTION_URLS, "Url+,Image URLs to display");
			prefs.put(OPTION_PREVENT_DUPLICATES, "Boolean+,Prevent repeats");
		}
		return prefs;
	}
	
	public String getLocalOptionDefault(String key) {
		if (key.equals(this.OPTION_PREVENT_DUPLICATES)) return "true";
		return null;
	}

}
