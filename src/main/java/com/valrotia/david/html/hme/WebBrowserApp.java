package com.valrotia.david.html.hme;

import com.valrotia.david.html.HTMLStyleChunk;
import com.valrotia.david.html.ThreadLocalCookieStore;
import com.valrotia.david.tivo.TiVoModelInfo;
import com.valrotia.david.tivo.TiVoRemoteInfo;
import com.valrotia.david.tivo.V49BApplication;
import com.valrotia.david.tivo.widgets.typo.TyPo;
import com.valrotia.david.tivo.widgets.typo.TyPoScreen;
import com.valrotia.david.tivo.widgets.typo.WordList;
import com.tivo.core.ds.TeDict;
import com.tivo.core.ds.TeIterator;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.View;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jsoup.UnsupportedMimeTypeException;

/**
 * The URI that this app handles is "webz".
 * <br>
 * The main state machine for the app (the entrance to the browser).
 */
public class WebBrowserApp extends V49BApplication {
	public static final String URI = "webz";

	static final String BROWSER_NAME = Messages.getString("WebBrowserApp.BROWSER_NAME"); //$NON-NLS-1$
	static final String BROWSER_VERSION = Messages.getString("WebBrowserApp.BROWSER_VERSION"); //$NON-NLS-1$

	static final String NOTICE = MessageFormat.format(Messages.getString("WebBrowserApp.NOTICE"),BROWSER_NAME); //$NON-NLS-1$
	public static final String TITLE = BROWSER_NAME;

	private static final String LAST_URL_KEY = "LAST_URL"; //$NON-NLS-1$
	private static final String LAST_TITLE_KEY = "LAST_TITLE"; //$NON-NLS-1$

	public static final String WEBPAGE_URL = "WEBPAGE_URL";//$NON-NLS-1$
	public static final String WEBPAGE_TITLE = "WEBPAGE_TITLE";//$NON-NLS-1$
	public static final String WEBPAGE_ICON = "WEBPAGE_ICON";//$NON-NLS-1$

	static {// assure this code only runs once and as early as possible
		// append specially-crafted url handlers for TiVo URLs
		// (this is a per-vm call, so it is set in this context)
		System.setProperty("java.protocol.handler.pkgs", "com.valrotia.david.html"); //$NON-NLS-1$ //$NON-NLS-2$
		// install a cookie manager that keeps cookies per thread
		CookieHandler.setDefault(new CookieManager(new ThreadLocalCookieStore(), null));
	}

	private static final byte[] MEMENTO_BOOKMARKS = ("BOOKMARKS").getBytes(); //$NON-NLS-1$
	private static final byte[] MEMENTO_QUIT_ON_RETURN = ("QUIT_ON_RETURN").getBytes(); //$NON-NLS-1$

	String startURL;
	private boolean disableBookmarks = false;
	private Bookmarks bookmarks;

	private String latestFolder = null;

	private float fontScale = 1.0f;

	private boolean layoutTables = true;

	public static class WebBrowserAppFactory extends com.valrotia.david.html.hme.WebBrowserAppFactory {
	}

	private WebBrowserTheme theme;

	private BView pleaseWait;

	private TyPoScreen typoScreen;
	private BView typoTitle;

	private static DateFormat logdateformat = new SimpleDateFormat("yyyy-MM-dd@HH:mm:ss"); //$NON-NLS-1$

	private Date appStart = null;

	private static Integer debuglevel;

	private WebBrowserOptions options = new WebBrowserOptions(this);

	URLConnectionHandler connect = new URLConnectionHandler(this);

	private String lastMediaURL;

	public boolean isPopping = false;// set during any pop. reset at end

	private boolean cleanExit = false;// set when intending to restart

	public WebBrowserApp() {
		bookmarks = new Bookmarks(this);
		// Add external video handlers here
		addVideoSourceHandler(new EmbedlyHandler(this));
		addVideoSourceHandler(new YouTubeLauncher(this));
		addVideoSourceHandler(new PBSVideoHandler(this));
		addVideoSourceHandler(new VimeoHandler(this));
	}

	public enum STATUS {
		CONNECTING, CONNECTING_STREAM, PARSING, PARSING_XML, PARSING_CSS, PARSING_HTML, REDIRECTING, COMPLETE
	}

	public static void log(String tivoID, String applicationName, String event, String[] dataItems) {
		// tivoID logDateTime applicationName event [dataItems]
		char delimiter = '\t';
		String now = logdateformat.format(new Date());
		StringBuffer sb = new StringBuffer();
		sb.append(tivoID);
		sb.append(delimiter);
		sb.append(now);
		sb.append(delimiter);
		sb.append(applicationName);
		sb.append(delimiter);
		sb.append(event);
		// Data items are wrapped in "(" and ")" with tab separators, and null items print as
		// "null".
		if (dataItems != null) {
			sb.append('(');
			for (String data : dataItems) {
				sb.append(delimiter);
				sb.append(data);
			}
			sb.append(delimiter);
			sb.append(')');
		}
		System.out.println(sb);
	}

	public void log(String event, String[] dataItems) {
		log(tivoID, getFactory().getAppName(), event, dataItems);
	}

	public void logAppStart(String url) {
		appStart = new Date();
		String deviceInfo = null;
		if (this.deviceInfo != null) {
			deviceInfo = this.deviceInfo.toString();
		}
		// event: 'start:'+startURL
		log("start:" + url, new String[] { deviceInfo });//$NON-NLS-1$
	}

	private String getAppEndDuration() {
		Date now = new Date();
		long appDuration = 0;
		if (appStart == null) {
			return "?"; //$NON-NLS-1$
		}
		appDuration = now.getTime() - appStart.getTime();
		// The duration is in minutes, cut to two decimals: 90500 ms gives "1.50". Scientific
		// notation from String.valueOf is not handled.
		String appDurationString = String.valueOf((appDuration / 1000.0) / 60);
		int decimal = appDurationString.indexOf('.');
		if ((decimal > -1) && ((decimal + 3) < appDurationString.length()))
			appDurationString = appDurationString.substring(0, decimal + 3);
		return appDurationString + " mins"; //$NON-NLS-1$
	}

	public void logAppEnd(String why) {
		String duration = getAppEndDuration();
		// event 'end:'+why
		// extra: duration
		log("end:" + why, new String[] { duration });//$NON-NLS-1$
	}

	public void logAppCrash(String location, String url, String post) {
		String duration = getAppEndDuration();
		// extra: duration, location, URL, post params
		log("end:CRASH", new String[] { duration, location, url, post, "" });//$NON-NLS-1$ //$NON-NLS-2$
	}

	public void logAppError(int errorType, String message, Integer code) {
		log("appError", new String[] { String.valueOf(errorType), message, String.valueOf(code) });//$NON-NLS-1$
	}

	public void logBookmark(String event, String bookmarkName, String bookmarkURL, String bookmarkFolder, String bookmarkMode) {
		String fName = Bookmarks.folderToReadablePath(bookmarkFolder);
		log(event, new String[] { bookmarkName, bookmarkURL, fName, bookmarkMode });
	}

	public boolean handleApplicationError(int errorType, String message, Integer code) {
		logAppError(errorType, message, code);
		return super.handleApplicationError(errorType, message, code);
	}

	public static void debugOut(Object obj) {
		if (getDebugLevel() > 0) {
			String s = logdateformat.format(new Date());
			System.out.println(s + " DEBUG:" + obj); //$NON-NLS-1$
		}
	}

	public void debug(String s) {
		debugOut(s);
	}

	public static int getDebugLevel() {
		// The level is read once from the system property and then cached for the life of the VM.
		if (debuglevel == null) {
			debuglevel = Integer.getInteger("com.tivo.hme.sdk.debug.level", 0); //$NON-NLS-1$
		}
		return debuglevel;
	}

	boolean isLayingOutTables() {
		return layoutTables;
	}

	void setLayingOutTables(boolean draw) {
		layoutTables = draw;
	}

	void setAppearingMobile(boolean isMobile) {
		options.setAppearingMobile(isMobile);
	}

	boolean isAppearingMobile() {
		return options.isAppearingMobile();
	}

	/**
	 * This actually cheats by putting the progress bar where
	 * the maximized title footer normally goes. You cannot have
	 * both, so it should not matter...
	 *
	 * @param isFullscreen
	 */
	void setMaximized(boolean isFullscreen) {
		options.setMaximized(isFullscreen);
		if (options.isMaximized()) {
			// Exactly one child means the progress bar exists; it is moved to y=0 when maximized,
			// and back to the safe title line otherwise.
			if ((pleaseWait != null) && (pleaseWait.getChildCount() == 1)) {// we have a progress bar
				View progress = pleaseWait.getChild(0);
				progress.setLocation(progress.getX(), 0);
			}
		} else {
			// revert to not maximized.
			if ((pleaseWait != null) && (pleaseWait.getChildCount() == 1)) {// we have a progress bar
				View progress = pleaseWait.getChild(0);
				progress.setLocation(progress.getX(), getSafeTitleVertical());
			}
		}
	}

