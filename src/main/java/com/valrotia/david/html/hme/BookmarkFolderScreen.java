/*
 * Shows a list of bookmark folders. Choosing a folder moves the current bookmark there, and an
 * on-screen keyboard lets the user name a new folder or retitle the bookmark. setupList builds the
 * rows, and FolderList draws them and turns remote keys into "FOLDER" or "back" actions.
 * handleAction maps the focused row index to a move, a keyboard prompt or a pop. Keyboard results
 * come back through handleEnter as string arguments and go to handleReturnArg before the folder
 * list is reloaded. setupList, handleAction and createRow all read the same bookmark, folders and
 * folderStartIndex, so they must agree on them.
 */
package com.valrotia.david.html.hme;

import com.valrotia.david.html.UnicodeHelper;
import com.valrotia.david.tivo.V49IHmeProtocol;
import com.valrotia.david.tivo.widgets.typo.TyPo;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BButton;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BList;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.StreamResource;

import java.awt.Color;
import java.awt.Rectangle;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This screen allows new folders to be added and the current bookmark to be moved to a different folder or the name changed.
 *
 */
public class BookmarkFolderScreen extends BScreen implements VideoBackgroundScreen {
	/**
	 * The list's rows are laid out by createRow, which reads folders and folderStartIndex from
	 * this screen.
	 */
	private FolderList list;

	private List<String> folders; //list of bookmarks folders
    private int folderStartIndex; // index at which the list will contain the folder items

    /** Bookmark to be moved */
    private Map.Entry<String, URL[]> bookmark;

	/**
	 * Set only while the keyboard is open: setUpKeyboard creates it, and shutDownKeyboard or a
	 * cancel clears it.
	 */
	private TyPo typo;
	private String folder; //folder of the previous screen
	private int indexInFolder; //index of bookmark in the last folder - used when renaming a bookmark
	
	/**
	 * Label of the row that opens the keyboard for a new folder; setupList always places it just
	 * before the first folder row.
	 */
	private static final String NEW_FOLDER = Messages.getString("BookmarkFolderScreen.New_Folder"); //$NON-NLS-1$
	

	/**
	 * The bookmark is not known yet, so setupList here builds only the new-folder row; handleEnter
	 * later supplies the bookmark and folders and rebuilds the list.
	 */
	public BookmarkFolderScreen(BApplication app, String folder, int indexInFolder) {
		super(app, app.getReceiverResolutionInfo().getPreferredRenderingResolution());
        
		this.folder = folder;
		this.indexInFolder = indexInFolder;
		
        // For a 480-line screen this is 15, so the title below uses "system-16.font".
        int rowFont = getRowFontSize(this);

        WebBrowserApp wba = (WebBrowserApp)getApp();
        Rectangle r = wba.getTitleRegion();
        BView titleBar = new BView(getNormal(), r.x, r.y, r.width, r.height);
        BView title = new BView(titleBar, 0, 0, titleBar.getWidth(), 20);
        title.setResource(title.createText("system-" + (rowFont + 1) + ".font", Color.white, "Select group for the " + BookmarkScreen.BOOKMARK_NAME), 66); //$NON-NLS-1$ //$NON-NLS-2$

        r = wba.getScrollRegion();
        BView listRegion = new BView(getNormal(), r.x, r.y, r.width, r.height);

		int skinBarSize = getBApp().getSkin().get("bar").getHeight(); //$NON-NLS-1$

		// The highlight bar height passed to the list is half the skin's bar image height.
		list = new FolderList(this, listRegion, 0, 0, listRegion.getWidth(), listRegion.getHeight(), skinBarSize/2);
		// The two action names given here are the ones handleAction dispatches on.
		list.setBarAndArrows(Integer.MAX_VALUE, Integer.MAX_VALUE, "back", "FOLDER"); //$NON-NLS-1$ //$NON-NLS-2$
		setFocusDefault(list);

		setupList();
	}

