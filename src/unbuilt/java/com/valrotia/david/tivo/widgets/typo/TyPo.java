/*
 * Implements a one-line text entry control for TiVo HME Bananas screens, with word completions
 * shown above the text and an on-screen key grid below it. Each key event goes to whichever
 * KeyStrategy is current (inactive, active, completion or keyboard), and the goActive,
 * goCompletion, goKeyboard and goInactive methods switch between them. All modes edit the shared
 * _value and _cursorTextPosition through type, backspace and setValueInternal, and then call
 * updateAll to redraw the cursor, the word highlight and the suggestion list. Views are only built
 * once the font info event arrives, because every width is measured from it; a goActive before
 * then is deferred. Suggestions come from the WordList singleton, loaded from bundled resources
 * and a per-user file, and words learned on exit are appended to that file.
 */
package com.valrotia.david.tivo.widgets.typo;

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
 * TyPo is a keyboard widget for use with the Tivo SDK/Bananas to enter text
 * with as little key presses as possible.
 * <p>
 * In state Active, the user is typing normally.
 * <p>
 * In state Inactive, the user is not editing this widget but may focus
 * on it and can press Select to go into state Active.
 * <p>
 * In state Completion, the user is navigating the word completions.
 * <p>
 * In state Keyboard, the user is typing letters by using an on-screen keyboard
 */
public class TyPo extends BButton {
    /**
     * Action strings that the completion list posts back to CompletionView.handleAction: ABORTED
     * is bound to the list's left arrow, SELECT_RIGHT to its right arrow and SELECT to its select
     * action, all in createCompletionView.
     */
    private static final String COMPLETION_SELECT = ">COMPLETION SELECT<";
    private static final String COMPLETION_SELECT_RIGHT = ">COMPLETION SELECT_RIGHT<";
    private static final String COMPLETION_ABORTED = ">COMPLETION ABORTED<";

    /**
     * Word completions. (scrolled list accessed by Up Arrow)
     */
    private class CompletionView extends BView {
        /**
         * Constructor passthrough... but defaults to no children
         */
        public CompletionView(BView par, int x, int y, int w, int h, boolean visible) {
            super(par, x, y, w, h, visible);
        }

        /**
         * The current strategy sees the key first. If it does not consume the key and TyPo is in
         * any editing mode, false is returned so the key goes on to the parent instead of to
         * BView's default handling. Only in inactive mode, or before the strategies exist, does
         * super handle it.
         */
        @Override
        public boolean handleKeyPress(int code, long rawcode) {
            if (TyPo.this.getCurrentStrategy() != null
                    && TyPo.this.getCurrentStrategy().handleKeyPress(code, rawcode)) {
                return true;
            }
            if (TyPo.this.getCurrentStrategy() != null
                    && TyPo.this.getCurrentStrategy() != _inactiveStrategy) {
                // don't handle
                return false;
            }
            return super.handleKeyPress(code, rawcode);
        }

        /**
         * Same routing as handleKeyPress, applied to key releases.
         */
        @Override
        public boolean handleKeyRelease(int code, long rawcode) {
            if (TyPo.this.getCurrentStrategy() != null
                    && TyPo.this.getCurrentStrategy().handleKeyRelease(code, rawcode)) {
                return true;
            }
            if (TyPo.this.getCurrentStrategy() != null
                    && TyPo.this.getCurrentStrategy() != _inactiveStrategy) {
                // don't handle
                return false;
            }
            return super.handleKeyRelease(code, rawcode);
        }

        /**
         * Same routing as handleKeyPress, applied to auto-repeated keys.
         */
        @Override
        public boolean handleKeyRepeat(int code, long rawcode) {
            if (TyPo.this.getCurrentStrategy() != null
                    && TyPo.this.getCurrentStrategy().handleKeyRepeat(code, rawcode)) {
                return true;
            }
            if (TyPo.this.getCurrentStrategy() != null
                    && TyPo.this.getCurrentStrategy() != _inactiveStrategy) {
                // don't handle
                return false;
            }
            return super.handleKeyRepeat(code, rawcode);
        }

        @Override
        public boolean handleAction(BView view, Object action) {
            // Both select actions insert the focused suggestion and return to active mode; abort
            // returns to active mode without changing the text.
            if (action.equals(COMPLETION_ABORTED)) {
                goActive();
                return true;
            } else if (action.equals(COMPLETION_SELECT)
                    || action.equals(COMPLETION_SELECT_RIGHT)) {
                selectFocused();
                return true;
            } else {
                return super.handleAction(view, action);
            }
        }

        /**
         * select what's focused on the list
         */
        void selectFocused() {
            // Used by the completion strategy; it always ends back in active mode.
            selectFocused(true);
        }

