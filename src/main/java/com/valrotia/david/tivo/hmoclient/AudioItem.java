package com.valrotia.david.tivo.hmoclient;

import org.w3c.dom.Element;

/**
 * An item whose content is audio.
 */
public class AudioItem extends Item
{
	/**
	 * Reads the Details and Links as any item does, and reads nothing more.
	 */
	public AudioItem(ContainerRequest request, Element node)
	{
		super(request, node);
	}
}
