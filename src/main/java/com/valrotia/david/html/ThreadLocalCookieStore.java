package com.valrotia.david.html;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * A cookie store that keeps one jar per thread, so the pages fetched for one TiVo connection
 * never see the cookies of another. A thread started by a connection's thread shares its jar.
 */
public class ThreadLocalCookieStore implements CookieStore {

	private final InheritableThreadLocal<CookieStore> stores = new InheritableThreadLocal<CookieStore>() {
		// A thread that inherited no jar gets a new one the first time it calls get, so its jar
		// starts empty.
		@Override
		protected CookieStore initialValue() {
			// the JDK's own in-memory store
			return new CookieManager().getCookieStore();
		}
	};

	public ThreadLocalCookieStore() {
	}

	private CookieStore store() {
		return stores.get();
	}

	public void add(URI uri, HttpCookie cookie) {
		store().add(uri, cookie);
	}

	public List<HttpCookie> get(URI uri) {
		return store().get(uri);
	}

	public List<HttpCookie> getCookies() {
		return store().getCookies();
	}

	public List<URI> getURIs() {
		return store().getURIs();
	}

	public boolean remove(URI uri, HttpCookie cookie) {
		return store().remove(uri, cookie);
	}

	/**
	 * Clears only the calling thread's jar, together with any jar it shares with threads it
	 * started. Other connections' jars are untouched.
	 */
	public boolean removeAll() {
		return store().removeAll();
	}
}
