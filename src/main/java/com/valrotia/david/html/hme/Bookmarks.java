package com.valrotia.david.html.hme;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The bookmarks of one TiVo, kept in the app's persistent data.
 * <br>
 * Each bookmark is stored under its key, the folder path and the name: folders are separated by
 * "\r", so "Apps\rvideo\rNews" is the bookmark "News" in the folder "Apps/video". The value is
 * {url, icon}; an "hme" url launches another app. Listing a folder also gives a "file:" link for
 * each folder inside it.
 */
public class Bookmarks {
	private static final String BOOKMARKS_KEY = "BOOKMARKS"; //$NON-NLS-1$
	private static final String SEPARATOR = "\r"; //$NON-NLS-1$
	private static final String FOLDER_PROTOCOL = "file:"; //$NON-NLS-1$

	private WebBrowserApp app;
	private LinkedHashMap<String, URL[]> bookmarks;

	public Bookmarks(WebBrowserApp app) {
		this.app = app;
	}

	/**
	 * All bookmarks by key, or null while there is no connection to read them from.
	 */
	public LinkedHashMap<String, URL[]> getBookmarks() {
		return load();
	}

	/**
	 * The bookmarks of one folder by name, in their saved order, after a "file:" link for each
	 * folder inside it.
	 */
	public LinkedHashMap<String, URL[]> getBookmarks(String folder) {
		String path = toFolder(folder);
		LinkedHashMap<String, URL[]> list = new LinkedHashMap<String, URL[]>();
		for (String sub : getSubFolders(path)) {
			try {
				// A bookmark with the same name as a subfolder replaces this link later but keeps
				// the link's place.
				list.put(sub, new URL[] { new URL(FOLDER_PROTOCOL + folderToReadablePath(join(path, sub))), null });
			} catch (MalformedURLException e) {
				WebBrowserApp.debugOut("bad folder " + sub); //$NON-NLS-1$
			}
		}
		for (Map.Entry<String, URL[]> entry : load().entrySet()) {
			if (path.equals(toFolder(getFolder(entry.getKey())))) {
				list.put(getName(entry.getKey()), entry.getValue());
			}
		}
		return list;
	}

	public void initBookmarks() {
		load();
	}

	/**
	 * Every change is saved as it is made, so this only lets go of the connection's copy.
	 */
	public void destroyBookmarks() {
		bookmarks = null;
	}

	/**
	 * Adds the bookmark to the folder, or replaces the one of the same name there.
	 */
	public boolean saveBookmark(URL url, String name, String folder, URL icon) {
		// load() being non-null also means bookmarks is set for the put below.
		if ((url == null) || (name == null) || (name.trim().length() == 0) || (load() == null)) {
			return false;
		}
		// Putting an existing key replaces its value but keeps its place in the saved order.
		bookmarks.put(join(toFolder(folder), name.trim()), new URL[] { url, icon });
		save();
		return true;
	}

