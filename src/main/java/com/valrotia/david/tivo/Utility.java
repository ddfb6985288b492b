package com.valrotia.david.tivo;

import com.tivo.hme.sdk.IHmeProtocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The Class Utility contains reusable utility methods.
 */
public class Utility implements IHmeProtocol {

	/**
	 * Cleans the text be removing tags and converting special characters to
	 * their displayable counterparts.
	 * 
	 * @param text
	 *            The input string.
	 * @return The cleaned text string.
	 */
	public static String cleanText(String text) {
		// Null input gives an empty string, so callers can always display the result.
		if (text == null)
			return "";

		// Lose the comments, then the remaining tags
		text = text.replaceAll("\\<!--.*?--\\\\>", "");
		// The match is non-greedy, so each tag is removed on its own; '.' does not match newlines,
		// so a tag split across lines is left in place.
		text = text.replaceAll("\\<.*?\\>", "");
		text = text.replaceAll("&lt;", "<");
		text = text.replaceAll("&gt;", ">");
		text = text.replaceAll("&quot;", "\"");
		// Ampersands are decoded last so that "&amp;lt;" becomes the literal "&lt;" rather than
		// being decoded twice into "<".
		text = text.replaceAll("&amp;", "&");

		// Strip really long text
		if (text.length() > 16384) {
			// The cut plus the three dots is exactly 16384 characters (16381 + 3), so capped text
			// never exceeds the limit.
			text = text.substring(0, 16381) + "...";
		}

		return text;
	}

	/**
	 * Checks if the url is a valid URL according to the MalformedURLException.
	 * 
	 * @param url
	 *            The url string.
	 * @return true, if successful.
	 */
	public static boolean validUrl(String url) {
		try {
			new URL(url);
		} catch (MalformedURLException murle) {
			return false;
		}
		return true;
	}
	
