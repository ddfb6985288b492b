/*
 * Fetches an RSS feed once, when the screen is built, and lists its items with a text pane below
 * for the focused one. The constructor builds the list and pane, fills the list through readFeed,
 * then sets the list's actions and shows the first item. The list's key handler refreshes the pane
 * after every key, so the pane follows focus; getCurrentItem reads that focus for the pane and for
 * callers.
 */
package com.valrotia.david.tivo.gadgets;

import com.valrotia.david.tivo.Utility;
import com.valrotia.david.tivo.widgets.GenericList;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BText;

import java.io.StringReader;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Lists the items of an RSS feed by title, with the date and description of the focused item
 * below. Select posts "listselect", right "listright" and left "listquit"; getCurrentItem() is the
 * focused RSSItem.
 */
public class RSSListScreen extends BScreen {

	private GenericList list;
	private BText info;

	public RSSListScreen(BApplication app, String feedUrl) {
		super(app);

		list = new GenericList(this, 64, 48, getWidth() - 128, 240, 30) {
			public boolean handleKeyPress(int code, long rawcode) {
				// The list handles the key first so that focus has already moved when the pane is
				// refreshed; in the other order the pane would show the previous item.
				boolean handled = super.handleKeyPress(code, rawcode);
				showCurrentItem();
				return handled;
			}
		};
		list.setFont("default-24.font");
		info = new BText(this, 64, 300, getWidth() - 128, getHeight() - 348);
		info.setFont("default-20.font");
		info.setFlags(273);

		// The list must be filled before showCurrentItem runs below, or the pane would start
		// blank.
		readFeed(feedUrl);

		list.setBarAndArrows(0, Integer.MAX_VALUE, "listquit", "listright");
		list.setSelectAction("listselect");
		setFocusDefault(list);
		showCurrentItem();
	}

	/**
	 * Reads the feed's items into the list; a feed that can't be read or parsed leaves it empty.
	 */
	private void readFeed(String feedUrl) {
		try {
			String content = Utility.getUrlContent(new URL(feedUrl), null);
			if (content == null)
				return;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// These settings keep the parser from fetching the feed's DTD, external entities or
			// included documents.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			NodeList items = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(content)))
					.getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				// DOM's getAttribute gives "" for a missing attribute, so an empty result covers
				// both a missing tag and a missing url before media:content is tried.
				String url = getAttribute(item, "enclosure", "url");
				if (url.length() == 0)
					url = getAttribute(item, "media:content", "url");
				list.add(new RSSItem(getText(item, "title"), getText(item, "pubDate"),
						getText(item, "description"), url));
			}
		} catch (Exception e) {
			// Any failure, from a bad url to unparseable XML, only prints; items added before it
			// stay in the list.
			e.printStackTrace();
		}
	}

	private static String getText(Element item, String tag) {
		NodeList nodes = item.getElementsByTagName(tag);
		// The search covers all descendants, not just direct children, and takes the first match.
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static String getAttribute(Element item, String tag, String attribute) {
		NodeList nodes = item.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : ((Element) nodes.item(0)).getAttribute(attribute).trim();
	}

	private void showCurrentItem() {
		RSSItem item = (RSSItem) getCurrentItem();
		info.setValue(item == null ? "" : Utility.cleanText(item.getPubDate() + " - "
				+ item.getDescription()));
	}

	/** The focused item, or null when the feed has none. */
	public Object getCurrentItem() {
		int focus = list.getFocus();
		// A negative focus means the list is empty.
		return focus < 0 ? null : list.get(focus);
	}
}