	boolean isMaximized() {
		return options.isMaximized();
	}

	String getConnectionLanguages() {

		String languages = getDeviceLanguage();

		// A language like "enus" becomes "en-us, en, en"; a two-letter language gives "en, en",
		// since ", en" is always appended.
		if (languages.length() > 2) {
			languages = languages.substring(0, 2) + "-" + languages.substring(2);//$NON-NLS-1$
			languages = languages + ", " + languages.substring(0, 2);//$NON-NLS-1$
		}
		languages += ", en";//$NON-NLS-1$

		return languages.trim();
	}

	String getUserAgent() {
		String tivo = "TiVo";//$NON-NLS-1$
		if (tivoVersion != null)
			tivo += "/" + tivoVersion;//$NON-NLS-1$

		String weblink = "+http://browser.example/";
		String appInfo = BROWSER_NAME + "/" + BROWSER_VERSION;

		String agent = appInfo + "; " + tivo + "; " + weblink;//$NON-NLS-1$ //$NON-NLS-2$

		// The colour depth is fixed at 8 here and is not adjusted anywhere.
		int colorDepth = 8;
		int screenWidth = 640;
		int screenHeight = 480;

		//display and color depth take the default values above
		if (isResolutionSupported()) {
			screenWidth = getCurrentResolution().getWidth();
			screenHeight = getCurrentResolution().getHeight();
		}
		String cpu = "I";
		String languages = getDeviceLanguage();
		if (languages.length() > 2) {
			languages = languages.substring(0, 2) + "-" + languages.substring(2);//$NON-NLS-1$
		}

		languages = languages.toLowerCase();

		String userAgent = "Mozilla/5.0 (compatible; " + agent + ")";
		if (options.isAppearingMobile()) {
			switch (options.getMobileType()) {
			case SAMSUNG:
				userAgent = "SAMSUNG-SGH-E250/1.0 Profile/MIDP-2.0 Configuration/CLDC-1.1 UP.Browser/6.2.3.3.c.1.101 (GUI) MMP/2.0 (compatible; " + languages + "; " + agent + ")";
				break;
			case DOCOMO:
				userAgent = "DoCoMo/2.0 N905i(c100;TB;W24H16) (compatible; " + languages + "; " + agent + ")";
				break;
			case IPAD:
				userAgent = "Mozilla/5.0 (iPad; CPU OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A5376e Safari/8536.25 (compatible; " + languages + "; " + agent + ")";
				break;
			case ANDROID:
				userAgent = "Mozilla/5.0 (Linux; " + cpu + "; Android 2.1; " + languages + "; Nexus One Build/ERD62) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17 (compatible; " + agent + ")";
				break;
			case BB:
				userAgent = "BlackBerry7100i/4.1.0 Profile/MIDP-2.0 Configuration/CLDC-1.1 VendorID/103 (compatible; " + languages + "; " + agent + ")";
				break;
			case OPERA:
				userAgent = "Opera/9.50 (J2ME/MIDP; Opera Mini/4.0.10031/298; " + cpu + "; " + languages + " ; compatible; " + agent + ")";
				break;
			case PALM:
				userAgent = "Mozilla/4.0 (compatible; MSIE 6.0; Windows 98; PalmSource/Palm-D062; Blazer/4.5) " + colorDepth + ";" + screenWidth + "x" + screenHeight + "; " + "(compatible; " + languages + "; " + agent + ")";
				break;
			default:
				userAgent = "Mozilla/5.0 (compatible; AvantGo 3.2; compatible; " + languages + "; " + agent + ") Mobile";
				break;
			}
		}
		return userAgent;
	}

	@Override
	protected void initBeforeResolutionSet(IContext context) {

		options.loadOptions();
		restoreSavedFontScale();
		theme = new WebBrowserTheme(this, themeURL);
		flush();

		if (isSDK141()) {
			setMaxStackDepth(10);
		}

		WordList words = WordList.getInstance();

		words.addWord("com/");
		words.addWord("org/");
		words.addWord("net/");
		words.addWord("google.com/");
		words.addWord("yahoo.com/");
		words.addWord("aol.com");
		words.addWord("gmail.com");
		words.addWord("html");
		words.addWord("http://");
		words.addWord("https://");
		words.addWord("www.");
		// Bookmark hosts are added to the completion word list; each entry's first URL is expected
		// to be non-null.
		LinkedHashMap<String, URL[]> bookmarks = getBookmarks().getBookmarks();
		if (bookmarks != null) {
			for (URL[] bDetail : bookmarks.values()) {
				words.addWord(bDetail[0].getHost());
			}
		}
		getBookmarks().initBookmarks();

	}

	@Override
	protected void destroyCleanup() {
		// Any teardown not preceded by closeBrowser or loadApp is logged as a crash, along with
		// whatever the current screen was showing.
		if (!cleanExit) {
			String url = null;
			if (getCurrentScreen() != null) {
				if (getCurrentScreen() instanceof WebScreen) {
					url = ((WebScreen) getCurrentScreen()).getURL().toString();
				} else if (getCurrentScreen() instanceof BookmarkScreen) {
					url = "bookmarks:" + ((BookmarkScreen) getCurrentScreen()).folder; //$NON-NLS-1$
				} else if (getCurrentScreen().getClass() != null) {
					url = getCurrentScreen().getClass().toString();
				}
			}
			logAppCrash("dirtyExit", url, null);
		}
		getBookmarks().destroyBookmarks();
	}

	@Override
	protected void showFirstPage() {
		debugOut("firstPage - startURL: " + startURL); //$NON-NLS-1$

		logAppStart(
				startURL == null ? null : startURL.replaceAll(Pattern.quote("\r"), "/"));

		// Heights above 480 select the HD skin, and others the SD skin; a missing skin leaves the
		// current one in place.
		if (getRoot().getBounds().getHeight() > 480) {
			// the HD skin is usually different
			if (getTheme().getHDSkin() != null) {
				setSkin(getTheme().getHDSkin());
			}
		} else {
			if (getTheme().getSDSkin() != null) {

				setSkin(getTheme().getSDSkin());
			}
		}

		boolean showBookmarks = false;

		// Let the startURL be the preference...
		String startFolder = null;

		if (startURL != null) {
			showPleaseWait();
			try {
				URL url = new URL(startURL);
				// Protocols starting with "hme" launch another app. "file" URLs name bookmark
				// folders and are not fetched; everything else is loaded as a page.
				if (url.getProtocol().toLowerCase().startsWith("hme")) {//$NON-NLS-1$
					debugOut("LOAD APP on init " + url);
					loadApp(url);
				} else if (url.getProtocol().toLowerCase().startsWith("file")) {//$NON-NLS-1$
					// a "virtual" URL for loading folders, don't connect to unknown host
					debugOut("LOAD FOLDER on init " + url);
					showBookmarks = true;
					startFolder = Bookmarks.readablePathToFolder(url.toString());
					setLatestFolder(startFolder);
				} else {
					// a real web page URL
					debugOut("LOAD url on init " + url);
					WebScreen page = WebScreen.newWebScreen(this);
					// If the page fails to prepare, its screen is removed and the bookmarks are
					// shown instead.
					if (!page.prepare(url)) {
						hidePleaseWait();
						page.remove();
						showBookmarks = true;
					} else {
						setLatestFolder("Apps\r"); //$NON-NLS-1$
						push(page, 1, url);
					}
				}

			} catch (MalformedURLException e) {
				// could not even try to connect, show the bookmarks
				showBookmarks = true;
			}
		} else {
			showBookmarks = true;
		}

		// may not have media passed in or in options
		// this doesn't require connectivity, JUST start it.
		if (!isStreamActive()) {
			playStartupStreamPIP(startMedia);
		}

		if (showBookmarks) {
			// bookmarks
			if (startFolder != null) {
				showBookmarks(true, startFolder);
			} else {
				showBookmarks(true);
			}
		}
	}

	/**
	 * Set the default startup stream to any custom URL
	 *
	 * @param URL
	 */
	public void setStartupStreamCustom(String URL) {
		options.setShowMedia(URL);
	}

	/**
	 * Cancel any saved startup stream
	 *
	 */
	public void clearStartupStream() {
		setStartupStreamCustom((String) null);
	}

	/**
	 * Specify that the startup stream should always be LiveTV<br>
	 * Actual URL to be obtained later at startup<br>
	 * Use isStartupStreamLiveTV() to check
	 *
	 */
	public void setStartupStreamLiveTV() {
		setStartupStreamCustom("livetv:");
	}