	/** Works out the image content type of a url from its extension, or else by connecting to it without following redirects */
	public static String getImageContentType(String fullUrl) {
		if (fullUrl == null) return null;

		String ret = null;
		int queryidx = fullUrl.indexOf('?');
		// The query is dropped before the extension check, so "a.png?x=1" is seen as ending in
		// ".png" and gives "image/png".
		if (queryidx < 0) queryidx = fullUrl.length();
		String url = fullUrl.substring(0, queryidx);
		// Short circuit - just use the extension
		if (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".gif") || url.endsWith(".png"))
			return "image/" + url.substring(url.lastIndexOf(".") + 1);
		
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(fullUrl).openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.connect();
			String connectionContentType = connection.getContentType();
			if (connectionContentType == null) return null;
			// Only these four types are returned; any other type, or a failed connection, gives
			// null.
			if (connectionContentType.equals("image/jpeg") || connectionContentType.equals("image/gif") || connectionContentType.equals("image/png") || connectionContentType.equals("image/jpg"))
				// Support only these image content types
				ret = connectionContentType;
		} catch (MalformedURLException muex) {
			// TODO Log
		} catch (IOException ioex) {
			// TODO Log
		}
		return ret;
	}

	/** Follows any redirects of a url by hand and returns the url they finally lead to */
	public static String handleRedirect(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.connect();
			int code = connection.getResponseCode();
			// Any non-3xx code, including errors, returns the url unchanged.
			if (code < 300 || code >= 400) {
				return url;
			} else {
				// Follow each redirect in turn
				String newUrl = null;
				// This honours the same "http.maxRedirects" system property as the JDK, defaulting
				// to 20 hops.
				int maxRedirects = Integer.getInteger("http.maxRedirects", 20).intValue();
				int redirects = 0;
				while (code >= 300 && code < 400) {
					if (++redirects > maxRedirects)
						throw new ProtocolException("Server redirected too many times (" + maxRedirects + ")");
					newUrl = connection.getHeaderField("Location");
					// The Location header is re-escaped before it is used, because a server may
					// send spaces or other raw characters in it.
					newUrl = fixPoorUrl(newUrl);
					connection = (HttpURLConnection)new URL(newUrl).openConnection();
					connection.setInstanceFollowRedirects(false);
					connection.connect();
					code = connection.getResponseCode();
				}
				// If the loop ran at all, newUrl holds the last Location that did not redirect
				// again.
				return newUrl == null ? url : newUrl;
			}
		} catch (MalformedURLException muex) {
			// TODO Log
		} catch (IOException ioex) {
			// TODO Log
		}
		return url;
	}
	
	/**
	 * Escapes the last path segment of a URL that may be only partially escaped, leaving the query untouched.
	 * 
	 * @param newUrl
	 */
	public static String fixPoorUrl(String newUrl) {
		int lastSlash = newUrl.lastIndexOf('/');
		// A slash at index 0 is skipped, so a url that is only "/name" is returned as is.
		if (lastSlash > 0) {
			int firstQ = newUrl.indexOf('?', lastSlash);
			if (firstQ < 0) firstQ = newUrl.length();
			try {
				// URLEncoder encodes a space as "+", which only means a space in a query, so it
				// becomes "%20" in the path: "my file.mp3" gives "my%20file.mp3". The query part
				// is appended unchanged.
				newUrl = newUrl.substring(0, lastSlash + 1) + URLEncoder.encode(newUrl.substring(lastSlash + 1, firstQ), "UTF-8").replaceAll("\\+", "%20").replaceAll("%25([0-9A-Fa-f]{2})", "%$1") + newUrl.substring(firstQ);
			} catch (UnsupportedEncodingException ueex) {
				// TODO Log
			}
		}
		return newUrl;
	}
	
	/**
	 * Given a possible streaming source, we need to be able to work out if the stream source is an actual stream source (contains just a stream) or is
	 * a list of streams. This may be done by reading the contents of the source file and working out what the type is. The list of possible sources is returned for processing.
	 * @param originalUrl
	 * @return
	 */
	public static List handleMultiStreamSource(String originalUrl) {
		List originalAsList = new ArrayList();
		originalAsList.add(originalUrl);
		// Only these playlist extensions are read as shoutcast property files; anything else is
		// tried as an RSS feed.
		if (originalUrl.endsWith(".pls") || originalUrl.endsWith(".m3u") || originalUrl.endsWith(".xpl")) {
			try {
				List streams = getShoutcastStreams(originalUrl);
				// Default to the original if we can't interpret this stuff
				return streams == null || streams.size() == 0 ? originalAsList : streams;
			} catch (IOException ioex) {
				// TODO Log the problem
			} catch (NumberFormatException nfex) {
				// TODO Log the problem
			}
		} else {
			// Try for an RSS feed
			List streams = getXmlStreams(originalUrl);
			// Default is to just return the original list as we can't interpret the stream
			return streams == null || streams.size() == 0 ? originalAsList : streams;
		}
		return originalAsList;
	}
	
	
	/** Give the URL of an XML resource, check to see if it's an RSS feed, and if so pull out the URLs of the items to stream.
	 * @param url
	 * @return
	 */
	private static List getXmlStreams(String url) {
		List streams = new ArrayList();
		try {
			URL parsedUrl = null;
			try {
				parsedUrl = new URL(url);
			} catch (MalformedURLException muex) {
				// TODO Log
				return streams;
			}
			
			// The resource is read only if its content type contains "xml", for example
			// "text/xml" or "application/rss+xml".
			String origContent = getUrlContent(parsedUrl, "xml");
			if (origContent == null) {
				// TODO Log
				return streams;
			}
			// Split on item elements instead of parsing the XML
			String []items = origContent.split("(?i)<item(\\s|>)");
			if (items.length <= 1) {
				// TODO Log - no components of interest
				return streams;
			}
			
			String enclosureKey = "<enclosure ";
			String enclosureKey2 = "<media:content ";
			for (int i = 1; i < items.length; i++) {
				String item = items[i];
				String lowerItem = item.toLowerCase();
				// Only the first enclosure of an item is used
				int enclosure = lowerItem.indexOf(enclosureKey);
				if (enclosure > -1) {
					// Adding 5 skips the length of url=" so that urlStart points at the first
					// character of the value.
					int urlStart = lowerItem.indexOf("url=\"", enclosure);
					if (urlStart < 0) continue;
					urlStart += 5;
					String encUrl = item.substring(urlStart, item.indexOf("\"", urlStart));
					if (validUrl(encUrl)) streams.add(encUrl);
					continue;
				}
				enclosure = lowerItem.indexOf(enclosureKey2);
				// Every media:content url in the item is collected, unlike enclosure, where only
				// the first is taken.
				while (enclosure > -1) {
					int urlStart = lowerItem.indexOf("url=\"", enclosure);
					if (urlStart < 0) break;
					urlStart += 5;
					int endUrl = item.indexOf("\"", urlStart);
					String encUrl = item.substring(urlStart, endUrl);
					if (validUrl(encUrl)) streams.add(encUrl);
					// The search resumes after the closing quote, so the same element is never
					// read twice.
					enclosure = lowerItem.indexOf(enclosureKey2, endUrl);
				}
			}
		} catch (IOException ioex) {
			// TODO Log
		}
		return streams;
	}
	
	public static String getUrlContent(URL contentUrl, String contentTypeSubstring) throws IOException {
		URLConnection connection = null;
		try {
			connection = contentUrl.openConnection();
			String connectionContentType = connection.getContentType();
			if (contentTypeSubstring != null) {
				if (connectionContentType == null || connectionContentType.toLowerCase().indexOf(contentTypeSubstring) < 0) {
					// TODO LOG
					return null;
				}
			}
		} catch (IOException ioex) {
			// TODO LOG
			return null;
		}
		
		BufferedReader contentStream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String origContent = "";
		String piece = contentStream.readLine();
		while (piece != null) {
			// readLine strips line terminators, so each line is rejoined with "\n".
			origContent += piece + "\n";
			piece = contentStream.readLine();
		}
		return origContent;
	}

	/**
	 * Reads a shoutcast stream file and returns a list of URLs to the sources.
	 * If the source is a playlist rather than an individual stream, the media
	 * list entries will be returned.
	 * 
	 * @param nextAudioStream
	 *            the url of the shoutcast stream file.
	 * @return the shoutcast streams.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */

	private static List getShoutcastStreams(String nextAudioStream) throws IOException {
		List result = new ArrayList();
		URL url = new URL(nextAudioStream);
		InputStream inputStream = (InputStream)url.getContent();
		Properties properties = new Properties();
		properties.load(inputStream);
		// Both key casings are tried. If neither key is present, parseInt receives null and throws
		// NumberFormatException, which is not an IOException.
		String numberOfEntriesString = (String)properties.get("numberofentries");
		if (numberOfEntriesString == null)
			numberOfEntriesString = (String)properties.get("NumberOfEntries");
		int numberOfEntries = Integer.parseInt(numberOfEntriesString);
		// Playlist entries are numbered from 1, as File1 to FileN. Missing or invalid entries are
		// skipped, so the list may be shorter than N.
		for (int i = 1; i <= numberOfEntries; i++) {
			String fileUrl = (String)properties.get("File" + i);
			if (fileUrl != null && validUrl(fileUrl)) result.add(fileUrl);
		}
		return result;
	}

}
