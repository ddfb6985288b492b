/*
 * Recognizes Vimeo video links, turns a video page into a direct playback URL, and finds a poster
 * thumbnail through the Vimeo XML API. The same id regex drives all three paths: it decides
 * whether a link is handled, and its group 1 supplies the numeric clip id. launchVideo loads the
 * page through the browser's connection, pulls the timestamp and signature from it, and passes the
 * built URL to launchVideoContent as mp4. Poster lookup opens its own connection through
 * getRawText.
 */
package com.valrotia.david.html.hme;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VimeoHandler extends VideoSourceHandler {

	private final static Pattern vimeoVideoPattern = Pattern.compile( "[:/a-zA-Z0-9.-]*vimeo\\.com.*/(\\d\\d\\d\\d\\d\\d+).*" );
	private final static Pattern videoIdPattern = vimeoVideoPattern;
	/**
	 * DOTALL lets ".*" span the newlines of the XML reply so matches() can cover the whole
	 * document; the greedy prefix makes group 1 the last thumbnail element.
	 */
	private final static Pattern vimeoThumbnailSmallPattern = Pattern.compile( ".*<thumbnail_small>(.*)</thumbnail_small>.*" , Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

	private final static Pattern vimeoThumbnailLargePattern = Pattern.compile( ".*<thumbnail_large>(.*)</thumbnail_large>.*" , Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

	public VimeoHandler ( WebBrowserApp webBrowserApp ) {
		super ( webBrowserApp );
	}

	@Override
	public boolean canHandle( URL href ) {
		return isVimeoVideo( href );
	}

	@Override
	public URL getPosterImage( URL href ) {
		if (href == null) {
			return null;
		}
		return getPoster( href.toString() );
	}

	@Override
	public boolean launchHasPage( URL url ) {
		// Links on the player host are treated as having no page of their own; any other Vimeo
		// host reports one.
		return !url.getHost().toLowerCase().contains( "player.vimeo.com" );
	}

	@Override
	public boolean launchVideo( URL launch, URL url, boolean startPlaying ) {
		// getVideoURL returns null on any failure, and that null is passed on unchanged.
		return launchVideoContent( getVideoURL( launch, url, _web ) , url, getVideoMimeType(), startPlaying, null, null, null, 0 );
	}

	private static boolean isVimeoVideo( URL href ) {
		if (href == null) {
			return false;
		} else if (vimeoVideoPattern.matcher( href.toString() ).matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Works in steps, each returning null with a debug line on failure: read the clip id from the
	 * link, fetch the page text, require a Download link marker, then find the timestamp and
	 * signature and fill them into the play_redirect template.
	 */
	private static URL getVideoURL( URL href, URL page_url, WebBrowserApp browser ) {
		if (href == null) {
			return null;
		}
		String videoRequest = "http://player.vimeo.com/play_redirect?clip_id=%ID%&sig=%SIG%&time=%TIME%";
		String timeStr = "timestamp";
		String signatureStr = "signature";
		// Value pattern: optional quotes around a run with no quote or comma, then a comma; the
		// two keys must be adjacent with timestamp first.
		String str = "\\s*:\\s*" + "\"?" + "([^\",]+)" + "\"?" + "\\s*,\\s*";
		// Example: "\"timestamp\":12345,\"signature\":\"ab12\"" gives group 1 "12345" and group 2
		// "ab12".
		Pattern timestampPattern = Pattern.compile( Pattern.quote( "\"" + timeStr + "\"" ) + str + Pattern.quote( "\"" + signatureStr + "\"" ) + "\\s*:\\s*"
				+ "\"?" + "([^\",]+)" + "\"?" );

		Matcher idMatcher = videoIdPattern.matcher( href.toString() );
		String videoID = null;
		if (idMatcher.find() && idMatcher.groupCount() >= 1) {
			videoID = idMatcher.group( 1 );
		}

		if (videoID != null) {
			String raw_text = browser.connect.getRawText( href, page_url );
			if (raw_text != null) {
				boolean downloadOK = (raw_text.indexOf( "title=\"Download\"" ) >= 0);
				if (!downloadOK) {
					WebBrowserApp.debugOut( "VIMEO failed: no download link " + href );
					return null;
				}

				Matcher detailMatcher = timestampPattern.matcher( raw_text );
				if (detailMatcher.find() && detailMatcher.groupCount() >= 2) {
					String time = detailMatcher.group( 1 );
					String signature = detailMatcher.group( 2 );
					videoRequest = videoRequest.replace( "%ID%" , videoID );
					videoRequest = videoRequest.replace( "%TIME%" , time );
					videoRequest = videoRequest.replace( "%SIG%" , signature );
					// HD is requested only when the current display is wider than 640 pixels.
					if (browser.getCurrentResolution().getWidth() > 640) {
						videoRequest += "&quality=hd";
					}
					try {
						return new URL( videoRequest );
					} catch (MalformedURLException e) {
						WebBrowserApp.debugOut( "VIMEO : " + e );
						return null;
					}
				}
				// No return follows, so a missing timestamp or signature logs this line and then
				// the id failure line below as well.
				WebBrowserApp.debugOut( "VIMEO failed: detail groupCount=" + detailMatcher.groupCount() + " " + raw_text );
			}
		}
		WebBrowserApp.debugOut( "VIMEO failed: id groupCount=" + idMatcher.groupCount() + " " + videoID + " " + href );
		return null;
	}

	private static String getVideoMimeType() {
		return "video/mp4";
	}

	private static URL getPoster( String href ) {
		return getPosterSmall( href );
	}

	private static URL getPosterSmall( String href ) {
		return getPoster( href, vimeoThumbnailSmallPattern );
	}

	private static URL getPosterLarge( String href ) {
		return getPoster( href, vimeoThumbnailLargePattern );
	}

	/**
	 * Builds the API address from the clip id, reads the XML, and matches the whole text against
	 * the given thumbnail pattern. Any exception during the fetch, a blank thumbnail, or a bad
	 * thumbnail URL yields null.
	 */
	private static URL getPoster( String href, Pattern thumb_test ) {
		Matcher idMatcher = videoIdPattern.matcher( href );
		String vimeoThumbLarge = null;
		if (idMatcher.find() && idMatcher.groupCount() >= 1) {
			String id = idMatcher.group( 1 );
			String apiUrl = "http://vimeo.com/api/v2/video/" + id + ".xml";
			URL infoURL;
			try {
				infoURL = new URL( apiUrl );
				String raw_text = getRawText( infoURL );
				if (raw_text != null) {
					Matcher thumbnails = thumb_test.matcher( raw_text );
					if (thumbnails.matches()) {
						vimeoThumbLarge = thumbnails.group( 1 );
					}
				}
			} catch (Exception e) {
				return null;
			}
			if (vimeoThumbLarge == null || vimeoThumbLarge.trim().length() == 0) {
				return null;
			}
			try {
				// An absolute thumbnail URL is used as is; a relative one resolves against the API
				// URL.
				return new URL( infoURL , vimeoThumbLarge.trim() );
			} catch (MalformedURLException murle) {
				return null;
			}

		}
		return null;
	}

	/**
	 * Reads the response line by line and ends each line with "\n" whatever the original line
	 * ending. It decodes with the platform default charset and returns null after logging an
	 * IOException.
	 */
	private static String getRawText( URL url ) {

		try {
			InputStream stream = url.openConnection().getInputStream();
			BufferedReader rd = new BufferedReader( new InputStreamReader( stream ) );
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = rd.readLine()) != null) {
				sb.append( line ).append( "\n" );
			}
			stream.close();
			return sb.toString();
		} catch (IOException e) {
			WebBrowserApp.debugOut( "getRawText(" + url + "): " + e );
		}
		return null;
	}




}