	/**
	 * Get the custom startup stream URL<br>
	 * Return null if the startup stream is LiveTV
	 *
	 * @return the URL
	 */
	public String getStartupStreamCustomURL() {
		if (isStartupStreamLiveTV()) {
			return null;
		}
		return options.getMediaURL();
	}

	/**
	 * Get the boolean indicating if the startup stream should be LiveTV
	 *
	 * @return true if should be LiveTV
	 */
	public boolean isStartupStreamLiveTV() {
		return options.isShowingLiveTV();
	}

	/**
	 * Check if either audio or video stream is active
	 *
	 * @return true if active stream
	 */
	public boolean isStreamActive() {
		return isStreamTypeVideo() || isStreamTypeAudio();
	}

	/**
	 * Check if stream is to be displayed in the PIP area
	 *
	 * @return true if active PIP stream
	 */
	public boolean isStreamDisplayPIP() {
		return isStreamTypeAudio() || (isStreamTypeVideo() && videoHandler.isPip());
	}

	/**
	 * Check if stream is to be full screen
	 *
	 * @return true if active FS stream
	 */
	public boolean isStreamDisplayFS() {
		return isStreamTypeVideo() && !videoHandler.isPip();
	}

	/**
	 * Check if stream is Video type
	 *
	 * @return true if active Video stream
	 */
	public boolean isStreamTypeVideo() {
		return (videoHandler != null) && videoHandler.isPlaying();
	}

	/**
	 * Check if stream is Audio type
	 *
	 * @return true if active Audio stream
	 */
	public boolean isStreamTypeAudio() {
		return (audioHandler != null) && audioHandler.isPlaying();
	}

	/**
	 * Get the stream media resource<br>
	 * If LiveTV, will return null, but you should check isStreamSourceLiveTV() too
	 *
	 * @return the URL
	 */
	public String getStreamSourceCustomURL() {
		if (isStreamSourceLiveTV()) {
			return null;
		} else {
			if (isStreamActive()) {
				return lastMediaURL;
			} else {
				return null;
			}
		}
	}

	/**
	 * Check if stream source is LiveTV
	 *
	 * @return true if LiveTV playing
	 */
	public boolean isStreamSourceLiveTV() {
		return isStreamTypeVideo() && videoHandler.isShowingLiveTV();
	}

	/**
	 * Inform the current WebScreen that stream has changed
	 *
	 */
	private void notifyWebScreenStreamChanged() {
		BScreen screen = getCurrentScreen();
		if ((screen != null) && (screen instanceof WebScreen)) {
			((WebScreen) screen).notifyStreamChanged();
		}
	}

	/**
	 * Play a startup stream in the PIP area<br>
	 * Accepts: livetv:, or a URL
	 *
	 * @param URL
	 * @return true if stream started
	 */
	public boolean playStartupStreamPIP(String URL) {
		if (URL != null) {
			if (URL.equals("livetv:")) {
				// "livetv:" is the marker stored by setStartupStreamLiveTV; any other value is
				// treated as a URL.
				return playStreamLiveTV(true);
			} else {
				return playStream(URL, null, true);
			}
		} else {// use the set options
			if (isStartupStreamLiveTV()) {
				return playStreamLiveTV(true);
			} else if (getStartupStreamCustomURL() != null) {
				return playStream(getStartupStreamCustomURL(), null, true);
			}
		}
		return false;
	}

	/**
	 * Play a video stream, in the PIP area if pip is set
	 *
	 * @param URL
	 * @return true if stream started
	 */
	public boolean playStreamVideo(URL URL, String mime, boolean pip) {
		return playStreamVideo(URL, mime, pip, null, null, null, -1);
	}

	/**
	 * Play an audio stream in the PIP area<br>
	 * This path is used by stand-alone audio files and webpage triggered.<br>
	 *
	 *
	 * @param URL
	 * @param orig (if referred by a webpage)
	 * @param mime (if known)
	 * @return
	 */
	public boolean playStreamAudio(URL URL, URL orig, String mime) {

		if (URL != null) {
			lastMediaURL = URL.toString();
		} else {
			lastMediaURL = null;
		}

		if (videoHandler != null) {
			videoHandler.close();
		}
		if (audioHandler == null) {
			// The audio player sits at the right of the title area, one third of its width but at
			// least 250, then narrowed by 20.
			Rectangle r = getWebTitleArea();
			int p_height = (int) r.getHeight();
			int p_width = Math.max((int) (r.getWidth() / 3), 250);// 33% but minimum 250
			int p_xoffset = (int) (r.getX() + r.getWidth() - p_width);
			int p_yoffset = (int) r.getY();
			p_width -= 20;// leave room
			audioHandler = new AudioHandlerView(this, p_xoffset, p_yoffset, p_width, p_height, true);
		}
		audioHandler.startAudio(URL,orig,mime);

		notifyWebScreenStreamChanged();
		return true;
	}

	/**
	 * Play LiveTV, in the PIP area if pip is set
	 *
	 * @return
	 */
	public boolean playStreamLiveTV(boolean pip) {

		lastMediaURL = null;

		if (audioHandler != null) {
			audioHandler.close();
		}

		// The video background is disposed before the video starts and shown again afterwards, so
		// the screen can redraw around the new video state.
		if ((getCurrentScreen() != null) && (getCurrentScreen() instanceof VideoBackgroundScreen)) {
			((VideoBackgroundScreen) getCurrentScreen()).disposeBackground();
		}

		if (videoHandler == null) {
			videoHandler = new VideoHandlerView(this, pip, true);
		}
		hints.showDecorations(pip);
		videoHandler.setPip(pip);
		if (!videoHandler.isShowingLiveTV()) {
			videoHandler.startLiveTV();
		}

		videoHandler.show();

		if ((getCurrentScreen() != null) && (getCurrentScreen() instanceof VideoBackgroundScreen)) {
			((VideoBackgroundScreen) getCurrentScreen()).showBackground();
		}

		notifyWebScreenStreamChanged();
		return true;
	}

	/**
	 * Play URL only (fully qualified and including protocol i.e. "http://")
	 *
	 * @param URL
	 * @return true if success
	 */
	public boolean playStream(String URL, URL orig, boolean pip) {

		lastMediaURL = null;

		URL u = null;
		try {
			u = new URL(URL);
		} catch (MalformedURLException mue) {
			return false;
		}

		// process through secondary video apps
		Iterator<VideoSourceHandler> itr = getVideoSourceHandlers().iterator();
		// External handlers get the first chance; a handler that can handle a URL but fails to
		// launch it lets the search continue on to the generic fetch.
		while (itr.hasNext()) {
			VideoSourceHandler handler = itr.next();
			if (handler.canHandle(u)) {
				if (handler.launchVideo(u,orig,pip)) {
					notifyWebScreenStreamChanged();
					return true;
				}
			}
		}

		// A successful fetch means the content is not media, so false is returned. Media is
		// detected through UnsupportedMimeTypeException, whose URL may be a redirect target, and
		// its parameters such as ";charset" are stripped before the video/audio test.
		try {
			connect.getResponse(u,orig);
		} catch (UnsupportedMimeTypeException mimeError) {
			URL fixedURL = URLConnectionHandler.getURL(u, mimeError.getUrl());
			if (fixedURL == null) {
				fixedURL = u;
			}
			String mime = mimeError.getMimeType();
			if (mime != null) {
				int mimeIndex = mime.indexOf(";");
				if (mimeIndex > 0) {
					mime = mime.substring(0, mimeIndex);
				}
				if (mime.toLowerCase().startsWith("video/")) {//$NON-NLS-1$
					if (!playStreamVideo(fixedURL, mime, pip)) {
						return false;
					}
					notifyWebScreenStreamChanged();
					return true;
				} else if (mime.toLowerCase().startsWith("audio/")) {//$NON-NLS-1$
					if (!playStreamAudio(fixedURL,orig,mime)) {
						return false;
					}
					notifyWebScreenStreamChanged();
					return true;
				}
			}
		} catch (IOException error) {
			return false;
		}

		return false;
	}

	/**
	 * Stop the video stream
	 *
	 */
	public void closeStream() {

		lastMediaURL = null;

		if (videoHandler != null) {
			if ((getCurrentScreen() != null) && (getCurrentScreen() instanceof VideoBackgroundScreen)) {
				((VideoBackgroundScreen) getCurrentScreen()).disposeBackground();
			}

			videoHandler.close();

			if ((getCurrentScreen() != null) && (getCurrentScreen() instanceof VideoBackgroundScreen)) {
				((VideoBackgroundScreen) getCurrentScreen()).showBackground();
			}
		}

		notifyWebScreenStreamChanged();

	}

