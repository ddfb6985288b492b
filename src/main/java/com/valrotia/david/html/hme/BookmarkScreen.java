/*
 * Shows one folder of bookmarks on a TiVo HME screen, below fixed rows for the last visited page,
 * an advertisement and a prompt to type a URL. The nested list turns remote keys into action
 * strings such as "LINK", "upgrade" and "downgrade", posted as events that handleAction
 * dispatches. These actions open a page through a pushed WebScreen, enter a subfolder by pushing
 * another BookmarkScreen, save, delete or reorder bookmarks, or leave. Each handleEnter reloads
 * the insertion-ordered bookmark map from the app's Bookmarks store. List row r at or after
 * bookmarkStartIndex shows map entry r - bookmarkStartIndex, so setupList must run after every
 * change to the map. Typed URLs come back from TyPo as return arguments handled by
 * handleReturnArg.
 */
package com.valrotia.david.html.hme;

import com.valrotia.david.html.UnicodeHelper;
import com.valrotia.david.tivo.V49IHmeProtocol;
import com.valrotia.david.tivo.widgets.ActionButton;
import com.valrotia.david.tivo.widgets.BNumberedList;
import com.valrotia.david.tivo.widgets.typo.TyPo;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BButton;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BKeyboard;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.StreamResource;
import com.tivo.hme.sdk.View;