	/**
	 * Rebuilds every row while keeping the focused row, so it can run again whenever the bookmark
	 * or folder list changes.
	 */
	private void setupList() {
		// Before the first build the focus may be negative; it is treated as row 0.
		int focus = list.getFocus();
		if (focus<0) focus = 0;
		list.clear();

		//If this is an edit (rather than a new page being added) then...
        if (bookmark!=null)
        	folderStartIndex = 4;
        else
        	folderStartIndex = 1;
        
        // With a bookmark the rows are name, current folder, change folder, new folder, then
        // folders from row 4, so focus on row 5 selects folders.get(1); without one, new folder is
        // row 0 and folders start at row 1.
        if (bookmark!=null) {
            String t = Bookmarks.getFolder(bookmark.getKey());
            if (t == null)
            	t = ""; //$NON-NLS-1$
            
            // The shown path joins the previous screen's folder and the bookmark's own folder,
            // both in readable form.
            String path = Bookmarks.folderToReadablePath(folder) + "/" + Bookmarks.folderToReadablePath(t); //$NON-NLS-1$
        	// The displayed name drops the first t.length() characters of the key, the folder
        	// prefix returned by getFolder.
        	list.add(MessageFormat.format(Messages.getString("BookmarkFolderScreen.Edit_Name"), new Object[]{bookmark.getKey().substring(t.length())})); //$NON-NLS-1$
        	if (path.length()==0)
        		path = "(\"/\" - top level)"; //$NON-NLS-1$
            list.add(MessageFormat.format(Messages.getString("BookmarkFolderScreen.Current_Folder"), new Object[]{path})); //$NON-NLS-1$
        	list.add(Messages.getString("BookmarkFolderScreen.Change_Folder")); //$NON-NLS-1$
        }
		list.add(NEW_FOLDER);
		WebBrowserApp.debugOut("before folders " + folderStartIndex); //$NON-NLS-1$

        // Folder rows are drawn by createRow straight from folders, offset by folderStartIndex.
        if (folders != null) list.add(new Vector(folders));

		// The new-folder row is always present, so the clamped focus never drops below 0; focus 7
		// in a 5-row list becomes 4.
		if (focus>=list.size()) focus = list.size()-1;
		list.setFocus(focus, false);
	}


	/**
	 * Handles the list's "back" and "FOLDER" actions; any other action goes to BScreen.
	 */
	@Override
    public boolean handleAction(BView view, Object action) {
		if (action.equals("back")) { //$NON-NLS-1$
            getBApp().pop();
			return true;
		}

		if (action.equals("FOLDER")) { //$NON-NLS-1$
            int i = list.getFocus();
            if (i < folderStartIndex) {
            	// The row just before the folders is the new-folder row whatever folderStartIndex
            	// is.
            	if (i == folderStartIndex-1) {
            		addFolder(folder);
            		return true;
            	}
            	// Items for bookmark editing
            	if (bookmark != null)
		            switch (i) {
		            case 0:
		            	// Edit bookmark's name
		                editTitle();
		                return true;
		            case 1:
		            	// Cancel edit
		                getBApp().pop();
		                return true;
		            // Moves the bookmark to the empty folder name and leaves the screen.
		            case 2:
		            	// Change bookmark's folder
		                setFolder(""); //$NON-NLS-1$
		                getBApp().pop();
		                return true;
		            }
            } else {
            	// Turns the list row into an index into folders; a row past the end falls through
            	// to return false.
            	i -= folderStartIndex;
                if (i < folders.size()) {
                    setFolder(folders.get(i));
                	getBApp().pop();
                    return true;
                }
            }

            return false;
        }

        return super.handleAction(view, action);
    }

