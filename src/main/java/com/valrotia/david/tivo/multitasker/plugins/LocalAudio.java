/*
 * Plays local mp3 and mpg files and reports the one playing as ticker text. The first init walks
 * the configured folder under the application's local root and fills a static path list that all
 * instances share. getNextAudioStream turns the current path into a URL-encoded "local/" URL under
 * the application's base URI and returns the factory's short mapping of it. It keeps the full URL
 * so getNextContent can build a label from the file name and its folders.
 */
package com.valrotia.david.tivo.multitasker.plugins;

import com.valrotia.david.tivo.multitasker.Audio;
import com.valrotia.david.tivo.multitasker.LocalOptionProvider;
import com.valrotia.david.tivo.multitasker.MultiTaskerApplication;
import com.valrotia.david.tivo.multitasker.MultiTaskerApplicationFactory;
import com.valrotia.david.tivo.multitasker.TickerTape;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalAudio implements Audio, TickerTape, LocalOptionProvider
{
	private static final int MAX_LIST_SIZE = 1024;
	private MultiTaskerApplication app;
	/**
	 * Static, so it is scanned once per class load and shared by all instances; each instance
	 * keeps its own index.
	 */
	private static List list = new ArrayList();
	private int index = 0;
	public static final String OPTION_LOCAL_MUSIC_FOLDER = "localMusicFolder";
	private String currentFullStreamUrl = null;
	
	public void init(MultiTaskerApplication app_)
	{
		this.app = app_;
		// Only an empty list triggers a scan, so changing the folder option later has no effect on
		// the list.
		if (list.size() == 0) {
			this.find(this.getMusicFolder());
		}
		if (shuffle()) {
			index = getShuffleIndex();
		}
	}
	
	public String getNextAudioStream() {
		if (list.size() == 0) return null;
		// Returns the current entry and then moves on: sequential order wraps to 0, and random
		// mode jumps anywhere, including to the same entry.
		String nextUrl = (String) list.get(index);
		if (shuffle()) {
			index = getShuffleIndex();
		} else {
			index ++;
			if (index >= list.size()) index = 0;
		}
		// The relative path is URL-encoded as one value, so its slashes and spaces are escaped
		// into the single segment after "local/".
		String streamUrl = app.getContext().getBaseURI().toString() + "local/" + URLEncoder.encode(nextUrl, StandardCharsets.UTF_8);
		// Kept unshortened because getNextContent parses folder names out of it.
		currentFullStreamUrl = streamUrl;
		streamUrl = ((MultiTaskerApplicationFactory)app.getFactory()).getShortMappedUri(streamUrl);
		return streamUrl;
	}
	
	private boolean shuffle() {
		return app.getBooleanOption("Audio.random", Boolean.TRUE).booleanValue();
	}



	private String getMusicFolder() {
		return app.getOption(OPTION_LOCAL_MUSIC_FOLDER, getLocalOptionDefault(OPTION_LOCAL_MUSIC_FOLDER));
	}


	private int getShuffleIndex() {
		double rand = Math.random();
		// floor of a draw in [0,1) times size gives 0 to size-1, e.g. size 10 and 0.97 give 9.
		return (int) Math.floor(rand * list.size());
	}


	/**
	 * Recurses depth-first through sorted names, collecting files ending in .mp3 or .mpg,
	 * case-insensitive, until MAX_LIST_SIZE paths are held.
	 */
	void find(String path)
	{
		if (this.list.size() > MAX_LIST_SIZE) return;
		java.io.File file = new java.io.File(app.getLocalRoot(), path);
		if (file.isDirectory()) {
			if (path.length() > 0 && !path.endsWith("/")) {
				path = path + "/";
			}
			String[] list = file.list();
			if (list == null) return;
			java.util.Arrays.sort(list);
			for (int i = 0; i < list.length && this.list.size() < MAX_LIST_SIZE; ++i) {
				find(path + list[i]);
			}
		} else if ((path.toLowerCase().endsWith(".mp3")) || (path.toLowerCase().endsWith(".mpg"))) {
			list.add(path);
		}
	}
	
	/* (non-Javadoc)
	 * @see TickerTape#getNextContent()
	 */
	public TickerTapeSegment getNextContent()
	{
		String currentAudio = this.currentFullStreamUrl;
		if (currentAudio == null) return null;
		try {
			// Undoes the encoding so the path's slashes are back, letting the slash searches below
			// find folders.
			currentAudio = URLDecoder.decode(currentAudio, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
		String group = "Playing:";
		String content = null;
		// Local file: e.g. ".../local/Artist/Album/01 Song.mp3" gives content " Song" padded to 21
		// characters and group "Playing: (Artist/Album)".
		if (currentAudio.indexOf("/local/") > -1) {
			int lastSlash = currentAudio.lastIndexOf("/");
			content = currentAudio.substring(lastSlash +1);
			content = cleanContent(content);
			// Short names get a leading space and trailing spaces to 20 characters before the
			// leading space, e.g. "Song" gets 16 spaces.
			if (content.length() < 20) {
				String spaces20 = "                    ";
				String pad = spaces20.substring(content.length());
				content = " " + content + pad;
			}
			int lastSlash2 = currentAudio.lastIndexOf("/", lastSlash -1 );
			// With too few slashes, each search falls back to the previous slash, so the group
			// holds fewer folder names.
			if (lastSlash2 < 0) lastSlash2 = lastSlash;
			int preGroupSlash = currentAudio.lastIndexOf("/", lastSlash2 -1 );
			if (preGroupSlash < 0) preGroupSlash = lastSlash2;
			group += " (" + currentAudio.substring(preGroupSlash +1, lastSlash) + ")"; 
			return new TickerTapeSegmentDefault(group, content, null, false);
		}
		int lastSlash = currentAudio.lastIndexOf("/");
		content = currentAudio.substring(lastSlash +1);
		content = cleanContent(content);
		// Otherwise the group is the host part between "//" and the next slash.
		int afterProtocol = currentAudio.indexOf("//") + 2;
		group += " (" + currentAudio.substring(afterProtocol, currentAudio.indexOf("/", afterProtocol)) + ")";
		return new TickerTapeSegmentDefault(group, content, null, false);
	}

	/**
	 * Drops a dot plus three-character extension, then a leading two-digit track number and one
	 * whitespace character, e.g. "07 Intro.mp3" becomes "Intro".
	 */
	private String cleanContent(String content) {
		if (content.matches(".*\\.\\w\\w\\w$")) {
			content = content.substring(0,content.length() - 4);
		}
		if (content.matches("^\\d\\d\\s.*")) {
			content = content.substring(3);
		}
		return content;
	}
	
	public Collection getLocalOptionNames() {
		return this.getLocalOptionPreferences().keySet();
	}

	private LinkedHashMap prefs = null;
	public Map getLocalOptionPreferences() {
		if (prefs == null) {
			prefs = new LinkedHashMap();
			prefs.put(OPTION_LOCAL_MUSIC_FOLDER, "Folder,File Folder containing mp3 files");
		}
		return prefs;
	}
	
	public String getLocalOptionDefault(String key) {
		if (key.equals(this.OPTION_LOCAL_MUSIC_FOLDER)) return "My Documents/My Music";
		return null;
	}

}
