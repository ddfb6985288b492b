package com.valrotia.david.tivo.hmoclient;

import org.w3c.dom.Element;

/**
 * An item whose content is an image.
 */
public class ImageItem extends Item
{
	/**
	 * Reads the Details and Links as any item does, and reads nothing more.
	 */
	public ImageItem(ContainerRequest request, Element node)
	{
		super(request, node);
	}
}
