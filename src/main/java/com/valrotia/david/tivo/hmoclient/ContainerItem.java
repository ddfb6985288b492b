package com.valrotia.david.tivo.hmoclient;

import org.w3c.dom.Element;

/**
 * An item that is itself a container (a folder): its content link is the query for its items.
 */
public class ContainerItem extends Item
{
	private long totalItems;

	public ContainerItem(ContainerRequest request, Element node)
	{
		super(request, node);
	}

	/**
	 * TotalItems stays 0 when the Details lack it or hold something that is not a number.
	 */
	protected void initDetails(Element details)
	{
		super.initDetails(details);

		Element element;

		if ((element = getSingleChildElementByTagName(details, "TotalItems")) != null)
		{
			totalItems = getLong(element);
		}
	}

	public long getTotalItems()
	{
		return totalItems;
	}

	public boolean isContainer()
	{
		return true;
	}
}
