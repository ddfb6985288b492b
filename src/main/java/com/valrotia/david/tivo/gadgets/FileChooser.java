package com.valrotia.david.tivo.gadgets;

import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BText;
import com.tivo.hme.bananas.BView;

import java.awt.Color;
import java.io.File;
import java.io.FileFilter;
import java.util.Stack;

/**
 * A screen for choosing a file or folder.
 * 
 */
public class FileChooser extends BScreen {
	private static final String RIGHT_ACTION = "right";
	private static final String LEFT_ACTION = "left";
	private static final String FOLDER_NAME_PARENT = "..";
	private static final String SELECT_ACTION = "select";
	private BText text;
	private static final int FONT_SIZE = 30;
	/**
	 * Usable list height, fixed once in the constructor.
	 */
	private final int VIEW_HEIGHT;
	private FileChooserList list;
	private Object action;
	private String pattern;
	private boolean filesSelectable;
	private boolean foldersSelectable;
	private File startFolder;
	private File selectedFile = null;
	/**
	 * Folders listed so far; the top is always the folder currently shown.
	 */
	private Stack filePath = new Stack();
	private BText guide;

	public FileChooser(BApplication app) {
		super(app);
		// this is the area outside of safe title
		BView below = getBelow();
		guide = new BText(below, 32, 24, below.getWidth() - 64, 24);
		guide.setVisible(true);
		guide.setValue("");
		guide.setShadow(true);

		// this is the area within safe title
		BView helpView = getNormal();
		// The list height leaves 96 pixels of the screen height unused.
		VIEW_HEIGHT = getHeight() - 96;
		helpView.setBounds(64, 48, getWidth() - 128, 1000000);
		helpView.setVisible(true);
		// Set up the list of files to choose from.
		int rowHeight = 45;
		list = new FileChooserList(helpView, 32, 24, getWidth() - 64, VIEW_HEIGHT, rowHeight);
		list.setBarAndArrows(Integer.MAX_VALUE, Integer.MAX_VALUE, LEFT_ACTION, RIGHT_ACTION);
		// The select key on the list posts SELECT_ACTION, handled in handleAction.
		list.setSelectAction(SELECT_ACTION);
		setFocusDefault(list);
	}

	/**
	 * @param action
	 *            the action to post when selection has taken place. The value can
	 *            be retrieved with getFile().
	 */
	public void setAction(Object action) {
		this.action = action;
	}

	/**
	 * @param startFolder
	 *            the folder to start on.
	 * @param pattern
	 *            the comma separated list of file extensions to match files
	 *            against e.g. ".avi,.mpg" - anything that is not a file always
	 *            matches.
	 * @param filesSelectable
	 *            files can be selected.
	 * @param foldersSelectable
	 *            folders can be selected.
	 */
	public void setProperties(File startFolder, String pattern, boolean filesSelectable, boolean foldersSelectable) {
		// the properties
		this.startFolder = startFolder;
		this.pattern = pattern;
		this.filesSelectable = filesSelectable;
		this.foldersSelectable = foldersSelectable;
		String guideText = "Select a File.";
		if (!filesSelectable) {
			guideText = "Select a Folder.";
		} else if (foldersSelectable) {
			guideText = "Select a File or Folder.";
		}
		guide.setValue(guideText);
		// Nothing is listed until this is called, so callers must set properties before showing
		// the screen.
		listFolder(this.startFolder);
	}

