/*
 * Implements an on-screen text entry field driven by remote or keyboard keys, holding the text in
 * _value and an insertion index in _cursorTextPosition. Key events go to whichever of four
 * KeyStrategy objects is current: inactive, active editing, completion list or keyboard grid.
 * goActive, goInactive, goCompletion and goKeyboard switch between them. Edits pass through type,
 * backspace and setValueInternal, and each is followed by updateAll, which moves the cursor and
 * rebuilds word suggestions from the shared WordList. The text views are built only after the
 * font-info event reaches handleEvent, and the pop-up completion list, keyboard grid and hint
 * panel are built on the first activation. Finishing or cancelling posts the configured action
 * events and learns new words from the text.
 */
package com.valrotia.david.tivo.widgets.typo;

import com.valrotia.david.tivo.RemotePicker;
import com.valrotia.david.tivo.TiVoRemoteInfo;
import com.valrotia.david.tivo.V49IHmeProtocol;
import com.valrotia.david.tivo.widgets.GenericList;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BButton;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BList;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.View;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Extends the bananas button so highlights, focus and bar-and-arrows come from BButton; the
 * handleKey overrides near the end try the current strategy first and fall back to the button only
 * while inactive or before any strategy exists.
 */
public class TyPo extends BButton {
	/**
	 * Action names wired into the completion list by createCompletionView and matched again in
	 * CompletionView.handleAction.
	 */
	private static final String COMPLETION_SELECT = ">COMPLETION SELECT<";
	private static final String COMPLETION_SELECT_RIGHT = ">COMPLETION SELECT_RIGHT<";
	private static final String COMPLETION_ABORTED = ">COMPLETION ABORTED<";
	/**
	 * These three are null until initActive runs for the first time; code that touches them before
	 * activation must check for null.
	 */
	CompletionView _completionView;
	KeyboardView _keyboardView;
	GenericList _completionList;
	/**
	 * The setters keep one rule: caps lock implies shifted, while shifted without caps lock is a
	 * one-shot shift that type() releases after one insert.
	 */
	private boolean _shifted;
	private boolean _capslock;

	/**
	 * -1 means the pop-up layout has not been moved; initActive saves the field's place here
	 * before moving it, and goInactive restores it and resets all three to -1.
	 */
	private int _originalWidth = -1;
	private int _originalY = -1;
	private int _originalX = -1;

	/**
	 * Values for _leftEdge and _rightEdge, deciding what a left or right press does once the
	 * cursor cannot move further.
	 */
	public static final int EXIT_BLOCKED = 0;
	public static final int EXIT_CANCEL = 1;
	public static final int EXIT_FINISHED = 2;

	int _leftEdge = EXIT_BLOCKED;
	int _rightEdge = EXIT_FINISHED;

	/**
	 * When false, reaching the edge of the keyboard grid does not trigger that exit even if the
	 * text cursor edge would; only KeyboardStrategy reads these two.
	 */
	boolean _finishedIncludesKeyboardEdge = true;
	boolean _cancelIncludesKeyboardEdge = false;

	/**
	 * After an edge exit the strategy returns the negation of the matching flag, so true makes the
	 * key press count as unhandled and lets it travel on to other handlers.
	 */
	boolean _onFinishedForwardEdgeEvent = false;
	boolean _onCancelForwardEdgeEvent = false;

	/**
	 * Posted by sendAction as a BEvent.Action from this view; a null action posts nothing.
	 */
	private Object _finishedAction = null;
	private Object _cancelAction = null;

	/**
	 * Codes for keys on a slide-out keyboard; KEY_BACKSPACE and KEY_CAPSLOCK are the ones
	 * handleSlideRemoteKeyPress acts on.
	 */
	public static final int KEY_BACKSPACE = 65;
	public static final int KEY_OPT_RETURN_MODIFIED = 70;
	public static final int KEY_SHIFT_LEFT = 71;
	public static final int KEY_SHIFT_RIGHT = 72;
	public static final int KEY_OPT_ALT_LEFT = 73;
	public static final int KEY_OPT_ALT_RIGHT = 74;
	public static final int KEY_CAPSLOCK = 75;

	/**
	 * Key codes in this range carry a character: subtracting KEY_ASCII_OFFSET gives 65568 - 65536
	 * = 32 (space) at the start and 65662 - 65536 = 126 ('~') at the end.
	 */
	public static final int KEY_ASCII_START = 65568;
	public static final int KEY_ASCII_END = 65662;

	public static final int KEY_ASCII_OFFSET = 65536;
	/**
	 * Snapshot taken by goActive when editing starts from the inactive state, and put back by
	 * cancelEntry.
	 */
	private String _originalValue;
	/**
	 * Side panel to the right of the field holding the remote key hints; _shiftTextFont is the
	 * font for the clear-undo text.
	 */
	BView _shiftView;
	Object _shiftTextFont = "default-16.font";
	/**
	 * Names of the button's bar-and-arrows highlights; goActive sets each found one to visibility
	 * 2 and goInactive back to 0.
	 */
	private String[] _highlightsToInactivate = { "up", "down", "left", "right" };
	/**
	 * Set by the constructor for a new enough protocol or by the first character code typed;
	 * nothing in this class clears it, and once set handleKeyboard ignores raw keyboard codes.
	 */
	private boolean _slideRemoteActive = false;