	/**
	 * Opens the keyboard prefilled with the given folder plus a slash, so a new name is typed
	 * under it; a null or empty path starts blank.
	 */
	private void addFolder(String path) {
        setUpKeyboard(MessageFormat.format(Messages.getString("BookmarkFolderScreen.New_Folder_Heading"), new Object[]{Bookmarks.folderToReadablePath(path) + "/", BookmarkScreen.BOOKMARK_NAME})); //$NON-NLS-1$ //$NON-NLS-2$
        typo.setKeyboard(TyPo.Keyboard.DEFAULT);
        // These action names come back as handleEnter arguments and are handled in
        // handleReturnArg.
        typo.setActions("newFolder", "newFolderCancel"); //$NON-NLS-1$ //$NON-NLS-2$
    	if (path != null && path.length() > 0)
            typo.setValue(Bookmarks.folderToReadablePath(path) + "/"); //$NON-NLS-1$
    	else
    		typo.setValue(""); //$NON-NLS-1$
	}

    /**
     * Opens the keyboard prefilled with the bookmark's full key; handleAction reaches it only when
     * bookmark is set.
     */
    private void editTitle() {
    	Map.Entry<String, URL[]> b = bookmark;
        setUpKeyboard(MessageFormat.format(Messages.getString("BookmarkFolderScreen.Edit_Name_Heading"), new Object[]{b.getKey(), BookmarkScreen.BOOKMARK_NAME})); //$NON-NLS-1$
        typo.setKeyboard(TyPo.Keyboard.DEFAULT);
        typo.setActions("editTitle", "editCancel"); //$NON-NLS-1$ //$NON-NLS-2$
        typo.setValue(b.getKey());
    }
    
    /**
     * Moves the bookmark by removing it under its current title, then saving it in the target
     * folder with the same URL, title and thumbnail; without a bookmark it does nothing.
     */
    private void setFolder(String folder) {
        if (bookmark == null)
        	return;
        // The URL array must have at least one entry; a second entry, when present, is the
        // thumbnail.
        URL url = bookmark.getValue()[0];
        URL thumb = null;
        if (bookmark.getValue().length > 1)
        	thumb = bookmark.getValue()[1];
        String oldtitle = bookmark.getKey();
        
        // Get rid of bookmark under old title
        ((WebBrowserApp)getBApp()).getBookmarks().removeBookmark(url, oldtitle, thumb);
        
        // Add the bookmark again under the given folder
        ((WebBrowserApp)getBApp()).getBookmarks().saveBookmark(url, oldtitle, folder, thumb);
	}

    /**
     * Each entry reloads the folder list, so folders created elsewhere appear.
     */
    @Override
    public boolean handleEnter(Object arg, boolean top) {
    	showBackground();
    	( (WebBrowserApp) getBApp()).hints.showDecorations(false);

    	if (top) {
    		// A keyboard result is handled first, and when it is consumed the list is not rebuilt
    		// here.
    		if (handleReturnArg(arg))
    			return true;

    	}

        folders = ((WebBrowserApp)getBApp()).getBookmarks().getBookmarkFolders();

        // Only a Map.Entry argument replaces the bookmark; other arguments keep the one already
        // set.
        if (arg instanceof Map.Entry)
        	bookmark = (Map.Entry<String, URL[]>)arg;
        setupList();
        return super.handleEnter(arg, top);
    }

	@Override
    public boolean handleExit() {
		// Removes the setup background loop before the screen is left.
		disposeBackground();

		return super.handleExit();
	}

