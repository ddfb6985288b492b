package com.valrotia.david.tivo.hmoclient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An item of a container, read from its TiVoConnect Item element: the Details (read by
 * initDetails, which subclasses extend) and the Links (Content, CustomIcon...), each made by the
 * LinkFactory.
 */
public class Item
{
	private final ContainerRequest request;
	private final Map links = new HashMap();
	private String title;
	private long sourceSize;
	private String copyright;

	/**
	 * initDetails runs inside this constructor, before a subclass's field initialisers. A subclass
	 * field given an initialiser would overwrite what its initDetails stored; ContainerItem's
	 * totalItems has none, so its value survives.
	 */
	public Item(ContainerRequest request, Element node)
	{
		this(request);

		Element details = getSingleChildElementByTagName(node, "Details");
		if (details != null)
		{
			initDetails(details);
		}

		Element linksNode = getSingleChildElementByTagName(node, "Links");
		if (linksNode != null)
		{
			for (Node link = linksNode.getFirstChild(); link != null; link = link.getNextSibling())
			{
				if (link instanceof Element)
				{
					initLink((Element)link);
				}
			}
		}
	}

	public Item(ContainerRequest request)
	{
		this.request = request;
	}

	protected void initDetails(Element details)
	{
		title = getNodeValue(getSingleChildElementByTagName(details, "Title"));

		copyright = getNodeValue(getSingleChildElementByTagName(details, "Copyright"));

		Element element;

		if ((element = getSingleChildElementByTagName(details, "SourceSize")) != null)
		{
			sourceSize = getLong(element);
		}
	}

	private void initLink(Element link)
	{
		List elements = new ArrayList();
		for (Node child = link.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element)
			{
				elements.add(child);
			}
		}
		String linkType = getNodeValue(getSingleChildElementByTagName(link, "ContentType"));
		// Links are keyed by tag name, so a second link with the same tag replaces the first.
		links.put(link.getTagName(), LinkFactory.createLink(linkType, link.getTagName(), elements));
	}

	/**
	 * The first child element of the parent with the tag name, or null (also for no parent).
	 */
	protected static Element getSingleChildElementByTagName(Element parent, String tagName)
	{
		if (parent == null) return null;

		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element && ((Element)child).getTagName().equals(tagName))
			{
				return (Element)child;
			}
		}
		return null;
	}

	/**
	 * The element's text, trimmed; null for no element.
	 */
	protected static String getNodeValue(Element element)
	{
		// getTextContent joins the text of all descendants.
		return element != null ? element.getTextContent().trim() : null;
	}

	/**
	 * The element's number, decimal or hexadecimal ("0x..."); 0 when it is not a number.
	 */
	protected static long getLong(Element element)
	{
		try {
			return parseNumber(getNodeValue(element));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long parseNumber(String value)
	{
		// The prefix check is case-insensitive. For example, "0x1F" and "0X1F" both give 31, and
		// "42" gives 42.
		return value.toLowerCase().startsWith("0x") ? Long.parseLong(value.substring(2), 16) : Long.parseLong(value);
	}

	/**
	 * A TiVo date: seconds since 1970, hexadecimal ("0x4B6F5F80") or decimal; null when it is not
	 * a number.
	 */
	protected static Date getDate(String value)
	{
		try {
			// Seconds are turned into milliseconds. For example, "0x10" is 16 s, which gives 16000
			// ms after 1970.
			return new Date(parseNumber(value) * 1000);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getTitle()
	{
		return title;
	}

	public long getSourceSize()
	{
		return sourceSize;
	}

	public String getCopyright()
	{
		return copyright;
	}

	public boolean isContainer()
	{
		return false;
	}

	private Link getLink(String name)
	{
		return (Link)links.get(name);
	}

	/**
	 * The URL of the item's content, resolved against the session's base URL; null if it has
	 * none.
	 */
	public URL getContentURL()
	{
		Link content = getLink("Content");
		if (content == null || content.getUrlString() == null) return null;

		try {
			// An absolute content Url is used as it is, and a malformed one gives null.
			return new URL(request.getSession().getBaseURL(), content.getUrlString());
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * The URL of the item's icon; null if it has none or it is no URL (such as "urn:tivo:image:...").
	 */
	public URL getCustomIcon()
	{
		Link icon = getLink("CustomIcon");
		return icon != null ? icon.getURL() : null;
	}

	/**
	 * The request for the container the item's content link names (its Url is usually relative
	 * to the session).
	 */
	public ContainerRequest newContainerRequest()
	{
		Link content = getLink("Content");
		// null when the item has no Content link.
		return content != null ? new ContainerRequest(request.getSession(), content) : null;
	}
}
