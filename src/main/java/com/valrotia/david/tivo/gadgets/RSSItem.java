package com.valrotia.david.tivo.gadgets;

/**
 * One item of an RSS feed: its title, publication date and description as the feed gives them,
 * and the url of its enclosure (or media:content). Missing parts are empty strings.
 */
public class RSSItem {

	private final String title;
	private final String pubDate;
	private final String description;
	private final String enclosureUrl;

	/**
	 * Stored as given; RSSListScreen passes trimmed text and "" for missing parts.
	 */
	public RSSItem(String title, String pubDate, String description, String enclosureUrl) {
		this.title = title;
		this.pubDate = pubDate;
		this.description = description;
		this.enclosureUrl = enclosureUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getPubDate() {
		return pubDate;
	}

	public String getDescription() {
		return description;
	}

	public String getEnclosureUrl() {
		return enclosureUrl;
	}

	@Override
	public String toString() {
		// The title alone, so an item without one gives "".
		return title;
	}
}