	/**
	 * Acts on the action names set by addFolder and editTitle and returns true for them; null or
	 * any other value returns false.
	 */
	private boolean handleReturnArg(Object arg) {
		if (arg == null)
			return false;
		String ss= arg.toString();
		WebBrowserApp main = (WebBrowserApp)getBApp();
		if (ss.equals("newFolder")) { //$NON-NLS-1$
			String newFolder = null;
			if (typo != null)
				newFolder = typo.getValue();
			// The typed readable path is turned back into the stored folder form; with no
			// bookmark, setFolder does nothing but the screen still pops.
			setFolder(Bookmarks.readablePathToFolder(newFolder));			
			getBApp().pop();
			shutDownKeyboard();
			return true;
		} else if (ss.equals("newFolderCancel")) { //$NON-NLS-1$
			// Cancel returns focus to the list, restores full opacity and closes the keyboard,
			// leaving the bookmark unchanged.
			setFocus(list);
			getNormal().setTransparency(0f);
		    ((WebBrowserApp)getBApp()).closeTyPo();
		    typo = null;
        } else if (ss.equals("editTitle")) { //$NON-NLS-1$
			String newTitle = null;
			if (typo != null)
				newTitle = typo.getValue();
			Map.Entry<String, URL[]> b = bookmark;
			// Only a non-blank title moves the bookmark, using this screen's folder and
			// indexInFolder as both old and new position, and then leaves the screen; the keyboard
			// closes either way.
			if (newTitle!=null && newTitle.trim().length()>0) {
				((WebBrowserApp)getBApp()).getBookmarks().moveBookmark(folder, indexInFolder, indexInFolder, newTitle);
				( (WebBrowserApp) getBApp()).pop();
			}
			shutDownKeyboard();
        } else if (ss.equals("editCancel")) { //$NON-NLS-1$
			setFocus(list);
			getNormal().setTransparency(0f);
		    ((WebBrowserApp)getBApp()).closeTyPo();
		    typo = null;
		} else
			return false;
		return true;
	}

	/**
	 * BList asks createRow for each row as it is shown, so row content follows the screen's state
	 * at draw time.
	 */
	private static class FolderList extends BList {
    	private BookmarkFolderScreen screen;
        public FolderList(BookmarkFolderScreen screen, BView parent, int x, int y, int width, int height, int barHeight) {
            super(parent, x, y, width, height, barHeight);
            this.screen = screen;
        }

        @Override
        public boolean handleFocus(boolean gained, BView sender, BView receiver) {
            // Losing focus with no sender refreshes the rows and consumes the event.
            if (!gained && sender == null) {
                refresh();
                return true;
            }

            return super.handleFocus(gained, sender, receiver);
        }

        
        @Override
        protected void createRow(BView row, int index) {
            // Rows past the current size are not drawn.
            if (screen.folders != null && index >= size()) return;

            // Fixed rows use a font five sizes above the row font, e.g. "default-20-bold.font" on
            // a 480-line screen.
            if (index < screen.folderStartIndex ) {
            	BButton bText = new BButton(row, 0, 0, row.getWidth(), row.getHeight());
                bText.setTranslation(10, 0);
                String title = String.valueOf(get(index));
                WebBrowserApp.debugOut("spot " + index + ": " + title); //$NON-NLS-1$ //$NON-NLS-2$
                int rowHeight = getRowHeight();
                int fontLarge = getRowFontSize(getScreen())+5;
                String font = "default-" + fontLarge + "-bold.font"; //$NON-NLS-1$ //$NON-NLS-2$
                restrictWidth(title, font, bText.getWidth());
                bText.setResource(bText.createText(font, Color.white, UnicodeHelper.fixTextForRendering(title)), 33);
            } else {
            	if (screen.folders!=null) {
                	BButton bText = new BButton(row, 0, 0, row.getWidth(), row.getHeight());
                    // Row index minus folderStartIndex selects the folder, matching the mapping in
                    // handleAction.
                    String folder = screen.folders.get(index - screen.folderStartIndex);
                	// Stored folder separators are shown as slashes
                    folder = folder.replace("\r".charAt(0), '/'); //$NON-NLS-1$
                    WebBrowserApp.debugOut("folder " + index + ": " + folder); //$NON-NLS-1$ //$NON-NLS-2$
					int rowHeight = getRowHeight();
                    // Folder rows use a font sized to the row height.
                    String font = "default-" + rowHeight + ".font"; //$NON-NLS-1$ //$NON-NLS-2$
                    //Cut the text to fit the row width
                    folder = restrictWidth(folder, font, bText.getWidth());
                    bText.setResource(bText.createText(font, Color.yellow, MessageFormat.format(Messages.getString("BookmarkFolderScreen.Folder_Entry"), new Object[]{UnicodeHelper.fixTextForRendering(folder)})), 33); //$NON-NLS-1$
            	}
            }
        }

        	
        /**
         * Trims text one character at a time until its measured width fits; without font metrics
         * it allows one character per 12 pixels, so a 240-pixel row keeps at most 20 characters.
         * Null text and widths of 10 or less are returned as given.
         */
        private String restrictWidth(String displayText, String font, int width) {
            if (width > 10 && displayText != null) {
	            HmeEvent.FontInfo fi = ((WebBrowserApp)getApp()).getFontInfos().get(font);
	            if (fi != null) {
		            while (fi.measureTextWidth(displayText) > width) {
		                displayText = displayText.substring(0, displayText.length()-1);
		            }
	            } else if (displayText.length() > width / 12) {
	            	displayText = displayText.substring(0, width/12);
	            }
            }
			return displayText;
		}

