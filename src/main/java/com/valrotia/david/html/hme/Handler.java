/*
 * Supplies a URL stream handler whose openConnection returns null for every URL instead of opening
 * a connection.
 */
package com.valrotia.david.html.hme;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	@Override //dummy method
	protected URLConnection openConnection(URL u) throws IOException {
		return null;
	}
}
