package com.valrotia.david.html.hme;

import com.tivo.hme.bananas.BView;

// audio variant of VideoWatcher that only shows the first line of text
public class AudioWatcher extends VideoWatcher {

	public AudioWatcher(BView sp, BView streamTarget, String source) {
		super(sp, streamTarget, source);
	}

	/**
	 * The second line is always discarded, so only the first line shows.
	 */
	protected void setText(String first, String second) {
		super.setText(first, null);
	}
	
}