		@Override
        public boolean handleKeyPress(int code, long rawcode) {
            switch (code) {
                // KEY_SELECT and KEY_FORWARD both select the focused row.
                case KEY_SELECT:
                case KEY_FORWARD:
                    postEvent(new BEvent.Action(this, "FOLDER")); //$NON-NLS-1$
                    return true;
                // KEY_ADVANCE jumps between the first and last rows, and goes to the first row when the
                // last is already focused.
                case KEY_ADVANCE:
                    if (size()>0) {
                        if (getFocus() >= size()-1)
                        	setFocus(0, true);
                        else
                        	setFocus(size()-1,true);
                        play("select.snd"); //$NON-NLS-1$
                        return true;
                    }
                    return false;

                // Action B posts "back", which handleAction handles by popping the screen.
                case V49IHmeProtocol.KEY_OPT_ACTION_B:
                    postEvent(new BEvent.Action(this, "back")); //$NON-NLS-1$
                    return true;
           }

            return super.handleKeyPress(code, rawcode);
        }
    }
	/**
	 * Scales a base size of 15 by half of the screen's height ratio to 480; height 720 gives 15 *
	 * 1.25 = 18.75, cut to 18.
	 */
	private static int getRowFontSize(BScreen screen) {
        float scrYScale = screen.getHeight() / 480f;
        double sccYScale = (1.0 + (scrYScale-1.0) /  2.0);
        return (int)((double)15 * sccYScale);
	}

	/**
	 * Keeps a dark blue color when the skin lookup for "setup" throws.
	 */
	public void showBackground() {
		Object b = new Color(0,0,80);
	    try {
	        b = getBApp().getSkin().get("setup").getResource(); //$NON-NLS-1$
	    } catch (Exception ex) {
	    }
	    getBelow().setResource(b, 16384);
	}
	
	public void disposeBackground() {
	    // Only a stream resource with the setup loop URI is removed; a plain color background is
	    // left in place.
	    if (getBelow().getResource() != null && getBelow().getResource() instanceof StreamResource) {
	        if (((StreamResource)getBelow().getResource()).getURI().equals("loopset:Setup")) { //$NON-NLS-1$
	            getBelow().getResource().remove();
	            getBelow().clearResource();
	            flush();
	        }
	    }
	}

	/**
	 * Dims the screen behind the keyboard and opens a keyboard only if none is open, so a second
	 * call keeps the existing one and its heading.
	 */
	private void setUpKeyboard(String label) {
	    getNormal().setTransparency(0.5f);
		if (typo == null)
	        typo = ((WebBrowserApp)getBApp()).showTyPo(label);
	}

	/**
	 * Returns focus to the list, restores opacity and closes the keyboard, so the next
	 * setUpKeyboard opens a fresh one.
	 */
	private void shutDownKeyboard() {
		setFocus(list);
		setFocusDefault(list);
		getNormal().setTransparency(0f);
	    ((WebBrowserApp)getBApp()).closeTyPo();
	    typo = null;
	}
}
