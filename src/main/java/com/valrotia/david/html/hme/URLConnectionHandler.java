/*
 * Issues HTTP requests through jsoup and turns the application's URLs into the forms that callers
 * need. connect sets the timeout, user agent and languages used by every request. The GET, POST
 * and response methods switch off jsoup's redirect handling and pass each response through
 * followRedirects, which re-requests the Location target with the same referrer. Other helpers
 * resolve relative references, build proxied media URLs that carry the page URL and a saved
 * cookie, read raw text with a plain-connection fallback, and map an HME URL onto an entry in a
 * host's TiVoConnect listing.
 */
package com.valrotia.david.html.hme;

import com.valrotia.david.html.ProxyCoder;
import com.valrotia.david.tivo.V49IHmeProtocol;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.UnsupportedMimeTypeException;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class URLConnectionHandler implements V49IHmeProtocol {
	/**
	 * Fifteen seconds, in milliseconds, as jsoup's timeout expects.
	 */
	private static final int CONNECTION_TIMEOUT = 15 * 1000;
	static final String HTTP_HEADER_USER_AGENT = "User-Agent";
	static final String HTTP_HEADER_COOKIE = "Cookie";
	static final String HTTP_HEADER_SET_COOKIE = "Set-Cookie";
	static final String HTTP_HEADER_REFERER = "Referer";
	static final String HTTP_HEADER_LOCATION = "Location";
	static final String HTTP_HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";
	static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
	private WebBrowserApp wba;
	private ProxyCoder proxyHandler = new ProxyCoder(1024);
	/**
	 * Group 1 captures the trimmed text after "HTTP Error 301." or "HTTP Error 302.".
	 */
	public Pattern redirectErrorPattern = Pattern.compile("^HTTP Error 30[12]\\.\\s*(.+)\\s*$");

	public URLConnectionHandler(WebBrowserApp wba) {
		this.wba = wba;
	}

	/**
	 * Starts the hop count at 1, meaning the first response.
	 */
	public Connection.Response followRedirects(Connection.Response origData, String referrerUrl) throws IOException {
		return followRedirects(origData, 1, referrerUrl);
	}

	/**
	 * Only 301, 302 and 303 are followed, and each hop is re-sent as a GET that carries just what
	 * connect adds plus the referrer. A call with count n examines the nth response, so 15
	 * redirects are followed and a 16th throws. A missing or unresolvable Location returns the
	 * redirect response itself.
	 */
	public Connection.Response followRedirects(Connection.Response resp, int count, String referrerUrl) throws IOException {
		if (resp == null) {
			WebBrowserApp.debugOut("REDIRECT failure: null resp");
			return null;
		}
		boolean redirect = false;
		final int statusCode = resp.statusCode();
		if (statusCode != HttpURLConnection.HTTP_OK) {
			if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| statusCode == HttpURLConnection.HTTP_MOVED_PERM
					|| statusCode == HttpURLConnection.HTTP_SEE_OTHER)
				redirect = true;
		}

		if (redirect) {
			if (count > 15) {
				throw new IOException(MessageFormat.format(
						Messages.getString("WebBrowserApp.too_many_redirects_exception"), //$NON-NLS-1$
						resp.url(), resp.header(HTTP_HEADER_LOCATION))); 
			}
			WebBrowserApp.debugOut("REDIRECT " + count + " URL " + resp.url() + "-->" + resp.header(HTTP_HEADER_LOCATION));

			String redirectUrl = resp.header(HTTP_HEADER_LOCATION);
			if (redirectUrl == null) {
				WebBrowserApp.debugOut("REDIRECT failure: null");
				return resp;
			}
			URL redirectURL = getURL(resp.url(), redirectUrl);
			if (redirectURL == null) {
				WebBrowserApp.debugOut("REDIRECT failure: null URL");
				return resp;
			}
			// Redirects stay off so that every hop comes back through this method to be counted
			// and logged.
			Connection c = connect(redirectURL.toString()).followRedirects(false).method(Connection.Method.GET);
			if (c == null) {
				WebBrowserApp.debugOut("REDIRECT failure: null connection");
				return resp;
			}
			if (referrerUrl != null) {
				c.referrer(referrerUrl);
			}
			return followRedirects(c.execute(), ++count, referrerUrl);
		}
		return resp;
	}
	
	/**
	 * The audio and video variants below also use the image proxy URL.
	 */
	public String getFixedImageResourceSrc(String origImgSrc, URL url) {
		return getProxiedResourceSrc(origImgSrc, wba.getImageProxyURL(), url);
	}

	public String getFixedAudioResourceSrc(String origImgSrc, URL url) {
		return getProxiedResourceSrc(origImgSrc, wba.getImageProxyURL(), url);
	}
	
	public String getFixedVideoResourceSrc(String origImgSrc, URL url) {
		return getProxiedResourceSrc(origImgSrc, wba.getImageProxyURL(), url);
	}
	
	/**
	 * The proxy parameters are r, the encoded page URL, and c, the encoded cookie saved for the
	 * resolved resource. With a null page URL there is no r, and a relative src then fails to
	 * resolve, so no cookie is added either.
	 */
	private String getProxiedResourceSrc(String origImgSrc, String imageProxyURL, URL url) {
		ArrayList<String> params = new ArrayList<String>(2);
		if (url != null) {
			try {
				params.add("r=" + URLEncoder.encode(url.toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			} // should never happen
		}
		try {
			final URL imgURL = new URL(url, origImgSrc);
			wba.getBookmarks();
			String cookie = Bookmarks.getSavedCookie(imgURL);
			if (cookie != null && cookie.length() > 0) {
				params.add("c=" + URLEncoder.encode(cookie, "UTF-8"));
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// A result equal to the original src is logged as not proxied.
		String proxied = this.proxyHandler.getProxiedResourceSrc(origImgSrc, imageProxyURL, params);
		if (proxied != null && !proxied.equals(origImgSrc)) {
			WebBrowserApp.debugOut("PROXIED:" + proxied);
		} else {
			WebBrowserApp.debugOut("NO PROXY with " + origImgSrc);
		}
		return proxied;
	}

	/**
	 * Resolves src against url after trimming it and turning spaces into %20, so "img/a b.png" on
	 * a page in /dir/ becomes /dir/img/a%20b.png. If parsing fails, the cleaned src is returned as
	 * is.
	 */
	static String getSrc(URL url, String src) {
		if (src == null)
			return null;

		try {
			src = src.trim();
			// encode spaces so the URL can be parsed
			src = src.replaceAll(" ", "%20");
			URL newUrl = new URL(url, src);

			return newUrl.toString();
		} catch (MalformedURLException e) {
			WebBrowserApp.debugOut(e);
		}
		return src;
	}

	/**
	 * Same cleanup as getSrc, but returns null when the URL cannot be built.
	 */
	static URL getURL(URL url, String src) {
		if (src == null)
			return null;

		try {
			src = src.trim();
			src = src.replaceAll(" ", "%20");
			return new URL(url, src);
		} catch (MalformedURLException e) {
			WebBrowserApp.debugOut(e);
		}
		return null;
	}

	/**
	 * Pairs with a null value are left out. An IOException yields null, and a redirected POST ends
	 * at a GET response.
	 */
	public Connection.Response doPost(String urlString, String formName, ArrayList<String[]> params, URL referrer) {
		Connection c = connect(urlString).method(Connection.Method.POST);
		if (params != null) {
			for (String[] kv : params) {
				if (kv[1] == null) {
					WebBrowserApp.debugOut("Null value for " + kv[0]
							+ " not submitted");
					continue;
				}
				c.data(kv[0], kv[1]);
			}
		}
		String referrerString = referrer == null ? null : referrer.toString();
		if (referrerString != null) {
			c.referrer(referrerString);
		}
		WebBrowserApp.debugOut("POST:" + urlString + "?" + params);
		try {
			c.followRedirects(false);
			return followRedirects(c.execute(), referrerString);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * With HTTP errors ignored, 3xx, 404 and other responses come back with their bodies instead
	 * of throwing, which followRedirects relies on.
	 */
	Connection connect(String urlString) {
		return Jsoup.connect(urlString)
			.timeout(CONNECTION_TIMEOUT)
			.ignoreHttpErrors(true) // 404 etc pages, we need the raw data
			.userAgent(this.wba.getUserAgent())
			.header("Accept-Language", this.wba.getConnectionLanguages());

	}

	/**
	 * Leaves content-type checking on, so jsoup rejects non-text responses.
	 */
	public Connection.Response getResponse(URL url, URL referrer) throws IOException {
		return getResponse(url, referrer, false);
	}

	public Connection.Response getResponse(URL url, URL referrer, boolean ignoreContentType) throws IOException {
		Connection c = connect(url.toString());
		String urlPath = url.getPath();
		// Only the exact path /TiVoConnect gets the device ID and software version headers.
		if (urlPath.equals("/TiVoConnect")) {
			WebBrowserApp.debugOut("/TiVoConnect: passing tivoID and tivoVersion in HTTP headers");
			c.header("TiVo_TCD_ID", wba.tivoID);
			c.header("TiVo_SW_VER", wba.tivoVersion);
		}
		c.ignoreContentType(ignoreContentType);
		String referrerString = referrer == null ? null : referrer.toString();
		if (referrer != null) {
			c.referrer(referrerString);
		}
		c.followRedirects(false);
		return followRedirects(c.execute(), referrerString);
	}
	
	/**
	 * Like doPost, but jsoup sends the data pairs in the query string.
	 */
	public Connection.Response doGet(String urlString, String formName, ArrayList<String[]> params, URL referrer) {
		Connection c = connect(urlString).method(Connection.Method.GET);
		if (params != null) {
			for (String[] kv : params) {
				if (kv[1] == null) {
					WebBrowserApp.debugOut("Null value for " + kv[0]
							+ " not submitted");
					continue;
				}
				c.data(kv[0], kv[1]);
			}
		}
		String referrerString = referrer == null ? null : referrer.toString();
		if (referrerString != null) {
			c.referrer(referrerString);
		}
		WebBrowserApp.debugOut("GET:" + urlString + "?" + params);
		try {
			c.followRedirects(false);
			return followRedirects(c.execute(), referrerString);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses the JDK's file-name map and falls back to a case-insensitive check for .mp4 and .mp3;
	 * anything else returns null.
	 */
	static String guessContentType(URL url) {
		String contentType = HttpURLConnection.guessContentTypeFromName(url
				.getPath());
		if (contentType == null && url.getPath() != null) {
			if (url.getPath().toLowerCase().endsWith(".mp4")) {
				contentType = "video/mp4";
			} else if (url.getPath().toLowerCase().endsWith(".mp3")) {
				contentType = "audio/mpeg";
			}
		}
		return contentType;
	}

	/**
	 * Returns the URL where the redirect chain ends. When jsoup rejects a non-text response, the
	 * URL it reports is fetched again with jsoup's own redirect following turned on. If that is
	 * also rejected, the reported URL is returned. Other failures return the last URL known.
	 */
	public URL resolveRedirects(URL url, URL referrer) {
		boolean followRedirects = true;
		if (followRedirects) {
			try {
				String referrerString = referrer == null ? null : referrer.toString();
				Connection c = connect(url.toString()).followRedirects(false);
				if (referrerString != null) {
					c.referrer(referrerString);
				}
				return followRedirects(c.execute(), referrerString).url();
			} catch (UnsupportedMimeTypeException e) {
				WebBrowserApp.debugOut("REDIRECT got mimetype exception: " + e);
				URL redirectURL = getURL(url, e.getUrl());
				try {
					String referrerString = referrer == null ? null : referrer.toString();
					Connection c =  connect(redirectURL.toString()).followRedirects(true);
					if (referrerString != null) {
						c.referrer(referrerString);
					}
					Connection.Response r = followRedirects(c.execute(), referrerString);
					WebBrowserApp.debugOut("REDIRECT extra MIME step: " + redirectURL + " TO " + r.url());
					return r.url();
				} catch (UnsupportedMimeTypeException e2) {
					try {
						return new URL(e2.getUrl());
					} catch (MalformedURLException mue) {
						WebBrowserApp.debugOut("resolving redirects failed. " + e2);
						return redirectURL;
					}
				} catch (IOException ioe) {
					WebBrowserApp.debugOut("resolving redirects failed. " + e);
					return redirectURL;
				}
			} catch (IOException e) {
				WebBrowserApp.debugOut("resolving redirects failed. " + e);
				return url;
			}
		} else {
			return url;
		}
	}
		
	/**
	 * The jsoup path ignores content type and returns bodies even for error statuses; any
	 * exception drops to a plain URLConnection.
	 */
	public String getRawText(URL url, URL referrer) {
		try {
			Connection.Response resp = getResponse(url, referrer, true);
			return resp.body();
		} catch (Exception e) {
			// try it without jsoup
		}
		try {
			InputStream is = url.openConnection().getInputStream();
			// Lines are decoded with the platform's default charset and rejoined with "\n", which
			// adds a trailing newline even when the source had none.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuffer data = new StringBuffer();
			String nextLine = reader.readLine();
			while (nextLine != null) {
				data.append(nextLine).append("\n");
				nextLine = reader.readLine();
			}
			is.close();
			return data.toString();
		} catch (IOException e) {
			WebBrowserApp.debugOut("getRawText("+url+"): "+e);
			return null;
		}
	}

	public String getRawText(URL url) {
		return getRawText(url, null);
	}
	
	/**
	 * Resolves the host to an address and asks that host for its root TiVoConnect container over
	 * plain http on the default port. The first item whose content URL path starts with the given
	 * URL's path becomes the launch URL. Without a match, the given URL is used with its scheme
	 * swapped to http. Any failure is logged and does not stop the result from being built.
	 */
	public String getHmeURL(URL url) {
		WebBrowserApp app = this.wba;
		if (url == null) {
			return null;
		}
		
		String bestMatchInitiatorURL = null;
		// fetch database
		int items=-1;
		try {
			String host = url.getHost();
			try {
				InetAddress iaddr = InetAddress.getByName(host);
				host=iaddr.getHostAddress();
			} catch (UnknownHostException he) {
				// use host
				app.log("hmeLaunchWarning", new String[] { url.toString(), he.toString() } );
			}
			String tivoConnectURL = "http://" + host + "/TiVoConnect?Command=QueryContainer&Container=%2F&DoGenres=1";
			
			Connection conn = connect(tivoConnectURL);
			String localTivoID = app.tivoID;
			String localTivoVersion = app.tivoVersion;
			WebBrowserApp.debugOut("app with tivo headers:"+localTivoID+":"+localTivoVersion);
			if (localTivoID != null) {
				conn.header("TiVo_TCD_ID", localTivoID);
			}
			if (localTivoVersion != null) {
				conn.header("TiVo_SW_VER", localTivoVersion);
			}
			
			Document doc = conn.get();
            // save a copy of the listing for debugging
            if (WebBrowserApp.getDebugLevel()>0) {
            	try {
            		String xmlFilePath = "/root/.tivo/"+app.tivoID+"-"+host+"-TiVoConnect.xml";
            		FileWriter fstream = new FileWriter(xmlFilePath);
            		BufferedWriter out = new BufferedWriter(fstream);
            		out.write(doc.outerHtml());
            		out.close();
            	} catch (Throwable err) {
            		// ignore write failures
            	}
            }
			
			Elements items2 = doc.select("tivocontainer item");

			items = items2.size();
			for (Element item : items2) {
				boolean hidden = false;
				if (item.select("details hidden").size()>0) {
					hidden = true;
				}

				String title = item.select("details title").text();
				String guid = item.select("details uuid").text();
				String order = item.select("details x-tivo-topleveldisplayorderhint").text();
				String itemUrl = item.select("links content url").text();
				String customIconUrl = item.select("links customicon url").text();
				
				if (itemUrl != null && itemUrl.trim().length()>0)
				try {
					URL tivoURL = new URL(itemUrl);
					// An empty path never matches. A path of /app matches an item at /app/index,
					// and later matches are only logged.
					if (url.getPath().trim().length()>0 && tivoURL.getPath().startsWith(url.getPath()) ) {
						// the first match wins
						WebBrowserApp.debugOut("matched "+url.getPath());
						if (bestMatchInitiatorURL == null) {
							bestMatchInitiatorURL = itemUrl;
						} else {
							app.log("hmeLaunchWarning", new String[] { itemUrl, "using " + bestMatchInitiatorURL + ", but also matched " + itemUrl } );
						}
					}
				} catch (MalformedURLException e) {
					app.log("hmeLaunchWarning", new String[] { itemUrl, e.toString() } );
				}
			}
		} catch (IOException e) {
			app.log("hmeLaunchWarning", new String[] { url.toString(), e.toString() + " ITEMS:" + items } );
		}
		// swap in http:// for tivo://
		String newURLString = "http" + url.toString().substring(url.getProtocol().length());
		// Keeps the original URL if the http form cannot be parsed.
		URL newURL = url;
		try {
			newURL = new URL(newURLString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			app.log("hmeLaunchWarning", new String[] { url.toString(), e.toString() + " ITEMS:" + items } );
		}
		if (bestMatchInitiatorURL == null) {
			// fall back to the http:// form of the URL
			bestMatchInitiatorURL = newURL.toString();
			app.log("hmeLaunchWarning", new String[] { url.toString(), "no TiVoConnect match found, using " + bestMatchInitiatorURL + " ITEMS:" + items } );
		} else {
			// The listing URL lacks the caller's query, so it is appended here; the fallback keeps
			// the query already because it is built from the full URL.
			if (url.getQuery() != null) {
				bestMatchInitiatorURL = bestMatchInitiatorURL + "?" + url.getQuery();
			}
		}
		try {
			// Resolves a relative listing URL against the http form, while absolute ones pass
			// through unchanged.
			bestMatchInitiatorURL = getSrc(newURL, bestMatchInitiatorURL);
		} catch (Exception e) { // don't crash
			e.printStackTrace();
			app.log("hmeLaunchWarning", new String[] { bestMatchInitiatorURL.toString(), e.toString() + " ITEMS:" + items } );
		}
		return bestMatchInitiatorURL;
	}
	

}
