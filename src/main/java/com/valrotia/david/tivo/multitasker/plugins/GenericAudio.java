/*
 * Serves audio streams from a comma-separated URL list read from an option, and keeps the extra
 * streams of any URL that expands to several in one shared queue. init must run first to load the
 * list and size the per-URL counters. getNextAudioStream then serves a queued stream or takes the
 * next (or a random) list entry. It passes that entry through handleStreamIssues and records how
 * many streams the entry added to the queue.
 */
package com.valrotia.david.tivo.multitasker.plugins;

import com.valrotia.david.tivo.multitasker.Audio;
import com.valrotia.david.tivo.multitasker.LocalOptionProvider;
import com.valrotia.david.tivo.multitasker.MultiTaskerApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GenericAudio implements Audio, LocalOptionProvider
{

	public static final String OPTION_URLS = "GenericAudio.urls";
	public static final String OPTION_PREVENT_DUPLICATES = "GenericAudio.preventDuplicates";
	public static final String OPTION_FIRST_ONLY_WHEN_MULTIPLE = "GenericAudio.firstOnlyWhenMultiple";
	private MultiTaskerApplication app;
	private List urls = new ArrayList();
	/**
	 * Per list position, how many streams that entry's last expansion added to the queue; shuffle
	 * mode uses one up for each queued pick.
	 */
	private int[] urlcount;
	private int index = 0;
	private ArrayList remainingStreams;
	
	public void init(MultiTaskerApplication app_)
	{
		this.app = app_;
		String urlList = app_.getOption(this.OPTION_URLS);
		// Split on commas only; whitespace around an entry is trimmed when the entry is played.
		urls.addAll(Arrays.asList(urlList.split(",")));
		urlcount = new int[urls.size()];
		Arrays.fill(urlcount, 0);
		remainingStreams = new ArrayList();
		
	}
	

	private boolean shuffle() {
		return app.getBooleanOption("Audio.random", Boolean.TRUE).booleanValue();
	}


	public String getNextAudioStream() {
		if (urls.size() == 0) return null;
		// Without shuffle, queued streams are drained first, so an entry expanding to five streams
		// returns its first now and the other four on the next four calls.
		boolean fromRemaining = (remainingStreams.size() > 0);
		int streamIndex;
		int before,after;
		String audioUri;
		if (shuffle()) {
			index = getRandom(urls.size());
			// In shuffle mode a random entry with credit left costs one credit and yields a random
			// queued stream, which may belong to any entry since the queue is shared.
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
			audioUri = (String) this.remainingStreams.remove(streamIndex);
		} else {
			audioUri = urls.get(index).toString().trim();
			before = remainingStreams.size();
			audioUri = handleStreamIssues(audioUri);
			after = remainingStreams.size();
			// Credits the entry with what its expansion queued, e.g. queue size 2 before and 5
			// after gives 3.
			urlcount[index] = after - before;
			index ++;
			index %= urls.size();
		}
		return audioUri;
	}
	
	/**
	 * Yields 0 to size-1: rounding can reach size, which is pulled back one, e.g. size 4 and draw
	 * 0.9 give 3.6, rounded 4, returned 3.
	 */
	private int getRandom(int size) {
		int result = (int)Math.round( Math.random() * size );
		if (result == size) {
			result--;
		} else if (result < 0) result = 0;
		return result;
	}


	/**
	 * Resolves redirects and splits the URL into component streams; the first becomes the result
	 * and, unless firstOnly is set, the rest are queued. With no components the redirected URL is
	 * returned.
	 */
	private String handleStreamIssues(String nextAudioStream) {
		nextAudioStream = MultiTaskerApplication.handleRedirect(nextAudioStream);
		List streams = MultiTaskerApplication.handleMultiStreamSource(nextAudioStream);
		if (streams != null && streams.size() > 0 ) {
			boolean preventDuplicates = app.getBooleanOption(OPTION_PREVENT_DUPLICATES, Boolean.TRUE).booleanValue();
			boolean firstOnly = app.getBooleanOption(OPTION_FIRST_ONLY_WHEN_MULTIPLE, Boolean.TRUE).booleanValue();
			String s1 = (String) streams.remove(0);
			if (!firstOnly) {
			if (preventDuplicates) {
				// Skips leading streams already queued, but keeps the last one even if it is also
				// queued.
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
			}
			// A first stream that differs from the source URL has its own redirect resolved.
			if (!s1.equals(nextAudioStream)) {
				s1 = MultiTaskerApplication.handleRedirect(s1);
				nextAudioStream = s1;
			}
		}
		return nextAudioStream;
	}
	
	public Collection getLocalOptionNames() {
		return this.getLocalOptionPreferences().keySet();
	}

	private LinkedHashMap prefs = null;
	/**
	 * Built once; each value is a type token and a label joined by a comma, kept in insertion
	 * order.
	 */
	public Map getLocalOptionPreferences() {
		if (prefs == null) {
			prefs = new LinkedHashMap();
			prefs.put(OPTION_URLS, "Url+,Audio URLs to plan");
			prefs.put(OPTION_PREVENT_DUPLICATES, "Boolean,Prevent repeats");
			prefs.put(OPTION_FIRST_ONLY_WHEN_MULTIPLE, "Boolean,First Only for multi");
		}
		return prefs;
	}
	
	public String getLocalOptionDefault(String key) {
		if (key.equals(this.OPTION_PREVENT_DUPLICATES)) return "true";
		if (key.equals(this.OPTION_FIRST_ONLY_WHEN_MULTIPLE)) return "false";
		return null;
	}

}
