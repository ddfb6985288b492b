/*
 * Shows a fixed menu of named video feeds and opens the chosen one as an RSS list screen.
 * Selecting an entry or pressing right resolves the entry's URL through Utility.handleRedirect and
 * pushes a fresh RSSListScreen. Returning from that screen removes it and clears the reference, so
 * each selection builds a new one. Pressing left on the list sends QUIT, which Video handles by
 * deactivating the application.
 */
package com.valrotia.david.tivo.video;

import com.valrotia.david.tivo.Utility;
import com.valrotia.david.tivo.gadgets.RSSListScreen;
import com.valrotia.david.tivo.widgets.GenericList;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;

public class FeedListScreen extends BScreen {

	private GenericList list;

	public static final String QUIT = "feedlistquit";
	private RSSListScreen rssScreen;

	/**
	 * List row holding a display name and feed URL; toString supplies the text the list shows, so
	 * name must not be null.
	 */
	public static class FeedListItem {

		private final String name;
		private final String url;

		public FeedListItem(String name, String url) {
			this.name = name;
			this.url = url;
		}

		@Override
		public String toString() {
			return name.toString();
		}

		public String getUrl() {
			return url;
		}
	}

	public FeedListScreen(BApplication app) {
		super(app);

		// Insets the list 64 pixels from the left and right edges and 48 from the top and bottom
		// of the screen.
		list = new GenericList(this, 64, 48, getWidth() - 128,
				getHeight() - 96, 30);

		list.setFont("default-30.font");

		list.add(new FeedListItem("Archived Classic Movies",
				"http://www.videopodcasts.tv/vc.php?action=gofeed&id=861"));
		list.add(new FeedListItem("Vintage Video",
				"http://www.videopodcasts.tv/vc.php?action=gofeed&id=1882"));
		list.add(new FeedListItem("Hubble's Universe Unfiltered",
				"http://hubblesite.org/explore_astronomy/hubbles_universe_unfiltered/rss.php?feed=quicktime-640"));
		list.add(new FeedListItem("Crash Test Kitchen",
				"http://www.videopodcasts.tv/vc.php?action=gofeed&id=815"));
		list.add(new FeedListItem(
				"Ctrl+Alt+Chicken (cooking)",
				"http://www.videopodcasts.tv/vc.php?action=gofeed&id=2675"));
		list.add(new FeedListItem("Classic Animation",
				"http://www.videopodcasts.tv/vc.php?action=gofeed&id=2155"));
		list.add(new FeedListItem("Vintage Tooncast",
				"http://www.videopodcasts.tv/vc.php?action=gofeed&id=454"));
		list.add(new FeedListItem("The Little Buzzers",
				"http://www.videopodcasts.tv/vc.php?action=gofeed&id=297"));
		list.add(new FeedListItem(
				"Becka and the Big Bubble (kids)",
				"http://www.videopodcasts.tv/vc.php?action=gofeed&id=2335"));
		list.add(new FeedListItem("The Villes (kids)",
				"http://www.videopodcasts.tv/vc.php?action=gofeed&id=5548"));

		// Left raises QUIT and right raises "feedlistright", which handleAction treats the same as
		// select.
		list.setBarAndArrows(0, Integer.MAX_VALUE, QUIT, "feedlistright");
		list.setSelectAction("feedlistselect");
		this.setFocusDefault(list);
	}

	/*
	 * Handle "application specific" events.
	 */
	@Override
	public boolean handleAction(BView view, Object action) {
		if (action.equals("feedlistselect") || action.equals("feedlistright")) {
			play("select.snd");
			flush();

			// The focused row is always a FeedListItem because the constructor adds only that
			// type.
			String url = ((FeedListItem) list.get(list.getFocus())).getUrl();
			url = Utility.handleRedirect(url);
			rssScreen = new RSSListScreen(getBApp(), url);
			getBApp().push(rssScreen, 1);
			return true;
		} else
			return super.handleAction(view, action);

	}

	/*
	 * Handle when we switch to/from this screen.
	 */
	@Override
	public boolean handleEnter(Object arg, boolean isReturn) {
		// Coming back from the RSS screen removes it from the view tree and drops the reference;
		// returning true skips the default enter handling.
		if (isReturn) {
			rssScreen.remove();
			rssScreen = null;
			return true;
		}
		return super.handleEnter(arg, isReturn);
	}
}
