/*
 * Chooses which Item subclass wraps a DOM node by matching the start of its content type:
 * container types first, then video, image and audio. Any other type produces a plain Item.
 */
package com.valrotia.david.tivo.hmoclient;

import org.w3c.dom.Element;

public class ItemFactory
{
	public static Item createItem(String contentType, ContainerRequest request, Element node)
	{
		if (contentType.startsWith("x-tivo-container/") || contentType.startsWith("x-container/"))
			return new ContainerItem(request, node);
		else if (contentType.startsWith("video/"))
			return new VideoItem(request, node);
		else if (contentType.startsWith("image/"))
			return new ImageItem(request, node);
		else if (contentType.startsWith("audio/"))
			return new AudioItem(request, node);
		else
			return new Item(request, node);
	}
}
