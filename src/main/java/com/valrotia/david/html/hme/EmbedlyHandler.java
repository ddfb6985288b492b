package com.valrotia.david.html.hme;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles Embedly embed links, taking the video link and poster image from their parameters.
 *
 */
public class EmbedlyHandler extends VideoSourceHandler {
	
	/**
	 * This matches URLs on an embedly.com or embed.ly host that carry a src= parameter.
	 */
	private static final Pattern embedlyPattern = Pattern.compile("[:/a-zA-Z0-9.-]*embed(ly\\.com|\\.ly).*?src=.*"); //$NON-NLS-1$
	/**
	 * Group 1 is the src value and group 2 the image value; both must be present or nothing
	 * matches.
	 */
	private static final Pattern embedlyDetailPattern = Pattern.compile(".*\\?.*src=([^&]+).*(?:image=([^&]+)).*"); //$NON-NLS-1$


	/**
	 * Create EmbedlyHandler
	 *
	 * @param app
	 */
	public EmbedlyHandler(WebBrowserApp app) {
		super(app);
	}

	@Override
	public boolean canHandle(URL url) {
		return isEmbedly(url);
	}

	@Override
	public boolean launchVideo(URL vidURL, URL postParams, boolean firstOnly) {
		// Embedly links are never launched directly; only the video and poster links taken from
		// them are used.
		return false;
	}

	@Override
	public boolean launchHasPage(URL url) {
		//launchVideo does nothing
		return false;
	}

	@Override
	public URL getVideoLink(URL url) {
		return getLink(url);
	}

	@Override
	public URL getPosterImage(URL url) {
		return getPoster(url);
	}

	/**
	 * Check if this is an Embedly URL
	 *
	 * @param myURL
	 * @return true if Embedly URL
	 */
	private static boolean isEmbedly(URL myURL) {
		if (myURL == null) return false;
		return embedlyPattern.matcher(myURL.toString()).matches();
	}

	/**
	 * @param url
	 * @return the link from the embedly data
	 */
	private static URL getLink(URL url) {
		return getDetail(url, 1);
	}

	/**
	 * @param url
	 * @return the image from the embedly data
	 */
	private static URL getPoster(URL url) {
		return getDetail(url, 2);
	}

	/**
	 * Get the nth detail from the embedly data
	 * 
	 * @param url
	 * @param detail - detail number
	 * @return the specified detail
	 */
	private static URL getDetail(URL url, int detail) {
		if (url == null) return null;
		Matcher m = embedlyDetailPattern.matcher(url.toString());
		// groupCount is always 2, so detail 1 or 2 depends only on the match.
		if (m.find() && m.groupCount() >= detail) {
			String search = m.group(detail);
			try {
				// Parameter values are URL-encoded, so they are decoded before building the URL; a
				// value that does not form a URL returns null.
				String ss = URLDecoder.decode(search, "UTF-8"); //$NON-NLS-1$
				return new URL(ss);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		WebBrowserApp.debugOut("EMBEDLY : groupCount=" + m.groupCount() + " " + url.getQuery()); //$NON-NLS-1$ //$NON-NLS-2$
		return null;
	}

}