	/**
	 * Hide a playing video stream
	 *
	 */
	public void backgroundStream() {
		if ((videoHandler != null) && videoHandler.isPlaying()) {
			videoHandler.hide();
		}
	}

	/**
	 * Show a playing video stream again
	 *
	 */
	public void foregroundStream() {
		if ((videoHandler != null) && videoHandler.isPlaying()) {
			videoHandler.show();
		}
	}

	@Override
	public void pop(Object arg) {
		isPopping = true;
		BScreen current = getCurrentScreen();
		// The current screen is captured before super.pop so it can be removed afterwards. The
		// TyPo screen is kept, because showTyPo reuses the one instance.
		super.pop(arg);
		if (current != typoScreen) {// this one is re-used, not removed
			current.setVisible(false);
			current.remove();
		}
		isPopping = false;
	}

	/**
	 *
	 * Replace a screen: pop the current screen then push the specified one.
	 *
	 *@param screen The screen to push.
	 *@param mode The mode in which to push the screen.
	 *@param arg The parameter to pass along.
	 *
	 */
	public void replaceCurrentScreen(BScreen screen, int mode, Object arg) {
		// The result of getCurrentScreen is not used; the pop and push go to the superclass, so
		// isPopping is not set and the old screen is not removed here.
		getCurrentScreen();
		super.pop();
		super.push(screen, mode, arg);
	}