import java.awt.Color;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class BookmarkScreen extends BScreen implements VideoBackgroundScreen {
	private BookmarkList list;
	private BView title1;
	/**
	 * Maps display name to a URL array: [0] is the target and [1] is an optional icon. A "file:"
	 * target marks a folder shortcut.
	 */
	private LinkedHashMap<String, URL[]> bookmarks;
	/**
	 * Count of fixed rows above the first bookmark, set to 3 by setupList. Bookmark i is drawn on
	 * row i + 3.
	 */
	private int bookmarkStartIndex;

	private TyPo typo;
	/**
	 * Remembered between prompts so the keyboard opens prefilled with the last text the user
	 * entered.
	 */
	private String typedURL = "http://";

	private BKeyboard bkey;
	private ActionButton cancel;
	private ActionButton ok;
	/**
	 * Selects TyPo (true) or the on-screen BKeyboard with Ok and Cancel buttons (false); only this
	 * initializer sets it.
	 */
	private boolean isTypo = true;

	private String lastVisitedTitle = "";
	private URL lastVisitedURL = null;

	/**
	 * When true, "back", and "top" at the root folder, close the browser instead of popping this
	 * screen.
	 */
	public boolean isFirstPage;
	/**
	 * Folder path being shown. handleEnter turns null into "", and "top" treats "" and "/" as the
	 * root.
	 */
	public String folder;

	private String media;

 	static private void debugOut(String msg) {
 		WebBrowserApp.debugOut(msg);
	}

	private static final String ENTER_URL = Messages.getString("BookmarkScreen.Enter_URL");
	private static final String ADVERTISEMENT = "\nyour ad here\n";

	public static final String BOOKMARK_NAME = Messages.getString("BookmarkScreen.BOOKMARK_NAME");

	

	/**
	 * Scales base size 15 by half the screen's height change from 480: h=720 gives 15 * (1 +
	 * 0.5/2) = 18.75, which the compound assignment truncates to 18; h=480 stays 15.
	 */
	private static int getRowFontSize(BScreen s) {
		int fontsize;
		fontsize = 15;
		fontsize *= 1 + ((s.getHeight()/480f) - 1.0) / 2.0;
		return fontsize;
	}

	public BookmarkScreen(BApplication app) {
		super(app, app.getReceiverResolutionInfo().getPreferredRenderingResolution());
		WebBrowserApp m_app = (WebBrowserApp) app;

		//Start of logo
		Rectangle logoRegion = m_app.getLogoRegion();
		BView littleLogo = new BView(getBelow(), logoRegion.x, logoRegion.y, logoRegion.width, logoRegion.height);
		littleLogo.setResource(m_app.getTheme().getLogo(), 16449);

		Rectangle titleRegion = m_app.getTitleRegion();
		BView title = new BView(getNormal(), titleRegion.x, titleRegion.y, titleRegion.width, titleRegion.height);

		title1 = new BView(title, 0, 0, title.getWidth(), 20);
		// folder is still unset here, so handleEnter removes this text and rebuilds it once the
		// folder is known.
		title1.setResource(title1.createText("system-" + (getRowFontSize(this) + 1) + ".font", Color.white, MessageFormat.format(Messages.getString("BookmarkScreen.Title"), WebBrowserApp.NOTICE, BOOKMARK_NAME, Bookmarks.folderToReadablePath(folder))), 66);
		BView hints = new BView(title, 0, title1.getHeight(), title.getWidth(), title.getHeight() - title1.getHeight());
		m_app.hints.setHintTextColor(Color.white);
		// These hints pair key codes with localized labels and describe the mapping that
		// BookmarkList.handleKeyPress implements.
		m_app.hints.addHintH(hints, new int[] { KEY_SELECT, KEY_FORWARD }, MessageFormat.format(Messages.getString("BookmarkScreen.BOOKMARK_HINT_FOLLOW"), BOOKMARK_NAME));
		m_app.hints.addHintH(hints, new int[] { V49IHmeProtocol.KEY_OPT_ACTION_B, KEY_REVERSE }, MessageFormat.format(Messages.getString("BookmarkScreen.BOOKMARK_HINT_BACK"), BOOKMARK_NAME));
		m_app.hints.addHintH(hints, new int[] { KEY_PLAY }, MessageFormat.format(Messages.getString("BookmarkScreen.BOOKMARK_HINT_LIST"), BOOKMARK_NAME));
		m_app.hints.addHintH(hints, new int[] { KEY_ENTER }, MessageFormat.format(Messages.getString("BookmarkScreen.BOOKMARK_HINT_EDIT"), BOOKMARK_NAME));
		m_app.hints.addHintH(hints, new int[] { KEY_THUMBSUP }, MessageFormat.format(Messages.getString("BookmarkScreen.BOOKMARK_HINT_SAVE_LAST"), BOOKMARK_NAME));
		m_app.hints.addHintH(hints, new int[] { KEY_THUMBSDOWN }, MessageFormat.format(Messages.getString("BookmarkScreen.BOOKMARK_HINT_REMOVE"), BOOKMARK_NAME));
		m_app.hints.addHintH(hints, new int[] { KEY_INFO }, MessageFormat.format(Messages.getString("BookmarkScreen.BOOKMARK_HINT_MENU"), BOOKMARK_NAME));
		m_app.hints.addHintH(hints, new int[] { KEY_CLEAR }, MessageFormat.format(Messages.getString("BookmarkScreen.BOOKMARK_HINT_QUIT"), BOOKMARK_NAME));

		Rectangle scrollRegion = m_app.getScrollRegion();
		BView scroll = new BView(getNormal(), scrollRegion.x, scrollRegion.y, scrollRegion.width, scrollRegion.height);
		int outlineHeight = getBApp().getSkin().get("bar").getHeight();
		// Row height is half the skin's "bar" image height.
		list = new BookmarkList(this, scroll, 0, 0, scroll.getWidth(), scroll.getHeight(), outlineHeight / 2);
		// The left and right arrows post "back" and "LINK", the same actions used by the reverse
		// and forward keys.
		list.setBarAndArrows(Integer.MAX_VALUE, Integer.MAX_VALUE, "back", "LINK");
		setFocusDefault(list);
		// bookmarks is still null here, so only the fixed rows are added until handleEnter loads
		// the folder.
		setupList();
	}

	/**
	 * Walks the entries in insertion order and returns the one at position which. A negative or
	 * too-large position returns null; the cost grows with the size of the map.
	 */
	private Map.Entry<String, URL[]> getBookmark(int which) {
		int i = 0;
		for (Map.Entry<String, URL[]> c: bookmarks.entrySet()) {
			if (i == which) {
				return c;
			}
			++i;
		}
		return null;
	}

	/**
	 * Removing and re-putting moves the entry to the end of the insertion order, which is why
	 * callers then focus the last row.
	 */
	private void renameBookmark(int which, String newName) {
		Map.Entry<String, URL[]> bookmark = removeBookmark(which);
		bookmarks.put(newName, bookmark.getValue());
	}

	/**
	 * A new name is appended at the end of the order; an existing name keeps its place and only
	 * gets the new URLs.
	 */
	private void addBookmark(URL[] u, String name) {
		bookmarks.put(name, u);
	}

	/**
	 * Finds the entry by position and deletes it from the in-memory map only; callers update the
	 * persistent store. Folder shortcuts are refused with null so the caller can play a bonk.
	 */
	private Map.Entry<String, URL[]> removeBookmark(int which) {
		Map.Entry<String, URL[]> bookmark = null;
		int i = 0;
		for (Map.Entry<String, URL[]> c: bookmarks.entrySet()) {
			if (i == which) {
				bookmark = c;
				break;
			}
			++i;
		}

		if (bookmark != null && bookmark.getValue()[0].toString().startsWith("file:")) {
			// Do not remove folder shortcuts
			return null;
		}

		bookmarks.remove(bookmark.getKey());
		return bookmark;
	}

	@Override
	public boolean handleEnter(Object arg, boolean isReturn) {
		WebBrowserApp m_app = (WebBrowserApp) getBApp();
		m_app.hidePleaseWait();
		showBackground();
		m_app.hints.showDecorations(false);

		if (isReturn) {
			// handleReturnArg returns true for every non-null argument, so such a return ends here
			// without reloading the folder or rebuilding the list.
			if (handleReturnArg(arg)) {
				return true;
			}
		}

		// On a fresh push, a String argument is the folder to show, as passed by the "file:" and
		// "top" branches of handleAction.
		if (arg instanceof String) {
			String folderName = (String) arg;
			// loading from file system
			debugOut("bookmark folder:" + folderName);
			folder = folderName;
		}

		if (folder == null) {
			folder = "";
		}

		// Reloaded on each entry so changes made by other screens, such as the edit screen, appear
		// here.
		bookmarks = ((WebBrowserApp) getBApp()).getBookmarks().getBookmarks(folder);

		// The old text resource is removed before it is replaced, so repeated entries do not pile
		// up resources.
		if (title1.getResource() != null) {
			title1.getResource().remove();
		}
		title1.setResource(title1.createText("system-" + (getRowFontSize(this) + 1) + ".font", Color.white, MessageFormat.format(Messages.getString("BookmarkScreen.Title"), WebBrowserApp.NOTICE, BOOKMARK_NAME, Bookmarks.folderToReadablePath(folder))), 66);

		lastVisitedURL = m_app.getLastVisited();
		lastVisitedTitle = m_app.getLastVisitedTitle();

		// Without a real last visited page, a sample URL fills row 0 so that row always has a
		// target.
		if (lastVisitedURL == null) {
			try {
				lastVisitedURL = new URL("http://www.google.com");
				lastVisitedTitle = "(sample)Google";
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		setupList();
		return super.handleEnter(arg, isReturn);
	}

	/**
	 * Opens the page menu. When the focused row is a bookmark that is not a folder shortcut, its
	 * name is passed as the push argument; otherwise the argument is null.
	 */
	private void showWebPageMenu() {
		WebBrowserApp m_app = (WebBrowserApp) getBApp();
		media = m_app.getStreamSourceCustomURL();
		WebMenuScreen screen = new WebMenuScreen(getBApp(), media);
		Object focus = null;
		int sel = list.getFocus();
		if (sel >= bookmarkStartIndex) {
			Map.Entry<String, URL[]> bookmark = getBookmark(sel - bookmarkStartIndex);
			if (bookmark != null && !bookmark.getValue()[0].toString().startsWith("file:")) {
				focus = bookmark.getKey();
			}
		}
		getBApp().push(screen, 0, focus);
	}

	/**
	 * Starts with a solid color and swaps in the skin's "showcases" resource when the lookup
	 * succeeds. Any exception from the lookup keeps the color.
	 */
	public void showBackground() {
		Object background = new Color(80, 0, 80);
		try {
			background = getBApp().getSkin().get("showcases").getResource();
		} catch (Exception e) {
		}
		getBelow().setResource(background, 16384);
	}

	/**
	 * Removes the background only when it is the "loopset:Showcases" stream. flush sends the
	 * removal to the receiver at once.
	 */
	public void disposeBackground() {
		/* Dispose the current looper id */
		if (getBelow().getResource() != null &&
				getBelow().getResource() instanceof StreamResource &&
				((StreamResource) getBelow().getResource()).getURI().equals("loopset:Showcases")) {
			getBelow().getResource().remove();
			getBelow().clearResource();
			flush();
		}
	}

	@Override
	public boolean handleExit() {
		/* dispose of the show cases looper */
		disposeBackground();

		WebBrowserApp m_app = (WebBrowserApp) getBApp();
		// Only when this screen is being popped are all its views and resources torn down.
		// editBookmark and replaceBookmarkScreen clear isPopping during their push, so a covered
		// screen keeps its views for the return.
		if (m_app.isPopping) {
			removeAllChildren(list);
			list.remove();
		
			removeAllChildren(getAbove());
			removeAllChildren(getNormal());
			removeAllChildren(getBelow());
			return true;
		}
		
		return super.handleExit();
	}

	/**
	 * Copies the children first because removing a view changes the parent's child indexes
	 * mid-loop. Grandchildren go before their parent. Text resources are removed outright, other
	 * resources are only detached, and focus is cleared if a removed view held it.
	 */
	private void removeAllChildren(View c) {
		ArrayList<View> bookChildren = new ArrayList<View>();
		for (int i=0;i<c.getChildCount();i++) {
			bookChildren.add(c.getChild(i));
		}
		for (View b: bookChildren) {
			removeAllChildren(b);
			if (b.getResource() != null && b.getResource().getClass().getName().contains("Text")) {
				b.getResource().remove();
			}
			b.clearResource();
			if (b.hasFocus()) {
				setFocus(null);
			}
			b.remove();
		}
	}

	/**
	 * Rebuilds every row while keeping the focused index. If the list shrank, focus is clamped to
	 * the last row: focus 5 with 5 rows left becomes 4.
	 */
	private void setupList() {
		int top = list.getFocus();
		if (top < 0) {
			top = 0;
		}

		list.clear();
		if (lastVisitedURL != null) {
			list.add(MessageFormat.format(Messages.getString("BookmarkScreen.Last_Visited"), lastVisitedTitle));
		}
		list.add(ADVERTISEMENT);
		list.add(ENTER_URL);
		bookmarkStartIndex = 3;
		// The same offset is read back in listOrderChange to turn row indexes into 1-based
		// bookmark positions.
		list.setPositionOffset(bookmarkStartIndex);

		if (bookmarks != null) {
			// Keys are added in map order, so row r matches getBookmark(r - bookmarkStartIndex).
			list.add(new Vector<String>(bookmarks.keySet()));
		}

		if (top >= list.size()) {
			top = list.size() - 1;
		}
		list.setFocus(top, false);
	}

	@Override
	public boolean handleAction(BView view, Object action) {
		// Records the folder as the app's latest. Fixed rows are told apart by their text, and any
		// fixed row that is neither the ad nor the prompt opens the last visited page.
		if (action.equals("LINK")) {
			((WebBrowserApp) getBApp()).setLatestFolder(folder);
			int sel = list.getFocus();
			if (sel < bookmarkStartIndex) {

				// The ad's URL comes from the ad cached for this row. A null URL does nothing, an
				// "hme" URL launches another app, and anything else opens as a page.
				if (list.get(sel).equals(ADVERTISEMENT)) {
					URL clicked = list.getAdURL(sel);
					if (clicked == null) return true;
					((WebBrowserApp) getBApp()).logBookmark("thumztakVisitAd", clicked.toString(), null, folder, null);
					/* "hme" URLs launch another application */
					if (clicked.getProtocol().equals("hme")) {
						((WebBrowserApp) getBApp()).loadApp(clicked);
					} else {
						replaceBookmarkScreen(clicked);
					}
					return true;
				} else if (list.get(sel).equals(ENTER_URL)) {
					// The TyPo actions "newURL" and "urlCancel" come back through handleReturnArg.
					// The BKeyboard branch instead builds Cancel and Ok buttons 250 pixels apart
					// that carry the same action names.
					setUpKeyboard(Messages.getString("BookmarkScreen.Enter_URL_Heading"));

					/* show TyPo keyboard, if specified */
					if (isTypo) {
						typo.setKeyboard(TyPo.Keyboard.URL);
						typo.setActions("newURL", "urlCancel");
						typo.setValue(typedURL);
					} else {
						bkey.setValue(typedURL);
						cancel = new ActionButton(getAbove(), ((WebBrowserApp) getApp()).getSafeTitleHorizontal(),
								150, 200, 20, "urlCancel");
						cancel.setBarAndArrows("urlCancel", "right", null, "down", false);
						BView cancelText = new BView(cancel, 5, 5, cancel.getWidth() - 10, cancel.getHeight() - 10);
						cancelText.setResource(cancel.createText("default-" + getRowFontSize(this) + ".font", Color.white, "Cancel"));
						ok = new ActionButton(getAbove(), ((WebBrowserApp) getApp()).getSafeTitleHorizontal() + 250, 150, 200, 20, "newURL");
						ok.setBarAndArrows("left", "newURL", null, "down", false);
						BView okText = new BView(ok, 5, 5, ok.getWidth() - 10, ok.getHeight() - 10);
						okText.setResource(ok.createText("default-" + getRowFontSize(this) + ".font", Color.white, "Ok"));
					}
				} else {
					replaceBookmarkScreen(lastVisitedURL);
				}
			} else {
				// An "hme" target launches an app. A "file:" target pushes a new screen with that
				// URL string as the folder argument, which handleEnter reads. Any other target is
				// logged and opened.
				Map.Entry<String, URL[]> bookmark = getBookmark(sel - bookmarkStartIndex);

				if (bookmark.getValue()[0].getProtocol().equals("hme")) {
					((WebBrowserApp) getBApp()).loadApp(bookmark.getValue()[0]);
					return true;
				} else if (bookmark.getValue()[0].toString().startsWith("file:")) {
					String folder = bookmark.getValue()[0].toString();
					getBApp().push(new BookmarkScreen(getBApp()), 1, folder);
					return true;
				}

				((WebBrowserApp) getBApp()).logBookmark(
						"thumztakVisit",
						bookmark.getValue()[0].toString(),
						bookmark.getValue()[1] == null ? null :
							bookmark.getValue()[1].toString(),
						folder,
						bookmark.getKey());

				// The whole URL array, target and icon, is handed on as the bookmark to open.
				replaceBookmarkScreen(bookmark.getValue());
			}
			return true;
		} else if (action.equals("top")) {
			// Inside a subfolder, "top" pushes a screen for the root folder "" instead of popping.
			// At the root it closes the browser on the first page, or pops otherwise.
			if (folder != null && !folder.equals("") && !folder.equals("/")) {
				getBApp().push(new BookmarkScreen(getBApp()), 1, "");
			} else {
				if (isFirstPage) {
					((WebBrowserApp)getBApp()).logAppEnd("top");
					((WebBrowserApp) getBApp()).closeBrowser();
				} else {
					getBApp().pop();
				}
			}
			return true;
		} else if (action.equals("back")) {
			if (isFirstPage) {
				((WebBrowserApp)getBApp()).logAppEnd("back");
				((WebBrowserApp) getBApp()).closeBrowser();
			} else {
				// These checks only log when the app has no current screen before or after the
				// pop.
				if (getBApp().getCurrentScreen() == null) {
					debugOut("current screen is null! BEFORE pop!");
				}
				getBApp().pop();
				if (getBApp().getCurrentScreen() == null) {
					debugOut("current screen is null! after pop");
				}
			}
			return true;
		} else if (action.equals("edit")) {
			editBookmark();
			return true;
		} else if (action.equals("downgrade")) {
			// Only bookmark rows can be deleted. Folder shortcuts get a bonk, and both they and
			// fixed rows return false.
			int sel = list.getFocus();
			if (sel >= bookmarkStartIndex) {
				Map.Entry<String, URL[]> removed = removeBookmark(sel - bookmarkStartIndex);
				if (removed != null) {
					((WebBrowserApp) getBApp()).logBookmark(
							"thumztakdelete",
							removed.getValue()[0] == null ? null :
								removed.getValue()[0].toString(),
								removed.getValue()[1] == null ? null :
									removed.getValue()[1].toString(),
									folder,
									removed.getKey());
					((WebBrowserApp) getBApp()).getBookmarks().removeBookmark(removed.getValue()[0], removed.getKey(), removed.getValue()[1]);
					// The entry is already gone from the map and the store, so the rebuilt list
					// drops that row.
					setupList();
					return true;
				} else {
					getBApp().play("bonk.snd");
				}
			}
			return false;
		} else if (action.equals("upgrade")) {
			int sel = list.getFocus();
			if (sel < bookmarkStartIndex) {
				// Row 0 saves the last visited page under its title with everything up to the
				// first colon dropped: "News: Top Stories" becomes "Top Stories". The new row is
				// last, so it gets focus.
				if (sel == 0) { // last visited URL
					/* Add the last visited page to the bookmark list, named after its title. */
					String bookmarkName = lastVisitedTitle;
					if (bookmarkName.indexOf(':') >= 0) {
						bookmarkName = bookmarkName.substring(bookmarkName.indexOf(':') + 1).trim();
					}
					((WebBrowserApp) getBApp()).getBookmarks().saveBookmark(lastVisitedURL, bookmarkName, folder, null);
					addBookmark(new URL[] { lastVisitedURL, null }, bookmarkName);
					setupList();
					list.setFocus(list.size() - 1, true);
					return true;
				} else if (String.valueOf(list.get(sel)).equals(ADVERTISEMENT)) {
					String adTitle = list.getAdTitle(sel);
					URL adURL = list.getAdURL(sel);
					URL adIcon = null;
					// getAdIcon returns the string "icon.png" when an ad has no icon, so only a
					// real URL is stored as the bookmark icon.
					if (list.getAdIcon(sel) instanceof URL) {
						adIcon = (URL) list.getAdIcon(sel);
					}
					// Image-only ads have a null title and cannot be saved as bookmarks.
					if (adTitle != null && adTitle.trim().length() > 0) {
						((WebBrowserApp) getBApp()).getBookmarks().saveBookmark(adURL, adTitle, folder, adIcon);
						addBookmark(new URL[] { adURL, adIcon }, adTitle);
						setupList();
						list.setFocus(list.size() - 1, true);
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
			int i = sel - bookmarkStartIndex;
			Map.Entry<String, URL[]> bookmark = getBookmark(i);
			if (bookmark != null) {
				String key = bookmark.getKey();
				// A key such as "(temp)Weather" loses everything up to the first ')' and becomes
				// "Weather". The renamed entry moves to the end of the map and is saved under the
				// new name.
				if (key.startsWith("(temp")) {
					int end = key.indexOf(')');
					if (end >= 0) {
						key = key.substring(end + 1);
						renameBookmark(i, key);
						((WebBrowserApp) getBApp()).getBookmarks().saveBookmark(bookmark.getValue()[0], key, folder, bookmark.getValue()[1]);
						setupList();
						list.setFocus(list.size() - 1, true);
						return true;
					}
					return false;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else if (action.equals("listOrderChange")) {
			// Positions are 1-based. With offset 3, focus on row 4 gives oldPosition 2, and a
			// requested position of 5 gives focusPos 3 + 4 = 7.
			int oldPosition = (list.getFocus() - list.getPositionOffset()) + 1;
			int newPosition = list.getRequestedPosition();
			int focusPos = newPosition - 1 + list.getPositionOffset();
			// Moving down places focus one row above the requested position: in the example
			// focusPos drops from 7 to 6.
			if (oldPosition < newPosition) {
				focusPos --;
			}
			
			((WebBrowserApp)getBApp()).getBookmarks().moveBookmark(folder,oldPosition-1,newPosition-1,null);
			
			// The move happened in the store, not in the in-memory map, so the map is reloaded
			// before the rows are rebuilt.
			bookmarks = ((WebBrowserApp)getBApp()).getBookmarks().getBookmarks(folder);
			setupList();
			list.setFocus(focusPos, true);
			return true;
		} else {
			return super.handleAction(view, action);
		}
	}

	/**
	 * Only bookmark rows can be edited. The edit screen gets the folder and the bookmark's index,
	 * and the map entry is the push argument.
	 */
	private void editBookmark() {
		int sel = list.getFocus();
		if (sel >= bookmarkStartIndex) {

			Object focus = null;
			int i = sel - bookmarkStartIndex;
			Map.Entry<String, URL[]> bookmark = getBookmark(i);
			focus = bookmark;

			WebBrowserApp m_app = ((WebBrowserApp) getBApp());

			boolean wasPopping = m_app.isPopping;
			// Cleared so handleExit keeps this screen's views while the edit screen covers it.
			// finally restores the flag even if push throws.
			m_app.isPopping = false;
			try {
				getBApp().push(new BookmarkFolderScreen(getBApp(), folder, i), 1, focus);
			} finally {
				m_app.isPopping = wasPopping;
			}
		}
	}
	
	/**
	 * Returns true for any non-null argument, which makes handleEnter skip its reload.
	 * "menu_edit_bookmark" opens the editor.
	 */
	private boolean handleReturnArg(final Object returnArg) {
		if (returnArg == null) { return false; }
		String arg = returnArg.toString();
		WebBrowserApp m_app = (WebBrowserApp)getBApp();
		if (arg.startsWith("menu_")) {
			if (arg.equals("menu_requires_reload")) {}
			if (arg.equals("menu_edit_bookmark")) {
				editBookmark();
			}
		} else if (arg.equals("newURL")) {
			
			if (isTypo) {
				if (typo != null) {
					// The text is remembered before it is parsed, so a bad URL is offered again at
					// the next prompt.
					typedURL = typo.getValue();
				}
			} else {
				typedURL = bkey.getValue();
			}

			URL tempURL = null;
			try {
				tempURL = new URL(typedURL);
			} catch (IllegalArgumentException e) {
				getBApp().play("bonk.snd");
			} catch (MalformedURLException e) {
				getBApp().play("bonk.snd");
			}
			// An invalid URL only plays a bonk, and the keyboard closes in either case.
			if (tempURL != null) {

				((WebBrowserApp) getBApp()).logBookmark("manualURL", tempURL.toString(), null, null, null);
				replaceBookmarkScreen(tempURL);
			}

			/* hide the keyboard */
			shutDownKeyboard();
		} else if (arg.equals("urlCancel")) {
			shutDownKeyboard();
		}
		return true;
	}
	
	
	/**
	 * Shows the wait indicator while the page is prepared. If prepare fails, the wait indicator is
	 * hidden, the new screen is discarded and this screen stays. Otherwise the page is pushed with
	 * isPopping cleared, as in editBookmark.
	 */
	private void replaceBookmarkScreen(Object bookmark) {
		((WebBrowserApp) getBApp()).showPleaseWait();
		WebScreen screen = WebScreen.newWebScreen(getBApp());
		
		if (!screen.prepare(bookmark)) {
			((WebBrowserApp) getBApp()).hidePleaseWait();
			screen.remove();
			return;
		}
		
		boolean wasPopping = ((WebBrowserApp)getBApp()).isPopping;
		((WebBrowserApp) getBApp()).isPopping = false;
		try {
			getBApp().push(screen,1,bookmark);
		} finally {
			((WebBrowserApp) getBApp()).isPopping = wasPopping;
		}
	}

	/**
	 * TyPo dims the normal layer to half transparency and is opened once, then reused while typo
	 * is set. BKeyboard hides the normal layer, fills the area from y=200 inside the safe-title
	 * margins, and takes focus.
	 */
	private void setUpKeyboard(String message) {
		/* if using TyPo, make it transparent */
		if (isTypo) {
			getNormal().setTransparency(0.5f);
			if (typo == null) {
				typo = ((WebBrowserApp) getBApp()).showTyPo(message);
			}
		} else {
			/* if using the big keyboard, hide the normal screen */
			getNormal().setVisible(false, getResource("*500"));
			bkey = new BKeyboard(getAbove(), ((WebBrowserApp) getApp()).getSafeTitleHorizontal(), 200, getAbove()
					.getWidth()
					- 2 * ((WebBrowserApp) getApp()).getSafeTitleHorizontal(), getAbove().getHeight() - 200
					- ((WebBrowserApp) getApp()).getSafeTitleVertical(), 1, false);
			setFocus(bkey);
			bkey.setFocus();
		}
	}

	/**
	 * Focus goes back to the list before the keyboard views are removed, and then each change made
	 * by setUpKeyboard is undone. Nulling typo makes the next prompt open a fresh TyPo.
	 */
	private void shutDownKeyboard() {
		setFocus(list);
		if (isTypo) {
			getNormal().setTransparency(0f);
			((WebBrowserApp) getBApp()).closeTyPo();
			typo = null;
		} else {
			getNormal().setVisible(true);
			bkey.remove();
			cancel.remove();
			ok.remove();
			bkey = null;
		}
	}

	/**
	 * Draws the fixed rows, ads and bookmarks, keeps one random ad per row index, and turns remote
	 * keys into action events for the screen.
	 */
	private static class BookmarkList extends BNumberedList {

		private BookmarkScreen screen;
		/**
		 * Maps row index to an ad array of title, URL and icon, filled on demand by getAd.
		 */
		private HashMap<Integer, Object[]> ads;

		public BookmarkList(BookmarkScreen screen, BView parent, int x, int y, int width, int height, int rowHeight) {
			super(parent, x, y, width, height, rowHeight);
			this.ads = new HashMap<Integer,Object[]>();
			this.screen = screen;
		}

		@Override
		public boolean handleFocus(boolean hasFocus, BView prev, BView next) {
			// Losing focus with no previous view only redraws the list and consumes the event.
			if (!hasFocus && prev == null) {
				// Losing focus without a previous view: just redraw the list.
				refresh();
				return true;
			} else {
				return super.handleFocus(hasFocus, prev, next);
			}
		}

		@Override
		protected void createRow(BView row, int index) {
			super.createRow(row, index);

			// Rows are drawn as the base list asks for them. Bookmark rows exist only once
			// handleEnter has loaded the map.
			if (screen.bookmarks == null || index < size()) {

				if (index < screen.bookmarkStartIndex) {
					BButton b = new BButton(row, 0, 0, row.getWidth(), row.getHeight());
					b.setTranslation(10, 0);
					String text = String.valueOf(get(index));
					if (text.equals(ADVERTISEMENT)) {
						createAdRow(row, index);
					} else {
						int height = getRowHeight();
						height = getRowFontSize(getScreen()) + 5;
						String font = "default-" + height + "-bold.font";
						restrictWidth(text, font, b.getWidth());
						b.setResource(b.createText(font, Color.white, UnicodeHelper.fixTextForRendering(text)), 33);
					}
				} else if (screen.bookmarks != null) {
					BButton b = new BButton(row, 0, 0, row.getWidth(), row.getHeight());
					Map.Entry<String, URL[]> bookmark = screen.getBookmark(index - screen.bookmarkStartIndex);
					String text = bookmark.getKey();
					// Colors: white for "hme" targets, yellow for web pages, and cyan with a
					// trailing "/" for folder shortcuts.
					boolean isHme = bookmark.getValue()[0].getProtocol().startsWith("hme");
					boolean isFile = bookmark.getValue()[0].toString().startsWith("file:");
					Color color = isHme ? Color.white : Color.yellow;
					if (isFile) {
						color = Color.cyan;
						if (text != null) {
							text = text.trim() + "/";
						}
					}
					int height = getRowHeight();
					String font = "default-" + height + ".font";
					// The text is cut to the button width before any icon padding is added.
					text = restrictWidth(text, font, b.getWidth());
					Object icon = null;
					if (bookmark.getValue().length > 1 && bookmark.getValue()[1] != null) {
						icon = bookmark.getValue()[1];
					} else if (isFile) {
						// Use special photo, video, music thumbnails for built-in shortcuts
						String folderName = null;
						// folder is non-null here because bookmark rows exist only after
						// handleEnter has set it. Path levels are separated by "\r", so
						// "…Apps\rphotos" is the photos subfolder of a folder ending "Apps".
						String folder = ((BookmarkScreen)getScreen()).folder;
						if (folder.endsWith("Apps")) {
							if (text.equals("photos/")) {
								folderName = "photos";
							} else if (text.equals("video/")) {
								folderName = "video";
							} else if (text.equals("music/")) {
								folderName = "music";
							}
						} else if (folder.endsWith("Apps\rphotos")) {
							folderName = "photos";
						} else if (folder.endsWith("Apps\rvideo")) {
							folderName = "video";
						} else if (folder.endsWith("Apps\rmusic")) {
							folderName = "music";
						}
						icon = ((WebBrowserApp)getBApp()).getTheme().getFolderIcon(folderName);
					}
					if (icon != null) {
						int iconSize = 24;
						BView iconView = new BView(b, 10, (b.getHeight() - iconSize) / 2, iconSize, iconSize);
						iconView.setResource(icon, 16420);
						// The four leading spaces keep the text clear of the 24-pixel icon placed
						// at x=10.
						text = "    " + text;
					}
					b.setResource(b.createText(font, color, UnicodeHelper.fixTextForRendering(text)));
				}
			}
		}

		/**
		 * An image-only ad (null title) grows its row to min(60, 2 × row height), centered. A
		 * 30-pixel row gets 30 extra and moves up 15. Other ads are orange bold-italic text with
		 * an optional icon.
		 */
		private void createAdRow(BView row, int index) {
			Object adIcon = getAdIcon(index);
			String adTitle = getAdTitle(index);
			boolean isImage = adTitle == null;
			if (isImage && adIcon != null) {
				int maxHeight = Math.min(60, getRowHeight() * 2);
				int extra = 0;
				if (row.getHeight() < maxHeight) {
					extra = maxHeight - row.getHeight();
				}
				row.setBounds(row.getX(), row.getY() - extra / 2, row.getWidth(), row.getHeight() + extra);
			}
			BButton b = new BButton(row, 0, 0, row.getWidth(), row.getHeight());
			if (isImage && adIcon != null) {
				b.setResource(adIcon, 16402);
			} else {
				Color color = Color.orange;
				int height = getRowHeight();
				String font = "default-" + height + "-bolditalic.font";
				String text = restrictWidth(adTitle, font, b.getWidth());
				if (adIcon != null) {
					int iconSize = 24;
					BView iconView = new BView(b, 10, (b.getHeight() - iconSize) / 2, iconSize, iconSize);
					iconView.setResource(adIcon, 16420);
					text = "    " + text;
				}
				b.setResource(b.createText(font, color, UnicodeHelper.fixTextForRendering(text)));
			}
		}

		/**
		 * Picks a random ad for a row index the first time it is asked and caches it. Redraws,
		 * "LINK" and "upgrade" then all see the same ad for that row.
		 */
		private Object[] getAd(int index) {
			synchronized(ads) {
				Object[] ad = ads.get(index);
				if (ad == null) {
					ad = Advertisement.getRandomAd();
					ads.put(index, ad);
				}
				return ad;
			}
		}

		private String getAdTitle(int index) {
			Object[] ad = getAd(index);
			return (String)ad[0];
		}

		private Object getAdIcon(int index) {
			Object[] ad = getAd(index);
			if (ad[2] == null) {
				return "icon.png";
			}
			return ad[2];
		}

		private URL getAdURL(int index) {
			Object[] ad = getAd(index);
			return (URL)ad[1];
		}

		/**
		 * With font metrics, it drops the last character until the text fits. Without them, it
		 * keeps w/12 characters: w=300 keeps 25. Null text or w of 10 or less is returned
		 * unchanged.
		 */
		private String restrictWidth(String text, String font, int w) {
			if (w <= 10 || text == null) {
				return text;
			}
			HmeEvent.FontInfo fi = ((WebBrowserApp)getApp()).getFontInfos().get(font);
			if (fi != null) {
				while (fi.measureTextWidth(text) > w) {
					text = text.substring(0, text.length() - 1);
				}
				return text;
			}
			int backUp = 12;
			if (text.length() > w / backUp) {
				text = text.substring(0, w / backUp);
			}
			return text;
		}

		@Override
		public boolean handleKeyPress(int code, long rawcode) {

			switch (code) {

			case KEY_ENTER:
				postEvent(new BEvent.Action(this, "edit"));
				return true;
			case KEY_INFO:
				screen.showWebPageMenu();
				return true;
			case KEY_THUMBSDOWN:
				postEvent(new BEvent.Action(this, "downgrade"));
				return true;
			case KEY_THUMBSUP:
				postEvent(new BEvent.Action(this, "upgrade"));
				return true;
			case KEY_SELECT:
			case KEY_FORWARD:
				postEvent(new BEvent.Action(this, "LINK"));
				return true;
			case KEY_REVERSE:
			case V49IHmeProtocol.KEY_OPT_ACTION_B:
				postEvent(new BEvent.Action(this, "back"));
				return true;
			case KEY_PLAY:
				postEvent(new BEvent.Action(this, "top"));
				return true;

			case KEY_ADVANCE:
				if (size() <= 0) {
					return false;
				}
				if (getFocus() >= (size() - 1)) {
					setFocus(0, true);
				} else {
					setFocus(size() - 1, true);
				}
				getBApp().play("select.snd");
				return true;
			}
			return super.handleKeyPress(code, rawcode);
		}
	}
}
