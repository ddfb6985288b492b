/*
 * Shows a brand image in one view that is made once to fill its parent, advancing through a
 * comma-separated URL list each time getUpdatedBrand is called. It expands multi-stream URLs into
 * a shared queue, which is drained before the list moves on. It swaps the view's resource only
 * when the chosen URI changes. init must run first to load the list.
 */
package com.valrotia.david.tivo.multitasker.plugins;

import com.valrotia.david.tivo.multitasker.Brand;
import com.valrotia.david.tivo.multitasker.LocalOptionProvider;
import com.valrotia.david.tivo.multitasker.MultiTaskerApplication;
import com.tivo.hme.bananas.BView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GenericImageBrand implements Brand, LocalOptionProvider
{

	public static final String OPTION_URLS = "GenericImageBrand.urls";
	public static final String OPTION_PREVENT_DUPLICATES = "GenericBackgroundImage.preventDuplicates";
	private MultiTaskerApplication app;
	private List urls = new ArrayList();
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
		// Fixed to false, so every random branch below is skipped and entries are taken in list
		// order.
		return false;
	}


	private BView myBrand = null;
	
	private String lastUri = "";
	
	public BView getUpdatedBrand(BView brandParent) {
		if (myBrand == null) {
			// Created once on the first call with the parent's size; later calls reuse it even if
			// a different parent is passed.
			myBrand = new BView(brandParent, 0, 0, brandParent.getWidth(), brandParent.getHeight());
		}
		if (urls.size() == 0) return myBrand;

		// Queued streams from an earlier expansion are shown one per call before the next list
		// entry.
		boolean fromRemaining = (remainingStreams.size() > 0);
		int streamIndex;
		int before,after;
		String imageUri;
		if (shuffle()) {
			index = getRandom(urls.size());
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
			// Records how many streams the entry queued, then wraps the index, so two entries
			// alternate 0, 1, 0.
			urlcount[index] = after - before;
			index ++;
			index %= urls.size();
		}
		// An unchanged URI leaves the current resource in place, so a single-entry list never
		// reloads its image.
		if (!imageUri.equals(lastUri)) {
			lastUri = imageUri;
			if (myBrand.getResource()!= null) {
				// The old resource is removed before the new stream is attached, so only one image
				// resource is held at a time.
				myBrand.getResource().remove();
			}
			myBrand.setResource(app.createStream(imageUri),16404);
		}
		return myBrand;
	}
	


	private int getRandom(int size) {
		int result = (int)Math.round( Math.random() * size );
		if (result == size) {
			result--;
		} else if (result < 0) result = 0;
		return result;
	}


	/**
	 * Follows redirects, then returns the first component stream and queues the rest, skipping
	 * ones already queued when prevent-duplicates is on.
	 */
	private String handleStreamIssues(String nextImageStream) {
		nextImageStream = MultiTaskerApplication.handleRedirect(nextImageStream);
		List streams = MultiTaskerApplication.handleMultiStreamSource(nextImageStream);
		if (streams != null && streams.size() > 0 ) {
			boolean preventDuplicates = app.getBooleanOption(OPTION_PREVENT_DUPLICATES, Boolean.TRUE).booleanValue();
			String s1 = (String) streams.remove(0);
			if (preventDuplicates) {
				// Discards leading components that are already queued; this loop has no check on
				// how many components remain.
				while (s1 != null && remainingStreams.contains(s1)) {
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
	
	public String getLocalOptionDefault(String key) {
		// Only the URL list and prevent-duplicates have defaults; any other key yields null.
		if (key.equals(GenericImageBrand.OPTION_URLS)) return "http://127.0.0.1/images/tivodance.gif";
		if (key.equals(GenericImageBrand.OPTION_PREVENT_DUPLICATES)) return "true";
		return null;
	}


	public Collection getLocalOptionNames() {
		return this.getLocalOptionPreferences().keySet();
	}

	private LinkedHashMap prefs = null;
	public Map getLocalOptionPreferences() {
		if (prefs == null) {
			prefs = new LinkedHashMap();
			prefs.put(OPTION_URLS, "Url+,Images for Brand");
			prefs.put(OPTION_PREVENT_DUPLICATES, "Boolean,Prevent repeats for Brand");
		}
		return prefs;
	}
	

}
