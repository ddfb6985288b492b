package com.valrotia.david.tivo.hmoclient;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A TiVoConnect QueryContainer request for one container: its sort order and recursion, executed
 * one page at a time.
 */
public class ContainerRequest
{
	private final HMOSession session;
	/** The query, absolute or relative to the session's base URL */
	private final String query;
	private final boolean acceptsParams;
	private final StringBuffer sortOrder = new StringBuffer();
	private String recurse;

	/**
	 * @param container the container's id, "/" for the server's root
	 */
	public ContainerRequest(HMOSession session, String container)
	{
		// The id is URL-encoded, so "/" is sent as "%2F".
		this(session, "/TiVoConnect?Command=QueryContainer&Container=" + encode(container), true);
	}

	/**
	 * The request a container's link names.
	 */
	ContainerRequest(HMOSession session, Link link)
	{
		this(session, link.getUrlString(), link.acceptsParams());
	}

	private ContainerRequest(HMOSession session, String query, boolean acceptsParams)
	{
		this.session = session;
		this.query = query;
		this.acceptsParams = acceptsParams;
	}

	HMOSession getSession()
	{
		return session;
	}

	/**
	 * Sorts by the field (such as "CreationDate" or "Title"), last first; a field added later
	 * sorts within the earlier ones.
	 */
	public void addReverseOrder(String field)
	{
		// Fields are comma-joined in the order they were added. For example, "Title" then
		// "CreationDate" gives "!Title,!CreationDate", which is URL-encoded when the request is
		// sent.
		if (sortOrder.length() > 0) sortOrder.append(',');
		sortOrder.append('!').append(field);
	}

	/**
	 * Whether the items of the container's sub-containers are listed in place of them.
	 */
	public void setRecursive(boolean recursive)
	{
		recurse = recursive ? "Yes" : "No";
	}

	/**
	 * Loads one page: count items from the index start, every item from there when count is 0.
	 * A failure is kept in the container as its load error.
	 */
	public Container execute(long start, long count)
	{
		return new Container(this, start, count);
	}

	URL getURL(long start, long count) throws MalformedURLException
	{
		StringBuffer url = new StringBuffer(query);
		// A link that takes no parameters is used as it stands, so start, count, sort and
		// recursion are ignored and every page fetches the same URL.
		if (acceptsParams)
		{
			// Uses "?" only when the query has none yet.
			url.append(query.indexOf('?') < 0 ? '?' : '&').append("ItemStart=").append(start);
			if (count > 0) url.append("&ItemCount=").append(count);
			if (sortOrder.length() > 0) url.append("&SortOrder=").append(encode(sortOrder.toString()));
			// Recurse is left out until setRecursive has been called.
			if (recurse != null) url.append("&Recurse=").append(recurse);
		}
		// A relative query is resolved against the base URL, and an absolute one is used as it is.
		return new URL(session.getBaseURL(), url.toString());
	}

	private static String encode(String value)
	{
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this cannot be reached.
			throw new IllegalStateException(e);
		}
	}
}