        /**
         * select what's focused on the list
         * 
         * @param goActive - return to active when done
         */
        void selectFocused(boolean goActive) {
            // Replaces the word that ends at the cursor with the focused suggestion, adjusting the
            // suggestion's case to match what the user typed.
            BList list = _completionList;
            String word = getCurrentWord();
            // Rows hold labelled text built by updateCompletionsList, such as "   3: hello" or "
            // hello".
            String selected = (String) list.get(list.getFocus());
            if (selected == null)
                return;
            // Keeps only the text after the last space, so "   3: hello" becomes "hello".
            selected = selected.substring(selected.lastIndexOf(" ") + 1);

            // An empty result, for example from a blank row, leaves the text and the mode
            // unchanged.
            if (selected.length() == 0)
                // fail quietly
                return;

            // The user's case wins when the suggestion only matches in lower case. With the word
            // "Hel" and the suggestion "hello", the result is "Hel" + "lo" = "Hello". With "HE",
            // which is longer than one letter and all upper case, the result is "HELLO". A single
            // "H" takes the user's-case branch and gives "Hello".
            if (!selected.startsWith(word) && selected.startsWith(word.toLowerCase())) {
                if (word.length() > 1 && word.equals(word.toUpperCase())) {
                    selected = selected.toUpperCase();
                } else {
                    // use user's case
                    selected = word + selected.substring(word.length());
                }
            }

            // Shift state is applied last and overrides the case matching: caps lock upper-cases
            // everything, and a one-shot shift capitalizes the first letter only.
            if (isCapsLock()) {
                selected = selected.toUpperCase();
            } else if (isShifted()) {
                selected = capitalize(selected);
            }
            String curVal = getValue();
            int wordLen = word.length();

            // Splices the suggestion over the word. For "say hel" with the cursor at 7 and wordLen
            // 3, the text becomes "say " + "hello" + "" and the cursor moves by 5 - 3 to 9.
            // getCurrentWord drops leading non-letters, so in "(hel" only "hel" is replaced and
            // the "(" stays.
            setValueInternal(curVal.substring(0, _cursorTextPosition - wordLen) + selected
                    + curVal.substring(_cursorTextPosition));
            _cursorTextPosition += selected.length() - wordLen;
            // With false (the keyboard's number hot keys), the strategy is left unchanged.
            // initActive is re-run only to refresh the cursor, the highlight and the suggestions
            // for the new word.
            if (goActive) {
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
     * Keyboard of letters. (virtual keyboard as vertical menus)
     */
    private class KeyboardView extends BView {
        /**
         * One multi-line text view per grid column in lower case; _capsColViews holds the same
         * columns in upper case, and setCaps shows exactly one of the two sets.
         */
        private BView[] _colViews;
        private BView[] _capsColViews;
        private int _colWidth;
        /**
         * Grid metrics are taken from the character font. Row pitch is the font height and column
         * pitch is 1.25 times that, so a 24 px font gives columns 30 px apart.
         */
        private int _charHeight;
        private BView _highlight;
        private int _charWidth;

        public KeyboardView(BView par, int x, int y, int w, int h, boolean visible) {
            super(par, x, y, w, h, visible);
            // makeColumns reads _charFontInfo, so a KeyboardView can only be built after the font
            // info event; createKeyboardView is reached only through goActive, which waits for it.
            // The _selections table is a field initializer, and Java runs field initializers
            // before this body, so it is already set here.
            makeHighlight();
            makeColumns();
        }

        private void makeHighlight() {
            // The translucent box that marks the selected grid entry. It stays hidden until
            // updateHighlightCursor places it.
            _highlight = new BView(this, 0, 0, 10, 10, false);
            _highlight.setResource(Color.cyan);
            _highlight.setTransparency(0.5f);
        }

        /**
         * The column count comes from the longest row, which is ten entries with the table below.
         */
        private void makeColumns() {
            // find column count from the widest row
            int maxCols = 0;
            for (int i = 0; i < _selections.length; i++) {
                maxCols = Math.max(maxCols, _selections[i].length);
            }
            _colViews = new BView[maxCols];
            _capsColViews = new BView[maxCols];
            // find size...
            _charHeight = (int) _charFontInfo.getHeight();
            // Each column view is four font heights wide while the columns are only 1.25 heights
            // apart, so multi-letter entries such as "tion" still have room to render.
            _charWidth = (int) (_charHeight * 1.25);
            _colWidth = _charHeight * 4; // plenty
            for (int col = 0; col < _colViews.length; col++) {
                _colViews[col] = new BView(this, col * _charWidth, 0, _colWidth,
                        _selections.length * _charHeight);
                _capsColViews[col] = new BView(this, col * _charWidth, 0, _colWidth,
                        _selections.length * _charHeight, false);
                // find string
                String colText = "";
                // Each column is drawn as a single text of one line per row. Rows too short to
                // reach this column still add a newline, so later rows stay aligned; column 0
                // reads "s", " ", "a", "b", "c", "d", "e", "f", one per line.
                for (int i = 0; i < _selections.length; i++) {
                    if (col < _selections[i].length) {
                        colText += _selections[i][col];
                    }
                    colText += "\n";
                }
                _colViews[col].setResource(getBApp().createText(_characterFontResource,
                        Color.white, colText), RSRC_HALIGN_LEFT | RSRC_VALIGN_TOP);
                _capsColViews[col].setResource(getBApp().createText(_characterFontResource,
                        Color.white, colText.toUpperCase()), RSRC_HALIGN_LEFT
                        | RSRC_VALIGN_TOP);
            }
        }

        /**
         * set text to caps or not
         * 
         * @param caps
         */
        public void setCaps(boolean caps) {
            // Shift and caps lock both call this with true (through updateShift), so the grid
            // shows upper case whenever the next typed text will be upper-cased.
            for (int i = 0; i < _colViews.length; i++) {
                _colViews[i].setVisible(!caps);
                _capsColViews[i].setVisible(caps);
            }
        }

        /**
         * Returns false at the end of the row, without moving, so the keyboard strategy can apply
         * the right-edge exit options.
         */
        public boolean right() {
            if (_selections[_selectedRow].length <= _selectedColumn + 1)
                return false;
            _selectedColumn++;
            updateHighlightCursor();
            return true;
        }

        /**
         * Returns false at column 0 so the keyboard strategy can apply the left-edge exit options.
         */
        public boolean left() {
            if (_selectedColumn <= 0)
                return false;
            _selectedColumn--;
            updateHighlightCursor();
            return true;
        }

        /**
         * Moving to a shorter row clamps the column to that row's last entry. Going down from row
         * 5, column 9 lands on row 6, column 8, because row 6 has nine entries. The extra check
         * keeps the column at 0 if a row were empty.
         */
        public boolean down() {
            if (_selectedRow + 1 >= _selections.length)
                return false;
            _selectedRow++;
            if (_selections[_selectedRow].length <= _selectedColumn) {
                _selectedColumn = _selections[_selectedRow].length - 1;
                if (_selectedColumn < 0)
                    _selectedColumn = 0;
            }
            updateHighlightCursor();
            return true;
        }

        /**
         * Returns false on the top row; KeyboardStrategy treats that as a request to go back to
         * active mode. The column is clamped the same way as in down.
         */
        public boolean up() {
            if (_selectedRow <= 0)
                return false;
            _selectedRow--;
            if (_selections[_selectedRow].length <= _selectedColumn) {
                _selectedColumn = _selections[_selectedRow].length - 1;
                if (_selectedColumn < 0)
                    _selectedColumn = 0;
            }
            updateHighlightCursor();
            return true;
        }

        /**
         * The keyboard grid: eight rows of up to ten entries. Each entry is inserted exactly as
         * written through TyPo.type, so multi-letter entries such as "ing" go in as a whole and a
         * shift upper-cases every letter. Row 1 starts with a single space.
         */
        private String[][] _selections = {
                {
                        "s",
                        "sh",
                        "th",
                        "ch",
                        "es",
                        "ed",
                        "ly",
                        "ing",
                        "tion",
                        "ous",
                },
                {
                        " ",
                        ",",
                        ".",
                        "'",
                        "\"",
                        "?",
                        "!",
                        "*",
                        "&",
                        ":",
                },
                {
                        "a",
                        "e",
                        "i",
                        "o",
                        "u",
                        "y",
                        "/",
                        "@",
                        "(",
                        ")",
                },
                {
                        "b",
                        "f",
                        "j",
                        "p",
                        "v",
                        "z",
                        "-",
                        "_",
                        "$",
                        "%",
                },
                {
                        "c",
                        "g",
                        "k",
                        "q",
                        "w",
                        "@",
                        "#",
                        "^",
                        "=",
                        "+",
                },
                {
                        "d",
                        "h",
                        "l",
                        "r",
                        "x",
                        "*",
                        "\\",
                        "<",
                        ">",
                        ";",
                },
                {
                        "e",
                        "i",
                        "m",
                        "s",
                        "y",
                        "-",
                        "|",
                        "`",
                        "~",
                },
                {
                        "f",
                        "j",
                        "n",
                        "t",
                        "z",
                        "_",
                },
        };
        /**
         * Row and column into _selections. They start at 0 and are reset by resetCursor each time
         * keyboard mode is entered.
         */
        private int _selectedRow;
        private int _selectedColumn;

        /**
         * type what's focused on the keyboard
         */
        void selectFocused() {
            // The bounds check keeps a stale column from indexing past a short row. type() applies
            // shift and one-shot shift is used up by it, so with shift on "sh" is entered as "SH".
            if (_selections.length > _selectedRow
                    && _selections[_selectedRow].length > _selectedColumn) {
                String selected = _selections[_selectedRow][_selectedColumn];
                TyPo.this.type(selected);
                getBApp().play("select.snd");
            }
        }

        /**
         * put cursor back on top
         */
        public void resetCursor() {
            // Starts at the top-left entry. If row 0 were empty it starts on row 1; with the table
            // as written row 0 has ten entries.
            _selectedRow = 0;
            _selectedColumn = 0;
            if (_selections[_selectedRow].length == 0) {
                _selectedRow = 1;
            }
            updateHighlightCursor();
        }

        /**
         * moved
         */
        private void updateHighlightCursor() {
            // Places the box on the grid cell and sizes it to the measured width of the entry,
            // never narrower than one column. The "tion" cell therefore gets a wider box, and
            // entries ending in a space get _fontTrailingSpaceAdditionalWidth added.
            _highlight.setLocation(_selectedColumn * _charWidth,
                    _selectedRow * _charHeight);
            // + extra char width in case of space...
            int wid = _charWidth;
            if (_selectedRow >= 0 && _selections.length > _selectedRow
                    && _selectedColumn >= 0
                    && _selections[_selectedRow].length > _selectedColumn) {
                // measure the actual text width
                wid = TyPo.this.measureTextWidth(
                        _selections[_selectedRow][_selectedColumn]);
                if (_selections[_selectedRow][_selectedColumn].endsWith(" ")) {
                    wid += _fontTrailingSpaceAdditionalWidth;
                }
                wid = Math.max(wid, _charWidth);
            }
            _highlight.setSize(wid, _charHeight);
            _highlight.setVisible(true);
        }

        /**
         * Hides only the selection box. The keyboard itself stays visible while editing; only
         * goInactive hides it.
         */
        public void inactivate() {
            _highlight.setVisible(false);
        }
    }

    /**
     * Position and width of the control before initActive moved it to make room for its panels. A
     * value of -1 means it has not been moved; goInactive restores these values and resets them to
     * -1.
     */
    private int _originalWidth = -1;
    private int _originalY = -1;
    private int _originalX = -1;

    /**
     * Values for _leftEdge and _rightEdge. At an edge, EXIT_BLOCKED keeps editing, EXIT_FINISHED
     * calls finishEntry and any other value calls cancelEntry.
     */
    public static final int EXIT_BLOCKED = 0;
    public static final int EXIT_CANCEL = 1;
    public static final int EXIT_FINISHED = 2;
    /**
     * Defaults: the left edge is blocked, the right edge finishes, the keyboard's edges also
     * finish, cancel does not use the keyboard edges, and the edge key is consumed after either
     * exit.
     */
    int _leftEdge = EXIT_BLOCKED;
    int _rightEdge = EXIT_FINISHED;
    boolean _finishedIncludesKeyboardEdge = true;
    boolean _cancelIncludesKeyboardEdge = false;
    boolean _onFinishedForwardEdgeEvent = false;
    boolean _onCancelForwardEdgeEvent = false;
    private Object _finishedAction = null;
    private Object _cancelAction = null;
    /**
     * The value captured when editing starts from inactive mode; cancelEntry puts it back.
     */
    private String _originalValue;
    /**
     * Panel to the right of the control that shows key hints, the shift state, and the clear-undo
     * hint.
     */
    BView _shiftView;

    /**
     * Key handling in normal typing mode, with the cursor inside the text.
     */
    class ActiveStrategy implements KeyStrategy {
        @Override
        public boolean handleKeyPress(int code, long rawcode) {
            switch (code) {

                // special
                case KEY_SELECT:
                // Select and Enter both end editing and post the finished action.
                case KEY_ENTER:
                    finishEntry();
                    return true;

                case KEY_PAUSE:
                    cancelEntry();
                    return true;

                case KEY_CLEAR:
                    clear();
                    return true;

                // selections
                case KEY_LEFT:
                    // Left moves the cursor while it can. At the start of the text the left-edge
                    // option applies. The exit's return value is inverted from the forward flag,
                    // so with forwarding on the key is reported unhandled and passes on after the
                    // exit. A blocked edge still consumes the key.
                    if (cursorLeft()) {
                        getBApp().play("updown.snd");
                        return true;
                    }
                    if (_leftEdge != EXIT_BLOCKED) {
                        if (_leftEdge == EXIT_FINISHED) {
                            finishEntry();
                            return !_onFinishedForwardEdgeEvent;
                        }
                        cancelEntry();
                        return !_onCancelForwardEdgeEvent;
                    }
                    return true;
                case KEY_RIGHT:
                    if (cursorRight()) {
                        getBApp().play("updown.snd");
                        return true;
                    }
                    if (_rightEdge != EXIT_BLOCKED) {
                        if (_rightEdge == EXIT_FINISHED) {
                            finishEntry();
                            return !_onFinishedForwardEdgeEvent;
                        }
                        cancelEntry();
                        return !_onCancelForwardEdgeEvent;
                    }
                    return true;
                // Up enters completion mode only when there is at least one suggestion; otherwise
                // the key is swallowed.
                case KEY_UP:
                    if (_completionList.size() > 0) {
                        goCompletion();
                    }
                    return true;
                case KEY_DOWN:
                    goKeyboard();
                    return true;

                // editing
                case KEY_REVERSE:
                    // When the cursor is already at 0 this breaks out of the switch, and the key
                    // ends up reported as unhandled.
                    if (backspace()) {
                        getBApp().play("slowdown1.snd");
                        return true;
                    }
                    break;
                case KEY_FORWARD:
                    // Forward inserts a space, which also ends the current word, so the
                    // suggestions reset.
                    type(" ");
                    getBApp().play("speedup1.snd");
                    return true;

                // replay returns false only at position 0. advance always returns true, so its
                // break is never reached.
                case KEY_REPLAY:
                    if (replay()) {
                        getBApp().play("left.snd");
                        return true;
                    }
                    // replay goes backwards a word
                    break;
                case KEY_ADVANCE:
                    if (advance()) {
                        getBApp().play("right.snd");
                        return true;
                    }
                    break;
                    
                // Changes the case of the character after the cursor in three steps: insert the
                // converted copy, step over the original, and delete it. Painting is off meanwhile
                // so the steps show as one change. For "abc" with the cursor at 1: "aBbc" with the
                // cursor at 2, then the cursor moves to 3, then backspace gives "aBc" with the
                // cursor at 2. The cursor ends after the changed letter, so repeated presses walk
                // through a word.
                case KEY_THUMBSUP:
                    if (_cursorTextPosition < getValue().length()) {
                        String character = String.valueOf(getValue().charAt(_cursorTextPosition));
                        setPainting(false);
                        try {
                            type(character.toUpperCase());
                            if (cursorRight() && backspace()) {
                                getBApp().play("speedup2.snd");
                                setPainting(true);
                                return true;
                            }
                        } finally {
                            setPainting(true);
                        }
                    }
                    break;
                case KEY_THUMBSDOWN:
                    // Same three steps as THUMBSUP, but lower-casing the character.
                    if (_cursorTextPosition < getValue().length()) {
                        String character = String.valueOf(getValue().charAt(_cursorTextPosition));
                        setPainting(false);
                        try {
                            type(character.toLowerCase());
                            if (cursorRight() && backspace()) {
                                getBApp().play("slowdown1.snd");
                                setPainting(true);
                                return true;
                            }
                        } finally {
                            setPainting(true);
                        }
                    }
                    break;
            }
            // Digit keys are mapped by their offset from KEY_NUM0, so KEY_NUM7 types "7". This
            // assumes the codes are consecutive.
            if (code >= KEY_NUM0 && code <= KEY_NUM9) {
                // type the digit
                type(String.valueOf((char) ('0' + (code - KEY_NUM0))));
                getBApp().play("right.snd");
                return true;
            }

            // An unhandled key in active mode makes TyPo return false, so it is passed on.
            return false;
        }

        /**
         * With text present, clear saves the text, empties the field and shows the undo hint. With
         * the field empty, a second clear restores the saved text. Only one saved value is kept,
         * and a later clear of new text replaces it.
         */
        private void clear() {
            if (getValue() != null && getValue().length() != 0) {
                if (_clearUndoText == null) {
                    _clearUndoText = createText(_shiftTextFont, Color.magenta.brighter(),
                            "['clear' again to undo]");
                }
                getBApp().play("thumbsdown.snd");
                _shiftView.setResource(_clearUndoText, RSRC_HALIGN_LEFT | RSRC_VALIGN_TOP
                        | RSRC_TEXT_WRAP);
                _clearUndo = getValue();
                // setValue("") moves a cursor above 0 to min(pos, 0) = 0.
                setValue("");
            } else if (_clearUndo != null) {
                getBApp().play("thumbsup.snd");
                setValue(_clearUndo);
                _clearUndo = null;
            }
        }

        /**
         * The cursor is kept within 0..length. updateAll then recomputes the current word, so the
         * suggestions follow the cursor.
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
            if (_cursorTextPosition <= 0)
                return false;
            _cursorTextPosition--;
            updateAll();
            return true;
        }

        /**
         * The text removed by the last clear, kept for undo; null when nothing can be restored.
         */
        private String _clearUndo;
        /**
         * Hint text resource, created on the first clear and reused after that.
         */
        private Object _clearUndoText;

        @Override
        public boolean handleKeyRelease(int code, long rawcode) {
            return false;
        }

        /**
         * Only movement and editing keys auto-repeat, by running the press handler again. Select,
         * Enter, Clear, Up and Down are left out, so holding them does not finish editing or
         * switch modes over and over.
         */
        @Override
        public boolean handleKeyRepeat(int code, long rawcode) {
            switch (code) {
                case KEY_LEFT:
                case KEY_RIGHT:
                case KEY_REVERSE:
                case KEY_FORWARD:
                case KEY_REPLAY:
                case KEY_THUMBSUP:
                case KEY_THUMBSDOWN:
                    return handleKeyPress(code, rawcode);
            }
            return false;
        }

    }

    /**
     * called to use the completions. On escape returns to {@link TyPo}; on a
     * selection, inserts the text and exits completion mode. Numbers are
     * translated to hot-keys.
     */
    class CompletionStrategy implements KeyStrategy {
        /**
         * Pause, Channel Down, Clear and Enter all return to active mode without inserting
         * anything.
         */
        @Override
        public boolean handleKeyPress(int code, long rawcode) {
            switch (code) {
                case KEY_PAUSE:
                case KEY_CHANNELDOWN:
                case KEY_CLEAR:
                case KEY_ENTER:
                    goActive();
                    return true;
                case KEY_DOWN:
                    // The list is stored bottom-up, so its last row is suggestion 1, the one
                    // nearest the text. Down from there leaves completion mode.
                    if (_completionList.getFocus() == _completionList.size() - 1) {
                        goActive();
                        return true;
                    }
                    break;
                case KEY_REVERSE:
                    // undo...
                    if (backspace()) {
                        getBApp().play("slowdown1.snd");
                        return true;
                    }
                    break;
                case KEY_FORWARD:
                    type(" ");
                    getBApp().play("speedup1.snd");
                    return true;

                case KEY_REPLAY:
                    if (replay()) {
                        getBApp().play("left.snd");
                        return true;
                    }
                    // replay goes backwards a word
                    break;
                case KEY_ADVANCE:
                    if (advance()) {
                        getBApp().play("right.snd");
                        return true;
                    }
                    break;

                // Thumbs up cycles the shift state: off, then shift, then caps lock, then off
                // again. Thumbs down always turns it off. Each change calls updateShift, which
                // re-cases the listed suggestions.
                case KEY_THUMBSUP:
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
                    return true;
                case KEY_THUMBSDOWN:
                    getBApp().play("slowdown1.snd");
                    setUnshifted();
                    return true;
            }
            // Number hot keys pick labelled suggestions. Suggestion n sits at index size - n
            // because the list is reversed. With 5 entries, KEY_NUM2 gives index 1 and then 5 - 1
            // - 1 = 3, the second row from the bottom, labelled "2:". A number larger than the
            // list gives a negative index; the key is then ignored and reported unhandled.
            if (code >= KEY_NUM1 && code <= KEY_NUM9) {
                // 1 picks the bottom entry, which is suggestion 1
                int index = code - KEY_NUM1;
                index = (_completionList.size() - index - 1);
                if (index >= 0 && index < _completionList.size()) {
                    _completionList.setFocus(index, true);

                    _completionView.selectFocused();
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean handleKeyRelease(int code, long rawcode) {
            // don't care
            return false;
        }

        /**
         * Holding Down repeats until focus reaches the bottom row, and then leaves completion mode
         * just as a press would.
         */
        @Override
        public boolean handleKeyRepeat(int code, long rawcode) {
            switch (code) {
                case KEY_DOWN:
                    if (_completionList.getFocus() == _completionList.size() - 1) {
                        goActive();
                        return true;
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * called to use the keyboard. On escape returns to {@link TyPo}; on a
     * selection, inserts the text and doesn't exit keyboard mode.
     */
    class KeyboardStrategy implements KeyStrategy {
        /**
         * Key handling while the on-screen grid is in use. Selecting an entry types it and stays
         * in this mode.
         */
        @Override
        public boolean handleKeyPress(int code, long rawcode) {
            switch (code) {
                case KEY_SELECT:
                    _keyboardView.selectFocused();
                    return true;
                case KEY_PAUSE:
                case KEY_CHANNELUP:
                case KEY_CLEAR:
                case KEY_ENTER:
                    goActive();
                    return true;

                case KEY_DOWN:
                    // Down on the last row is reported unhandled rather than swallowed.
                    if (_keyboardView.down()) {
                        getBApp().play("updown.snd");
                        return true;
                    }
                    return false;
                case KEY_UP:
                    getBApp().play("updown.snd");
                    // Up on the top row returns to the text in active mode. The sound plays in
                    // either case.
                    if (!_keyboardView.up()) {
                        goActive();
                    }
                    return true;
                case KEY_LEFT:
                    if (_keyboardView.left()) {
                        getBApp().play("updown.snd");
                        return true;
                    }
                    // Unlike active mode, a grid edge exits only when the matching
                    // IncludesKeyboardEdge flag is set. Otherwise the key is reported unhandled
                    // instead of being consumed.
                    if (_leftEdge != EXIT_BLOCKED) {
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
                    }
                    if (_rightEdge != EXIT_BLOCKED) {
                        if (_rightEdge == EXIT_FINISHED && _finishedIncludesKeyboardEdge) {
                            finishEntry();
                            return !_onFinishedForwardEdgeEvent;
                        } else if (_rightEdge == EXIT_CANCEL && _cancelIncludesKeyboardEdge) {
                            cancelEntry();
                            return !_onCancelForwardEdgeEvent;
                        }
                    }
                    return false;

                case KEY_REVERSE:
                    // undo...
                    if (backspace()) {
                        getBApp().play("slowdown1.snd");
                        return true;
                    }
                    break;
                case KEY_FORWARD:
                    type(" ");
                    getBApp().play("speedup1.snd");
                    return true;

                case KEY_REPLAY:
                    if (replay()) {
                        getBApp().play("left.snd");
                        return true;
                    }
                    // replay goes backwards a word
                    break;
                case KEY_ADVANCE:
                    if (advance()) {
                        getBApp().play("right.snd");
                        return true;
                    }
                    break;
                    
                case KEY_THUMBSUP:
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
                    return true;
                case KEY_THUMBSDOWN:
                    getBApp().play("slowdown1.snd");
                    setUnshifted();
                    return true;
            }
            // The same hot keys as completion mode, but selectFocused(false) keeps the keyboard
            // open after inserting the suggestion.
            if (code >= KEY_NUM1 && code <= KEY_NUM9) {
                // 1 picks the bottom entry, which is suggestion 1
                int index = code - KEY_NUM1;
                index = (_completionList.size() - index - 1);
                if (index >= 0 && index < _completionList.size()) {
                    _completionList.setFocus(index, true);

                    _completionView.selectFocused(false);
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean handleKeyRelease(int code, long rawcode) {
            return false;
        }

        @Override
        public boolean handleKeyRepeat(int code, long rawcode) {
            // Select and the thumbs keys do not repeat, so holding them types one entry or changes
            // the shift state once.
            switch (code) {
                case KEY_DOWN:
                case KEY_UP:
                case KEY_LEFT:
                case KEY_RIGHT:
                case KEY_REVERSE:
                case KEY_FORWARD:
                    return handleKeyPress(code, rawcode);
            }
            return false;
        }

    }

    /**
     * used while not editing; Select or Enter starts editing.
     */
    class InactiveStrategy implements KeyStrategy {
        /**
         * Only Select and Enter are handled. Every other key returns false, and
         * TyPo.handleKeyPress then passes it to BButton for normal focus movement.
         */
        @Override
        public boolean handleKeyPress(int code, long rawcode) {
            switch (code) {
                case KEY_SELECT:
                case KEY_ENTER:
                    goActive();
                    return true;
            }
            return false;
        }

        @Override
        public boolean handleKeyRelease(int code, long rawcode) {
            return false;
        }

        @Override
        public boolean handleKeyRepeat(int code, long rawcode) {
            return false;
        }
    }

    /**
     * Upper-cases the first character and lower-cases the rest, so "hELLO" becomes "Hello".
     * Strings of length 0 or 1 are simply upper-cased.
     */
    String capitalize(String selected) {
        if (selected == null)
            return null;
        if (selected.length() > 1) {
            selected = selected.substring(0, 1).toUpperCase()
                    + selected.substring(1).toLowerCase();
        } else {
            selected = selected.toUpperCase();
        }
        return selected;
    }

    /**
     * Deletes the character before the cursor; "cat" with the cursor at 3 becomes "ca" with the
     * cursor at 2. It uses setValueInternal, not setValue, so setValue's cursor rule cannot move
     * the cursor.
     */
    boolean backspace() {
        if (_cursorTextPosition <= 0)
            return false;
        String val = getValue();
        setValueInternal(val.substring(0, _cursorTextPosition - 1)
                + val.substring(_cursorTextPosition));
        _cursorTextPosition--;
        updateAll();
        return true;
    }

    /**
     * skip back a word.
     */
    boolean replay() {
        // Moves the cursor to just after the previous word. In "one two three" with the cursor at
        // 13, the last space before 12 is at 7, so the cursor goes to 7, right after "two". The
        // next press goes to 3, and then to 0 when no space is left.
        if (_cursorTextPosition <= 0)
            return false;
        int newPosition = _value.lastIndexOf(' ', _cursorTextPosition - 1);
        // Steps back over a run of spaces, so in "a   b" the cursor lands right after "a" rather
        // than inside the gap.
        while (newPosition > 0 && _value.charAt(newPosition - 1) == ' ') {
            newPosition--;
        }
        if (newPosition < 0)
            newPosition = 0;
        _cursorTextPosition = newPosition;
        updateAll();
        return true;
    }

    /**
     * skip to end of the text, or to its start if already at the end.
     */
    boolean advance() {
        // Toggles between the end and the start of the text, and always reports the key as
        // handled.
        if (_cursorTextPosition < getValue().length()) {
            _cursorTextPosition = getValue().length();
        } else {
            _cursorTextPosition = 0;
        }
        updateAll();
        return true;
    }

    /** re-update completions, cursor position */
    void updateAll() {
        // The cursor must move first: updateCompletionsList positions the suggestion list from
        // _cursor's x.
        updateCursor();
        updateCompletions();
    }

    /**
     * _capslock is only ever set together with _shifted. One-shot shift has _shifted without
     * _capslock, and type() clears it after a single insert.
     */
    private boolean _shifted;
    private boolean _capslock;

    /**
     * shift is off
     * 
     */
    public void setUnshifted() {
        // Each shift setter calls updateShift, so the grid case, the help panel and the suggestion
        // casing stay in step with the flags.
        _shifted = false;
        _capslock = false;
        updateShift();
    }

    /**
     * shift is on and permanent
     * 
     */
    public void setCapsLock() {
        _capslock = true;
        _shifted = true;
        updateShift();
    }

    /**
     * if set, capitalize enterred text and completions.
     */
    public boolean isShifted() {
        return _shifted;
    }

    /**
     * if set, capitalize enterred text and completions all the time.
     */
    public boolean isCapsLock() {
        return _capslock;
    }

    /**
     * shift is on for next letter
     * 
     */
    public void setShifted() {
        _shifted = true;
        _capslock = false;
        updateShift();
    }

    /**
     * TyPo can exit in various ways... use to control
     * 
     * @param leftEdge - EXIT_BLOCKED, EXIT_CANCEL or EXIT_FINISHED
     * @param rightEdge - EXIT_BLOCKED, EXIT_CANCEL or EXIT_FINISHED
     * @param finishedIncludesKeyboardEdge - if set and the edge is EXIT_FINISHED,
     *            the keyboard's edge finishes too.
     * @param cancelIncludesKeyboardEdge - if set and the edge is EXIT_CANCEL,
     *            the keyboard's edge cancels too.
     * @param onFinishedForwardEdgeEvent - if set, the edge key is passed on after finishing
     * @param onCancelForwardEdgeEvent - if set, the edge key is passed on after cancelling
     */
    public void setExitOptions(int leftEdge, int rightEdge, boolean finishedIncludesKeyboardEdge,
            boolean cancelIncludesKeyboardEdge, boolean onFinishedForwardEdgeEvent,
            boolean onCancelForwardEdgeEvent) {
        // Stores the values without checking them. Any edge value other than EXIT_BLOCKED or
        // EXIT_FINISHED acts as cancel.
        _leftEdge = leftEdge;
        _rightEdge = rightEdge;
        _finishedIncludesKeyboardEdge = finishedIncludesKeyboardEdge;
        _cancelIncludesKeyboardEdge = cancelIncludesKeyboardEdge;
        _onFinishedForwardEdgeEvent = onFinishedForwardEdgeEvent;
        _onCancelForwardEdgeEvent = onCancelForwardEdgeEvent;
    }

    /**
     * @return the option for Left Edge Exit requests
     */
    public int getLeftEdgeExit() {
        return _leftEdge;
    }

    /**
     * @return the option for Right Edge Exit requests
     */
    public int getRightEdgeExit() {
        return _rightEdge;
    }

    /** treat entry as cancelled */
    public void cancelEntry() {
        // The original value is restored before goInactive, so addNewWords learns only from the
        // text as it was before this edit session.
        setValue(_originalValue);
        goInactive();
        sendAction(_cancelAction);
    }

    /** treat entry as finished */
    public void finishEntry() {
        // Keeps the edited value, then posts the finished action after the control is inactive.
        goInactive();
        sendAction(_finishedAction);
    }

    /**
     * set the actions to call back if the entry is finished or cancelled.
     * 
     * @param finishedAction
     * @param cancelAction
     */
    public void setActions(Object finishedAction, Object cancelAction) {
        _finishedAction = finishedAction;
        _cancelAction = cancelAction;
    }

    /**
     * A null action posts nothing, so setActions(null, null) makes finishing and cancelling
     * silent.
     */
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

    /** font for help text */
    Object _shiftTextFont = "default-16.font";
    /**
     * Help texts for the _shiftView panel, created once in initActive. _cursorShiftText is shown
     * in active mode; the other three are chosen by updateShift according to the shift state.
     */
    private Resource _shiftText;

    private Resource _capsText;

    private Resource _noshiftText;

    private Resource _cursorShiftText;

    /**
     * Highlight names that goActive and goInactive look up with getHighlights(), giving them a
     * different visibility mode while editing. Names with no highlight are skipped.
     */
    private String[] _highlightsToInactivate = new String[] {
            "up",
            "down",
            "left",
            "right",
    };

    /**
     * Needs _keyboardView and _shiftView, so it can only run after initActive has created them. It
     * ends by rebuilding the suggestions, because their case depends on the shift state.
     */
    private void updateShift() {
        _keyboardView.setCaps(_shifted);
        if (_capslock) {
            _shiftView.setResource(_capsText, RSRC_HALIGN_LEFT | RSRC_VALIGN_TOP | RSRC_TEXT_WRAP);
        } else if (_shifted) {
            _shiftView.setResource(_shiftText, RSRC_HALIGN_LEFT | RSRC_VALIGN_TOP | RSRC_TEXT_WRAP);
        } else {
            _shiftView.setResource(_noshiftText, RSRC_HALIGN_LEFT | RSRC_VALIGN_TOP
                    | RSRC_TEXT_WRAP);
        }
        updateCompletions();
    }

    /**
     * enter text at the current cursor position
     * 
     * @param text
     * @return true unless text is null
     */
    public boolean type(String text) {
        // Shift applies to the whole inserted text, so "ing" becomes "ING", and one-shot shift is
        // used up by it. The cursor then moves past the inserted text.
        if (text == null)
            return false;
        if (isShifted()) {
            text = text.toUpperCase();
            if (!isCapsLock()) {
                setUnshifted();
            }
        }
        String val = getValue();
        setValueInternal(val.substring(0, _cursorTextPosition) + text
                + val.substring(_cursorTextPosition));
        _cursorTextPosition += text.length();
        updateAll();
        return true;
    }

    /** view is active */
    void initActive() {

        // The panels are built on first activation; _completionView doubles as the flag. They are
        // placed as siblings in the parent, around the control: suggestions above, the key grid
        // below and the help panel to the right.
        if (_completionView == null) {
            _completionView = createCompletionView();
            _keyboardView = createKeyboardView();
            _shiftView = new BView((BView) getParent(), getX() + getWidth(), getY(), 100,
                    getHeight() * 8);
            String mainHelp = "<<: backspace\n>>: space\nreplay: prev word";
            String keyboardHelp = "1-9: completion\nenter/pause: back\n" + mainHelp;
            _cursorShiftText = createText(_shiftTextFont, Color.yellow,
                    "select: end\nup: completions\ndown: keyboard\n" + mainHelp
                            + "\n(thumbs: change letter's case)");
            _shiftText = createText(_shiftTextFont, Color.yellow,
                    "Shift (thumbs: change)\n" + keyboardHelp);
            _capsText = createText(_shiftTextFont, Color.yellow,
                    "LOCK (thumbs: change)\n" + keyboardHelp);
            _noshiftText = createText(_shiftTextFont, Color.yellow, keyboardHelp
                    + "\n(thumbs: Shift/LOCK)");
            updateShift();

        }
        // Runs only when the panels are hidden, that is when editing starts from inactive mode.
        // The call from selectFocused(false) skips it.
        if (!_completionView.getVisible()) {
            // Editing starts with the cursor at the end of the text.
            _cursorTextPosition = getValue().length();
            Resource showAnim = getResource("*500");
            // Usable screen area, keeping 64 px on the sides and 48 px at the top and bottom, per
            // the tests below.
            int screenActionMaxX = getApp().getRoot().getWidth() - 64;
            int screenActionMaxY = getApp().getRoot().getHeight() - 48;
            // default is box to top + keyboard... if keyboard will go offscreen
            // try raising entire control
            int completionHeight = _completionView.getHeight();
            // The suggestion panel is made at least ten list rows tall.
            if (completionHeight < _completionList.getRowHeight() * 10) {
                completionHeight = _completionList.getRowHeight() * 10;
                _completionView.setSize(_completionView.getWidth(), completionHeight);
                _completionList.setSize(_completionView.getWidth(), completionHeight);
            }

            final int completionWidth = _completionView.getWidth();
            // Moves the whole group once, and only if it has not been moved already: the control
            // goes to x 64 with the panel's top at y 48. With the control at y 100, a 20 px row
            // height and completionHeight 200: 200 > 148, so yDiff = 248 - 100 = 148. The panel
            // moves from y -100 to 48 and the control to y 248.
            if ((_originalWidth < 0)
                    && ((completionHeight > getY() + 48)
                            || (_completionView.getY() < 48)
                            || (completionWidth + _completionView.getX() > screenActionMaxX) || (_keyboardView
                            .getHeight() + _keyboardView.getY()) > screenActionMaxY)) {
                _originalX = getX();
                _originalY = getY();
                _originalWidth = getWidth();
                final int xDiff = 64 - getX();
                final int yDiff = completionHeight + 48 - getY();
                _completionView.setLocation(_completionView.getX() + xDiff,
                        _completionView.getY() + yDiff, showAnim);
                setLocation(64, completionHeight + 48, showAnim);
                _shiftView.setLocation(_shiftView.getX() + xDiff, _shiftView.getY() + yDiff,
                        showAnim);
                _keyboardView.setLocation(_keyboardView.getX() + xDiff, _keyboardView.getY()
                        + yDiff, showAnim);
                // Redraws the focus highlights so the bar and arrows follow the moved control.
                getHighlights().refresh(showAnim);
            }
            _completionView.setVisible(true);
            _keyboardView.setVisible(true);
            _shiftView.setVisible(true);
        }
        updateAll();
        activate();
    }

    /**
     * remove the view's resource and clear it
     * 
     * @param view
     */
    private void removeResource(View view) {
        // Removes the resource itself, not just the view's reference to it, so repeated text
        // updates do not pile up old text resources.
        if (view.getResource() != null)
            view.getResource().remove();
        view.clearResource();
    }

    private KeyboardView createKeyboardView() {
        // Placed right under the control, _toolWidth wide (at least 300) and 400 tall, hidden
        // until initActive shows it.
        KeyboardView keyboardView = new KeyboardView((BView) getParent(), getX(), getY()
                + getHeight(), _toolWidth, 400, false);
        keyboardView.setResource((Color) new Color(0, 0, 200, 128));
        return keyboardView;
    }

    private CompletionView createCompletionView() {
        // Placed ten control-heights above the control. The list inside uses the control's height
        // as its row height.
        CompletionView completionView = new CompletionView((BView) getParent(), getX(),
                getY() - getHeight() * 10, _toolWidth, getHeight() * 10, false);
        _completionList = new GenericList(completionView, getX(), 0, _toolWidth,
                getHeight() * 10, getHeight());
        _completionList.setFont(_characterFontString);
        _completionList.setBarAndArrows(0, 0, COMPLETION_ABORTED, COMPLETION_SELECT_RIGHT);
        _completionList.setSelectAction(COMPLETION_SELECT);
        _completionList.setResource((Color) new Color(0, 0, 200, 128));

        return completionView;
    }

    /** view is active */
    private void activate() {
        updateCursor();
        // Editing is shown by a coloured background on the control and a visible cursor;
        // inactivate undoes both.
        this.setResource(this.getResource("0x4444FF"));
        _cursor.setVisible(true);
    }

    /** view is inactive */
    private void inactivate() {
        this.clearResource();
        // The cursor goes back to 0 and updateCursor runs before the cursor is hidden, so a long
        // text scrolls back to show its beginning while inactive.
        _cursorTextPosition = 0;
        /* update cursor before hiding */
        updateCursor();
        _cursor.setVisible(false);
        _textHighlighter.setVisible(false);
    }

    /**
     * true if activation was requested before the font info arrived
     */
    boolean _goActiveOnFontInfo = false;
    /**
     * Shared by all instances; initWordList sets it to a file in the user's home directory.
     */
    static File _userWordFile;
    /** sub views */
    private BView _textFrame, _textHighlighter, _text;
    /**
     * The edited text. It is never null, because setValueInternal turns null into "".
     */
    String _value;
    private BView _cursor;

    /** key handling strategies */
    private KeyStrategy _currentStrategy;
    private KeyStrategy _inactiveStrategy;
    private KeyStrategy _activeStrategy;
    private KeyStrategy _completionStrategy;
    private KeyStrategy _keyboardStrategy;

    private String _characterFontString;
    Resource _characterFontResource;
    /**
     * Insertion point in _value, kept within 0..length. It is the index where type inserts and
     * where the current word ends.
     */
    int _cursorTextPosition;

    /**
     * Null until the font info event arrives. goActive, the key grid and all text measuring need
     * it.
     */
    HmeEvent.FontInfo _charFontInfo;
    /**
     * if space is last char, need to include its width before substring width
     * in order to match up with generated text
     */
    int _fontTrailingSpaceAdditionalWidth;

    void goActive() {
        // Before font info arrives, the request is remembered and replayed from handleEvent.
        if (_charFontInfo == null) {
            _goActiveOnFontInfo = true;
            return;
        }
        // The original value is captured only when coming from inactive mode. Returning from
        // completion or keyboard mode keeps the value from before the whole session, for
        // cancelEntry.
        if (getCurrentStrategy() == _inactiveStrategy) {
            _originalValue = getValue();
        }
        for (int i = 0; i < _highlightsToInactivate.length; i++) {
            String name = _highlightsToInactivate[i];
            if (getHighlights().get(name) != null) {
                getHighlights().get(name).setVisible(2);
            }
        }
        setKeyStrategy(_activeStrategy);
        initActive();
        if (_keyboardView != null) {
            _keyboardView.inactivate();
        }
        if (_completionView != null) {
            _completionView.inactivate();
        }
        // setUnshifted calls updateShift, which puts shift help text into _shiftView; the next
        // step must then replace it with the active-mode help.
        setUnshifted();
        if (_shiftView != null) {
            _shiftView.setResource(_cursorShiftText, RSRC_HALIGN_LEFT | RSRC_VALIGN_TOP
                    | RSRC_TEXT_WRAP);
        }
        _textHighlighter.setVisible(true);
        this.setFocus();
        getBApp().play("select.snd");
    }

    void goInactive() {
        // Restores the highlights hidden by goActive, then moves the group back to its stored
        // position if initActive had moved it.
        for (int i = 0; i < _highlightsToInactivate.length; i++) {
            String name = _highlightsToInactivate[i];
            if (getHighlights().get(name) != null) {
                getHighlights().get(name).setVisible(0);
            }
        }
        setKeyStrategy(_inactiveStrategy);
        Resource hideAnim = getResource("*250");
        if (_originalWidth > -1) {
            _completionView.setLocation(_originalX, _originalY - _completionView.getHeight(),
                    hideAnim);
            setLocation(_originalX, _originalY, hideAnim);
            _shiftView.setLocation(_originalX + getWidth(), _originalY, hideAnim);
            _keyboardView.setLocation(_originalX, _originalY + getHeight(), hideAnim);
            getHighlights().refresh(hideAnim);
            _originalX = -1;
            _originalY = -1;
            _originalWidth = -1;
        }
        if (_completionView.getVisible()) {
            _completionView.setVisible(false);
            _keyboardView.setVisible(false);
            _shiftView.setVisible(false);
        }
        getBApp().play("deselect.snd");
        // Words are learned here on both finish and cancel. After a cancel, the value has already
        // been reset to the original.
        addNewWords(getValue());
        this.inactivate();
    }

    /**
     * Splits on runs of characters other than letters, apostrophes and hyphens, so "Hello,
     * wide-world!" gives "Hello" and "wide-world". A word is learned when neither it nor its
     * lower-case form is among its own suggestions and it is longer than two characters. Empty
     * tokens from leading separators fail the length test.
     */
    private void addNewWords(String value) {
        String[] words;
        // anything WordList doesn't know that is 3+ chars
        words = value.split("[^a-zA-Z'-]+");
        for (String word : words) {
            if (WordList.getInstance().getSuggestions(word) == null
                    || !WordList.getInstance().getSuggestions(word).contains(word))
                if (WordList.getInstance().getSuggestions(word.toLowerCase()) == null
                        || !WordList.getInstance().getSuggestions(word.toLowerCase())
                                .contains(word.toLowerCase()))
                    if (word.length() > 2) {
                        WordList.getInstance().addWord(word);
                        addUserWord(word);
                    }

        }
    }

    /**
     * Appends one word per line to the user file, which initWordList loads on the next start. I/O
     * errors are printed and the word is still kept in memory.
     */
    private void addUserWord(String word) {
        try {
            BufferedWriter writer;
            writer = new BufferedWriter(new FileWriter(_userWordFile, true));
            writer.write(word);
            writer.newLine();
            writer.close();
        } catch (IOException e) {
            System.out.println("writing user word: " + e);
        }
    }

    /**
     * Focus starts on the bottom row, which is suggestion 1. updateShift puts the shift help back
     * in place of the active-mode text.
     */
    void goCompletion() {
        setKeyStrategy(_completionStrategy);
        _textHighlighter.setVisible(true);
        updateShift();
        _completionList.setFocus((_completionList.size() - 1), false);
        getBApp().play("deselect.snd");
    }

    /**
     * The grid cursor is reset to the top-left on every entry into keyboard mode.
     */
    void goKeyboard() {
        setKeyStrategy(_keyboardStrategy);
        _textHighlighter.setVisible(true);
        _keyboardView.resetCursor();
        updateShift();
        getBApp().play("deselect.snd");
    }

    /** components */
    GenericList _completionList;

    KeyboardView _keyboardView;

    CompletionView _completionView;

    /** colors */
    private Color _cursorColor = Color.green.brighter();

    /** colors */
    private Color _cursorInactiveColor = Color.green.darker();

    private static String[] frequentListFiles = new String[] {
            "/FREQ.TXT",
    };

    private static String[] wordListFiles = new String[] {
            "/COMMON.TXT",
            "/CROSSWD.TXT",
            "/CRSWD-D.TXT",
            "/SINGLE.TXT",
            "/COMPOUND.TXT",
            "/ACRONYMS.TXT",
            "/NAMES.TXT",
            "/NAMES-M.TXT",
            "/NAMES-F.TXT",
            "/PLACES.TXT",
            "/OFTENMIS.TXT", };

    /** initialize global word list */
    private static void initWordList() {
        // Load order: frequency list, then the user's words, then the other bundled lists. A
        // bundled file that is missing gives a null stream and is skipped; load errors are printed
        // and loading continues.
        for (String file : frequentListFiles) {
            InputStream s = TyPo.class.getResourceAsStream(file);
            if (s != null) {
                try {
                    WordList.getInstance().load(s);
                } catch (Exception e) {
                    System.err.println("loading " + file + ": " + e);
                    e.printStackTrace();
                }
            }
        }
        // load user words second most important, before crossword...
        File userWordHome = new File(System.getProperty("user.home", "/"));
        _userWordFile = new File(userWordHome, "TyPo_for_TiVo_User_Words.txt");
        try {
            WordList.getInstance().load(_userWordFile);
        } catch (IOException e) {
            System.err.println("loading user file: " + e);
            e.printStackTrace();
        } catch (Exception e) {
            System.err.println("loading user file: " + e);
            e.printStackTrace();
        }

        for (String file : wordListFiles) {
            InputStream s = TyPo.class.getResourceAsStream(file);
            if (s != null) {
                try {
                    WordList.getInstance().load(s);
                } catch (Exception e) {
                    System.err.println("loading " + file + ": " + e);
                    e.printStackTrace();
                }
            }
        }
        if (WordList.getInstance().getWordCount() == 0) {
        }
    }

    public TyPo(BView par, int x, int y, int w, int h, boolean visible) {
        // _value is set before anything can call getValue.
        super(par, x, y, w, h, visible);
        _value = "";
        // static... needs to be loaded somewhere...
        initWordList();
        // The panels get at least 300 px of width, even for a narrower control.
        _toolWidth = Math.max(300, w);
        _characterFontResource = createFont("default.ttf", 0, 20, 3);
        _characterFontString = "default-20.font";
        // unsolicited font load... need font info to compute text widths...
        _characterFontResource.addHandler(this);

        flush();
    }

    private boolean activateOnFocus = false;
    private int _toolWidth;
    public static final int LIMIT_TEXT_RENDER_WIDTH = 1920;

    /**
     * set to true to have this control get enter when it's focused on.
     * 
     * @param activateOnFocus
     */
    public void setActivateOnFocus(boolean activateOnFocus) {
        this.activateOnFocus = activateOnFocus;
    }

    /**
     * @return value of option.
     * @see #setActivateOnFocus(boolean)
     */
    public boolean isActivateOnFocus() {
        return activateOnFocus;
    }

    // -----------------------------------------------------------------------
    // Public
    // -----------------------------------------------------------------------

    @Override
    public boolean handleFocus(boolean focus) {
        // With activateOnFocus set, getting focus while inactive starts editing straight away; in
        // other cases BButton handles focus as usual.
        if (focus && isActivateOnFocus() && getCurrentStrategy() == _inactiveStrategy) {
            goActive();
            return true;
        } else {
            return super.handleFocus(focus);
        }
    }

    @Override
    public boolean handleEvent(HmeEvent event) {
        // font info event
        if (event.getOpCode() == 6) {
            // capture fontinfo once loaded
            _charFontInfo = (HmeEvent.FontInfo) event;
            // text can be measured now, so build the views
            initTyPo();
            // Replays a goActive that arrived before the font info; the flag is cleared after the
            // replay.
            if (_goActiveOnFontInfo) {
                goActive();
                _goActiveOnFontInfo = false;
            }
        }
        return super.handleEvent(event);
    }

    private void initTyPo() {
        // Create cursor and text box.
        _textFrame = new BView(this, 0, 0, getWidth(), getHeight());
        // Dark box behind the word at the cursor, sized by updateTextHighlight; it starts with
        // zero width and hidden.
        _textHighlighter = new BView(_textFrame, 0, 0, 0, _textFrame.getHeight(), false);
        _textHighlighter.setResource((Color) new Color(0, 0, 0, 128));
        /* make host view huge so textview doesn't clip */
        _text = new BView(_textFrame, 0, 0, LIMIT_TEXT_RENDER_WIDTH, getHeight());
        _cursor = new BView(_textFrame, 0, 1, 3, getHeight() - 2, false);
        _cursor.setResource(_cursorColor);

        _inactiveStrategy = new InactiveStrategy();
        _activeStrategy = new ActiveStrategy();
        _completionStrategy = new CompletionStrategy();
        _keyboardStrategy = new KeyboardStrategy();
        // The control starts inactive. setValue then redraws any value set before the views
        // existed, such as the "the" set by TestApp; updateText and updateCursor skip their work
        // while the views are null.
        setKeyStrategy(_inactiveStrategy);
        setValue(_value);
    }

    /**
     * @return current text
     */
    public String getValue() {
        return _value;
    }

    /**
     * @param value new value
     */
    public void setValue(String value) {
        setValueInternal(value);
        // A cursor above 0 is clamped to the new length; a cursor at 0 moves to the end. With
        // "hello" and the cursor at 0 it goes to 5; with the cursor at 3 and the new value "hi" it
        // goes to 2.
        if (_cursorTextPosition > 0) {
            _cursorTextPosition = Math.min(_cursorTextPosition,
                    _value.length());
        } else {
            _cursorTextPosition = _value.length();
        }
        updateAll();
    }

    void setValueInternal(String value) {
        if (value == null)
            value = "";
        this._value = value;
        updateText();
    }

    /**
     * Show the current text.
     */
    private void updateText() {
        if (_text != null) {
            /* remove old text */
            removeResource(_text);
            // Before initTyPo, _text is null and only _value changes.
            _text.setResource(createText(_characterFontResource, "0xFFFFFF", _value),
                    RSRC_HALIGN_LEFT | RSRC_VALIGN_CENTER);
        }
    }

    /** setup completions + letters. must be called after update */
    void updateCompletions() {
        updateTextHighlight();
        updateCompletionsList();
        updateLetters();
    }

    /**
     * font width + bounding width hack
     * 
     * @param text
     * @return
     */
    private int measureTextWidth(String text) {
        // Width from the font metrics, plus the last glyph's advance beyond its bounding box when
        // that is larger. With advance 10 and bounding width 7, 3 is added, so the measured width
        // matches where following text would start. Null or empty text measures 0.
        if (text == null || text.length() == 0) {
            return 0;
        } else {
            int width = _charFontInfo.measureTextWidth(text);
            final HmeEvent.FontInfo.GlyphInfo lastGlyph = _charFontInfo.getGlyphInfo(text
                    .charAt(text.length() - 1));
            if (lastGlyph.getAdvance() > lastGlyph.getBoundingWidth()) {
                width += lastGlyph.getAdvance() - lastGlyph.getBoundingWidth();
            }
            return width;
        }
    }

    /**
     * setup highlighter around the current word. must have a font!
     */
    private void updateTextHighlight() {
        if (_charFontInfo != null && _textHighlighter != null) {
            // The highlight ends at the cursor and spans the current word. For "say hel" it starts
            // at width("say hel") - width("hel"), offset by _text's scroll position.
            int highlightStart = measureTextWidth(getValue().substring(0, _cursorTextPosition));
            int highlightWidth = measureTextWidth(getCurrentWord());
            highlightStart -= highlightWidth;
            _textHighlighter.setBounds(highlightStart + _text.getX(),
                    _textHighlighter.getY(), highlightWidth, _textHighlighter.getHeight(),
                    this.getResource("*100"));
        }
    }

    /** letters keyboard. must be called after update */
    private void updateLetters() {

    }

    /** update completion list. must be called after update */
    private void updateCompletionsList() {
        BList completionList = _completionList;
        // Null until the first activation, so edits made earlier do nothing here.
        if (completionList != null) {
            int focused = completionList.getFocus();
            String focusedString = "";
            // Remembers the focused suggestion without its number label, so focus can be restored
            // after the rebuild.
            if (focused > -1) {
                focusedString = (String) completionList.get(focused);
                // remove list index that we add
                focusedString = focusedString.substring(focusedString.lastIndexOf(" ") + 1);
            }
            completionList.clear();
            // The list is placed 25 px left of where the current word starts, and pushed back left
            // if it would pass the screen's right edge.
            int completionX = _cursor.getX()
                    + _textFrame.getX()
                    - 25 - measureTextWidth(getCurrentWord());
            if (completionX + _completionList.getWidth() > getScreen().getWidth()) {
                completionX = getScreen().getWidth() - _completionList.getWidth();
            }
            _completionView.setLocation(completionX, _completionView.getY(), getResource("*250"));
            // get existing word
            final String word = getCurrentWord();
            List<String> suggestions = WordList.getInstance().getSuggestions(word);
            // An exact lookup is tried first. Only if it fails and the word has capitals is the
            // lower-case form looked up.
            if (suggestions == null && word.length() > 0 && !word.toLowerCase().equals(word)) {
                // search for variations
                suggestions = WordList.getInstance().getSuggestions(word.toLowerCase());
            }
            if (suggestions != null) {
                // The typed word itself, in either case, is not offered as a suggestion. If
                // nothing is left, focus goes back to the control.
                suggestions.remove(word);
                suggestions.remove(word.toLowerCase());
                if (suggestions.size() == 0) {
                    completionList.getScreen().setFocus(this);
                }
                Vector<String> vector = new Vector<String>();
                int i = 1;
                for (String sug : suggestions) {
                    String sugCaps = sug;
                    if (isCapsLock()) {
                        sugCaps = sug.toUpperCase();
                    } else if (isShifted()) {
                        sugCaps = capitalize(sug);
                    }
                    String sug2;
                    // Only the first nine suggestions are numbered, matching the 1-9 hot keys; the
                    // rest get the same indent without a number.
                    if (i < 10) {
                        sug2 = "   " + i + ": " + sugCaps;
                    } else {
                        sug2 = "   " + sugCaps;
                    }
                    vector.add(sug2);
                    if (sug.equals(focusedString)) {
                        focusedString = sug2;
                    }
                    i++;
                }
                // Reversed so suggestion 1 is the bottom row, nearest the text. The top is set so
                // the bottom rows are the visible ones.
                Collections.reverse(vector);
                completionList.add(vector);
                completionList.setTop(Math.max(0, completionList.size()
                        - completionList.getNVisibleRows()));
                // A short list is shifted down so its rows sit against the control. With 4
                // entries, 10 visible rows and 20 px rows, it moves down 120 px.
                if (completionList.size() < completionList.getNVisibleRows()) {
                    _completionView.setTranslation(0, (completionList.getNVisibleRows() - completionList
                            .size())
                            * completionList.getRowHeight());
                } else {
                    _completionView.setTranslation(0, 0);
                }
                // In completion mode focus returns to the same suggestion if it is still listed;
                // otherwise it goes to the bottom row.
                if (_currentStrategy == _completionStrategy) {
                    int focusMe = vector.indexOf(focusedString);
                    if (focusMe != -1) {
                        completionList.setFocus(focusMe, false);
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

    /**
     * word being typed at the cursor
     * 
     * @return
     */
    String getCurrentWord() {
        // The word runs from just after the last space before the cursor up to the cursor.
        // lastIndexOf gives -1 when there is no space, and the increment turns that into 0.
        int lastSpace = 0;
        if (_cursorTextPosition > 0) {
            lastSpace = _value.lastIndexOf(' ', _cursorTextPosition - 1);
            if (lastSpace < _cursorTextPosition) {
                lastSpace++;
            }
        }
        String word = _value.substring(lastSpace, _cursorTextPosition);

        // drop leading characters until only letters, hyphens and apostrophes remain
        while (word.length() > 0 && !word.matches("^[a-zA-Z-']+")) {
            word = word.substring(1);
        }

        return word;
    }

    /** update cursor position. */
    private void updateCursor() {
        if (_cursor != null) {
            String positionString = _value.substring(0, _cursorTextPosition);
            int x = measureTextWidth(positionString);
            Resource smoothScroll = getResource("*200");
            // When the cursor would pass the control's width, the text scrolls left so the cursor
            // sits 20 px inside the right edge. With width 100 and x 150, the text moves to -70
            // and the cursor to 80.
            if (x > getWidth()) {
                _text.setLocation(getWidth() - x - 20, _text.getY(), smoothScroll);
                _cursor.setLocation(x + (getWidth() - x - 20), _cursor.getY(),
                        smoothScroll);
            } else {
                _text.setLocation(0, _text.getY(), smoothScroll);
                _cursor.setLocation(x, _cursor.getY(), smoothScroll);
            }
        }
    }

    @Override
    public boolean handleKeyPress(int code, long rawcode) {
        // Same routing as CompletionView: the strategy first, then false in any editing mode so
        // the key passes on, and BButton handling only when inactive.
        if (_currentStrategy != null && _currentStrategy.handleKeyPress(code, rawcode))
            return true;
        if (getCurrentStrategy() != null && getCurrentStrategy() != _inactiveStrategy) {
            // don't handle
            return false;
        }
        return super.handleKeyPress(code, rawcode);
    }

    @Override
    public boolean handleKeyRelease(int code, long rawcode) {
        if (_currentStrategy != null
                && _currentStrategy.handleKeyRelease(code, rawcode))
            return true;
        if (getCurrentStrategy() != null && getCurrentStrategy() != _inactiveStrategy) {
            // don't handle
            return false;
        }
        return super.handleKeyRelease(code, rawcode);
    }

    @Override
    public boolean handleKeyRepeat(int code, long rawcode) {
        if (_currentStrategy != null && _currentStrategy.handleKeyRepeat(code, rawcode))
            return true;
        if (getCurrentStrategy() != null && getCurrentStrategy() != _inactiveStrategy) {
            // don't handle
            return false;
        }
        return super.handleKeyRepeat(code, rawcode);
    }

    private void setKeyStrategy(KeyStrategy strategy) {
        // The cursor colour is the only visible sign of which mode has the keys; see the two
        // colour fields.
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

    // -----------------------------------------------------------------------
    // Test
    // -----------------------------------------------------------------------

    public static class TestApp extends BApplication {

        private TyPo _typo;

        @Override
        public void init(IContext context) throws Exception {
            super.init(context);
            BScreen screen = new BScreen(this);

            // A 100 by 20 demo field at 64, 48 with a preset value. Both edges finish, the
            // keyboard edges finish too, and the edge key is passed on after finishing.
            _typo = new TyPo(screen.getNormal(), 64, 48, 100, 20, true);
            _typo.setBarAndArrows(-10, _typo.getWidth() + 10, "left", "right", "up", "down",
                    false);
            _typo.setValue("the");
            _typo.setActions("finished", "cancelled");
            _typo.setExitOptions(EXIT_FINISHED, EXIT_FINISHED, true, false,
                    true, false);
            screen.setFocusDefault(_typo);
            push(screen, 2);
        }

        @Override
        public boolean handleAction(BView view, Object action) {
            // Prints the "finished" or "cancelled" action strings given to setActions.
            System.out.println("action: " + action);
            return super.handleAction(view, action);
        }
    }

    // -----------------------------------------------------------------------
    // Strategy / Interfaces
    // -----------------------------------------------------------------------

    /**
     * Implemented for various input use...
     */
    public interface KeyStrategy {
        /**
         * Each method returns true when the strategy consumed the key. On false, TyPo reports the
         * key unhandled in editing modes, or lets BButton handle it when inactive.
         */
        boolean handleKeyRepeat(int code, long rawcode);

        boolean handleKeyRelease(int code, long rawcode);

        boolean handleKeyPress(int code, long rawcode);

    }

}
