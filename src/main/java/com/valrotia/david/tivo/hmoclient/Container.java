package com.valrotia.david.tivo.hmoclient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One page of a container, as a TiVoConnect QueryContainer answers it: its items (made by the
 * ItemFactory from their content types), where the page starts and how many items the container
 * holds in all. A page that could not be loaded is empty and keeps the error.
 */
public class Container
{
	private final ContainerRequest request;
	private final long count;
	private final List items = new ArrayList();
	private long firstItemIndex;
	private long totalItems;
	private Throwable loadError;

	Container(ContainerRequest request, long start, long count)
	{
		this.request = request;
		this.count = count;
		this.firstItemIndex = start;
		try {
			load();
		} catch (Exception e) {
			items.clear();
			loadError = e;
		}
	}

	private void load() throws Exception
	{
		Document document;
		InputStream in = request.getSession().openStream(request.getURL(firstItemIndex, count));
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
		Element root = document.getDocumentElement();

		Element element = Item.getSingleChildElementByTagName(root, "ItemStart");
		if (element != null) firstItemIndex = Item.getLong(element);

		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && ((Element)node).getTagName().equals("Item"))
			{
				Element details = Item.getSingleChildElementByTagName((Element)node, "Details");
				String contentType = Item.getNodeValue(Item.getSingleChildElementByTagName(details, "ContentType"));
				items.add(ItemFactory.createItem(contentType, request, (Element)node));
			}
		}

		element = Item.getSingleChildElementByTagName(Item.getSingleChildElementByTagName(root, "Details"), "TotalItems");
		totalItems = element != null ? Item.getLong(element) : firstItemIndex + items.size();
	}

	public List getItems()
	{
		return items;
	}

	public Throwable getLoadError()
	{
		return loadError;
	}

	public long getFirstItemIndex()
	{
		return firstItemIndex;
	}

	/**
	 * The index after the page's last item.
	 */
	public long getLastItemIndex()
	{
		return firstItemIndex + items.size();
	}

	public int getSize()
	{
		return items.size();
	}

	public long getTotalItems()
	{
		return totalItems;
	}

	/**
	 * The page after this one, of the same size.
	 */
	public Container nextPage()
	{
		return request.execute(getLastItemIndex(), count);
	}
}