	/**
	 * Indexed by the raw code's second byte minus 60, so the letters come first, followed by
	 * punctuation, space and tab.
	 */
	private static char[] keyboardRawcodeTable = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
			'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '-', '=', '[', ']', '\\', ';',
			'\'', ',', '.', '/', '`', ' ', '\t' };

	/**
	 * Set when goActive is asked for before the font info arrived, so handleEvent can activate
	 * once metrics exist.
	 */
	boolean _goActiveOnFontInfo = false;
	/**
	 * Static, so it applies to every instance; initWordList reads it once and addUserWord on each
	 * learned word.
	 */
	private static boolean isUserWordListAllowed = true;

	/**
	 * used to convert KeyEvents into strings
	 */
	public static String getKeyboardString(long keyData) {
		// Takes bits 8 to 15 of the raw code and subtracts 60; for example 0x4400 gives 0x44 = 68,
		// 68 - 60 = 8, which selects 'I'.
		final int keyIndex = (int) (((keyData & 0xFF00L) >> 8) - 60);
		// Codes outside the table give null, which handleKeyboard treats as a key it did not
		// handle.
		if (keyIndex < 0 || keyIndex >= keyboardRawcodeTable.length) {
			return null;
		}

		return String.valueOf(keyboardRawcodeTable[keyIndex]);
	}

	/**
	 * Builds the pop-up views on the first call, then each time the keyboard is hidden it puts the
	 * cursor at the end, sizes and, if needed, moves the pop-ups, and shows them; it also runs on
	 * every activation to refresh the cursor and suggestions.
	 */
	void initActive() {
		if (_completionView == null) {
			_completionView = createCompletionView();
			_keyboardView = createKeyboardView();
			// The hint panel sits just right of the field and is eight field heights tall.
			_shiftView = new BView((BView) getParent(), getX() + getWidth(), getY(), 100, getHeight() * 8);

			TiVoRemoteInfo def = TiVoRemoteInfo.getDefaultRemote();
			RemotePicker.addHint(def, _shiftView, new int[] { KEY_ENTER }, "Done\n", "default-12.font", 12,
					Color.yellow, -1, true);
			RemotePicker.addHint(def, _shiftView, new int[] { KEY_PAUSE }, "Cancel\n", "default-12.font", 12,
					Color.yellow, -1, true);
			RemotePicker.addHint(def, _shiftView, new int[] { KEY_THUMBSUP }, "Caps/LOCK\n", "default-12.font",
					12, Color.yellow, -1, true);
			RemotePicker.addHint(def, _shiftView, new int[] { KEY_THUMBSDOWN }, "lower\n", "default-12.font",
					12, Color.yellow, -1, true);
			RemotePicker.addHint(def, _shiftView, new int[] { KEY_REVERSE }, "Backspace\n", "default-12.font",
					12, Color.yellow, -1, true);
			RemotePicker.addHint(def, _shiftView, new int[] { KEY_FORWARD }, "Space\n", "default-12.font", 12,
					Color.yellow, -1, true);
			RemotePicker.addHint(def, _shiftView, new int[] { KEY_REPLAY }, "Prev Word\n", "default-12.font",
					12, Color.yellow, -1, true);
			RemotePicker.addHint(def, _shiftView, new int[] { KEY_ADVANCE }, "End/start\n", "default-12.font",
					12, Color.yellow, -1, true);
			RemotePicker.addHint(def, _shiftView, new int[] { KEY_CLEAR }, "(un)Clear\n", "default-12.font",
					12, Color.yellow, -1, true);
			RemotePicker.addHint(def, _shiftView, new int[] { KEY_RECORD }, "period(.)\n", "default-12.font",
					12, Color.yellow, -1, true);

			// updateShift uses _keyboardView, so it can only run after createKeyboardView above.
			updateShift();
		}

		// A visible keyboard means the views are already placed, so a repeat call while editing
		// (as from selectFocused(false)) skips the layout step and keeps the cursor where it is.
		if (!_keyboardView.getVisible()) {
			_cursorTextPosition = getValue().length();
			
			// One animation resource is shared by every move below so the field and its pop-ups
			// travel together.
			Resource slowDown = getResource("*500");
			
			int rightLimit = getApp().getRoot().getWidth()-64;
			int bottomLimit = getApp().getRoot().getHeight()-48;
			
			int completionHeight = _completionView.getHeight();
			// The completion area is made at least ten rows tall; with a row height of 20 it grows
			// to 200 when smaller.
			if(completionHeight < _completionList.getRowHeight()*10) {
				completionHeight = _completionList.getRowHeight()*10;
				_completionView.setSize(_completionView.getWidth(), completionHeight);
				_completionList.setSize(_completionView.getWidth(), completionHeight);
			}
			int completionWidth = _completionView.getWidth();
			// move if we're too high, too low, or too to the right
			if (_originalWidth < 0
					&& (completionHeight > getY()+48 || _completionView.getY() < 48 || completionWidth + _completionView.getX() > rightLimit || _keyboardView.getHeight()+_keyboardView.getY() > bottomLimit)) {
				// The original place is saved only on the first move, so goInactive can restore
				// it; _originalWidth at or above zero marks the layout as moved.
				_originalX = getX();
				_originalY = getY();
				_originalWidth = getWidth();
				// Every view is shifted by the same delta to keep their relative layout; for a
				// field at (200, 60) with completionHeight 200, deltaX is -136 and deltaY is 188,
				// putting the field at (64, 248).
				int deltaX = 64-getX();
				int deltaY = completionHeight+48-getY();
				_completionView.setLocation(_completionView.getX()+deltaX, _completionView.getY()+deltaY,slowDown);
				setLocation(64, completionHeight+48,slowDown);
				_shiftView.setLocation(_shiftView.getX()+deltaX, _shiftView.getY()+deltaY,slowDown);
				_keyboardView.setLocation(_keyboardView.getX()+deltaX, _keyboardView.getY()+deltaY,slowDown);
				
				// The button's highlights follow the field with the same animation.
				getHighlights().refresh(slowDown);
			}
			
			// Completions stay hidden when they are turned off or when the password keyboard is in
			// use.
			if (isUsingCompletions && currentKeyboard != Keyboard.PASSWORD) {
				_completionView.setVisible(true);
			} else {
				_completionView.setVisible(false);
			}
			_keyboardView.setVisible(true);
			_shiftView.setVisible(true);
		}
		
		// updateAll places the cursor and rebuilds suggestions before activate shows the cursor
		// and background.
		updateAll();
		activate();
	}

	/**
	 * Removes the view's current resource before clearing the reference to it, so updateText can
	 * replace the text resource each time.
	 */
	private void removeResource(View view) {
		if (view.getResource() != null) {
			view.getResource().remove();
		}

		view.clearResource();
	}

	/**
	 * Chooses the table drawn by KeyboardView; PASSWORD also masks the display, hides completions
	 * and keeps the text out of the learned word list.
	 */
	public enum Keyboard {
		DEFAULT, URL, EMAIL, PASSWORD
	};

	/**
	 * Draws a grid of strings; each column is a single text view with one line per row, and a
	 * lowercase and a capitalised view of each column are swapped by setCaps, while a translucent
	 * highlight marks the selected row and column.
	 */
	private class KeyboardView extends BView {
		/**
		 * Rows have different lengths, so navigation clamps the column to the row; the first row
		 * holds word pieces rather than single letters.
		 */
		private String[][] _default = new String[][] { { "s", "sh", "th", "ch", "es", "ed", "ly", "ing", "tion", "ous" },
				{ " ", ",", ".", "'", "\"", "?", "!", "*", "&", ":", "1", "2", "3" }, { "a", "e", "i", "o", "u", "y", "/", "@", "(", ")", "4", "5", "6" },
				{ "b", "f", "j", "p", "v", "z", "-", "_", "$", "%", "7", "8", "9" }, { "c", "g", "k", "q", "w", "@", "#", "^", "=", "+", ".", "0", "-" },
				{ "d", "h", "l", "r", "x", "*", "\\", "<", ">", ";" }, { "e", "i", "m", "s", "y", "-", "|", "`", "~" },
				{ "f", "j", "n", "t", "z", "_" }, };

		/**
		 * Capital tables cover only the rows and columns they list; makeColumns capitalises any
		 * other entry and selectFocused falls back to the lowercase table for it.
		 */
		private String[][] _DEFAULT = new String[][] { { "S", "Sh", "Th", "Ch", "Es", "Ed", "Ly", "Ing", "Tion", "Ous" } };

		private String[][] _email = new String[][] { { "@", ".com", ".org", ".net", ".us", "ed", "ly", "ing", "tion", "ous" },
				{ " ", ",", ".", "'", "\"", "?", "!", "*", "&", ":", "1", "2", "3" }, { "a", "e", "i", "o", "u", "y", "/", "@", "(", ")", "4", "5", "6" },
				{ "b", "f", "j", "p", "v", "z", "-", "_", "$", "%", "7", "8", "9" }, { "c", "g", "k", "q", "w", "@", "#", "^", "=", "+", ".", "0", "-" },
				{ "d", "h", "l", "r", "x", "*", "\\", "<", ">", ";" }, { "e", "i", "m", "s", "y", "-", "|", "`", "~" },
				{ "f", "j", "n", "t", "z", "_" }, };

		private String[][] _EMAIL = new String[][] { { "@", ".COM", ".ORG", ".NET", ".US", "Ed", "Ly", "Ing", "Tion", "Ous" } };

		private String[][] _url = new String[][] { { "http://", "https://", "www.", ".com/", ".org/", ".net/", ".us/" },
				{ " ", ",", ".", "'", "\"", "?", "!", "*", "&", ":", "1", "2", "3" }, { "a", "e", "i", "o", "u", "y", "/", "@", "(", ")", "4", "5", "6" },
				{ "b", "f", "j", "p", "v", "z", "-", "_", "$", "%", "7", "8", "9" }, { "c", "g", "k", "q", "w", "@", "#", "^", "=", "+", ".", "0", "-" },
				{ "d", "h", "l", "r", "x", "*", "\\", "<", ">", ";" }, { "e", "i", "m", "s", "y", "-", "|", "`", "~" },
				{ "f", "j", "n", "t", "z", "_" }, };

		private String[][] _URL = new String[][] { { "HTTP://", "HTTPS://", "WWW.", ".COM/", ".ORG/", ".NET/", ".US/" } };

		/**
		 * The active pair of tables, set once in the constructor from the chosen Keyboard.
		 */
		private String[][] _selections = _default;
		private String[][] _SELECTIONS = _DEFAULT;
		/**
		 * One view per column index, as many as the longest row has entries.
		 */
		private BView[] _colViews;
		private BView[] _capsColViews;
		private int _colWidth;
		private int _charHeight;
		private int _selectedRow;
		private int _selectedColumn;
		private BView _highlight;
		private int _charWidth;

		/**
		 * Needs _charFontInfo already set, because the view height is replaced by row count times
		 * font height, so the grid can only be built after the font-info event.
		 */
		public KeyboardView(BView parent, int x, int y, int width, int height, boolean visible,
				Keyboard currentKeyboard) {
			super(parent, x, y, width, height, visible);
			makeHighlight();
			switch (currentKeyboard) {
			case DEFAULT:
				_selections = _default;
				_SELECTIONS = _DEFAULT;
				break;
			case EMAIL:
				_selections = _email;
				_SELECTIONS = _EMAIL;
				break;
			case URL:
				_selections = _url;
				_SELECTIONS = _URL;
				break;
			case PASSWORD:
				_selections = _default;
				_SELECTIONS = _DEFAULT;
				break;
			default:
				_selections = _default;
				_SELECTIONS = _DEFAULT;

			}

			setSize(width, (int) (_selections.length * _charFontInfo.getHeight()));
			makeColumns();
		}

		private void makeHighlight() {
			_highlight = new BView(this, 0, 0, 10, 10, false);
			_highlight.setResource(Color.cyan);
			_highlight.setTransparency(0.5f);
		}

		/**
		 * Removes each column's text resource as well as the views, so none stays behind when
		 * setKeyboard rebuilds the grid.
		 */
		@Override
		public void remove(Resource clear) {
			_highlight.remove(clear);

			for (BView element : _colViews) {
				if (element.getResource() != null) {
					element.getResource().remove();
				}
				element.remove(clear);
			}
			for (BView element : _capsColViews) {
				if (element.getResource() != null) {
					element.getResource().remove();
				}
				element.remove(clear);
			}

			super.remove(clear);
		}

		/**
		 * Lays out the columns and fills each with one text line per row, in both cases.
		 */
		private void makeColumns() {
			// For the default table the longest row has 13 entries, giving 13 columns.
			int maxColumns = 0;
			for (int row = 0; row < _selections.length; row++) {
				maxColumns = Math.max(maxColumns, _selections[row].length);
			}
			_colViews = new BView[maxColumns];
			_capsColViews = new BView[maxColumns];

			_charHeight = (int) _charFontInfo.getHeight();
			// Smallest highlight width is 1.75 times the font height; at height 20 that is 35.
			_charWidth = (int) (_charHeight * 1.75);

			// Column width starts at four font heights and widens to the widest entry; if all
			// columns then exceed the view width they are split evenly, so 13 columns of 80 in a
			// 300 wide view become 300 / 13 = 23 each.
			int minCharWidth = _charHeight * 4;
			for (int col = 0; col < _colViews.length; col++) {
				for (int row = 0; row < _selections.length; row++) {
					if (col < _selections[row].length) {
						minCharWidth = Math.max(minCharWidth, _charFontInfo.measureTextWidth(_selections[row][col]));
					}
				}
			}

			int width = getWidth();
			if ((minCharWidth * _colViews.length) > width) {
				minCharWidth = width / _colViews.length;
			}
			_colWidth = minCharWidth;
			for (int col = 0; col < _colViews.length; col++) {
				String text = "";
				String textCaps = "";
				for (int row = 0; row < _selections.length; row++) {
					// A row too short for this column still gets its newline, so line N of every
					// column view stays row N.
					if (col < _selections[row].length) {
						text += _selections[row][col];
						// Entries with no capital form listed are capitalised, so "b" shows as
						// "B".
						if (row >= _SELECTIONS.length || col >= _SELECTIONS[row].length || _SELECTIONS[row][col] == null) {
							textCaps += capitalize(_selections[row][col]);
						} else {
							textCaps += _SELECTIONS[row][col];
						}
					}
					text += "\n";
					textCaps += "\n";
				}

				// Each column starts at the right edge of the one before it.
				int colX = 0;
				if (col > 0) {
					colX = _colViews[col - 1].getX() + _colViews[col - 1].getWidth();
				}
				_colViews[col] = new BView(this, colX, 0, _colWidth, _selections.length * _charHeight);
				_capsColViews[col] = new BView(this, colX, 0, _colWidth, _selections.length * _charHeight, false);
				_colViews[col].setResource(getBApp().createText(_characterFontResource, Color.white, text), 17);
				_capsColViews[col].setResource(getBApp().createText(_characterFontResource, Color.white, textCaps), 17);
			}

		}

		/**
		 * Called with the shifted flag, so a one-shot shift also shows the capitals grid.
		 */
		public void setCaps(boolean capsLock) {
			for (int i = 0; i < _colViews.length; i++) {
				_colViews[i].setVisible(capsLock == false);
				_capsColViews[i].setVisible(capsLock == true);
			}

		}

		/**
		 * Returns false at the end of the row so the strategy can apply the right-edge exit.
		 */
		public boolean right() {
			if (_selections[_selectedRow].length <= _selectedColumn + 1) {
				return false;
			}
			_selectedColumn++;
			updateHighlightCursor();
			return true;
		}

		public boolean left() {
			if (_selectedColumn <= 0) {
				return false;
			}
			_selectedColumn--;
			updateHighlightCursor();
			return true;
		}

		/**
		 * Moving into a shorter row clamps the column; from row 4 column 12, down lands on row 5
		 * column 9 because row 5 has 10 entries.
		 */
		public boolean down() {
			if (!(_selectedRow + 1 < _selections.length)) {
				return false;
			}
			_selectedRow++;

			if (_selections[_selectedRow].length <= _selectedColumn) {
				_selectedColumn = _selections[_selectedRow].length - 1;
				// Keeps the column at zero if a row has no entries.
				if (_selectedColumn < 0) {
					_selectedColumn = 0;
				}
			}

			updateHighlightCursor();
			return true;
		}

		public boolean up() {
			if (_selectedRow <= 0) {
				return false;
			}

			_selectedRow--;

			if (_selections[_selectedRow].length <= _selectedColumn) {
				_selectedColumn = _selections[_selectedRow].length - 1;
				if (_selectedColumn < 0) {
					_selectedColumn = 0;
				}
			}

			updateHighlightCursor();

			return true;
		}

		/**
		 * A capital-table entry, when shifted, is typed as is (upper-cased further under caps
		 * lock); otherwise the lowercase entry goes through type's own case handling.
		 */
		void selectFocused() {
			if ((_selections.length > _selectedRow) && (_selections[_selectedRow].length > _selectedColumn)) {
				String value = _selections[_selectedRow][_selectedColumn];
				// For example, with a one-shot shift the "th" cell types "Th", and under caps lock
				// it types "TH".
				if (isShifted() && (_SELECTIONS.length > _selectedRow) && (_SELECTIONS[_selectedRow].length > _selectedColumn)
						&& _SELECTIONS[_selectedRow][_selectedColumn] != null) {
					value = _SELECTIONS[_selectedRow][_selectedColumn];
					if (isCapsLock()) {
						value = value.toUpperCase();
					}
					type(value, false);
				} else {
					type(value, true);
				}
				getBApp().play("select.snd");
			}
		}

		/**
		 * Puts the highlight on the first cell, moving to row 1 when row 0 has no entries.
		 */
		public void resetCursor() {
			_selectedRow = 0;
			_selectedColumn = 0;
			if (_selections[_selectedRow].length == 0) {
				_selectedRow = 1;
			}
			updateHighlightCursor();

		}

		/**
		 * The highlight starts at the column's x and row times font height; its width is the
		 * entry's measured width, plus the trailing-space extra when the entry ends in a space,
		 * and never less than _charWidth.
		 */
		private void updateHighlightCursor() {
			_highlight.setLocation(_colViews[_selectedColumn].getX(), _selectedRow * _charHeight);

			int charWidth = _charWidth;

			if ((_selectedRow >= 0) && (_selections.length > _selectedRow) && (_selectedColumn >= 0)
					&& (_selections[_selectedRow].length > _selectedColumn)) {
				charWidth = measureTextWidth(_selections[_selectedRow][_selectedColumn]);
				
				if(_selections[_selectedRow][_selectedColumn].endsWith(" ")) {
					charWidth += _fontTrailingSpaceAdditionalWidth;
				}
				charWidth = Math.max(charWidth,_charWidth);
				
			}
			_highlight.setSize(charWidth, _charHeight);
			_highlight.setVisible(true);

		}

		public void inactivate() {
			_highlight.setVisible(false);
		}

	}

	String capitalize(String s) {
		if (s == null) {
			return null;
		}

		if (s.length() > 1) {
			return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
		} else {
			return s.toUpperCase();
		}
	}

	/**
	 * Handles keys from a slide-out keyboard for every strategy; character codes are inserted with
	 * their own case, so type is called with adjustCase false.
	 */
	public boolean handleSlideRemoteKeyPress(int code, long rawcode) {
		if (code >= KEY_ASCII_START && code <= KEY_ASCII_END) {
			// For example, code 65601 becomes 65601 - 65536 = 65, the character 'A'.
			char c = (char) (code - KEY_ASCII_OFFSET);

			// Typing a lowercase letter drops both the one-shot shift and caps lock before the
			// insert.
			if ((c <= 'z') && c >= 'a') {
				setUnshifted();
			}

			if (type(String.valueOf(c), false)) {
				getBApp().play("updown.snd");
			} else {
				getBApp().play("bonk.snd");
			}

			// From here on handleKeyboard swallows raw keyboard codes.
			_slideRemoteActive = true;

			return true;
		}

		if (code == KEY_BACKSPACE) {
			if (backspace()) {
				getBApp().play("updown.snd");
			} else {
				getBApp().play("bonk.snd");
			}
			return true;
		}

		// The caps-lock key toggles the state but still returns false, so the calling strategy
		// goes on to its own switch.
		if (code == KEY_CAPSLOCK) {
			if (isCapsLock()) {
				setUnshifted();
			} else {
				setCapsLock();
			}
		}

		return false;
	}

	/**
	 * Deletes the character just before the cursor and moves the cursor back one; at position zero
	 * nothing changes and false is returned.
	 */
	boolean backspace() {
		if (_cursorTextPosition <= 0) {
			return false;
		}
		String value = getValue();
		// pos keeps the old position; with "abc" and the cursor at 2, pos is 2, the cursor becomes
		// 1 and the value becomes "a" + "c" = "ac".
		int pos = _cursorTextPosition--;

		setValueInternal(value.substring(0, pos - 1) + value.substring(pos));
		updateAll();
		return true;
	}

	/**
	 * Moves the cursor back to the last space before it, then back past any run of spaces; with
	 * "one two" and the cursor at 7 it lands on 3, and a second press lands on 0.
	 */
	boolean replay() {

		if (_cursorTextPosition <= 0) {
			return false;
		}

		int pos = _value.lastIndexOf(' ', _cursorTextPosition - 1);
		// With "one  two" the space found is at 4, and this loop moves pos to 3 so the whole gap
		// is skipped.
		while (pos > 0 && _value.charAt(pos - 1) == ' ') {
			pos--;
		}
		if (pos < 0) {
			pos = 0;
		}

		_cursorTextPosition = pos;
		updateAll();
		return true;
	}

	/**
	 * Jumps to the end of the text, or to the start when already at the end; it always returns
	 * true.
	 */
	boolean advance() {
		if (_cursorTextPosition < getValue().length()) {
			_cursorTextPosition = getValue().length();
		} else {
			_cursorTextPosition = 0;
		}
		updateAll();
		return true;
	}

	/**
	 * The cursor is placed first because the completion list position reads the cursor view's x.
	 */
	void updateAll() {
		updateCursor();
		updateCompletions();
	}

	public void setUnshifted() {
		_shifted = false;
		_capslock = false;
		updateShift();
	}

	/**
	 * Caps lock sets both flags, which isShifted and type rely on.
	 */
	public void setCapsLock() {
		_capslock = true;
		_shifted = true;
		updateShift();
	}

	public boolean isShifted() {
		return _shifted;
	}

	public boolean isCapsLock() {
		return _capslock;
	}

	public void setShifted() {
		_shifted = true;
		_capslock = false;
		updateShift();
	}

	// cycles unshifted -> shifted -> caps lock -> unshifted
	private void shiftUp() {
		if (isShifted()) {
			if (isCapsLock()) {
				getBApp().play("slowdown1.snd");
				setUnshifted();
			} else {
				getBApp().play("speedup3.snd");
				setCapsLock();
			}
		} else {
			getBApp().play("speedup2.snd");
			setShifted();
		}
	}

	/**
	 * Sets how left and right edges exit and whether the exit key is passed on; see the field
	 * notes above.
	 */
	public void setExitOptions(int leftEdge, int rightEdge, boolean finishedIncludesKeyboardEdge,
			boolean cancelIncludesKeyboardEdge, boolean onFinishedForwardEdgeEvent, boolean onCancelForwardEdgeEvent) {
		_leftEdge = leftEdge;
		_rightEdge = rightEdge;
		_finishedIncludesKeyboardEdge = finishedIncludesKeyboardEdge;
		_cancelIncludesKeyboardEdge = cancelIncludesKeyboardEdge;
		_onFinishedForwardEdgeEvent = onFinishedForwardEdgeEvent;
		_onCancelForwardEdgeEvent = onCancelForwardEdgeEvent;
	}

	public int getLeftEdgeExit() {
		return _leftEdge;
	}

	public int getRightEdgeExit() {
		return _rightEdge;
	}

	/**
	 * The value is restored before goInactive, so the words learned there come from the original
	 * text rather than the discarded edit.
	 */
	public void cancelEntry() {
		setValue(_originalValue);
		goInactive();
		sendAction(_cancelAction);
	}

	/**
	 * Words are learned inside goInactive before the finished action is posted.
	 */
	public void finishEntry() {
		goInactive();
		sendAction(_finishedAction);
	}

	public void setActions(Object finishedAction, Object cancelAction) {
		_finishedAction = finishedAction;
		_cancelAction = cancelAction;
	}

	private void sendAction(Object action) {
		if (action != null) {
			postEvent(new BEvent.Action(this, action));
		}
	}

	public Object getFinishedAction() {
		return _finishedAction;
	}

	public Object getCancelAction() {
		return _cancelAction;
	}

	/**
	 * Needs _keyboardView, so it can only run after initActive has built the views.
	 */
	private void updateShift() {
		_keyboardView.setCaps(_shifted);
		updateCompletions();
	}

	/**
	 * Inserts with case adjusted to the shift state, so "a" becomes "A" when shifted.
	 */
	public boolean type(String s) {
		return type(s, true);
	}

	/**
	 * adjustCase false means s already carries its case. A one-shot shift is released here even
	 * when the insert is then refused. maxLength <= 0 means no limit, and inserts are refused when
	 * they would take the value past maxLength. For example, "ab" with the cursor at 1 plus "x" gives "axb"
	 * with the cursor at 2.
	 */
	private boolean type(String s, boolean adjustCase) {
		if (s == null) {
			return false;
		}

		if (isShifted()) {
			if (adjustCase) {
				if (isCapsLock()) {
					s = s.toUpperCase();
				} else {
					s = capitalize(s);
				}
			}
			if (!isCapsLock()) {
				setUnshifted();
			}
		}

		// The length check happens after the shift state has changed, so a refused insert still
		// releases a one-shot shift.
		String value = getValue();
		if (maxLength > 0 && value.length() + s.length() > maxLength) {
			return false;
		}
		int pos = _cursorTextPosition;

		_cursorTextPosition += s.length();
		String newVal = value.substring(0, pos) + s + value.substring(pos);

		setValueInternal(newVal);
		updateAll();
		return true;
	}

	/**
	 * Holds the completion list above the field and forwards keys to the TyPo's current strategy,
	 * so strategy keys keep working while the list has focus.
	 */
	private class CompletionView extends BView {
		public CompletionView(BView parent, int x, int y, int width, int height, boolean visible) {
			super(parent, x, y, width, height, visible);
		}

		// inherit key strategies
		@Override
		public boolean handleKeyPress(int code, long rawcode) {
			if (getCurrentStrategy() != null && getCurrentStrategy().handleKeyPress(code, rawcode)) {
				return true;
			}

			// Falls back to normal view handling only when inactive or before strategies exist; in
			// the other modes a key the strategy did not take is reported as unhandled.
			if (getCurrentStrategy() == null || getCurrentStrategy() == _inactiveStrategy) {
				return super.handleKeyPress(code, rawcode);
			}
			return false;
		}

		// inherit key strategies
		@Override
		public boolean handleKeyRelease(int code, long rawcode) {
			if (getCurrentStrategy() != null && getCurrentStrategy().handleKeyRelease(code, rawcode)) {
				return true;
			}

			if (getCurrentStrategy() == null || getCurrentStrategy() == _inactiveStrategy) {
				return super.handleKeyRelease(code, rawcode);
			}

			return false;
		}

		// inherit key strategies
		@Override
		public boolean handleKeyRepeat(int code, long rawcode) {
			if (getCurrentStrategy() != null && getCurrentStrategy().handleKeyRepeat(code, rawcode)) {
				return true;
			}
			if (getCurrentStrategy() == null || getCurrentStrategy() == _inactiveStrategy) {
				return super.handleKeyRepeat(code, rawcode);
			}

			return false;
		}

		@Override
		public boolean handleAction(BView view, Object action) {
			// The list's abort action returns to editing without changing the text.
			if (action.equals(COMPLETION_ABORTED)) {
				goActive();
				return true;
			}
			if (action.equals(COMPLETION_SELECT) || action.equals(COMPLETION_SELECT_RIGHT)) {
				selectFocused();
				return true;
			}
			return super.handleAction(view, action);
		}

		void selectFocused() {
			selectFocused(true);
		}

		/**
		 * Replaces the word before the cursor with the focused suggestion, keeping the text after
		 * the cursor; nothing happens when no row is focused or the row is empty.
		 */
		void selectFocused(boolean goActiveOnSelection) {
			BList completionList = _completionList;
			String word = getCurrentWord();

			if (completionList.getFocus() < 0) {
				return;
			}
			// Labels look like "   3: word" or "   word", so taking what follows the last space
			// leaves the bare word.
			String completion = (String) completionList.get(completionList.getFocus());
			if (completion == null) {
				return;
			}
			// strip out the index
			completion = completion.substring(completion.lastIndexOf(" ") + 1);
			// An empty result, such as a blank row, selects nothing.
			if (completion.length() == 0) {
				return;
			}
			// A lowercase suggestion for a capitalised word keeps the typed case: word "Th" with
			// "the" gives "Th" + "e" = "The", while word "TH" with more than one letter, all
			// capitals, gives "THE".
			if (!completion.startsWith(word) && completion.startsWith(word.toLowerCase())) {
				if (word.length() > 1 && word.equals(word.toUpperCase())) {
					completion = completion.toUpperCase();
				} else {
					completion = word + completion.substring(word.length());
				}
			}

			// The shift state is applied last, so caps lock always yields capitals.
			if (isCapsLock()) {
				completion = completion.toUpperCase();
			} else if (isShifted()) {
				completion = capitalize(completion);
			}

			String value = getValue();
			int deleteLen = word.length();
			int pos = _cursorTextPosition;

			// With "go th", the cursor at 5 and "the" chosen, the cursor moves by 3 - 2 to 6 and
			// the value becomes "go " + "the" = "go the".
			_cursorTextPosition += completion.length() - deleteLen;
			String newVal = value.substring(0, pos - deleteLen) + completion + value.substring(pos);

			setValueInternal(newVal);
			// The keyboard strategy passes false so that picking by digit stays in keyboard mode;
			// initActive then only refreshes the cursor and suggestions.
			if (goActiveOnSelection) {
				goActive();
			} else {
				getBApp().play("speedup1.snd");
				initActive();
			}
		}

		public void inactivate() {
		}
	}

	/**
	 * Each method returns true when the key was consumed; false lets TyPo decide whether the
	 * button sees it.
	 */
	public interface KeyStrategy {
		boolean handleKeyRepeat(int code, long rawcode);

		boolean handleKeyRelease(int code, long rawcode);

		boolean handleKeyPress(int code, long rawcode);
	}

	/**
	 * Handles keys while the field is not being edited; SELECT or ENTER start editing, and several
	 * keys edit the text directly at the end, where inactivate put the cursor.
	 */
	class InactiveStrategy implements KeyStrategy {
		private String _clearUndo;

		@Override
		public boolean handleKeyPress(int code, long rawcode) {
			if (handleSlideRemoteKeyPress(code, rawcode)) {
				return true;
			}
			switch (code) {
			// goActive snapshots the value, so a later cancel returns to the text as it was here.
			case KEY_SELECT:
			case KEY_ENTER:
				goActive();
				return true;
			case KEY_REVERSE: // backspace
				if (backspace()) {
					getBApp().play("slowdown1.snd");
				} else {
					// A backspace that removes nothing breaks out, so the method returns false and
					// TyPo passes the key to the button.
					break;
				}
				return true;
				
			case KEY_FORWARD: // space
				if (type(" ")) {
					getBApp().play("speedup1.snd");
				} else {
					getBApp().play("bonk.snd");
				}
				return true;
				
			// When not editing, replay types a comma and advance a hyphen, unlike the word and
			// end/start moves of the editing modes.
			case KEY_REPLAY:
				if (type(",")) {
					getBApp().play("speedup1.snd");
				} else {
					getBApp().play("bonk.snd");
				}
				return true;
				
			case KEY_ADVANCE:
				if (type("-")) {
					getBApp().play("speedup1.snd");
				} else {
					getBApp().play("bonk.snd");
				}
				return true;
				
			case KEY_CLEAR:
				clear();
				getBApp().play("speedup1.snd");
				return true;
				

			// The number keys type '0'..'9'; for example, KEY_NUM3 types '3'.
			case KEY_NUM0: // number keys 0-9
			case KEY_NUM1:
			case KEY_NUM2:
			case KEY_NUM3:
			case KEY_NUM4:
			case KEY_NUM5:
			case KEY_NUM6:
			case KEY_NUM7:
			case KEY_NUM8:
			case KEY_NUM9:
				if (type(String.valueOf((char) ('0' + (code - KEY_NUM0))))) {
					getBApp().play("right.snd");
				} else {
					getBApp().play("bonk.snd");
				}
				return true;
				
			case KEY_RECORD: // period
				if (type(".")) {
					getBApp().play("right.snd");
				} else {
					getBApp().play("bonk.snd");
				}
				return true;
			}

			return false;
		}

		/**
		 * Clear works in two steps: on text it saves the value and empties it; on empty text it
		 * puts the saved value back once and forgets it.
		 */
		private void clear() {
			if (getValue() == null || getValue().length() == 0) {
				if (_clearUndo != null) {
					getBApp().play("thumbsup.snd");
					setValue(_clearUndo);
					_clearUndo = null;
				}
			} else {
				getBApp().play("thumbsdown.snd");
				_clearUndo = getValue();
				setValue("");
			}

		}

		@Override
		public boolean handleKeyRelease(int code, long rawcode) {
			// Code 0 carries a keyboard key in rawcode, which is typed on release rather than on
			// press.
			switch (code) {
			case 0:
				return handleKeyboard(rawcode);
			}
			return false;
		}

		/**
		 * Holding a keyboard key, backspace or a character key repeats the press action.
		 */
		@Override
		public boolean handleKeyRepeat(int code, long rawcode) {
			switch (code) {
			case 0:
				return handleKeyboard(rawcode);
			case KEY_BACKSPACE:
				return handleKeyPress(code, rawcode);
			}

			if (code >= KEY_ASCII_START && code <= KEY_ASCII_END) {
				return handleKeyPress(code, rawcode);
			}
			return false;
		}
	}

	/**
	 * Handles keys while editing the text: cursor moves, edits, shift changes, finish or cancel,
	 * and moves to the completion list or keyboard grid.
	 */
	class ActiveStrategy implements KeyStrategy {
		private String _clearUndo;
		private Object _clearUndoText;

		@Override
		public boolean handleKeyPress(int code, long rawcode) {
			if (handleSlideRemoteKeyPress(code, rawcode)) {
				return true;
			}

			switch (code) {
			case KEY_THUMBSUP: // capitalize the character under the cursor, or shift
				// Changes the case of the character after the cursor and steps past it: with "abc"
				// and the cursor at 1, 'b' is removed and "B" typed, giving "aBc" with the cursor
				// at 2.
				if (_cursorTextPosition < getValue().length()) {
					String backSpaceVal = String.valueOf(getValue().charAt(_cursorTextPosition));
					// Painting is paused so the three updates show as one, and the finally block
					// turns it back on even if one of them throws.
					setPainting(false);
					try {
						if (cursorRight() && backspace() && type(backSpaceVal.toUpperCase(), false)) {
							getBApp().play("speedup2.snd");
						} else {
							getBApp().play("bonk.snd");
						}
					} finally {
						setPainting(true);
					}
				} else {
					// At the end of the text thumbs-up instead steps through unshifted, shifted
					// and caps lock.
					shiftUp();
				}
				return true;
			case KEY_THUMBSDOWN: // lowercase the character under the cursor, or unshift
				if (_cursorTextPosition < getValue().length()) {
					String backSpaceVal = String.valueOf(getValue().charAt(_cursorTextPosition));
					setPainting(false);
					try {
						if (cursorRight() && backspace() && type(backSpaceVal.toLowerCase(), false)) {
							getBApp().play("slowdown1.snd");
						} else {
							getBApp().play("bonk.snd");
						}
					} finally {
						setPainting(true);
					}
				} else {
					getBApp().play("slowdown1.snd");
					setUnshifted();
				}

				return true;
			case KEY_SELECT:
			case KEY_ENTER:
				finishEntry();
				return true;
			case KEY_PAUSE:
				cancelEntry();
				return true;
			case KEY_REVERSE: // backspace
				if (backspace()) {
					getBApp().play("slowdown1.snd");
				} else {
					break;
				}
				return true;
				
			case KEY_FORWARD: // space
				if (type(" ")) {
					getBApp().play("speedup1.snd");
				} else {
					getBApp().play("bonk.snd");
				}
				return true;
				
			case KEY_REPLAY: // previous word
				if (replay()) {
					getBApp().play("left.snd");
				} else {
					break;
				}
				return true;
			case KEY_ADVANCE: // end/start
				if (advance()) {
					getBApp().play("right.snd");
				} else {
					break;
				}
				return true;
			case KEY_NUM0: // number keys 0-9
			case KEY_NUM1:
			case KEY_NUM2:
			case KEY_NUM3:
			case KEY_NUM4:
			case KEY_NUM5:
			case KEY_NUM6:
			case KEY_NUM7:
			case KEY_NUM8:
			case KEY_NUM9:

				if (type(String.valueOf((char) ('0' + (code - KEY_NUM0))))) {
					getBApp().play("right.snd");
				} else {
					getBApp().play("bonk.snd");
				}
				return true;
				
			case KEY_CLEAR:
				clear();
				return true;

			case KEY_RECORD: // period
				if (type(".")) {
					getBApp().play("right.snd");
				} else {
					getBApp().play("bonk.snd");
				}
				return true;

			// At the end of the text, right applies _rightEdge; with EXIT_FINISHED and the forward
			// flag false the entry finishes and the key counts as handled.
			case KEY_RIGHT:
				if (cursorRight()) {
					getBApp().play("updown.snd");
					return true;
				} else {
					if (_rightEdge != EXIT_BLOCKED) {
						if (_rightEdge == EXIT_FINISHED) {
							finishEntry();
							// Returning false here passes the same key on after the finished
							// action has been posted.
							return !_onFinishedForwardEdgeEvent;
						} else {
							cancelEntry();
							return !_onCancelForwardEdgeEvent;
						}
					}
				}
				return true;
			case KEY_LEFT:
				if (cursorLeft()) {
					getBApp().play("updown.snd");
					return true;
				} else {
					if (_leftEdge != EXIT_BLOCKED) {
						if (_leftEdge == EXIT_FINISHED) {
							finishEntry();
							return !_onFinishedForwardEdgeEvent;
						} else {
							cancelEntry();
							return !_onCancelForwardEdgeEvent;
						}
					}
				}
				return true;
			// Up or channel up opens the completion list only when it has rows; the key is
			// consumed either way.
			case KEY_UP:
			case KEY_CHANNELUP:
				if (_completionList.size() > 0) {
					goCompletion();
					return true;
				}
				return true;
			// Down or channel down always moves to the keyboard grid with its cursor reset to the
			// first cell.
			case KEY_DOWN:
			case KEY_CHANNELDOWN:
				goKeyboard();
				return true;

			}

			return false;
		}

		/**
		 * Same two-step clear and undo as the inactive mode, but with its own saved value, so an
		 * undo does not cross modes.
		 */
		private void clear() {
			if (getValue() == null || getValue().length() == 0) {
				if (_clearUndo != null) {
					getBApp().play("thumbsup.snd");
					setValue(_clearUndo);
					_clearUndo = null;
				}
			} else {
				if (_clearUndoText == null) {
					_clearUndoText = createText(_shiftTextFont, Color.magenta.brighter(), "['clear' again to undo]");
				}

				getBApp().play("thumbsdown.snd");
				_clearUndo = getValue();
				setValue("");
			}

		}

		/**
		 * Both cursor moves refuse at the text's ends, which is what lets right and left reach the
		 * edge exits.
		 */
		private boolean cursorRight() {
			if (_cursorTextPosition >= _value.length()) {
				return false;
			}
			_cursorTextPosition++;
			updateAll();
			return true;
		}

		private boolean cursorLeft() {
			if (_cursorTextPosition <= 0) {
				return false;
			}
			_cursorTextPosition--;
			updateAll();
			return true;
		}

		@Override
		public boolean handleKeyRelease(int code, long rawcode) {
			switch (code) {
			case 0:
				return handleKeyboard(rawcode);
			}
			return false;
		}

		/**
		 * Listed navigation and edit keys repeat as presses; others, such as SELECT and PAUSE, do
		 * not.
		 */
		@Override
		public boolean handleKeyRepeat(int code, long rawcode) {
			switch (code) {
			case 0:
				return handleKeyboard(rawcode);
			case KEY_THUMBSUP:
			case KEY_THUMBSDOWN:
			case KEY_REVERSE:
			case KEY_FORWARD:
			case KEY_REPLAY:
			case KEY_RIGHT:
			case KEY_LEFT:
				return handleKeyPress(code, rawcode);
			case KEY_BACKSPACE:
				return handleKeyPress(code, rawcode);
			}

			if (code >= KEY_ASCII_START && code <= KEY_ASCII_END) {
				return handleKeyPress(code, rawcode);
			}
			return false;
		}
	}

	/**
	 * Types the character from a raw keyboard code and reports whether it was recognised.
	 */
	boolean handleKeyboard(long rawcode) {
		// In slide-remote mode the raw code is consumed without typing, as characters then arrive
		// through handleSlideRemoteKeyPress.
		if (isSlideRemoteMode()) {
			return true;
		}

		// Returns false for unknown codes so the key is handled elsewhere.
		String keyString = getKeyboardString(rawcode);

		if (keyString != null) {
			if (type(keyString)) {
				getBApp().play("updown.snd");
			} else {
				getBApp().play("bonk.snd");
			}
			return true;
		}

		return false;
	}

	private boolean isSlideRemoteMode() {
		return _slideRemoteActive;
	}

	/**
	 * Starts or resumes editing; if the font info has not arrived yet, it only records the request
	 * for handleEvent.
	 */
	void goActive() {
		if (_charFontInfo == null) {
			_goActiveOnFontInfo = true;
			return;
		}

		// The snapshot is taken only from the inactive state, so returning from the completion
		// list or grid keeps the first one.
		if (getCurrentStrategy() == _inactiveStrategy) {
			_originalValue = getValue();
		}

		for (String element : _highlightsToInactivate) {
			if (getHighlights().get(element) != null) {
				getHighlights().get(element).setVisible(2);
			}
		}

		// The strategy is set before initActive so the suggestions rebuilt there get no digit
		// labels, which updateCompletionsList adds only outside active mode.
		setKeyStrategy(_activeStrategy);
		initActive();
		if (_keyboardView != null) {
			_keyboardView.inactivate();
		}

		if (_completionView != null) {
			_completionView.inactivate();
		}

		// Each return to editing starts unshifted, clearing caps lock as well.
		setUnshifted();

		if (_shiftView != null) {
		}

		updateTextHighlight();
		_textHighlighter.setVisible(true);
		setFocus();
		getBApp().play("select.snd");
	}

	/**
	 * Restores the layout moved by initActive, hides the pop-up views and learns new words (except
	 * for passwords). inactivate then moves the cursor to the end.
	 */
	void goInactive() {
		for (String element : _highlightsToInactivate) {
			if (getHighlights().get(element) != null) {
				getHighlights().get(element).setVisible(0);
			}
		}
		setKeyStrategy(_inactiveStrategy);

		Resource slowDown = getResource("*250");
		// The field goes back to its saved place with the completion view directly above it and
		// the keyboard directly below.
		if (_originalWidth > -1) {
			_completionView.setLocation(_originalX, _originalY - _completionView.getHeight(), slowDown);
			setLocation(_originalX, _originalY, slowDown);
			_shiftView.setLocation(_originalX + getWidth(), _originalY, slowDown);
			_keyboardView.setLocation(_originalX, _originalY + getHeight(), slowDown);
			getHighlights().refresh(slowDown);
			_originalX = -1;
			_originalY = -1;
			_originalWidth = -1;
		}

		if (_keyboardView.getVisible()) {
			_completionView.setVisible(false);
			_keyboardView.setVisible(false);
			_shiftView.setVisible(false);
		}
		getBApp().play("deselect.snd");

		// Password text is never added to the word list or the user file.
		if(currentKeyboard != Keyboard.PASSWORD) {addNewWords(getValue());}

		inactivate();
	}

	/**
	 * Splits the text into words and learns each one longer than two characters that neither it
	 * nor its lowercase form already suggests; "Don't stop-me now" gives "Don't", "stop-me" and
	 * "now".
	 */
	private void addNewWords(String newText) {
		String[] words = newText.split("[^a-zA-Z'-]+"); // keep hyphens and
														// apostrophes in a
														// word
		for (String word : words) {
			List<String> suggestions = WordList.getInstance().getSuggestions(word);
			// A word is new only if it is absent from the suggestions for itself and for its
			// lowercase form.
			if ((suggestions == null || !suggestions.contains(word))
					&& ((suggestions = WordList.getInstance().getSuggestions(word.toLowerCase())) == null || !suggestions
							.contains(word.toLowerCase())) && word.length() > 2) { // no
																					// 1/2
																					// char
																					// words
				WordList.getInstance().addWord(word);
				// Learned words go both into the shared in-memory list and onto the end of the
				// user word file.
				addUserWord(word);
			}
		}
	}

	// turn off user word list, default is on
	public static void setUserWordListAllowed(boolean isUserWordListAllowed) {
		// Word loading happens once per process, so turning this off affects file loading only if
		// done before the first TyPo is built; later it still stops new words being written.
		TyPo.isUserWordListAllowed = isUserWordListAllowed;
	}

	/**
	 * Opens the file in append mode for each word and writes one word per line; write errors are
	 * printed and otherwise ignored.
	 */
	private void addUserWord(String word) {
		if (isUserWordListAllowed) {
			try {
				BufferedWriter fw = new BufferedWriter(new FileWriter(_userWordFile, true));
				fw.write(word);
				fw.newLine();
				fw.close();
			} catch (IOException e) {
				System.out.println("writing user word: " + e);
			}
		}
	}

	/**
	 * Does nothing when completions are off or the password keyboard is in use.
	 */
	void goCompletion() {
		if (isUsingCompletions && currentKeyboard != Keyboard.PASSWORD) {
			setKeyStrategy(_completionStrategy);
			_textHighlighter.setVisible(true);
			updateShift();
			GenericList completionList = _completionList;
			// The bottom row holds the first suggestion because the labels are reversed, so focus
			// starts next to the field.
			completionList.setFocus(completionList.size() - 1, false);
			getBApp().play("deselect.snd");
		}
	}

	/**
	 * Moves into the keyboard grid, putting its highlight on the first cell and redrawing with the
	 * current shift state.
	 */
	void goKeyboard() {
		setKeyStrategy(_keyboardStrategy);
		_textHighlighter.setVisible(true);
		_keyboardView.resetCursor();
		updateShift();
		getBApp().play("deselect.snd");
	}

	/**
	 * Handles keys while a completion row is focused; down from the bottom row, PAUSE, channel
	 * down, CLEAR and ENTER go back to editing, and digits or select pick a row.
	 */
	class CompletionStrategy implements KeyStrategy {
		@Override
		public boolean handleKeyPress(int code, long rawcode) {
			if (handleSlideRemoteKeyPress(code, rawcode)) {
				return true;
			}

			switch (code) {
			// Anywhere above the bottom row, down is left to the list itself.
			case KEY_DOWN:
				if (_completionList.getFocus() == _completionList.size() - 1) {
					goActive();
					return true;
				}

				break;

			case KEY_NUM1: // number keys 1-9 pick a completion
			case KEY_NUM2:
			case KEY_NUM3:
			case KEY_NUM4:
			case KEY_NUM5:
			case KEY_NUM6:
			case KEY_NUM7:
			case KEY_NUM8:
			case KEY_NUM9:
				// Digits count up from the bottom, matching the label numbers: KEY_NUM1 picks size - 1.
				// For example, with size 5, KEY_NUM3 picks index 2. Digit 0 is not handled here.
				int sel = _completionList.size() - (code - KEY_NUM1) - 1;
				if (sel >= 0 && sel < _completionList.size()) {
					_completionList.setFocus(sel, true);
					_completionView.selectFocused(); // selecting goes back into active mode
					return true;
				}

				break;

			case KEY_THUMBSUP:
				shiftUp();
				return true;
			// These keys leave the list without choosing anything.
			case KEY_PAUSE:
			case KEY_CHANNELDOWN:
			case KEY_CLEAR:
			case KEY_ENTER:
				goActive();
				return true;

			case KEY_REVERSE: // backspace
				if (backspace()) {
					getBApp().play("slowdown1.snd");
				} else {
					break;
				}
				return true;
			case KEY_FORWARD: // space
				if (type(" ")) {
					getBApp().play("speedup1.snd");
				} else {
					getBApp().play("bonk.snd");
				}
				return true;
			case KEY_REPLAY: // previous word
				if (replay()) {
					getBApp().play("left.snd");
				} else {
					break;
				}
				return true;
			case KEY_ADVANCE: // end/start
				if (advance()) {
					getBApp().play("right.snd");
				} else {
					break;
				}
				return true;
			case KEY_THUMBSDOWN:
				getBApp().play("slowdown1.snd");
				setUnshifted();
				return true;
			case KEY_RECORD: // period
				if (type(".")) {
					getBApp().play("right.snd");
				} else {
					getBApp().play("bonk.snd");
				}
				return true;

			}

			return false;
		}

		@Override
		public boolean handleKeyRelease(int code, long rawcode) {
			switch (code) {
			case 0:
				return handleKeyboard(rawcode);
			}

			return false;
		}

		@Override
		public boolean handleKeyRepeat(int code, long rawcode) {
			switch (code) {
			case 0:
				return handleKeyboard(rawcode);
			case KEY_DOWN:
				if (_completionList.getFocus() == _completionList.size() - 1) {
					goActive();
					return true;
				}
				break;

			case KEY_BACKSPACE:
				return handleKeyPress(code, rawcode);
			}

			if (code >= KEY_ASCII_START && code <= KEY_ASCII_END) {
				return handleKeyPress(code, rawcode);
			}

			return false;
		}
	}

	/**
	 * Handles keys while the grid highlight is shown: arrows move it, select types its cell, and
	 * up from the top row, PAUSE, channel up, CLEAR or ENTER go back to editing.
	 */
	class KeyboardStrategy implements KeyStrategy {
		@Override
		public boolean handleKeyPress(int code, long rawcode) {
			if (handleSlideRemoteKeyPress(code, rawcode)) {
				return true;
			}

			switch (code) {
			case KEY_UP:
				getBApp().play("updown.snd");
				// Up from the top row returns to editing.
				if (!_keyboardView.up()) {
					goActive();
				}
				return true;
			case KEY_DOWN:
				if (_keyboardView.down()) {
					getBApp().play("updown.snd");
				} else {
					// Down from the bottom row is reported as unhandled.
					return false;
				}
				return true;
			case KEY_LEFT:
				if (_keyboardView.left()) {
					getBApp().play("updown.snd");
					return true;
				} else if (_leftEdge != EXIT_BLOCKED) {
					// An edge exit needs both a non-blocked edge and the matching keyboard-edge
					// flag; otherwise the key is unhandled.
					if (_leftEdge == EXIT_FINISHED && _finishedIncludesKeyboardEdge) {
						finishEntry();
						return !_onFinishedForwardEdgeEvent;
					} else if (_leftEdge == EXIT_CANCEL && _cancelIncludesKeyboardEdge) {
						cancelEntry();
						return !_onCancelForwardEdgeEvent;
					}
				}

				return false;
			case KEY_RIGHT:
				if (_keyboardView.right()) {
					getBApp().play("updown.snd");
					return true;
				} else if (_rightEdge != EXIT_BLOCKED) {
					if (_rightEdge == EXIT_FINISHED && _finishedIncludesKeyboardEdge) {
						finishEntry();
						return !_onFinishedForwardEdgeEvent;
					} else if (_rightEdge == EXIT_CANCEL && _cancelIncludesKeyboardEdge) {
						cancelEntry();
						return !_onCancelForwardEdgeEvent;
					}
				}

				return false;
			case KEY_SELECT:
				_keyboardView.selectFocused();
				return true;
			case KEY_PAUSE:
			case KEY_CHANNELUP:
			case KEY_CLEAR:
			case KEY_ENTER:
				goActive();
				return true;

			case KEY_NUM1: // number keys 1-9 pick a completion
			case KEY_NUM2:
			case KEY_NUM3:
			case KEY_NUM4:
			case KEY_NUM5:
			case KEY_NUM6:
			case KEY_NUM7:
			case KEY_NUM8:
			case KEY_NUM9:
				// With completions on, digits 1–9 pick a completion but stay in keyboard mode; an
				// out-of-range digit returns false. With completions off, the digit is typed, so
				// KEY_NUM1 types '1'.
				if (isUsingCompletions) {
					int sel = _completionList.size() - (code - KEY_NUM1) - 1;
					if (sel >= 0 && sel < _completionList.size()) {
						_completionList.setFocus(sel, true);
						_completionView.selectFocused(false);
						return true;
					}
				} else {
					if (type(String.valueOf((char) ('0' + (code - KEY_NUM0))))) {
						getBApp().play("right.snd");
					} else {
						getBApp().play("bonk.snd");
					}
					return true;
				}

				break;
			case KEY_THUMBSUP:
				shiftUp();
				return true;
			case KEY_REVERSE: // backspace
				if (backspace()) {
					getBApp().play("slowdown1.snd");
				} else {
					break;
				}
				return true;
			case KEY_FORWARD: // space
				if (type(" ")) {
					getBApp().play("speedup1.snd");
				} else {
					getBApp().play("bonk.snd");
				}
				return true;
			case KEY_REPLAY: // previous word
				if (replay()) {
					getBApp().play("left.snd");
				} else {
					break;
				}
				return true;
			case KEY_ADVANCE: // end/start
				if (advance()) {
					getBApp().play("right.snd");
				} else {
					break;
				}
				return true;
			case KEY_THUMBSDOWN:
				getBApp().play("slowdown1.snd");
				setUnshifted();
				return true;
			case KEY_RECORD: // period
				if (type(".")) {
					getBApp().play("right.snd");
				} else {
					getBApp().play("bonk.snd");
				}
				return true;

			}

			return false;
		}

		@Override
		public boolean handleKeyRelease(int code, long rawcode) {
			switch (code) {
			case 0:
				return handleKeyboard(rawcode);
			}
			return false;
		}

		@Override
		public boolean handleKeyRepeat(int code, long rawcode) {
			switch (code) {
			case 0:
				return handleKeyboard(rawcode);
			case KEY_UP:
			case KEY_DOWN:
			case KEY_LEFT:
			case KEY_RIGHT:
			case KEY_REVERSE:
			case KEY_FORWARD:
				return handleKeyPress(code, rawcode);

			case KEY_BACKSPACE:
				return handleKeyPress(code, rawcode);

			}

			if (code >= KEY_ASCII_START && code <= KEY_ASCII_END) {
				return handleKeyPress(code, rawcode);
			}

			return false;
		}
	}

	private BView _textFrame;
	private BView _textHighlighter;
	private BView _text;
	/**
	 * Assigned only "" or a non-null value by this class, since setValueInternal turns null into
	 * "".
	 */
	String _value;
	private BView _cursor;
	private KeyStrategy _currentStrategy;
	private KeyStrategy _inactiveStrategy;
	private KeyStrategy _activeStrategy;
	private KeyStrategy _completionStrategy;
	private KeyStrategy _keyboardStrategy;
	private String _characterFontString;
	Resource _characterFontResource;
	/**
	 * Insertion index into _value, from 0 to its length; every edit and cursor move updates it.
	 */
	int _cursorTextPosition;
	/**
	 * Null until the font-info event; goActive, updateTextHighlight and measureTextWidth depend on
	 * it.
	 */
	HmeEvent.FontInfo _charFontInfo;
	int _fontTrailingSpaceAdditionalWidth;
	/**
	 * Width of the pop-up views, at least 300 even for a narrower field.
	 */
	private int _toolWidth;

	private Color _cursorColor = Color.green.brighter();
	private Color _cursorInactiveColor = Color.green.darker();

	/**
	 * Classpath resources read once per process by initWordList; a missing one is skipped.
	 */
	private static String[] frequentListFiles = new String[] { "/FREQ.TXT" };
	private static String[] wordListFiles = new String[] { "/COMMON.TXT", "/CROSSWD.TXT", "/CRSWD-D.TXT",
			"/SINGLE.TXT", "/COMPOUND.TXT", "/ACRONYMS.TXT", "/NAMES.TXT", "/NAMES-M.TXT", "/NAMES-F.TXT",
			"/PLACES.TXT", "/OFTENMIS.TXT" };
	/**
	 * Set only when the user word list is allowed at first load; it names a file in the user's
	 * home directory.
	 */
	static File _userWordFile;
	private static boolean isInited;

	private boolean activateOnFocus = false;
	private boolean isUsingCompletions = true;
	private Keyboard currentKeyboard = Keyboard.DEFAULT;
	private List<String> defaultSuggestions;
	/**
	 * Zero by default, which type() treats as no length limit.
	 */
	private int maxLength;

	/**
	 * Loads the shared word list once: the frequency list, then the user word file, then the
	 * remaining lists; a failing source is reported and loading goes on with the next.
	 */
	private static void initWordList() {
		if (!isInited) {
			WordList.getInstance().setSkipLinesWithSpaces(false);
			for (String freqWordList : frequentListFiles) {
				InputStream inputStream = TyPo.class.getResourceAsStream(freqWordList);
				if (inputStream != null) {
					try {
						WordList.getInstance().load(inputStream);
					} catch (Exception e) {
						System.err.println("loading " + freqWordList + ": " + e);
						e.printStackTrace();
					}
				}
			}

			// load the user word list after the frequency list
			if (isUserWordListAllowed) {
				// Falls back to "/" when the user.home property is missing.
				File dir = new File(System.getProperty("user.home", "/"));
				_userWordFile = new File(dir, "TyPo_for_TiVo_User_Words.txt");
				try {
					WordList.getInstance().load(_userWordFile);
				} catch (IOException e) {
					System.err.println("loading user file: " + e);
					e.printStackTrace();
				} catch (Exception e) {
					System.err.println("loading user file: " + e);
					e.printStackTrace();
				}
			}

			for (String wordList : wordListFiles) {
				InputStream inputStream2 = TyPo.class.getResourceAsStream(wordList);
				if (inputStream2 != null) {
					try {
						WordList.getInstance().load(inputStream2);
					} catch (Exception e) {
						System.err.println("loading " + wordList + ": " + e);
						e.printStackTrace();
					}
				}
			}

			if (WordList.getInstance().getWordCount() == 0) {
			}
			isInited = true;
		}
	}

	/**
	 * Passes -1 as the protocol version, so whether slide-remote mode starts depends on how that
	 * compares with VERSION_0_49.
	 */
	public TyPo(BView parent, int x, int y, int width, int height, boolean mode) {
		this(parent, x, y, width, height, mode, -1);
	}
	
	/**
	 * A protocol version of VERSION_0_49 or more starts in slide-remote mode. The font is created
	 * at the field height, and most views stay null until its font-info event reaches
	 * handleEvent. _toolWidth is at least 300.
	 */
	public TyPo(BView parent, int x, int y, int width, int height, boolean mode, int protocolVersion) {
		super(parent, x, y, width, height, mode);
		if (protocolVersion >= V49IHmeProtocol.VERSION_0_49) {
			_slideRemoteActive = true;
		}
		_value = "";
		// The static word list is loaded, if needed, before any view exists, so suggestions are
		// ready on first activation.
		initWordList();
		_toolWidth = Math.max(300, width);
		_characterFontResource = createFont("default.ttf", 0, height, 3);
		_characterFontString = "default-" + height + ".font";
		_characterFontResource.addHandler(this);
		flush();
	}

	public void setActivateOnFocus(boolean activateOnFocus) {
		this.activateOnFocus = activateOnFocus;
	}

	public boolean isActivateOnFocus() {
		return activateOnFocus;
	}

	/**
	 * With activate-on-focus set, gaining focus while inactive starts editing and consumes the
	 * focus event; otherwise the button handles it.
	 */
	public boolean handleFocus(boolean focus) {
		if (focus && isActivateOnFocus()) {
			if (getCurrentStrategy() == _inactiveStrategy) {
				goActive();
				return true;
			}
		}

		return super.handleFocus(focus);
	}

	/**
	 * activates the TyPo, as if the user had submitted a SELECT key press.
	 */
	public void activateNow() {
		goActive();
	}

	public boolean handleEvent(HmeEvent event) {
		// font info event
		if (event.getOpCode() == 6) {
			_charFontInfo = (HmeEvent.FontInfo) event;
			initTyPo();
			// Runs a goActive that was asked for before the font metrics existed.
			if (_goActiveOnFontInfo) {
				goActive();
				_goActiveOnFontInfo = false;
			}
		}
		return super.handleEvent(event);
	}

	/**
	 * Builds the text frame, current-word highlight, text and cursor views and the four
	 * strategies, then starts inactive; before this, getCurrentStrategy is null and key events go
	 * to the button.
	 */
	private void initTyPo() {
		_textFrame = new BView(this, 0, 0, getWidth(), getHeight());
		_textHighlighter = new BView(_textFrame, 0, 0, 0, _textFrame.getHeight(), false);
		_textHighlighter.setResource(new Color(0, 0, 0, 128));

		// The text view is as wide as LIMIT_TEXT_RENDER_WIDTH so text longer than the field is not
		// cut off; updateCursor slides it left to keep the cursor in view.
		_text = new BView(_textFrame, 0, 0, LIMIT_TEXT_RENDER_WIDTH, getHeight());

		_cursor = new BView(_textFrame, 0, 1, 3, getHeight() - 2, false);
		_cursor.setResource(_cursorColor);

		// The strategies are built once here and compared by identity in many checks.
		_inactiveStrategy = new InactiveStrategy();
		_activeStrategy = new ActiveStrategy();
		_completionStrategy = new CompletionStrategy();
		_keyboardStrategy = new KeyboardStrategy();

		setKeyStrategy(_inactiveStrategy);

		// Renders any value set before the views existed, such as one from setValue called right
		// after construction.
		setValue(_value);
	}

	public String getValue() {
		return _value;
	}

	/**
	 * A positive cursor stays put, clamped to the new length. A cursor at 0, or any cursor while
	 * inactive, jumps to the end.
	 */
	public void setValue(String value) {
		setValueInternal(value);
		if (_cursorTextPosition > 0 && getCurrentStrategy() != _inactiveStrategy) {
			_cursorTextPosition = Math.min(_cursorTextPosition, _value.length());

		} else {
			_cursorTextPosition = _value.length();
		}

		updateAll();
	}

	/**
	 * Replaces the text and redraws it without touching the cursor, so callers must keep
	 * _cursorTextPosition within the new length themselves.
	 */
	void setValueInternal(String value) {
		if (value == null) {
			value = "";
		}
		_value = value;
		updateText();
	}

	/**
	 * Does nothing before initTyPo has made the text view.
	 */
	private void updateText() {
		if (_text != null) {
			removeResource(_text);
			String displayVal = getDisplayValue();
			_text.setResource(createText(_characterFontResource, "0xFFFFFF", displayVal), 33);
		}
	}

	/**
	 * For a password longer than one character, every character except the one just before the
	 * cursor shows as '*'; "secret" with the cursor at 3 shows "**c***".
	 */
	private String getDisplayValue() {
		String displayVal = _value;
		if (currentKeyboard == Keyboard.PASSWORD && _value.length() > 1) {
			displayVal = "";
			// With the cursor at 0 this adds nothing and the loop below masks every character.
			for (int i = 0; i < _cursorTextPosition - 1; i++) {
				displayVal += "*";
			}
			if (_cursorTextPosition - 1 < _value.length()) {
				if (_cursorTextPosition > 0) {
					displayVal += _value.charAt(_cursorTextPosition - 1);
				}

				for (int i = _cursorTextPosition; i < _value.length(); i++) {
					displayVal += "*";
				}
			}
		}
		return displayVal;
	}

	/**
	 * Highlight and suggestions are left alone when completions are off or a password is being
	 * entered.
	 */
	void updateCompletions() {
		if (isUsingCompletions && currentKeyboard != Keyboard.PASSWORD) {
			updateTextHighlight();
			updateCompletionsList();
			updateLetters();
		}
	}

	private int measureTextWidth(String text) {
		// Empty or null text is 0 wide without consulting the font.
		if (text == null || text.length() == 0)
			return 0;

		int width = _charFontInfo.measureTextWidth(text);
		// add the last glyph's advance beyond its bounding width
		HmeEvent.FontInfo.GlyphInfo glyph = _charFontInfo.getGlyphInfo(text.charAt(text.length() - 1));

		if (glyph.getAdvance() > glyph.getBoundingWidth()) {
			width += (glyph.getAdvance() - glyph.getBoundingWidth());
		}

		return width;
	}

	/**
	 * Covers the word being typed: its right edge sits at the cursor and it extends left by the
	 * word's width, shifted by the text scroll; cursor width 120, word width 30 and text x -10
	 * give x = 80.
	 */
	private void updateTextHighlight() {
		if (_charFontInfo == null || _textHighlighter == null) {
			return;
		}

		if (currentKeyboard == Keyboard.PASSWORD) {
			_textHighlighter.setVisible(false);
			_textHighlighter.setSize(0, _textHighlighter.getHeight());
		} else {
			String displayVal = getDisplayValue();
			// Measures the displayed text up to the cursor so the highlight lines up with what is
			// drawn.
			int cursorPos = measureTextWidth(displayVal.substring(0, _cursorTextPosition));
			int width = measureTextWidth(getCurrentWord());
			_textHighlighter.setBounds(cursorPos - width + _text.getX(), _textHighlighter.getY(), width,
					_textHighlighter.getHeight(), getResource("*100"));
			_textHighlighter.setVisible(true);
		}

	}

	private void updateLetters() {
	}

	/**
	 * Rebuilds the suggestion rows for the current word, keeping the previously focused suggestion
	 * focused where it still appears.
	 */
	private void updateCompletionsList() {
		BList completionList = _completionList;
		if (completionList != null) {
			// Stores the bare word of the focused row, as labels carry an index prefix.
			int focus = completionList.getFocus();
			String completion = "";
			if (focus > -1) {
				completion = (String) completionList.get(focus);
				completion = completion.substring(completion.lastIndexOf(" ") + 1);
			}

			completionList.clear();

			// Places the list so its text starts near the start of the current word, then pulls it
			// back so it stays within the screen's right edge.
			int x = _cursor.getX() + _textFrame.getX() - 25 - measureTextWidth(getCurrentWord());
			if (x + _completionList.getWidth() > getScreen().getWidth()) {
				x = getScreen().getWidth() - _completionList.getWidth();
			}
			_completionView.setLocation(x, _completionView.getY(), getResource("*250"));

			String word = getCurrentWord();
			
			// Sources in order: the default suggestions when no word is typed, then the word list
			// for the word, then for its lowercase form if nothing was found.
			List<String> suggestions = null;
			if(word.length() == 0) {
				// 1st preferred default suggestions
				suggestions = getDefaultSuggestions();
			}
			// 2nd word list
			if(suggestions == null || suggestions.size() == 0) {
				suggestions = WordList.getInstance().getSuggestions(word);
			}
			// or 3rd word list for lowercase
			if (suggestions == null && word.length() > 0 && !word.toLowerCase().equals(word)) {
				suggestions = WordList.getInstance().getSuggestions(word.toLowerCase());
			}

			if (suggestions != null) {
				// remove word from list;
				suggestions.remove(word);
				suggestions.remove(word.toLowerCase());
				// With nothing left to offer, focus returns to the field.
				if (suggestions.size() == 0) {
					completionList.getScreen().setFocus(this);
				}

				Vector labels = new Vector();
				int i = 1;
				for (String element : suggestions) {
					String s = element;
					if (isCapsLock()) {
						s = element.toUpperCase();
					} else if (isShifted()) {
						s = capitalize(element);
					}

					String label;
					// Digit labels appear only outside active mode, for the first nine
					// suggestions, matching the digit picks in the completion and keyboard
					// strategies.
					if (i < 10 && _currentStrategy != _activeStrategy) {
						label = "   " + i + ": " + s;
					} else {
						label = "   " + s;
					}
					labels.add(label);
					// Tracks the new label of the word that was focused, so focus can be restored
					// after the reverse.
					if (element.equals(completion)) {
						completion = label;
					}
					i++;
				}
				// Reversing puts the first suggestion at the bottom, nearest the field; with
				// suggestions a, b, c the rows are "3: c", "2: b", "1: a", and digit 1 picks index
				// 3 - 0 - 1 = 2.
				Collections.reverse(labels);

				completionList.add(labels);
				completionList.setTop(Math.max(0, completionList.size() - completionList.getNVisibleRows()));
				// A short list is pushed down so its last row still sits next to the field; with
				// 10 visible rows, 3 items and row height 20 it moves down 140.
				if (completionList.size() < completionList.getNVisibleRows()) {
					_completionView.setTranslation(0, (completionList.getNVisibleRows() - completionList.size())
							* completionList.getRowHeight());
				} else {
					_completionView.setTranslation(0, 0);
				}

				// Only the completion mode restores focus; otherwise no row is focused.
				if (_currentStrategy == _completionStrategy) {
					int pos = labels.indexOf(completion);
					if (pos != -1) {
						completionList.setFocus(pos, false);
					} else {
						completionList.setFocus(completionList.size() - 1, false);
					}
				}
			} else {
				completionList.getScreen().setFocus(this);
			}

			if (completionList.size() == 0) {
				completionList.add("");
				completionList.clear();
			} else {
				completionList.refresh();
			}
		}
	}

	// gets the current word being edited
	String getCurrentWord() {
		// Takes the text from after the last space before the cursor up to the cursor; with "say
		// hi" and the cursor at 6 the space is at 3, so the word is "hi", and with no space -1
		// becomes 0.
		int start = 0;
		if (_cursorTextPosition > 0) {
			start = _value.lastIndexOf(' ', _cursorTextPosition - 1);
			if (start < _cursorTextPosition) {
				start++;
			}
		}

		String word = _value.substring(start, _cursorTextPosition);

		// prune off leading non-characters
		while (word.length() > 0 && !word.matches("^[a-zA-Z-']+")) {
			word = word.substring(1);
		}

		return word;
	}

	/**
	 * Keeps the cursor inside the field by sliding the text left once the cursor passes the field
	 * width.
	 */
	private void updateCursor() {
		if (_cursor != null) {
			String displayVal = getDisplayValue();
			int pos = measureTextWidth(displayVal.substring(0, _cursorTextPosition));
			Resource slowDown = getResource("*200");
			// With width 100 and pos 150 the text moves to 100 - 150 - 20 = -70 and the cursor to
			// 80.
			if (pos > getWidth()) {
				_text.setLocation(getWidth() - pos - 20, _text.getY(), slowDown);
				_cursor.setLocation(pos + (getWidth() - pos - 20), _cursor.getY(), slowDown);
			} else {
				_text.setLocation(0, _text.getY(), slowDown);
				_cursor.setLocation(pos, _cursor.getY(), slowDown);
			}
		}
	}

	/**
	 * The current strategy gets the key first; outside the inactive mode an unhandled key returns
	 * false, so the button's own navigation applies only while inactive.
	 */
	public boolean handleKeyPress(int code, long rawcode) {
		if (_currentStrategy != null && _currentStrategy.handleKeyPress(code, rawcode)) {
			return true;
		}

		if (getCurrentStrategy() != null && getCurrentStrategy() != _inactiveStrategy) {
			return false;
		}

		return super.handleKeyPress(code, rawcode);
	}

	public boolean handleKeyRelease(int code, long rawcode) {
		if (_currentStrategy != null && _currentStrategy.handleKeyRelease(code, rawcode)) {
			return true;
		}

		if (getCurrentStrategy() != null && getCurrentStrategy() != _inactiveStrategy) {
			return false;
		}

		return super.handleKeyRelease(code, rawcode);
	}

	public boolean handleKeyRepeat(int code, long rawcode) {
		if (_currentStrategy != null && _currentStrategy.handleKeyRepeat(code, rawcode)) {
			return true;
		}

		if (getCurrentStrategy() != null && getCurrentStrategy() != _inactiveStrategy) {
			return false;
		}

		return super.handleKeyRepeat(code, rawcode);
	}

	/**
	 * The completion view sits above the field, ten field heights tall and _toolWidth wide, with a
	 * list of rows one field height each.
	 */
	private CompletionView createCompletionView() {
		// initActive later moves this view if it does not fit on screen.
		CompletionView completionView = new CompletionView((BView) getParent(), getX(), getY() - (getHeight() * 10),
				_toolWidth, getHeight() * 10, false);
		_completionList = new GenericList(completionView, getX(), 0, _toolWidth, getHeight() * 10, getHeight());
		
		_completionList.setFont(_characterFontString);
		_completionList.setBarAndArrows(0, 0, COMPLETION_ABORTED, COMPLETION_SELECT_RIGHT);
		_completionList.setSelectAction(COMPLETION_SELECT);
		_completionList.setResource(new Color(0, 0, 200, 128));

		return completionView;
	}

	private KeyboardView createKeyboardView() {
		// Built below the field; the 400 height is replaced in the KeyboardView constructor by
		// rows times font height.
		KeyboardView keyboardView = new KeyboardView((BView) getParent(), getX(), getY() + getHeight(), _toolWidth, 400, false, currentKeyboard);
		keyboardView.setResource(new Color(0, 0, 200, 128));
		return keyboardView;
	}

	/**
	 * Shows the editing look: cursor placed and shown, and a background resource set on the field.
	 */
	private void activate() {
		updateCursor();
		setResource(getResource("0x4444FF"));
		_cursor.setVisible(true);
	}

	/**
	 * Removes the background, hides cursor and word highlight, and moves the cursor to the end.
	 */
	private void inactivate() {
		clearResource();
		// Inactive edits go at the end of the text.
		_cursorTextPosition = _value.length();
		updateCursor();
		_cursor.setVisible(false);
		_textHighlighter.setVisible(false);
	}

	/**
	 * The cursor uses the bright colour only in active editing; other modes use the darker one.
	 */
	private void setKeyStrategy(KeyStrategy strategy) {
		_currentStrategy = strategy;
		if (_cursor != null) {
			if (getCurrentStrategy() == _activeStrategy) {
				_cursor.setResource(_cursorColor);
			} else {
				_cursor.setResource(_cursorInactiveColor);
			}
		}

	}

	KeyStrategy getCurrentStrategy() {
		return _currentStrategy;
	}

	/**
	 * Rebuilds the grid for the new keyboard; the grid is only built early if editing has already
	 * begun.
	 */
	public void setKeyboard(Keyboard newKeyboard) {
		if (newKeyboard != currentKeyboard) {
			currentKeyboard = newKeyboard;
			if (_keyboardView != null) {
				destroyKeyboardView(_keyboardView);
				_keyboardView = createKeyboardView();
			}
			// While editing, the field is closed and reopened, which learns words and takes a new
			// snapshot, so a later cancel returns to the text as it was at the switch.
			if (getCurrentStrategy() != _inactiveStrategy) {
				goInactive();
				goActive();
			}
		}
	}

	private void destroyKeyboardView(KeyboardView _keyboardView) {
		_keyboardView.remove();
	}

	/**
	 * Takes effect on the next suggestion update or activation.
	 */
	public void setUseCompletions(boolean useCompletions) {
		isUsingCompletions = useCompletions;
	}

	/**
	 * Small application that shows one field and prints each action it receives.
	 */
	public static class TestApp extends BApplication {
		private TyPo _typo;

		public TestApp() {
			super();
		}

		public void init(IContext context) throws Exception {
			super.init(context);

			BScreen screen = new BScreen(this);

			_typo = new TyPo(screen.getNormal(), 64, 48, 100, 20, true);

			// These highlight names match those that goActive hides and goInactive shows again.
			_typo.setBarAndArrows(-10, _typo.getWidth() + 10, "left", "right", "up", "down", false);
			_typo.setValue("the");
			_typo.setActions("finished", "cancelled");
			// Both edges finish the entry, the grid edges count too, and a finish by edge passes
			// the arrow key on.
			_typo.setExitOptions(EXIT_FINISHED, EXIT_FINISHED, true, false, true, false);

			screen.setFocusDefault(_typo);

			push(screen, 2);

		}

		public boolean handleAction(BView view, Object action) {
			System.out.println("action: " + action);
			return super.handleAction(view, action);
		}
	}

	public static final int KEY_OPT_A = 56;
	public static final int KEY_OPT_B = 57;
	public static final int KEY_OPT_C = 58;
	public static final int KEY_OPT_D = 59;

	/**
	 * Zero or below means no limit, as checked in type().
	 */
	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * Offered in place of word-list suggestions when nothing has been typed since the last space.
	 */
	public List<String> getDefaultSuggestions() {
		return defaultSuggestions;
	}

	public void setDefaultSuggestions(List<String> defaultSuggestions) {
		this.defaultSuggestions = defaultSuggestions;
	}
	
	/**
	 * Width of the text view, which bounds how far the text can be drawn before scrolling.
	 */
	public static final int LIMIT_TEXT_RENDER_WIDTH = 1920;

}