	/**
	 * Removes the first bookmark of the url whose name (or key) is the given one.
	 */
	public boolean removeBookmark(URL url, String name, URL icon) {
		if ((url == null) || (load() == null)) {
			return false;
		}
		for (Map.Entry<String, URL[]> entry : bookmarks.entrySet()) {
			// A null name matches any bookmark of the url.
			if (url.equals(entry.getValue()[0])
					&& ((name == null) || name.equals(entry.getKey()) || name.equals(getName(entry.getKey())))) {
				// Returning right after the removal keeps the loop from going on over the changed
				// map.
				bookmarks.remove(entry.getKey());
				save();
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the bookmark at position from (as getBookmarks(folder) lists them) to position to, and
	 * renames it when a new name is given. Folder links keep their places.
	 */
	public void moveBookmark(String folder, int from, int to, String newName) {
		String path = toFolder(folder);
		if (load() == null) {
			return;
		}
		int links = getSubFolders(path).size();
		List<String> keys = new ArrayList<String>();
		for (String key : bookmarks.keySet()) {
			if (path.equals(toFolder(getFolder(key)))) {
				keys.add(key);
			}
		}
		from -= links;
		// Positions count the folder links that getBookmarks(folder) lists first, so with 2
		// subfolders, from 3 is this folder's second bookmark. The target is clamped into the
		// folder's bookmarks.
		to = Math.max(0, Math.min(to - links, keys.size() - 1));
		if ((from < 0) || (from >= keys.size())) {
			return;
		}
		String key = keys.remove(from);
		URL[] value = bookmarks.get(key);
		if ((newName != null) && (newName.trim().length() > 0)) {
			key = join(path, newName.trim());
		}
		keys.add(to, key);
		// rebuild in the new order: this folder's bookmarks take the places they had
		LinkedHashMap<String, URL[]> moved = new LinkedHashMap<String, URL[]>();
		boolean placed = false;
		// This folder's bookmarks go in as one block where its first bookmark stood. Entries of
		// other folders keep their order, and none is put twice.
		for (Map.Entry<String, URL[]> entry : bookmarks.entrySet()) {
			if (path.equals(toFolder(getFolder(entry.getKey())))) {
				if (!placed) {
					for (String k : keys) {
						// A renamed key holds the moved value, since bookmarks has no entry under
						// the new name.
						moved.put(k, k.equals(key) ? value : bookmarks.get(k));
					}
					placed = true;
				}
			} else if (!moved.containsKey(entry.getKey())) {
				moved.put(entry.getKey(), entry.getValue());
			}
		}
		bookmarks = moved;
		save();
	}

	/**
	 * Every folder that holds bookmarks, and the folders above them.
	 */
	public List<String> getBookmarkFolders() {
		TreeSet<String> folders = new TreeSet<String>();
		if (load() != null) {
			for (String key : bookmarks.keySet()) {
				String folder = toFolder(getFolder(key));
				// Climbs to each parent, so the key "Apps\rvideo\rNews" adds "Apps\rvideo" and
				// "Apps". The TreeSet drops repeats and sorts them.
				while (folder.length() > 0) {
					folders.add(folder);
					folder = toFolder(getFolder(folder));
				}
			}
		}
		return new ArrayList<String>(folders);
	}

	/**
	 * Clears the cookies of this connection.
	 */
	public void clearCookies() {
		CookieHandler handler = CookieHandler.getDefault();
		if (handler instanceof CookieManager) {
			((CookieManager) handler).getCookieStore().removeAll();
		}
	}

	/**
	 * "Apps\rvideo" (or the folder link "file:Apps/video") becomes "Apps/video"; null becomes "".
	 */
	public static String folderToReadablePath(String folder) {
		if (folder == null) {
			return ""; //$NON-NLS-1$
		}
		if (folder.startsWith(FOLDER_PROTOCOL)) {
			folder = readablePathToFolder(folder);
		}
		return folder.replace(SEPARATOR, "/"); //$NON-NLS-1$
	}

	/**
	 * "Apps/video/" (or the folder link "file:Apps/video") becomes "Apps\rvideo".
	 */
	public static String readablePathToFolder(String path) {
		if (path == null) {
			return null;
		}
		if (path.startsWith(FOLDER_PROTOCOL)) {
			path = path.substring(FOLDER_PROTOCOL.length());
		}
		StringBuilder folder = new StringBuilder();
		for (String part : path.split("/")) { //$NON-NLS-1$
			// Empty and blank segments are dropped, so "/Apps//video/" becomes "Apps\rvideo".
			if (part.trim().length() > 0) {
				if (folder.length() > 0) {
					folder.append(SEPARATOR);
				}
				folder.append(part.trim());
			}
		}
		return folder.toString();
	}

	/**
	 * The folder part of a key, ending in "\r", so that the rest of the key is the name; null when
	 * the key is in no folder.
	 */
	public static String getFolder(String key) {
		if (key == null) {
			return null;
		}
		int end = key.lastIndexOf(SEPARATOR);
		if (end < 0) {
			return null;
		}
		// The trailing "\r" is kept so that getName can take the rest of the key. toFolder drops
		// it: "Apps\rvideo\r" becomes "Apps\rvideo".
		return key.substring(0, end + 1);
	}

	/**
	 * The cookies this connection holds for the url, as a Cookie header gives them; null if none.
	 */
	public static String getSavedCookie(URL url) {
		CookieHandler handler = CookieHandler.getDefault();
		if ((handler == null) || (url == null)) {
			return null;
		}
		try {
			List<String> cookies = handler.get(url.toURI(), Collections.<String, List<String>>emptyMap()).get("Cookie"); //$NON-NLS-1$
			if ((cookies == null) || cookies.isEmpty()) {
				return null;
			}
			StringBuilder cookie = new StringBuilder();
			for (String c : cookies) {
				if (cookie.length() > 0) {
					cookie.append("; "); //$NON-NLS-1$
				}
				cookie.append(c);
			}
			return cookie.toString();
		} catch (Exception e) {
			return null;
		}
	}

	private static String getName(String key) {
		String folder = getFolder(key);
		return (folder == null) ? key : key.substring(folder.length());
	}

	/** A folder as stored: "\r" separated, with no separator at either end; "" is the top. */
	private static String toFolder(String folder) {
		if (folder == null) {
			return ""; //$NON-NLS-1$
		}
		if (folder.startsWith(FOLDER_PROTOCOL) || (folder.indexOf('/') >= 0)) {
			return readablePathToFolder(folder);
		}
		// Going through the readable form strips separators at the ends and blank segments from a
		// stored folder.
		return readablePathToFolder(folderToReadablePath(folder));
	}

	private static String join(String folder, String name) {
		return (folder.length() == 0) ? name : folder + SEPARATOR + name;
	}

	/** The folders right inside this one, by name. */
	private List<String> getSubFolders(String path) {
		List<String> subs = new ArrayList<String>();
		// Only folders that hold bookmarks at some depth exist, so a folder left empty disappears.
		for (String folder : getBookmarkFolders()) {
			String parent = toFolder(getFolder(folder));
			if (parent.equals(path)) {
				subs.add(getName(folder));
			}
		}
		return subs;
	}

	/**
	 * Reads the bookmarks once there is a connection. One line each: key, url and icon, each
	 * URL-encoded, separated by spaces.
	 */
	private LinkedHashMap<String, URL[]> load() {
		// Read only once per connection. With no context, bookmarks stays null, so a later call
		// tries again.
		if ((bookmarks == null) && (app.getContext() != null)) {
			LinkedHashMap<String, URL[]> read = new LinkedHashMap<String, URL[]>();
			String data = app.getContext().getPersistentData(BOOKMARKS_KEY);
			if (data != null) {
				for (String line : data.split("\n")) { //$NON-NLS-1$
					String[] fields = line.split(" "); //$NON-NLS-1$
					try {
						// Lines with fewer than two fields, such as the empty one after the last
						// newline, are skipped. A bad url drops only its own line.
						if (fields.length >= 2) {
							URL url = new URL(decode(fields[1]));
							URL icon = (fields.length > 2) ? new URL(decode(fields[2])) : null;
							read.put(decode(fields[0]), new URL[] { url, icon });
						}
					} catch (MalformedURLException e) {
						WebBrowserApp.debugOut("bad bookmark " + line); //$NON-NLS-1$
					}
				}
			}
			bookmarks = read;
		}
		return bookmarks;
	}

	private void save() {
		StringBuilder data = new StringBuilder();
		for (Map.Entry<String, URL[]> entry : bookmarks.entrySet()) {
			// Encoding turns spaces, "\r" and newlines in keys and urls into escapes, so the split
			// on " " and "\n" in load() finds the fields again.
			data.append(encode(entry.getKey())).append(' ').append(encode(entry.getValue()[0].toString()));
			if (entry.getValue()[1] != null) {
				data.append(' ').append(encode(entry.getValue()[1].toString()));
			}
			data.append('\n');
		}
		app.getContext().setPersistentData(BOOKMARKS_KEY, data.toString());
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