	/**
	 * List the files in a folder.
	 * 
	 * @param folderToList
	 *            the folder, or ".." for the parent.
	 */
	private void listFolder(File folderToList) {
		// A null or missing folder plays a sound and ends the dialogue without changing the
		// selection.
		if ((folderToList == null) || (!folderToList.exists())) {
			play("bonk.snd");
			endFileChooser();
			return;
		}
		File previous = null;
		if (this.filePath.size() > 0) {
			previous = (File) this.filePath.peek();
		}
		// Parent navigation is recognised by name only: any File named ".." means go up.
		boolean gotoParent = folderToList.getName().equals(FOLDER_NAME_PARENT);
		if (gotoParent) {
			// Go to the parent folder.
			folderToList = parentFolder();
			if (folderToList == null) {
				// There is none.
				endFileChooser();
				return;
			}
		} else {
			// We weren't moving to the parent.
			previous = null;
		}
		// Say we are working.
		BText waitSign = new BText(this, 0, getHeight() - 100, getWidth(), 50);
		waitSign.setShadow(true);
		waitSign.setValue("Please Wait...");
		waitSign.setVisible(true);
		// Flushing shows the wait sign before the possibly slow listing, while painting is paused.
		getApp().flush();
		setPainting(false);
		try {
			// Remove the existing list of files.
			list.clear();
			// Put parent at the top.
			list.add(new File(FOLDER_NAME_PARENT));
			// parentFolder popped both the current folder and its parent, so pushing here keeps
			// the current folder on top.
			this.filePath.push(folderToList);
			File[] files = folderToList.listFiles(fileFilter(this.pattern));
			// listFiles returns null when the folder cannot be read.
			if (files == null) {
				// Not readable - show it as empty.
				files = new File[0];
			}
			// Add the ones that can be selected from.
			if (filesSelectable) {
				// With files selectable every filtered entry is shown, folders included; otherwise
				// only folders.
				list.add(files);
			} else {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (file.isDirectory()) {
						list.add(file);
					}
				}
			}
			int idx;
			if (previous == null) {
				idx = 0;
			} else {
				idx = getIndex(previous);
			}
			this.list.setFocus(idx, true);
		} finally {
			waitSign.remove();
			// Done in finally so painting resumes and the sign goes even if listing throws.
			setPainting(true);
		}
	}

	/**
	 * Get the index of an item.
	 * 
	 * @param item
	 *            the item.
	 * @return the index.
	 */
	private int getIndex(File item) {
		int index = 0;
		File found = null;
		// Scans from the top until a match or until get returns null, which gives -1.
		while (((found = (File) list.get(index)) != null) && (!found.equals(item))) {
			index += 1;
		}
		if (list.get(index) == null) {
			return -1;
		}
		return index;
	}

	/**
	 * Get the parent folder.
	 * 
	 * @return the parent folder or null if none.
	 */
	private File parentFolder() {
		File folder = null;
		// At the first folder there is no parent: the stack is emptied and null returned.
		if (this.filePath.size() <= 1) {
			if (this.filePath.size() == 1) {
				filePath.pop();
			}
			return null;
		}
		// Drops the current folder, then takes its parent off too; listFolder pushes it back.
		this.filePath.pop();
		folder = (File) this.filePath.pop();
		return folder;
	}

	/**
	 * Select all files.
	 */
	private class NullFilter implements FileFilter {
		public NullFilter() {
		}

		public boolean accept(File file) {
			return true;
		}
	}

	/**
	 * Handle wildcard filtering of files.
	 */
	private class GlobFilter implements FileFilter {
		private final String patternText;
		private String[] patterns;

		public GlobFilter(String pattern) {
			patternText = pattern;
			// Strips a leading '*', so "*.avi" becomes ".avi" and matching is a case-sensitive
			// suffix test.
			String[] patterns = pattern.split(",");
			// take `*' off the comparison.
			for (int i = 0; i < patterns.length; i++) {
				String globpattern = patterns[i];
				if (globpattern.startsWith("*")) {
					patterns[i] = globpattern.substring(1);
				}
			}
			this.patterns = patterns;
		}

		public boolean accept(File pathname) {
			if (pathname.isFile()) {
				String name = pathname.getName();
				for (int i = 0; i < patterns.length; i++) {
					String pattern = patterns[i];
					if (name.endsWith(pattern)) {
						return true;
					}
				}
				return false;
			} else {
				// Anything that is not a plain file passes, so folders always stay visible.
				return true;
			}
		}

	}

	/**
	 * Produce a filter based on a wildcard.
	 * 
	 * @param pattern
	 *            the pattern.
	 * @return a GlobFilter for a non-empty list of patterns, otherwise a filter
	 *         that allows all.
	 */
	private FileFilter fileFilter(String pattern) {
		// A null or empty pattern shows every entry.
		if ((pattern == null) || (pattern.length() == 0)) {
			return new NullFilter();
		}
		return new GlobFilter(pattern);
	}

	public boolean handleEnter(Object arg, boolean isReturn) {
		getBApp().play("speedup2.snd");

		setVisible(true);
		return true;
	}

	public boolean handleExit() {
		getBApp().play("slowdown1.snd");

		return true;
	}

	/**
	 * Set the font color
	 * 
	 * @param color
	 */
	public void setFontColor(Color color) {
		if (this.text != null) {
			this.text.setColor(color);
		}
	}

	/**
	 * Set the background color
	 * 
	 * @param color
	 */
	public void setBgColor(Color color) {
		BView below = getBelow();
		below.setResource(color);
	}

	/**
	 * The font.
	 * 
	 * @return the font to use.
	 */
	private String getFontString() {
		return "default-" + FONT_SIZE + "-bold.font";
	}

	/**
	 * Either select the item or, for a folder that can't be selected, open it.
	 * 
	 * @param item
	 *            the item.
	 */
	private void actOnFile(File item) {
		// A folder that cannot be selected is opened instead; anything else ends the dialogue as
		// the selection.
		if ((item.isDirectory() && (!foldersSelectable)) || item.getName().equals(FOLDER_NAME_PARENT)) {
			listFolder(item);
		} else {
			// Selected - post the action.
			this.selectedFile = item;
			endFileChooser();
		}
	}

	public boolean handleAction(BView view, Object action) {
		if (action.toString().equals(RIGHT_ACTION)) {
			// Enter into this folder.
			int index = list.getFocus();
			File item = (File) list.get(index);
			// Right on a folder always opens it, even when folders are selectable; a plain file is
			// taken only when files are selectable.
			if (item.isDirectory()) {
				listFolder(item);
			} else if (this.filesSelectable) {
				actOnFile(item);
			}
			return true;
		} else if (action.toString().equals(LEFT_ACTION)) {
			// Go to the parent.
			listFolder(new File(FOLDER_NAME_PARENT));
			return true;
		} else if (action.toString().equals(SELECT_ACTION)) {
			// Select the item.
			int index = list.getFocus();
			File item = (File) list.get(index);
			actOnFile(item);
			return true;
		}
		return super.handleAction(view, action);
	}

	public boolean handleKeyPress(int code, long rawcode) {
		// Keys go to the list once it exists, so its select and arrow handling apply.
		if (list == null) {
			return super.handleKeyPress(code, rawcode);
		} else {
			return list.handleKeyPress(code, rawcode);
		}
	}

	public boolean handleKeyRepeat(int code, long rawcode) {
		if (list == null) {
			return super.handleKeyRepeat(code, rawcode);
		} else {
			return list.handleKeyRepeat(code, rawcode);
		}
	}

	/**
	 * End the dialogue by posting the action.
	 */
	void endFileChooser() {
		// The screen is the event source; the listener reads the result with getFile, which stays
		// null if nothing was chosen.
		postEvent(new BEvent.Action(this, this.action));
	}

	/**
	 * @return the file or folder selected, or null if none.
	 */
	public File getFile() {
		return this.selectedFile;
	}

	/**
	 * @param file
	 *            the selected file.
	 */
	public void setFile(File file) {
		this.selectedFile = file;
	}
}
