/*
 * Runs the application: the static factory takes a required media key from the first argument,
 * then init pushes the feed menu. handleAction routes list events: choosing an RSS item pushes a
 * single reused VideoScreen with that item, "listquit" pops back to the feed menu, and the feed
 * menu's QUIT deactivates the app. handleIdle reads the VideoScreen's player status to keep the
 * app from idling out during playback.
 */
package com.valrotia.david.tivo.video;

import com.valrotia.david.tivo.Utility;
import com.valrotia.david.tivo.gadgets.RSSItem;
import com.valrotia.david.tivo.gadgets.RSSListScreen;
import com.valrotia.david.tivo.widgets.VideoView;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.interfaces.IArgumentList;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.interfaces.IFactory;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.View;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class Video extends BApplication {

	private static String mediaKey;

	/**
	 * Splits a query string into URL-decoded pairs with lower-cased keys, kept in insertion order.
	 * Null input or input with no '=' gives an empty map, while a later segment without '=' throws
	 * IllegalArgumentException. For "?a=1&B=x%20y" the leading '?' is skipped, giving a=1 and b="x
	 * y". A repeated key, including one differing only in case, keeps its first slot and takes the
	 * last value.
	 */
	public Map parseQuery(String query) {
		Map map = new LinkedHashMap();

		if (query == null || query.indexOf('=') == -1)
			return map;

		int index = 0;
		int len = query.length();
		String key;
		String val;
		int x;

		if (query.startsWith("?"))
			index++;

		do {
			x = query.indexOf('=', index);
			if (x < 0)
				throw new IllegalArgumentException(
						"invalid query (trailing key, = not found)");
			// The value runs to the next '&' or the end of the string, so it may contain extra '='
			// characters.
			int x2 = query.indexOf('&', x);
			if (x2 == -1)
				x2 = query.length();
			try {
				key = URLDecoder.decode(query.substring(index, x), "UTF-8");
				val = URLDecoder.decode(query.substring(x + 1, x2), "UTF-8");

				map.put(key.toLowerCase(), val);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			index = x2 + 1;
		} while (index < len);
		return map;
	}

	@Override
	public void init(IContext context) throws Exception {
		super.init(context);
		BScreen screen = new FeedListScreen(this);
		this.push(screen, 0);
		getRoot().setVisible(true);
	}

	/*
	 * Handle "application specific" events.
	 */
	@Override
	public boolean handleAction(BView view, Object action) {
		if (action.equals("listselect") || action.equals("listright")) {
			// Assumes the list events come from the RSS list screen on top; a null current item
			// falls through to the default handling.
			RSSItem item = (RSSItem) ((RSSListScreen) getCurrentScreen())
					.getCurrentItem();
			if (item != null) {
				// One VideoScreen is created lazily and reused for every later item.
				if (videoScreen == null)
					videoScreen = new VideoScreen(this);
				this.push(videoScreen, 1, item);
				return true;
			}
		} else if (action.equals("listquit")) {
			// Popping returns to the feed menu, whose handleEnter then removes the RSS screen.
			this.pop();
			return true;
		} else if (action.equals(FeedListScreen.QUIT)) {
			setActive(false);
			return true;
		}

		return super.handleAction(view, action);
	}

	private BView innerView;

	public void initTestVideo(IContext context) throws Exception {
		super.init(context);

		BScreen screen = new BScreen(this);

		String urlString = "http://www.podtrac.com/pts/redirect.mp4/bitcast-a.bitgravity.com/revision3/web/systm/0063/systm--0063--dolby--small.h264.mp4";
		urlString = "http://ia311216.us.archive.org/0/items/payoff_ipod/payoff.mp4";
		urlString = Utility.handleRedirect(urlString);

		innerView = new VideoView(screen.getNormal(), urlString);
		innerView.setVisible(true);
		screen.setFocusDefault(innerView);
		innerView.setFocus();

		push(screen, 0);
		getRoot().setVisible(true);

	}

	private VideoScreen videoScreen;

	private View innerView2;

	public boolean handleIdle(boolean idle) {
		// keep the application from idling out while a video is in one of these states
		if (videoScreen != null && videoScreen.vidView != null
				&& ( //
						videoScreen.vidView.getVideoStatus() == 5 //
								|| videoScreen.vidView.getVideoStatus() == 9 //
								|| videoScreen.vidView.getVideoStatus() == 6 //
						)) {
			acknowledgeIdle(true);
			return true;
		}

		return false;
	}

	@Override
	public boolean handleEvent(HmeEvent event) {
		// Logs every incoming event to standard output before the default handling.
		System.out.println(event.toString());

		return super.handleEvent(event);
	}

	/*
	 * Handle keypresses for this application.
	 */
	@Override
	public boolean handleKeyPress(int code, long rawcode) {

		switch (code) {

		case KEY_LEFT: {
			setActive(false);
			return true;
		}
		}
		return super.handleKeyPress(code, rawcode);

	};

	/*
	 * Application factory method. The first argument is taken as the media
	 * key and is required.
	 */
	public static IFactory getAppFactory(String className, ClassLoader loader,
			IArgumentList args) {
		IFactory factory;

		// shift removes the key, so only the remaining arguments reach the base factory.
		mediaKey = args.shift();

		factory = BApplication.getAppFactory(className, loader, args);

		if (mediaKey == null || mediaKey.trim().length() == 0) {
			throw new IllegalArgumentException(
					"Media Key Required! pass as first argument to the application!");
		}
		return factory;
	}

	public static String getMediaKey() {
		return mediaKey;
	}
}
