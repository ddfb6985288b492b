/*
 * Holds a proxied resource's original and referring URLs, headers, content type and a force flag,
 * and gives it a URI under 'webproxy/' that isStreamProxyUri later detects.
 */
package com.valrotia.david.html.hme;

import java.net.URL;
import java.util.List;
import java.util.Map;

public class WebProxy {
	// URLs
	public URL original = null;
	public URL referer = null;

	// Headers
	public Map<String,List<String>> headers = null;
	public String contentType = null;

	// FLAGS
	public boolean forceProxy = false;

	public static final String URI_PREFIX = "webproxy/";
	
	private String proxyUri = null;
	
	public WebProxy(URL url, URL referer, Map<String, List<String>> headers, String contentType, boolean forceProxy) {
		this.original = url;
		this.referer = referer;
		this.headers = headers;
		this.contentType = contentType;
		this.forceProxy = forceProxy;
		
		this.proxyUri = createProxyUri(url);
	}
	
	/**
	 * For path '/videos/clip.mp4' this gives 'webproxy/<random>/clip.mp4'; a path whose only slash
	 * is its first character keeps that slash.
	 */
	private String createProxyUri(URL url) {
		String path = url.getPath();
		// keep only the last path segment
		int pos = path.lastIndexOf("/");
		if ( pos > 0)
			path = path.substring(pos+1);
		return URI_PREFIX +String.valueOf(Math.random())+"/"+ path;
	}
	
	public String getProxyUri() {
		return proxyUri;
	}

	/**
	 * Matches the prefix anywhere in s, not only at its start.
	 */
	public static boolean isStreamProxyUri(String s) {
		return s.indexOf(URI_PREFIX) >= 0;
	}
}
