package com.valrotia.david.tivo.multitasker.plugins;

import com.valrotia.david.tivo.multitasker.LocalOptionProvider;
import com.valrotia.david.tivo.multitasker.MultiTaskerApplication;
import com.valrotia.david.tivo.multitasker.TickerTape;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Scrolls the items of the RSS feeds in the comma-separated RSSTicker.feeds option, one feed after
 * the other. The feed's title is the heading and its image the heading image; each item's title and
 * description are the content. A feed is read again each time its turn comes round, and its
 * segments report unfinished until its last item, so MultiTicker keeps to the feed until then.
 */
public class RSSTicker implements TickerTape, LocalOptionProvider
{
	public static final String OPTION_FEEDS = "RSSTicker.feeds";
	private MultiTaskerApplication app;
	private List feeds = new ArrayList();
	private int index = 0;
	private List segments = new ArrayList();

	/**
	 * Blanks and surrounding spaces are dropped, so "a, ,b" gives two feeds. With no option set
	 * there are no feeds.
	 */
	public void init(MultiTaskerApplication app_)
	{
		this.app = app_;
		String feedList = app_.getOption(OPTION_FEEDS);
		if (feedList != null) {
			String[] urls = feedList.split(",");
			for (int i = 0; i < urls.length; i++) {
				if (urls[i].trim().length() > 0) feeds.add(urls[i].trim());
			}
		}
	}

	/**
	 * The next item of the current feed; the next feed is read when the current one is used up.
	 * Null when there are no feeds or the feed can't be read.
	 */
	public TickerTapeSegment getNextContent()
	{
		// Items of one feed are buffered, and a feed is fetched only once the buffer is empty.
		if (segments.size() == 0) {
			if (feeds.size() == 0) return null;
			String feedUrl = (String) feeds.get(index);
			index++;
			// The index moves on before reading, so a feed that fails is not retried on the next
			// call. With three feeds it runs 0, 1, 2, 0.
			index %= feeds.size();
			readFeed(feedUrl);
			if (segments.size() == 0) return null;
		}
		return (TickerTapeSegment) segments.remove(0);
	}

	private void readFeed(String feedUrl)
	{
		String content;
		try {
			content = MultiTaskerApplication.getUrlContent(new URL(feedUrl), "xml");
		} catch (IOException e) {
			app.getFactory().log(3, "can't read feed " + feedUrl + ": " + e);
			return;
		}
		if (content == null) return;
		// feedUrl is the base for resolving relative links in the document.
		Document feed = Jsoup.parse(content, feedUrl, Parser.xmlParser());
		// The child selector keeps item titles out of the heading. text() joins all matches with
		// spaces.
		String group = feed.select("channel > title").text();
		String image = feed.select("channel > image > url").text();
		Elements items = feed.select("item");
		for (int i = 0; i < items.size(); i++) {
			Element item = items.get(i);
			String text = item.select("title").text();
			String description = item.select("description").text();
			if (description.length() > 0) {
				text = text + " - " + description;
			}
			// Only the last item reports finished, so a one-item feed finishes at once.
			segments.add(new TickerTapeSegmentDefault(group, text, image, i < items.size() - 1));
		}
	}

	public Collection getLocalOptionNames() {
		return this.getLocalOptionPreferences().keySet();
	}

	private LinkedHashMap prefs = null;
	public Map getLocalOptionPreferences() {
		if (prefs == null) {
			prefs = new LinkedHashMap();
			prefs.put(OPTION_FEEDS, "Url+,RSS feeds to scroll");
		}
		return prefs;
	}

	public String getLocalOptionDefault(String key) {
		return null;
	}

}
