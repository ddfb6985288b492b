/*
 * Builds a Link from a list of DOM elements by reading the text of Url and AcceptsParams children;
 * other tags are ignored, and a later Url overrides an earlier one.
 */
package com.valrotia.david.tivo.hmoclient;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class LinkFactory
{
	public static Link createLink(String contentType, String name, List elements)
	{
		Link result = new Link(name);

		Iterator iter = elements.iterator();

		while (iter.hasNext())
		{
			Element child = (Element)iter.next();

			if (child.getTagName().equalsIgnoreCase("Url"))
			{
				result.setUrl(child.getFirstChild().getNodeValue().trim());
			}

			if (child.getTagName().equalsIgnoreCase("AcceptsParams"))
			{
				// Only the text "No", in any case, turns parameters off: "no" gives false, while
				// "Yes" or any other text keeps true.
				result.setAcceptsParams(!child.getFirstChild().getNodeValue().trim().equalsIgnoreCase("No"));
			}
		}

		return result;
	}
}
