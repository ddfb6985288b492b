/*
 * Handles YouTube watch, v, embed and youtu.be links for the browser: canHandle tests a URL's
 * whole text against one pattern, and launching takes the video id from the URL's path and query
 * and hands a YouTube HME app URL to the browser app to play. Poster images are built from the
 * same id on the YouTube thumbnail host, and searches go to the same HME app through loadApp.
 */
package com.valrotia.david.html.hme;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeLauncher extends VideoSourceHandler {

	public YouTubeLauncher(WebBrowserApp app) {
		super(app);
	}

	private final static Pattern youtubeVideoPattern = Pattern.compile("[:/a-zA-Z0-9.-]*youtu(be\\.com/(watch|v/|embed/)|\\.be/).*");
	// group 3 holds the video id
	private final static Pattern videoIdPattern = Pattern.compile(".*(\\?|\\/|\\&)(?:v|embed|youtu\\.be)(\\=|\\/)([^&\\?]+).*");

	private static boolean isYouTubeVideo(URL url) {
		if (url == null)
			return false;
		Matcher match = youtubeVideoPattern.matcher(url.toString());
		return match.matches();
	}

	// open up videoId
	private static boolean launchVideo(URL url, WebBrowserApp app, boolean autoPlay) {
		if (url == null)
			return false;

		// getFile gives path plus query, so '/watch?v=abc12&t=5' matches with '?', 'v' and '='
		// before group 3 'abc12', which stops at the next '&' or '?'.
		Matcher match = videoIdPattern.matcher(url.getFile());

		if (match.find() && match.groupCount()>=3) {
			String videoId = match.group(3); //Sample: "K86eFHdB8Bw";
			try {
				URL hUrl = new URL(
						"hme://203.0.113.10:7288/youtube?jumpTo=VIDEO&videoid=" +videoId);
				// True once the play request is made; a malformed URL falls through to the debug
				// line and false.
				app.playStreamVideoApp(app.connect.getHmeURL(hUrl), app.getHmeMap(hUrl), autoPlay, url.toString());
				return true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

		}
		WebBrowserApp.debugOut("YOUTUBE : groupCount="+ match.groupCount() +" "+url.getQuery());
		return false;
	}

	private static boolean launchSearch(String searchTerm, WebBrowserApp app) {
		boolean rc = false;

		try {
			URL hUrl = new URL(
					"hme://203.0.113.10:7288/youtube?jumpTo=SEARCH&query="+ URLEncoder.encode(searchTerm,"UTF-8"));
			// The term is URL-encoded as UTF-8 so spaces and symbols survive in the query; any
			// caught exception leaves rc false.
			app.loadApp(hUrl);
			rc = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return rc;
	}

	private static URL getPoster(String url) {
		return getPosterSmall(url);
	}

	private static URL getPosterSmall(String url) {
		return getPoster(url,"default.jpg");
	}

	private static URL getPosterLarge(String url) {
		return getPoster(url,"0.jpg");
	}

	/**
	 * Any failure, including a null or malformed url, is caught and gives null, as does a URL with
	 * no video id.
	 */
	private static URL getPoster(String url, String type) {
		try {
			URL url2 = new URL(url);
			Matcher match = videoIdPattern.matcher(url2.getFile());

			if (match.find() && match.groupCount()>=3) {
				String videoId = match.group(3);
				return new URL("http://img.youtube.com/vi/"+videoId+"/"+type);
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean canHandle(URL url) {
		return isYouTubeVideo(url);
	}

	@Override
	public URL getPosterImage(URL url) {
		// A null url also ends in null, because getPoster(null) fails to build a URL.
		return (url==null)?getPoster(null) : getPoster(url.toString());
	}

	@Override
	public URL getVideoLink(URL url) {
		return url;
	}

	@Override
	public boolean launchVideo(URL url, URL referer, boolean autoPlay) {
		//TODO: Hardcoded YouTube HME app launch url
		return launchVideo(url, _web, autoPlay);
	}
	
	@Override
	public boolean launchHasPage( URL url ) {
		// Embed links report no page of their own; every other link reports one.
		return url.toString().toLowerCase().contains("youtube.com/embed") ? false : true;
	}
}
