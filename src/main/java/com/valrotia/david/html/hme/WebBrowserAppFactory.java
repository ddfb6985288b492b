/*
 * Creates WebBrowserApp instances and configures them from the factory's init arguments: the first
 * argument is the start URL and the second is the title. Each factory takes a sequence number from
 * a shared static counter and splices it into its app name, so several instances get distinct
 * names. For stream proxy URIs, getStream opens a URL connection and wraps it in URLStream, which
 * counts down the remaining bytes. All other stream requests go to the superclass.
 */
package com.valrotia.david.html.hme;

import com.valrotia.david.tivo.V49BApplicationFactory;
import com.tivo.hme.interfaces.IApplication;
import com.tivo.hme.interfaces.IArgumentList;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.interfaces.IHttpRequest;
import com.tivo.hme.sdk.io.FastInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class WebBrowserAppFactory extends V49BApplicationFactory {
	private String startURL;
	private String startTitle;
	/**
	 * Sequence number from init; the first factory gets 0 and keeps the unchanged app name.
	 */
	private int count;

	private static int urlCount = 0;

	public WebBrowserAppFactory() {
		super();
	}

	/**
	 * Sets the start URL from the init args on the new app, if it is not already set.
	 */
	@Override
	public IApplication createApplication( IContext context ) throws IOException {
		IApplication app = super.createApplication( context );
		// The superclass must build a WebBrowserApp here, or the cast throws ClassCastException.
		WebBrowserApp wb = (WebBrowserApp) app;
		if (wb.startURL == null) {
			wb.startURL = startURL;
		}
		return app;
	}

	// Serves stream proxy URIs through a URL connection
	@Override
	public InputStream getStream( String proxy ) throws IOException {
		synchronized (lock) {
			if (WebProxy.isStreamProxyUri( proxy )) {
				WebProxy pe = getProxy( proxy );
				String uri = pe.getProxyUri();
				// The proxy's URI is resolved against this factory's asset URI, so relative proxy
				// paths work.
				URL url = URLConnectionHandler.getURL( getAssetURI() , uri );
				URLConnection conn = url.openConnection();
				if (pe.headers != null) {
				}
				if (pe.referer != null) {
					conn.addRequestProperty( "Referer" , pe.referer.toString() );
				}
				return new URLStream( conn.getInputStream() , conn.getContentLength() );
			} else {
				return super.getStream( proxy );
			}
		}
	}

	public WebProxy createProxy( URL url, URL referer, Map<String, List<String>> headers, String mime, boolean cacheStream ) {
		return new WebProxy( url , referer , headers , mime , cacheStream );
	}

	private WebProxy getProxy( String proxy ) {
		return null;
	}

	protected void init( IArgumentList args ) {
		// each factory instance gets its own number
		synchronized (WebBrowserAppFactory.class) {
			count = urlCount;
			urlCount++;
		}
		// Arguments are consumed in order, start URL then title; a missing argument leaves its
		// field null, and getAppTitle then falls back to the superclass title.
		if (args.getRemainingCount() > 0) {
			startURL = args.shift();
		}
		if (args.getRemainingCount() > 0) {
			startTitle = args.shift();
		}
	}

	@Override
	public String getAppTitle() {
		return (startTitle != null) ? startTitle : super.getAppTitle();
	}

	@Override
	public String getAppName() {
		String appName = super.getAppName();
		if (count == 0) {
			return appName;
		}
		// Replaces the last character with the number: with "browser/" and count 2 the result is
		// "browser2/".
		return appName.substring( 0 , appName.length() - 1 ) + count + "/";
	}

	@Override
	protected void addHeaders( IHttpRequest r, String to ) throws IOException {
		super.addHeaders( r , to );
	}

	@Override
	protected void close() {
		super.close();
	}

	static class URLStream extends FastInputStream {
		long length;

		URLStream( InputStream in, long contentLength ) {
			super( in , 4380 );
			// content length could very well be 0 or -1
			length = contentLength;
		}

		@Override
		public int available() {
			// Reports the declared bytes still unread, not what can be read without blocking.
			return (int) length;
		}

		@Override
		public int read() throws IOException {
			synchronized (lock) {
				length--;
				return in.read();
			}
		}

		@Override
		public int read( byte b[], int off, int len ) throws IOException {
			synchronized (lock) {
				int l = super.read( b , off , len );
				// Only positive counts are subtracted, so the -1 returned at end of stream leaves
				// the count unchanged.
				if (l > 0) {
					length -= l;
				}
				return l;
			}
		}

		@Override
		public long skip( long n ) throws IOException {
			synchronized (lock) {
				long l = super.skip( n );
				if (l > 0) {
					length -= l;
				}
				return l;
			}
		}
	}

}
