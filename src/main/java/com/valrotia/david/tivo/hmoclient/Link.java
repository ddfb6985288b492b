/*
 * Holds a named link's URL text and whether the link accepts parameters; LinkFactory fills these
 * in through the package-private setters after construction.
 */
package com.valrotia.david.tivo.hmoclient;

import java.net.MalformedURLException;
import java.net.URL;

public class Link
{
	private final String name;
	private String urlString;
	/**
	 * Stays true unless setAcceptsParams(false) is called.
	 */
	private boolean acceptsParams = true;

	Link(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	void setUrl(String url)
	{
		this.urlString = url;
	}

	public String getUrlString()
	{
		return urlString;
	}

	/**
	 * Returns null both when no URL was set and when the text is not a valid URL.
	 */
	public URL getURL()
	{
		if (urlString == null) return null;

		try {
			return new URL(urlString);
		} catch (MalformedURLException ex) {
			return null;
		}
	}

	void setAcceptsParams(boolean b)
	{
		acceptsParams = b;
	}

	public boolean acceptsParams()
	{
		return acceptsParams;
	}
}