	@Override
	protected void dispatchKeyEvent(HmeEvent.Key event) {
		// The screen callback codes skip the player overrides and always reach the normal dispatch; other
		// keys go to the video player first, then to the audio player.
		if ((event.getCode() == WebScreen.REFRESH_CALLBACK_KEY_CODE) || (event.getCode() == WebScreen.SCREEN_TRANSITION_CALLBACK_KEY_CODE)) {
			// these keys always go through
			super.dispatchKeyEvent(event);
		} else if ((videoHandler != null) && videoHandler.keyDispatchOverride(event)) {
			// handled by the video player
		} else if ((audioHandler != null) && audioHandler.keyDispatchOverride(event)) {
			// handled by the audio player
		} else {
			super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Handle various keys for shortcuts etc.
	 *
	 */
	public boolean handleKeyPress(int code, long rawcode) {
		// Superclass handling takes priority; only keys left unhandled there reach these
		// shortcuts.
		if (super.handleKeyPress(code, rawcode)) {
			return true;
		}
		switch (code) {
		case KEY_PLAY:
			if (!isBookmarksDisabled()) {
				if (getCurrentScreen() instanceof WebScreen) {
					// don't allow these keys inside of bookmarks
					showBookmarks();
					return true;
				}
			}
			break;
		case KEY_PAUSE:
			if (isStreamDisplayPIP()) {
				pausePIP();
				return true;
			} else {
				logAppEnd("pause");
				closeBrowser();
				return true;
			}
		case KEY_SLOW:
			if (isStreamDisplayPIP()) {
				closeStream();
				return true;
			} else {
				playStreamLiveTV(true);
				return true;
			}
		case KEY_WINDOW:
			if (isStreamDisplayPIP()) {
				zoomPIP();
				return true;
			} else {
				return false;
			}
		case KEY_CLEAR:
			logAppEnd("clear");
			closeBrowser();
			return true;
		}
		return false;
	}

	public void closeBrowser() {
		cleanExit = true;
		play("slowdown1.snd"); //$NON-NLS-1$
		transitionBack(getReturnParams());
	}

	private TeDict getReturnParams() {
		TeDict params = new TeDict();
		if (!(getCurrentScreen() instanceof WebScreen)) {
			// these are probably using lastVisited
			URL lastURL = getLastVisited();
			if (lastURL == null) {
				return null;
			} else {
				params.add(WEBPAGE_URL, lastURL.toString());
				String lastTitle = getLastVisitedTitle();
				if (lastTitle != null) {
					params.add(WEBPAGE_TITLE, lastTitle);
				}
			}
		} else {
			WebScreen screen = (WebScreen) getCurrentScreen();

			if (screen == null) {
				return null;
			}

			URL url = screen.getURL();

			if (url != null) {
				params.add(WEBPAGE_URL, url.toString());
			}

			String title = screen.getTitle();

			if (title != null) {
				params.add(WEBPAGE_TITLE, title);
			}

			URL iconURL = screen.getIconURL();

			if (iconURL != null) {
				params.add(WEBPAGE_ICON, iconURL.toString());
			}
		}
		debugOut("RETURNING: " + params);//$NON-NLS-1$
		return params;// returning includes url, title, and icon
	}

	public boolean handleKeyRelease(int code, long rawcode) {
		if (getCurrentScreen() == null) {
			switch (code) {
			case KEY_PLAY:
				debugOut("started with PLAY");//$NON-NLS-1$
				break;
			case KEY_SELECT:
				debugOut("started with SELECT");//$NON-NLS-1$
				break;
			case KEY_RIGHT:
				debugOut("started with RIGHT");//$NON-NLS-1$
				break;
			}
		}

		return super.handleKeyRelease(code, rawcode);
	}

	private TeDict getHMETeDict(URL url) {
		TeDict params = null;
		String query = url.getQuery();
		if (query != null) {
			// URL.getQuery never includes "?", so this strip only matters for a query that itself
			// begins with "?". Pairs without exactly one "=" are skipped, including "a=b=c" and
			// "a=".
			if (query.startsWith("?")) {
				query = query.substring(1);
			}
			params = new TeDict();
			String[] nvPairs = query.split("&");
			for (String nvPair : nvPairs) {
				String[] nv = nvPair.split("=");
				if (nv.length == 2) {
					try {
						params.add(URLDecoder.decode(nv[0], "UTF-8"), URLDecoder.decode(nv[1], "UTF-8"));//$NON-NLS-1$ //$NON-NLS-2$
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return params;
	}

	void loadApp(URL hmeURL) {
		String loadURL = connect.getHmeURL(hmeURL);
		TeDict params = getHMETeDict(hmeURL);
		play("select.snd"); //$NON-NLS-1$
		URL start = null;
		if (startURL != null) {
			try {
				start = new URL(startURL);
			} catch (MalformedURLException mue) {
				// well, there will be no match
			}
		}
		byte[] memento = null;
		// Comparing with the start URL means an app that was launched directly through the browser
		// returns straight to the caller instead of back into the browser.
		if (hmeURL.equals(start)) {
			// the app was started with this URL, so quit when coming back
			memento = MEMENTO_QUIT_ON_RETURN;
		} else {
			memento = createMemento();
		}
		debugOut("transition to hme app:" + loadURL + "  " + params + " MEMENTO:" + (memento == null ? null : new String(memento)));//$NON-NLS-1$ //$NON-NLS-2$
		logAppEnd("startApp:" + loadURL);
		// Marked as a clean exit before transitioning so destroyCleanup does not log this
		// departure as a crash.
		cleanExit = true;
		transitionForward(loadURL, params, memento);
	}

	/**
	 * Only the first value of each name is kept.
	 */
	public Map getHmeMap(URL hmeURL) {
		TeDict params = getHMETeDict(hmeURL);// aka 'query'
		if (params != null) {
			Map col = new HashMap();
			for (TeIterator iter = params.getNames(); iter.hasNext();) {
				String name = (String) iter.next();
				col.put(name, params.getValue(name, 0));
			}
			return col;
		} else {
			return null;
		}
	}

	/**
	 * Bookmark screens save their folder (or the BOOKMARKS marker when the folder is null); other
	 * screens save the current page URL, falling back to the last visited URL, or null when
	 * neither is known.
	 */
	private byte[] createMemento() {
		if (getCurrentScreen() instanceof BookmarkScreen) {
			String bMemento = ((BookmarkScreen) getCurrentScreen()).folder;
			if (bMemento != null) {
				return bMemento.getBytes();
			} else {
				return MEMENTO_BOOKMARKS;
			}
		}

		URL url = null;

		if (getCurrentScreen() instanceof WebScreen) {
			url = ((WebScreen) getCurrentScreen()).getURL();
		}

		if (url == null) {
			url = getLastVisited();
		}

		if (url != null) {
			return url.toString().getBytes();
		} else {
			return null;
		}
	}

	/**
	 * Empty or null mementos leave startURL as it was. QUIT_ON_RETURN closes the browser straight
	 * away, and BOOKMARKS leaves startURL unset so the first page falls back to bookmarks.
	 * Anything else becomes the start URL, which is why the folder string saved by createMemento
	 * must not equal either marker.
	 */
	private void handleMemento(byte[] memento) {
		if ((memento == null) || (memento.length <= 0)) return;

		if (Arrays.equals(memento, MEMENTO_QUIT_ON_RETURN)) {
			logAppEnd("passthrough");
			closeBrowser();
			return;
		} else if (Arrays.equals(memento, MEMENTO_BOOKMARKS)) {
			return;
		}
		startURL = new String(memento);
		debugOut("MEMENTO:" + startURL);//$NON-NLS-1$
	}

	private void showBookmarks() {
		showBookmarks(false);
	}

	private void showBookmarks(boolean isFirstPage) {
		showBookmarks(isFirstPage, null);
	}

	private void showBookmarks(boolean isFirstPage, String startFolder) {
		if (!isFirstPage) {
			play("tivo.snd"); //$NON-NLS-1$
		}
		BookmarkScreen bookmarksScreen = new BookmarkScreen(this);
		bookmarksScreen.isFirstPage = isFirstPage;

		// set target rez here...
		if (isFirstPage && isResolutionSupported()) {
			bookmarksScreen.setTargetResolution(getReceiverResolutionInfo().getPreferredRenderingResolution());
		}

		push(bookmarksScreen, 2, startFolder);
	}

	public boolean isBookmarksDisabled() {
		return disableBookmarks;
	}

	public Bookmarks getBookmarks() {
		return bookmarks;
	}

	public String getLatestFolder() {
		return latestFolder;
	}

	public void setLatestFolder(String folder) {
		latestFolder = folder;
	}

	public String getVideoAppURL() {
		return options.getVideoApp();
	}

	public void setVideoAppURL(String videoURL) {
		if (videoURL == null) {
			videoURL = "";//$NON-NLS-1$
		} else if (videoURL.contains("://")) {
			videoURL = videoURL.substring(videoURL.indexOf("://") + 3);
		}
		options.setVideoApp(videoURL);
	}

	public String getImageProxyURL() {
		return options.getImageProxy();
	}

	public void setImageProxyURL(String imageProxyURL) {
		if (imageProxyURL == null) {
			imageProxyURL = "";//$NON-NLS-1$
		}
		options.setImageProxy(imageProxyURL);
	}

	// //
	// LAST VISITED URL
	//
	public void setLastVisited(URL url, String title) {
		// A null URL is ignored. A missing title is saved as the URL text, so a title is always
		// stored alongside a URL.
		if (url == null) return;

		if (title == null) {
			title = url.toString();
		}
		getContext().setPersistentData(LAST_TITLE_KEY, title);
		getContext().setPersistentData(LAST_URL_KEY, url.toString());
	}

	URL getLastVisited() {
		String lastURLString = getContext().getPersistentData(LAST_URL_KEY);
		if (lastURLString != null) {
			try {
				return new URL(lastURLString);
			} catch (MalformedURLException mue) {
				// that's ok, we have nothing
				return null;
			}
		} else {
			return null;
		}
	}

	String getLastVisitedTitle() {
		return getContext().getPersistentData(LAST_TITLE_KEY);
	}

	private boolean allowTimeout = true;

	/**
	 * On a web page, keeps the app from timing out while timeouts are disallowed
	 * (e.g. while the onscreen keyboard is open) or a refresh is scheduled.
	 * Without a scheduled refresh, a playing video is brought forward instead,
	 * otherwise the screen is blanked.
	 */
	public boolean handleIdle(boolean on) {
		// Only on a web screen, and only when timeouts are disallowed or a refresh is pending, is
		// idle acknowledged and swallowed. Any other idle-on event goes to the superclass, and
		// idle-off always unblanks.
		if (on && ((getCurrentScreen() != null) && (getCurrentScreen() instanceof WebScreen))
				&& (!allowTimeout || ((WebScreen) getCurrentScreen()).isRefreshScheduled())) {
			acknowledgeIdle(true);
			// let screen timeout commence, unless a refresh has been set
			if (!((WebScreen) getCurrentScreen()).isRefreshScheduled()) {
				if (isStreamTypeVideo()) {
					foregroundStream();
					if (isStreamDisplayPIP()) {
						zoomPIP();
					}
				} else {
					blankScreen();
				}
			}
			return true;
		} else if (!on) {
			unblankScreen();
		}
		return super.handleIdle(on);
	}

	private View screenBlanker = null;

	private void blankScreen() {
		if (screenBlanker != null) {
			if (screenBlanker.getResource() != null) {
				screenBlanker.getResource().remove();
			}
			screenBlanker.remove();
		}
		// An existing blanker, along with its resource, is removed first so repeated idles do not
		// stack views. The new one starts fully transparent and fades to 0.1 over 2000 ms.
		screenBlanker = new View(getAbove(), 0, 0, getAbove().getWidth(), getAbove().getHeight());
		screenBlanker.setResource(Color.BLACK);
		screenBlanker.setTransparency(1);
		screenBlanker.setTransparency(0.1f, getResource("*2000"));//$NON-NLS-1$
	}

	private void unblankScreen() {
		if (screenBlanker != null) {
			// Fades back to fully transparent over 500 ms and hides with the same animation; the
			// view is left in place until the next blankScreen replaces it.
			Resource out = getResource("*500");//$NON-NLS-1$
			screenBlanker.setTransparency(1, out);
			screenBlanker.setVisible(false, out);
		}
	}

	public void setAllowIdleTimeout(boolean allow) {
		allowTimeout = allow;
	}

	public Object getResourceCache(String src) {
		// The map is already synchronized; the explicit lock also covers the key computation. Keys
		// are normalised through getFixedImageResourceSrc so that different spellings of a source
		// share one entry.
		synchronized (resourceDetail) {
			return resourceDetail.get(connect.getFixedImageResourceSrc(src, null));
		}
	}

	public void putResourceCache(String src, Object value) {
		synchronized (resourceDetail) {
			resourceDetail.put(connect.getFixedImageResourceSrc(src, null), value);
		}
	}

	protected void rootBoundsChangedBeforeFirstPage(Rectangle r) {
		debugOut("ROOT BOUNDS CHANGED " + getReceiverResolutionInfo());
	}

	private Map<String, Object> resourceDetail = Collections.synchronizedMap(new HashMap<String, Object>());
	private URL themeURL = null;
	private String startMedia;
	private Map deviceInfo;
	private Map<String, HmeEvent.FontInfo> fontInfos = Collections.synchronizedMap(new HashMap<String, HmeEvent.FontInfo>());
	HashMap<String, HmeEvent.FontInfo> localFontInfos = new HashMap<String, HmeEvent.FontInfo>();

	public WebBrowserTheme getTheme() {
		return theme;
	}

	public String getDeviceInfo(String key, String _default) {
		if ((deviceInfo != null) && (deviceInfo.get(key) != null)) {
			return (String) deviceInfo.get(key);
		}
		// set a default if no data received
		return _default;
	}

	public String getDeviceZone() {
		return getDeviceInfo("zoneinfo", "America");//$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getDeviceBrand() {
		return getDeviceInfo("brand", "TiVo");//$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getDeviceLanguage() {
		return getDeviceInfo("language", "en");//$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getDeviceCountry() {
		return getDeviceInfo("country", "US");//$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Opcode 7 carries the init info with memento and params, and opcode 1 carries the device info
	 * map; both are captured before the superclass handles the event.
	 */
	public boolean handleEvent(HmeEvent event) {
		if (event.getOpCode() == 7) {// extract memento
			HmeEvent.InitInfo info = (HmeEvent.InitInfo) event;
			handleMemento(info.getMemento());
			handleParams(info.getParams());
			debugOut("PARAMS:" + info.getParams());
		} else if (event.getOpCode() == 1) {// extract deviceInfo
			HmeEvent.DeviceInfo dInfo = (HmeEvent.DeviceInfo) event;
			deviceInfo = dInfo.getMap();
		}
		return super.handleEvent(event);
	}

	private void handleParams(TeDict params) {
		if (params != null) {
			String newRemote = params.getStringOrDefault("REMOTE", 0, null);//$NON-NLS-1$
			// switch to new remote if known
			if (newRemote != null) {
				setRemote(newRemote);
				hints.resetHints();
			}
		}
	}

	@Override
	protected void setContext(IContext context, int isRestarting) {

		super.setContext(context, isRestarting);

		debugOut("setContext: " + context.getClass());//$NON-NLS-1$

		WebBrowserApp app = this;

		String url = context.getConnectionAttribute("url"); //$NON-NLS-1$
		if (url != null) {
			app.startURL = url;
			debugOut("CONNECTION ATTRIBUTE:" + app.startURL);
		}

		String media = context.getConnectionAttribute("media"); //$NON-NLS-1$
		if (media != null) {
			app.startMedia = media;
		}

		String theme = context.getConnectionAttribute("theme"); //$NON-NLS-1$
		if (theme != null) {
			try {
				app.themeURL = new URL(theme);
			} catch (Exception e) {
				debugOut("theme URL failed: " + e);
			}
		}

		// Only the presence of the attribute matters, not its value.
		app.disableBookmarks = (context.getConnectionAttribute("disablebookmarks") != null); //$NON-NLS-1$

		try {
			String fontScale = context.getConnectionAttribute("fontscale"); //$NON-NLS-1$
			if (fontScale != null) {
				app.fontScale = Float.parseFloat(fontScale);
			}
		} catch (Exception e) {
			debugOut(e);
		}

		String mobile = context.getConnectionAttribute("mobile"); //$NON-NLS-1$
		if (mobile != null) {
			// A present but empty attribute counts as true, as do "true", "1" and "yes"; any other
			// value is false, and an absent attribute leaves the option unchanged.
			if ((mobile.length() == 0) || mobile.equalsIgnoreCase("true") || mobile.equals("1") || mobile.equalsIgnoreCase("yes")) { //$NON-NLS-1$
				setAppearingMobile(true);
			} else {
				setAppearingMobile(false);
			}
		}

		String style = context.getConnectionAttribute("style"); //$NON-NLS-1$
		if (style != null) {
			try {
				// Style names are matched case-insensitively against MEDIA; unknown names are
				// logged and ignored.
				setMediaStyleActive(MEDIA.valueOf(style.toUpperCase()));
			} catch (IllegalArgumentException iae) {
				debugOut("style argument \"" + style + "\" is Illegal.");
			}
		}

		String tables = context.getConnectionAttribute("tables"); //$NON-NLS-1$
		if (tables != null) {
			if ((tables.length() == 0) || tables.equalsIgnoreCase("true") || tables.equals("1") || tables.equalsIgnoreCase("yes")) { //$NON-NLS-1$
				setLayingOutTables(true);
			} else {
				setLayingOutTables(false);
			}
		}
	}

	public float getFontScaleRaw() {
		return fontScale;
	}

	/**
	 * fontScale adjusted for the current resolution
	 *
	 * @return
	 */
	public float getFontScale() {
		return getHDAdjustedFontScale(fontScale);
	}

	/**
	 * Heights above 480 enlarge the font by half of the
	 * extra height ratio; 480 and below leave it as is.
	 *
	 * @param fontScale
	 * @return
	 */
	private float getHDAdjustedFontScale(float fontScale) {
		// HD ADJUSTMENT of fonts.
		float scalar = 1 + 0.5f * ((getHeight() / 480f) - 1f);
		if (scalar <= 1) {
			return fontScale;
		} else {
			return fontScale * scalar;
		}
	}

	public void setFontScale(float fontScale) {
		this.fontScale = fontScale;
	}

	/**
	 * Use the saved font scale, if any.
	 *
	 */
	public void restoreSavedFontScale() {
		float fontScale = options.getFontScale();
		if (fontScale > 0) {
			this.fontScale = fontScale;
		}
	}

	public int getSavedFontKey() {
		return getFontScaleKey(options.getFontScale());
	}

	/**
	 * @returns a map of all fontInfos cached
	 */
	public Map<String, HmeEvent.FontInfo> getFontInfos() {
		return fontInfos;
	}

	/**
	 * Always returns null; the url argument only decides whether the debug line is printed.
	 */
	public TeDict getCookieTeDict(URL url, URL origin) {
		if (url == null) {
			return null;
		}

		debugOut("(disabled getCookieTeDict)");
		return null;
	}

	public TyPo showTyPo(String title) {
		backgroundStream();
		hints.showDecorations(false);
		if (typoScreen == null) {
			// The TyPo screen and title are built once and reused; the screen's background is
			// refreshed on every call, because the previous resource may be gone after a sliding
			// pop.
			TyPo.setUserWordListAllowed(false);
			typoScreen = new TyPoScreen(this, protocolVersion);
			Rectangle r = getTitleRegion();
			typoTitle = new BView(typoScreen.getAbove(), r.x, r.y, r.width, r.height);
			setTyPoSettings();
		}
		// if screen is sliding, after pop, resource may be gone...
		// so update anyway
		typoScreen.setResource(getCurrentScreen().getBelow().getResource());

		if (title == null) {
			typoTitle.clearResource();
		} else {
			typoTitle.setResource(Color.white + "system-" + (int) (15.0 * getHeightMultiplier()) + ".font:" + title, 274);//$NON-NLS-1$ //$NON-NLS-2$
		}
		push(typoScreen, 0);
		return typoScreen.getTyPo();
	}

	public void closeTyPo() {
		foregroundStream();
		hints.showDecorations(true);
		if (getCurrentScreen() instanceof TyPoScreen) {
			pop();
		}
		// Settings are reset after each use so actions or a keyboard set by one caller do not leak
		// into the next.
		setTyPoSettings();
	}

	private void setTyPoSettings() {
		// Requires showTyPo to have run at least once; typoScreen is null before that.
		typoScreen.getTyPo().setKeyboard(TyPo.Keyboard.DEFAULT);
		typoScreen.getTyPo().setActions(null, null);
		typoScreen.getTyPo().setActivateOnFocus(true);
		typoScreen.getTyPo().setUseCompletions(true);
		typoScreen.getBelow().setResource("0x000033");
	}

	private STATUS pleaseWaitStatus;

	public void setLoadingStatus(STATUS status) {
		if (pleaseWait != null) {
			synchronized (pleaseWait) {
				pleaseWaitStatus = status;
				int max = STATUS.values().length;
				// Each status fills an equal slice of the bar, ending on its own slice: with 8
				// statuses, PARSING (ordinal 2) shows 3/8 = 0.375 and COMPLETE shows 1.0.
				showProgress((float) (pleaseWaitStatus.ordinal() + 1) / max);
			}
		}
	}

	/**
	 * The single child of pleaseWait is the progress bar; setMaximized relies on a child count of
	 * 1 to find and move it.
	 */
	private void showProgress(float pct) {
		if (pleaseWait.getChildCount() == 0) {
			if (isMaximized()) {
				new BView(pleaseWait, getSafeTitleHorizontal(), 0, pleaseWait.getWidth() - (2 * getSafeTitleHorizontal()), 20);
			} else {
				new BView(pleaseWait, getSafeTitleHorizontal(), getSafeTitleVertical(), pleaseWait.getWidth() - (2 * getSafeTitleHorizontal()), 20);
			}
		}
		BView pleaseWaitProgress = (BView) pleaseWait.getChild(0);
		pleaseWaitProgress.setSize((int) ((pleaseWait.getWidth() - (2 * getSafeTitleHorizontal())) * pct), pleaseWaitProgress.getHeight());
		pleaseWaitProgress.setResource(getTheme().getProgress(pleaseWaitStatus), 16417);
	}

	public void setLoadingStatus(int progress, int max) {
		if (pleaseWait == null) {
			return;
		}
		synchronized(pleaseWait) {
			int totalStates = STATUS.values().length;
			// Adds progress within the slice after the current status: at PARSING with progress 5
			// of 10, 3/8 + 1/8 * 0.5 = 0.4375. Requires pleaseWaitStatus to be set and max to be
			// nonzero.
			float basePct = (float) (pleaseWaitStatus.ordinal()+1) / totalStates;
			float thisPortion = 1 / (float) totalStates;
			float thisPct = (float) progress / max;
			showProgress(basePct+(thisPortion*thisPct));
		}
	}

	/**
	 * show a "please wait" image until WebPage is ready to be displayed
	 *
	 */
	public void showPleaseWait() {
		if (pleaseWait == null) {
			// Created once, covering the whole area above, then centred each time it is shown.
			pleaseWait = new BView(getAbove(), 0, 0, getAbove().getWidth(), getAbove().getHeight(), false);
			pleaseWait.setResource(getTheme().getPleaseWait(), 34);
		}
		if (pleaseWait != null) {
			pleaseWait.setLocation((getNormal().getWidth() - pleaseWait.getWidth()) / 2, (getNormal().getHeight() - pleaseWait.getHeight()) / 2);
			pleaseWait.setVisible(true);
		}
	}

	/**
	 * hide a previously shown image "please wait" image
	 *
	 */
	public void hidePleaseWait() {
		if (pleaseWait != null) {
			pleaseWait.setVisible(false);
		}
	}

	public void setFontKey(int fontKey) {
		setFontScale(getFontScale(fontKey));
		options.setFontScale(getFontScaleRaw());
	}

	/**
	 * General method, unrelated to saved preferences or referencing fontScaleRaw
	 *
	 * @param fontKey
	 * @return float font size
	 */
	public float getFontScale(int fontKey) {
		// Keys run from 1 to 9 and index text_scales with an offset of 1; anything outside that
		// range falls back to key 5 (scale 1.0).
		if ((fontKey <= 0) || (fontKey >= (text_scales.length + 1))) {
			// set a safe default asking for middle font size (5)
			fontKey = 5;
		}
		return (text_scales[fontKey - 1]);
	}

	/**
	 * Return what value the current font scale maps to in getFontScale(k)
	 *
	 * @return int font key
	 */
	public int getFontScaleKey() {
		return getFontScaleKey(getFontScaleRaw());
	}

	/**
	 * Exact float equality works here only because the stored scales are the same constants; any
	 * other value, such as a fontscale attribute of 1.1, maps to key 5.
	 */
	private int getFontScaleKey(float fontScale) {
		if (fontScale == TEXT_SCALE_1) {
			return 1;
		}
		if (fontScale == TEXT_SCALE_2) {
			return 2;
		}
		if (fontScale == TEXT_SCALE_3) {
			return 3;
		}
		if (fontScale == TEXT_SCALE_4) {
			return 4;
		}
		if (fontScale == TEXT_SCALE_5) {
			return 5;
		}
		if (fontScale == TEXT_SCALE_6) {
			return 6;
		}
		if (fontScale == TEXT_SCALE_7) {
			return 7;
		}
		if (fontScale == TEXT_SCALE_8) {
			return 8;
		}
		if (fontScale == TEXT_SCALE_9) {
			return 9;
		} else {
			// unknown scales map to the middle key
			return 5;
		}
	}

	static final float TEXT_SCALE_9 = 2f;
	static final float TEXT_SCALE_8 = 1.75f;
	static final float TEXT_SCALE_7 = 1.5f;
	static final float TEXT_SCALE_6 = 1.25f;
	static final float TEXT_SCALE_4 = .9f;
	static final float TEXT_SCALE_3 = .8f;
	static final float TEXT_SCALE_2 = .7f;
	static final float TEXT_SCALE_1 = .6f;
	static final float TEXT_SCALE_5 = 1.0f;
	private static float[] text_scales = new float[] { TEXT_SCALE_1, TEXT_SCALE_2, TEXT_SCALE_3, TEXT_SCALE_4, TEXT_SCALE_5, TEXT_SCALE_6, TEXT_SCALE_7, TEXT_SCALE_8,
			TEXT_SCALE_9 };
	Hints hints = new Hints(this);

	public static enum MEDIA {
		TV, SCREEN, HANDHELD
	}

	public boolean isMediaStyleActive(MEDIA mediaType) {
		return options.isMediaStyleActive(mediaType);
	}

	public MEDIA getMediaStyle() {
		return options.getMediaStyle();
	}

	public void setMediaStyleActive(MEDIA mediaType) {
		options.setMediaStyleActive(mediaType);
	}

	public static enum MOBILE {
		AVANTGO, DOCOMO, SAMSUNG, IPAD, ANDROID, BB, OPERA, PALM
	}

	public boolean isMobileTypeActive(MOBILE mode) {
		return options.isMobileTypeActive(mode);
	}

	public MOBILE getMobileType() {
		return options.getMobileType();
	}

	public void setMobileTypeActive(MOBILE mode) {
		options.setMobileType(mode);
	}

	public void handleMenuAction(String action) {
		if (action.startsWith("menu_font")) {
			// The text after "menu_font" must parse as an integer, or NumberFormatException
			// propagates; out-of-range keys fall back to key 5.
			setFontKey(Integer.parseInt(action.substring("menu_font".length())));
		} else if (action.equals("menu_tables")) {
			setLayingOutTables(!isLayingOutTables());
		} else if (action.equals("menu_maximize")) {
			setMaximized(!isMaximized());
		} else if (action.equals("menu_left_back")) {
			setLeftSameAsBack(!isLeftSameAsBack());
		} else if (action.equals("menu_mobile")) {
			setAppearingMobile(!isAppearingMobile());
		} else if (action.startsWith("menu_style_")) {
			String mediaTypeString = action.substring("menu_style_".length());
			try {
				setMediaStyleActive(MEDIA.valueOf(mediaTypeString.toUpperCase()));
			} catch (Exception e) {
				// in case menu item list changes...
				setMediaStyleActive(MEDIA.TV);
			}
		} else if (action.startsWith("menu_mode_")) {
			String mobileTypeString = action.substring("menu_mode_".length());
			try {
				setMobileTypeActive(MOBILE.valueOf(mobileTypeString.toUpperCase()));
			} catch (Exception e) {
				// in case menu item list changes...
				setMobileTypeActive(MOBILE.PALM);
			}
		}
	}

	public boolean isLeftSameAsBack() {
		return options.isLeftSameAsBack();
	}

	public void setLeftSameAsBack(boolean sameAsBack) {
		options.setLeftSameAsBack(sameAsBack);
	}

	public boolean isShaded() {
		return options.isShaded();
	}

	public void setShaded(boolean shaded) {
		options.setShaded(shaded);
	}

	/**
	 * This is as simple as possible without a string table
	 *
	 * @param chunk
	 * @param unit
	 * @return
	 */
	public String getFontString(HTMLStyleChunk chunk, float unit) {
		String fontName = getValidFontName(chunk);
		String mod = null;
		if (chunk.isBold && chunk.isItalic) {
			mod = "bolditalic";//$NON-NLS-1$
		} else if (chunk.isBold) {
			mod = "bold";//$NON-NLS-1$
		} else if (chunk.isItalic) {
			mod = "italic";//$NON-NLS-1$
		}

		int fontSize = chunk.fontSize;
		// With system fonts, size 12 becomes 9 before the unit multiplier is applied; sizes of 3
		// or less are left unchanged.
		if (fontName.equals("system") && (fontSize > 3)) {//$NON-NLS-1$
			// the system font is drawn 3 sizes smaller
			fontSize -= 3;
		}

		if (mod != null) {
			return fontName + "-" + (int) (fontSize * unit) + "-" + mod + ".font";//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else {
			return fontName + "-" + (int) (fontSize * unit) + ".font";//$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private String getValidFontName(HTMLStyleChunk chunk) {
		// String.valueOf turns a null font into "null", so the null check further down never
		// fires, and a missing font then falls through to the default branch.
		String font = String.valueOf(chunk.font).toLowerCase();
		String validFont = theme.getFontTranslation(font);
		if (validFont == null) {
			String defaultFont = "default";//$NON-NLS-1$
			String sansSerif = "default";//$NON-NLS-1$
			String serif = "default";//$NON-NLS-1$
			String monospace = "system";//$NON-NLS-1$
			String fantasy = "system";//$NON-NLS-1$
			String cursive = "default";//$NON-NLS-1$
			if (font == null) {
				validFont = defaultFont;
			} else if (font.equals("sans-serif")) {//$NON-NLS-1$
				validFont = sansSerif;
			} else if (font.equals("monospace")) {//$NON-NLS-1$
				validFont = monospace;
			} else if (font.equals("cursive")) {//$NON-NLS-1$
				validFont = cursive;
			} else if (font.equals("fantasy")) {//$NON-NLS-1$
				validFont = fantasy;
			} else if (font.equals("serif")) { //$NON-NLS-1$
				validFont = serif;
			} else if (font.equals("system")) {//$NON-NLS-1$
				validFont = "system";//$NON-NLS-1$
			} else {
				validFont = defaultFont;
			}
		}
		String result = validFont;
		// A URL font name is cached per URL, so each TrueType resource is created once and then
		// referred to by its resource ID string. ".ttf" is appended when it is missing.
		if (validFont.indexOf("://") > 0) {
			// fonts given by URL are loaded once as TrueType resources
			Resource rsrc = null;
			synchronized (urlFonts) {
				rsrc = urlFonts.get(validFont);
				if (rsrc == null) {
					if (validFont.endsWith(".ttf")) {
						rsrc = createTrueType(validFont);
					} else {
						rsrc = createTrueType(validFont + ".ttf");
					}
					urlFonts.put(validFont, rsrc);
				}
				result = String.valueOf(rsrc.getID());
			}
		}
		return result;
	}

	private HashMap<String, Resource> urlFonts = new HashMap<String,Resource>();

	public void advanceAudio() {
		if (audioHandler != null) {
			audioHandler.skip();
		}
	}

	public void pauseAudio() {
		if (audioHandler != null) {
			audioHandler.pause();
		}
	}

	public void closeAudio() {
		if (audioHandler != null) {
			audioHandler.close();
		}
	}

	private VideoHandlerView videoHandler;
	private AudioHandlerView audioHandler;

	public void zoomPIP() {
		if (videoHandler != null) {
			hints.showDecorations(!videoHandler.isPip());
			videoHandler.setPip(!videoHandler.isPip());
		}
	}

	public void pausePIP() {
		if (videoHandler != null) {
			videoHandler.pause();
		}
	}

	boolean playStreamVideoApp(String loadURL, Map params, boolean pip, String historySource) {
		this.lastMediaURL = historySource;
		if (audioHandler != null) {
			audioHandler.close();
		}
		if (videoHandler == null) {
			videoHandler = new VideoHandlerView(this, pip, true);
		}
		hints.showDecorations(pip);
		videoHandler.setPip(pip);
		videoHandler.startAppVideo(loadURL, params, pip);

		return true;
	}

	/**
	 *
	 * @param u - must contain protocol
	 */
	public boolean playStreamVideo(URL u, String mime, boolean pip, String title, String subtitle, String description, int duration) {

		if (title == null) {
			// Without a title, the last path segment of the URL is used (unless the path ends in
			// "/"), and the subtitle defaults to the host; with a given title, a missing subtitle
			// becomes empty.
			title = u.getFile(); //$NON-NLS-1$
			int pathend = title.lastIndexOf("/"); //$NON-NLS-1$
			if ((pathend >= 0) && (pathend < (title.length() - 1))) {
				title = title.substring(pathend + 1);
			}
			if (subtitle == null) {
				subtitle = u.getHost(); // $NON-NLS-1$
			}
		} else {
			if (subtitle == null) {
				subtitle = ""; // $NON-NLS-1$
			}
		}
		if (description == null) {
			description = ("\n" + u.toString()); //$NON-NLS-1$
		}

		String durationMsec = ""; //$NON-NLS-1$
		// The duration parameter is added only when it is positive; -1 from the short overload
		// omits it.
		if (duration > 0) {
			durationMsec = "&duration=" + (duration); //$NON-NLS-1$
		}

		String uri = u.toString(); //$NON-NLS-1$

		try {
			// add on optional params

			String mimeTypeOptional = ""; //$NON-NLS-1$
			if ((mime != null) && (mime.length() > 0)) {
				mimeTypeOptional = "&mime=" + URLEncoder.encode(mime, "UTF-8"); //$NON-NLS-1$
			}
			String subtitleOptional = ""; //$NON-NLS-1$
			if (subtitle.length() > 0) {
				subtitleOptional = "&subtitle=" + URLEncoder.encode(subtitle, "UTF-8"); //$NON-NLS-1$
			}

			String videoApp = getVideoAppURL();

			// fall back to the default video app
			if ((videoApp == null) || (videoApp.trim().length() == 0)) {
				videoApp = "203.0.113.1:7288/videoplayer";
				// and add on the system proxy.
				uri = connect.getFixedVideoResourceSrc(uri, null);
			}

			String descriptionParam = "&" //$NON-NLS-1$
					+ "description=" + URLEncoder.encode(description, "UTF-8"); //$NON-NLS-1$

			// aka "HME URL"
			String fullURL = "hme://" + videoApp //$NON-NLS-1$
					+ "?" //$NON-NLS-1$
					+ "uri=" + URLEncoder.encode(uri, "UTF-8")
					+ "&" //$NON-NLS-1$
					+ "title=" + URLEncoder.encode(title, "UTF-8") //$NON-NLS-1$
					+ subtitleOptional
					+ mimeTypeOptional
					+ durationMsec;

			// cut the description first so the URL stays at most 1014 chars.
			fullURL += cutEscaped(descriptionParam, 1014 - fullURL.length());
			// cut the URL to at most 1014 chars.
			fullURL = cutEscaped(fullURL, 1014);
			URL hmeURL = new URL(fullURL);
			return playStreamVideoApp(connect.getHmeURL(hmeURL), getHmeMap(hmeURL), pip,uri);
		} catch (UnsupportedEncodingException e) {
			((WebBrowserApp) getApp()).log("handleMediaContentFailed", new String[] { String.valueOf(uri), "will retry with default Video handling", mime,String.valueOf(u),String.valueOf(e)});
			e.printStackTrace();
		} catch (MalformedURLException e) {
			((WebBrowserApp) getApp()).log("handleMediaContentFailed", new String[] { String.valueOf(uri), "will retry with default Video handling", mime,String.valueOf(u),String.valueOf(e)});
			e.printStackTrace();
		}
		return false;
	}

	private static String cutEscaped(String s, int max) {
		if (s.length() <= max) {
			return s;
		}
		s = s.substring(0, Math.max(0, max));
		int pct = s.lastIndexOf('%');
		if ((pct >= 0) && (pct > (s.length() - 3))) {
			s = s.substring(0, pct);
		}
		return s;
	}

	public Rectangle getWebTitleArea() {
		Rectangle webArea = getWebRenderArea();
		if (isMaximized()) {
			return new Rectangle((int) webArea.getX(), 0, (int) webArea.getWidth(), getSafeActionVertical());
		} else {
			return new Rectangle((int) webArea.getX(), getSafeActionVertical(), (int) webArea.getWidth(), getSafeTitleVertical() - getSafeActionVertical());
		}
	}

	public Rectangle getWebStatusArea() {
		Rectangle webArea = getWebRenderArea();
		if (isMaximized()) {
			return new Rectangle((int) webArea.getX(), getHeight() - getSafeActionVertical(), (int) webArea.getWidth(), getSafeActionVertical());
		} else {
			return new Rectangle((int) webArea.getX(), getHeight() - (getSafeTitleVertical()), (int) webArea.getWidth(), getSafeTitleVertical() - getSafeActionVertical());
		}
	}

	public Rectangle getWebRenderArea() {
		WebBrowserApp app = this;
		int vbarPadding = getWebScrollbarWidth();
		int render_x = 0;
		int render_y = 0;
		int render_width = 0;
		int render_height = 0;
		if (app.isMaximized()) {
			render_x = app.getSafeActionHorizontal() / 2;
			// The scrollbar width plus the left margin is reserved on the right, so the margins
			// are not symmetric.
			vbarPadding = Math.max(0, render_x + vbarPadding);
			render_width = getWidth() - render_x - vbarPadding;
			render_y = app.getSafeActionVertical();
			render_height = getHeight() - (app.getSafeActionVertical() * 2);
		} else {
			render_x = app.getSafeTitleHorizontal();
			vbarPadding = Math.max(0, render_x + vbarPadding);
			render_width = getWidth() - render_x - vbarPadding;
			render_y = app.getSafeTitleVertical();
			render_height = getHeight() - (app.getSafeTitleVertical() * 2);
		}
		return new Rectangle(render_x, render_y, render_width, render_height);
	}

	/**
	 * Width of the scrollbar, based on the skin's pagedown and scroll_bar images
	 *
	 * @return
	 */
	public int getWebScrollbarWidth() {
		WebBrowserApp app = this;
		// at least the pagedown width, at most twice that,
		// and no more than scroll_bar width or the safe action space
		int smallWidth = 20;
		try {
			smallWidth = app.getSkin().get("pagedown").getWidth();
		} catch (Exception e) {
		}
		int bigWidth = smallWidth * 2;
		int maxWidth = 100;
		try {
			maxWidth = app.getSkin().get("scroll_bar").getWidth();
		} catch (Exception e) {
		}
		// Example: pagedown 20, scroll_bar 100 and safe action 40 give max(20, min(40, 100, 40)) =
		// 40. The result is never below the pagedown width.
		return Math.max(smallWidth, Math.min(Math.min(app.getSafeActionHorizontal(), maxWidth), bigWidth));
	}

	public TiVoRemoteInfo getRemote() {
		// Resolution order is the saved remote ID, then the model default from the TSN, then the
		// global default. The result is cached after the first lookup.
		if (_remote == null) {
			// might be intentionally inited by options
			_remote = TiVoRemoteInfo.getRemote(options.getRemoteID());
			if (_remote == null) {
				// no saved, no connect, then give it its default
				TiVoModelInfo model = TiVoModelInfo.getInfo(getContext().getConnectionAttribute("tsn"));
				if (model != null) {
					_remote = model.getDefaultRemote();
				}
				if (_remote == null) {
					_remote = TiVoRemoteInfo.getDefaultRemote();
				}
			}
		}
		return _remote;
	}

	private void setRemote(String id) {
		TiVoRemoteInfo newRemote = TiVoRemoteInfo.getRemote(id);
		// An unknown remote ID plays an error sound and keeps the current remote.
		if (newRemote == null) {
			play("bonk.snd");
		} else {
			_remote = newRemote;
			options.setRemoteID(_remote.getID());
		}
	}

	private TiVoRemoteInfo _remote = null;

	private List<VideoSourceHandler> _videoSourceHandlers = new ArrayList<VideoSourceHandler>();

	public List<VideoSourceHandler> getVideoSourceHandlers() {
		// A copy is returned so callers iterating over it cannot change the registered list.
		return new ArrayList<VideoSourceHandler>(_videoSourceHandlers);
	}

	private void addVideoSourceHandler(VideoSourceHandler handler) {
		_videoSourceHandlers.add(handler);
	}

}
