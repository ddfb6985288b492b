package com.valrotia.david.tivo.widgets.qk;

import com.valrotia.david.tivo.widgets.qk.handlers.DirectionalKeyboardHandler;
import com.valrotia.david.tivo.widgets.qk.handlers.QuadrantsKeyboardHandler;
import com.valrotia.david.tivo.widgets.qk.handlers.RowColumnKeyboardHandler;
import com.valrotia.david.tivo.widgets.qk.handlers.TextingKeyboardHandler;
import com.valrotia.david.tivo.widgets.qk.handlers.TextingRowColumnKeyboardHandler;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BText;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A text entry keyboard widget for TiVo HME applications. It shows a text
 * line, a grid of character keys, key cues and extra keys, and lets the user
 * switch between the available keyboard handlers.
 */
public class QuickKeyboard extends BView
{
    // a list of keyboard handler class names
    public static final String KEYBOARD_QUADRANTS = QuadrantsKeyboardHandler.class.getName();
    public static final String KEYBOARD_PHONE = TextingKeyboardHandler.class.getName();
    public static final String KEYBOARD_PHONE_ROW_COLUMN = TextingRowColumnKeyboardHandler.class.getName();
    public static final String KEYBOARD_DIRECTIONAL = DirectionalKeyboardHandler.class.getName();
    public static final String KEYBOARD_ROW_COLUMN = RowColumnKeyboardHandler.class.getName();

    // a list of available keyboard class names
    public static final List AVAILABLE_KEYBOARDS = new ArrayList();
    
    private BText textDisplay;             // the display of the keyboard text
    private BView cursor;                  // the cursor
    private BView keyParent;               // the parent of all individual character keys
    private BView cueParent;               // the parent of all cues
    
    private QuickKeyboardHandler keyboardHandler; // the handler for the keyboard
    
    // the last known code displays for all cues, or null.
    private List currentCues = null;

    // the current value of this keyboard
    private String value = ""; //$NON-NLS-1$

    // the position of the cursor within value
    private int cursorPosition = 0;
    
    // the uncommitted character that is sitting at the current
    // cursor location.
    private String currentCharacter = null;

    // whether or not this keyboard is in overwrite mode.
    private boolean overwriteMode = false;

    // the color of the keyboard text
    private Object textColor = java.awt.Color.WHITE;

    // the typeface to use for text display
    private Resource characterFontResource;

    /**
     * This is the minimum row height for extra keys. Rows use the larger of this and the 24 px key
     * image.
     */
    private static final int EXTRA_KEYS_LABEL_HEIGHT = 12;
    
    // the font used for the extra key labels
    private Object extraKeysFontResource = "system-12.font";
    
    // the width in pixels of the widest character
    private int fontWidth;
    
    // the height in pixels of "normal" text
    private int fontHeight;

    /** Whether this keyboard shows the standard cursor or a '|' character */
    private boolean viewForCursor = true;
    
    /**
     * Resource for animating the cursor; currently unused.
     */
    private Resource cursoranimation = null;
    
    /**
     * Constructs a keyboard with a specific key handler.
     * This constructor accepts any of the QuickKeyboard.KEYBOARD* constants. If the
     * given handler is not yet in the list of available keyboards, it is added to it
     * so the user can switch between keyboards.
     * 
     * @param keyboardHandlerClass the handler, a fully qualified class name
     * @param parent the parent
     * @param x the x position
     * @param y the y position
     * @param width the width
     * @param height the height
     * @param visible the visibility
     * @throws IllegalArgumentException if the keyboard handler class cannot be
     * instantiated as a QuickKeyboardHandler.
     */
    public QuickKeyboard(String keyboardHandlerClass, BView parent, int x, int y, int width, int height, boolean visible)
    throws IllegalArgumentException
    {
        super( parent, x, y, width, height, visible );
        setResource( new java.awt.Color( 9, 9, 80 ) );
        
        if ( keyboardHandlerClass == null ) {
            keyboardHandlerClass = KEYBOARD_QUADRANTS;
        }
        try {
            keyboardHandler = instantiateKeyboardHandler( keyboardHandlerClass );
        }
        catch ( Exception e ) {
            // initCause returns Throwable, hence the cast. The original failure is kept as the
            // cause.
            throw (IllegalArgumentException)new IllegalArgumentException(
                "QuickKeyboard: handler " + keyboardHandlerClass + " is no good. ").initCause( e );
        }
        
        // add the keyboard handlers to a list of classes the user can switch between.
        if ( !AVAILABLE_KEYBOARDS.contains( keyboardHandlerClass ) ) {
            // AVAILABLE_KEYBOARDS is static, so a handler added here stays available to every
            // later QuickKeyboard, not just this one.
            AVAILABLE_KEYBOARDS.add( keyboardHandlerClass );
        }
        // availableKeyboardsIndex is declared further down with "= 0", but field initializers run
        // before the constructor body, so this assignment is the one that stays.
        availableKeyboardsIndex = AVAILABLE_KEYBOARDS.indexOf( keyboardHandlerClass );
        

        characterFontResource = createFont( "system.ttf", 0, 20, 3 );
        // Registering this view as the font's handler routes its font info event to handleEvent.
        // That event is where the keyboard is actually laid out, so keys and cues do not exist
        // until it arrives.
        characterFontResource.addHandler( this );
        // The font and handler registration are only requested here. Flushing sends them now, so
        // the font info can come back and trigger initializeKeyboard.
        flush();
    }

    /**
     * Constructs a keyboard with a specific key handler. The keyboard is shown by default.
     * This constructor accepts any of the QuickKeyboard.KEYBOARD* constants. If the
     * given handler is not yet in the list of available keyboards, it is added to it
     * so the user can switch between keyboards.
     * 
     * @param keyboardHandlerClass the handler, a fully qualified class name
     * @param parent the parent
     * @param x the x position
     * @param y the y position
     * @param width the width
     * @param height the height
     * @throws IllegalArgumentException if the keyboard handler class cannot be
     * instantiated as a QuickKeyboardHandler.
     */
    public QuickKeyboard( String keyboardHandlerClass, BView parent, int x, int y, int width, int height )
    throws IllegalArgumentException
    {
        this( keyboardHandlerClass, parent, x, y, width, height, true );
    }

    /**
     * Constructs a keyboard with the first available keyboard handler.
     * The keyboard is shown by default.
     * 
     * @param parent the parent
     * @param x the x position
     * @param y the y position
     * @param width the width
     * @param height the height
     * @throws IllegalArgumentException if the first available keyboard handler
     * cannot be instantiated.
     */
    public QuickKeyboard( BView parent, int x, int y, int width, int height )
    throws IllegalArgumentException
    {
        // This uses whatever is first in the shared list, which is KEYBOARD_QUADRANTS as set up by
        // the static block.
        this( (String)AVAILABLE_KEYBOARDS.get( 0 ), parent, x, y, width, height, true );
    }

    /**
     * Initializes the keyboard widget.
     * @param parent the parent
     * @param x the x position
     * @param y the y position
     * @param width the width
     * @param height the height
     * @param visible the visibility
     */
    private void initializeKeyboard( BView parent, int x, int y, int width, int height, boolean visible )
    {
        // Every key and cue cell is fontWidth by fontHeight. The width is the widest of M, W and
        // X, so any single character fits its cell.
        fontHeight = (int)charFontInfo.getHeight();
        
        fontWidth = charFontInfo.measureTextWidth( "M" ); //$NON-NLS-1$
        fontWidth = Math.max( fontWidth, charFontInfo.measureTextWidth( "W" ) ); //$NON-NLS-1$
        fontWidth = Math.max( fontWidth, charFontInfo.measureTextWidth( "X" ) ); //$NON-NLS-1$
        
        // add multiple views to the root to get cues and keys on top of each other.
        cueParent = new BView( this, 0, 0 + fontHeight, width, height - fontHeight, true );
        keyParent = new BView( this, 0, 0 + fontHeight, width, height - fontHeight, true );
        textDisplay = new BText( this, 0, 0, width, fontHeight, true );
        textDisplay.setShadow( true );
        textDisplay.setFont( characterFontResource );
        textDisplay.setColor( textColor );
        textDisplay.setFlags( 17 );
        
        // add a little cursor.
        if ( viewForCursor ) {
            // The 2 px cursor is a child of textDisplay, so updateCursor positions it relative to
            // the first visible character.
            cursor = new BView( textDisplay, 0, 0, 2, fontHeight, true );
            cursor.setResource( java.awt.Color.gray );
        }
        // These run only after the views and font metrics above exist. Both update methods return
        // early while those are missing.
        updateKeyboardDisplay();
        updateTextDisplay();
        blinkCursor();
    }

    /**
     * Blinks the cursor. Currently does nothing.
     */
    private void blinkCursor()
    {
    }

    /**
     * Creates an instance of the given keyboard handler and initializes it
     * with this keyboard.
     * @param keyboardHandlerClass a fully qualified keyboard handler class name to instantiate.
     * @throws ClassNotFoundException if the named keyboard handler is not available.
     * @throws InstantiationException if the keyboard handler class requested cannot
     * be instantiated.
     * @throws IllegalAccessException if the keyboard handler class requested does not
     * have an accessible default constructor.
     * @return the instantiated keyboard handler.
     */
    private QuickKeyboardHandler instantiateKeyboardHandler( String keyboardHandlerClass )
    throws ClassNotFoundException,
           InstantiationException,
           IllegalAccessException
    {
        Class handlerClass = Class.forName( keyboardHandlerClass );
        // newInstance needs an accessible no-arg constructor. A class that is not a
        // QuickKeyboardHandler fails the cast with a ClassCastException, which both callers catch
        // as Exception.
        QuickKeyboardHandler handler = (QuickKeyboardHandler)handlerClass.newInstance();
        handler.init( this );
        return handler;
    }

    /**
     * The index of the current keyboard handler in AVAILABLE_KEYBOARDS.
     */
    private int availableKeyboardsIndex = 0;

    /**
     * Changes the active keyboard to the next keyboard
     * in AVAILABLE_KEYBOARDS.
     * 
     * @return the name of the keyboard switched to, or null
     * if no keyboard was switched to.
     */
    public String changeKeyboard()
    {
        if ( keyboardHandler != null ) {
            // Any in-progress character is dropped, not committed, before switching, even when
            // there is no other keyboard to switch to.
            keyboardHandler.abortCharacter();
        }
        if ( AVAILABLE_KEYBOARDS.size() < 2 ) {
            return null;
        }

        // increment keyboard index, roll over to 0 if it's at the end
        availableKeyboardsIndex++;
        if ( availableKeyboardsIndex >= AVAILABLE_KEYBOARDS.size() ) {
            availableKeyboardsIndex = 0;
        }
        String nextKeyboardName = (String)AVAILABLE_KEYBOARDS.get( availableKeyboardsIndex );
        
        // instantiate the keyboard
        try {
            // If this fails, the old handler stays installed while the index has already moved.
            // The next call then tries the keyboard after the one that failed.
            keyboardHandler = instantiateKeyboardHandler( nextKeyboardName );
            return nextKeyboardName;
        }
        catch ( Exception e ) {
            return null;
        }
    }
    
    /**
     * Gets the cue with the given key code.
     * @param keyCode the key code to search for
     * @return the cue, or null if there is no cue for the given code.
     */
    public QKCue getCue( int keyCode )
    {
        if ( currentCues == null ) {
            return null;
        }
        Iterator iter = currentCues.iterator();
        while ( iter.hasNext() ) {
            QKCue cue = (QKCue)iter.next();
            if ( cue.getKeyCode() == keyCode ) {
                return cue;
            }
        }
        return null;
    }
    
    /**
     * <p>Deletes a character at the current cursor location.
     * @return the value of the character deleted, if any
     */
    public String deleteCharacter()
    {
        // This deletes forward at the cursor and leaves the cursor where it is. At the end it
        // returns "" and changes nothing. Pending text is not considered.
        if ( cursorPosition >= value.length() ) {
            return ""; //$NON-NLS-1$
        }

        String beforeDeleted = value.substring( 0, cursorPosition );
        String deleted = String.valueOf( value.charAt( cursorPosition ) );
        String afterDeleted = value.substring( cursorPosition + 1 );
        value = beforeDeleted + afterDeleted;
        
        updateTextDisplay();
        return deleted;
    }

    /**
     * Backspace a character relative to the current
     * cursor location.
     * @return the value of the character backspaced, if any
     */
    public String backspaceCharacter()
    {
        // Pending text is dropped first without touching value. setCursor(getCursor()) only
        // refreshes the text and key displays.
        if ( currentCharacter != null ) {
            String result = currentCharacter;
            currentCharacter = null;
            keyboardHandler.abortCharacter();
            setCursor( getCursor() );
            updateKeyboardDisplay();
            return result;
        }
        else if ( cursorPosition > 0 ) {
            // Backspace steps left, then forward-deletes. For example, "abc" with the cursor at 3
            // becomes "ab" with the cursor at 2.
            previousCharacter();
            return deleteCharacter();
        }
        else {
            return ""; //$NON-NLS-1$
        }
    }
    
    /**
     * Moves the cursor back.
     */
    public void previousCharacter()
    {
        int cursorpos = getCursor();
        if ( cursorpos > 0 ) {
            setCursor( cursorpos - 1 );
        }
    }

    /**
     * Selects the current character (or sequence of characters)
     * to insert, and moves the cursor forward.
     */
    public void nextCharacter()
    {
        // getCursor() is read before setCursor commits the pending text. If the pending text is
        // "b" at cursor 1 of "ac", the value becomes "abc" and the cursor moves to 2, just past
        // it. Pending text longer than one character leaves the cursor after only its first
        // character. At the end with nothing pending, length + 1 is out of range and is clamped to
        // the end.
        setCursor( getCursor() + 1 );
    }
    
    /**
     * Sets the uncommitted character (or sequence of characters) at the cursor.
     * In overwrite mode, the character at the cursor is deleted when a new
     * character is started.
     * @param text what was pressed
     */
    public void setCharacter( String text )
    {
        // Only the first setCharacter of a new character deletes in overwrite mode. Later calls
        // that replace the still-pending text do not delete further characters, and null just
        // drops the pending text.
        if ( text != null && currentCharacter == null && overwriteMode ) {
            deleteCharacter();
        }
        currentCharacter = text;
        updateTextDisplay();
    }

    /**
     * Gets the value of this keyboard, plus any currently selected character(s).
     * @return the current value
     */
    public String getDisplayedValue()
    {
        String displayedValue = value;
        if ( currentCharacter != null ) {
            if ( cursorPosition == displayedValue.length() ) {
                displayedValue = displayedValue + currentCharacter;
            }
            else {
                // The pending text is shown just before the committed character at the cursor. For
                // value "ac", cursor 1 and pending "b", this gives "abc".
                String beforeCursor = displayedValue.substring( 0, cursorPosition );
                String afterCursor = displayedValue.substring( cursorPosition );
                displayedValue = beforeCursor + currentCharacter + afterCursor;
            }
        }
        return displayedValue;
    }

    /**
     * Sets the cursor position for this keyboard.
     * @param pos the new cursor position
     */
    public void setCursor( int pos )
    {
        // Commit first, so that the length used to clamp pos already includes the pending
        // character.
        commitCurrentCharacter();
        
        int length = value.length();
        // Any out-of-range pos, including -1 as passed by setValue and key 13, puts the cursor at
        // the end of the value.
        if ( pos >= 0 && pos <= length ) {
            cursorPosition = pos;
        }
        else {
            cursorPosition = length;
        }
        updateTextDisplay();
        updateKeyboardDisplay();
    }

    /**
     * Commits the current character (if any) to this
     * keyboard's value. Also tells the keyboard handler
     * to finish up, although this method might be called
     * if the keyboard handler is already done with the
     * current character.
     */
    private void commitCurrentCharacter()
    {
        // keep the handler in sync always
        if ( keyboardHandler != null ) {
            // The handler is told to finish even when nothing is pending, so both sides agree that
            // no character is in progress.
            keyboardHandler.finishCharacter();
        }

        if ( currentCharacter == null ) {
            return;
        }

        String addedCharacter = currentCharacter;
        // This splices the pending text into value at the cursor without moving the cursor.
        // Callers that want to step past it go through nextCharacter.
        value = getDisplayedValue();
        currentCharacter = null;
        
        // update the text display
        updateTextDisplay();
    }

    /**
     * Gets the current cursor position.
     * @return the cursor position
     */
    public int getCursor()
    {
        return cursorPosition;
    }

    /**
     * Gets the value of this keyboard.
     * @return the value of this keyboard
     */
    public String getValue()
    {
        // Reading the value has a side effect: any pending character is committed and the handler
        // is told to finish it.
        commitCurrentCharacter();
        return value;
    }

    /**
     * Sets the current value of the keyboard.
     * @param value the new value
     */
    public void setValue( String value )
    {
        if ( value == null ) {
            value = ""; //$NON-NLS-1$
        }
        this.value = value;
        if ( keyboardHandler != null ) {
            keyboardHandler.abortCharacter();
        }
        // Cleared before setCursor, whose commit would otherwise splice the old pending character
        // into the new value.
        currentCharacter = null;
        setCursor( -1 ); // updates text display, too!
    }

    /**
     * Enables "overwrite mode", where starting a new character
     * deletes the committed character at the cursor.
     * @param overwrite true to enable overwrite mode, false
     * to disable
     */
    public void setOverwriteMode( boolean overwrite )
    {
        overwriteMode = overwrite;
    }

    /**
     * Checks if the keyboard is in overwrite mode or not.
     * @return true if the keyboard is in overwrite mode, false
     * otherwise.
     */
    public boolean isOverwriteMode()
    {
        return overwriteMode;
    }
        
    /**
     * Updates the current string display based field value and cursor.
     */
    private void updateTextDisplay()
    {
        String textValue = getDisplayedValue();
        if ( !viewForCursor ) {
            // In '|' mode the bar goes at cursorPosition of the displayed value, so it sits before
            // any pending character.
            textValue = textValue.substring( 0, cursorPosition ) + '|' + textValue.substring( cursorPosition );
        }
        if ( charFontInfo != null && textDisplay != null ) {

            // severely limit the amount of characters shown -- measure the characters
            int textStart = 0, textEnd = textValue.length();
            int textPixelWidth = charFontInfo.measureTextWidth( textValue );
            
            // remove characters from the end until the text fits, keeping a couple after the cursor.
            while ( textPixelWidth > textDisplay.getWidth() - fontWidth && textEnd > cursorPosition + 2 ) {
                textEnd--;
                textPixelWidth = charFontInfo.measureTextWidth( textValue.substring( textStart, textEnd ) );
            }
            // then remove from the beginning until the cursor fits
            while ( textPixelWidth > textDisplay.getWidth() - fontWidth && textStart < cursorPosition ) {
                textStart++;
                textPixelWidth = charFontInfo.measureTextWidth( textValue.substring( textStart, textEnd ) );
            }
            textValue = textValue.substring( textStart, textEnd );
            
            if ( viewForCursor ) {
                updateCursor( textStart );
            }
        }
        if ( textDisplay != null ) {
            textDisplay.setValue( textValue );
        }
    }

    /**
     * Updates the location of the cursor based on the cursor position
     * and the offset of the first displayed character.
     */
    private void updateCursor( int offset )
    {
        if ( charFontInfo == null ) {
            return;
        }
            
        String textValue = getDisplayedValue();
        // The cursor x is the width of the visible text from the first shown character up to the
        // cursor.
        textValue = textValue.substring( offset, cursorPosition );
        int x = charFontInfo.measureTextWidth( textValue );
        if ( textValue.endsWith( " " ) ) //$NON-NLS-1$
        {
            // A trailing space adds the difference between the width of two spaces and twice the
            // width of one. For example, if "  " measures 12 and " " measures 4, x grows by 4.
            x += charFontInfo.measureTextWidth( "  " ) - (2 * charFontInfo.measureTextWidth( " " )); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        cursor.setLocation( x, cursor.getY() );
    }
    
    /**
     * Gets a map of the extra keys that are available by default.
     * The map contains Integer keys for each QKCue
     * key code, and String values of the name of each key.
     * @return the default extra keys map
     */
    public Map getDefaultExtraKeys()
    {
        // Insertion order is kept, because layoutExtraKeys draws one row per entry in map order,
        // top to bottom.
        LinkedHashMap returnMap = new LinkedHashMap();
        returnMap.put( new Integer( 11 ), "Space" ); //$NON-NLS-1$
        returnMap.put( new Integer( 10 ), "Backspace" ); //$NON-NLS-1$
        returnMap.put( new Integer( 5 ), "Cursor Right" ); //$NON-NLS-1$
        returnMap.put( new Integer( 4 ), "Cursor Left" ); //$NON-NLS-1$
        returnMap.put( new Integer( 21 ), "Change Keyboard" ); //$NON-NLS-1$
        returnMap.put( new Integer( 13 ), "Cursor End/Home" ); //$NON-NLS-1$
        returnMap.put( new Integer( 28 ), "Erase All Text" ); //$NON-NLS-1$
        returnMap.put( new Integer( 29 ), "Next Character" ); //$NON-NLS-1$
        return returnMap;
    }

    /**
     * Updates the display of keys and cues.
     * Cues are updated by drawing the images represented
     * by all the cues in the given cues list. Keys are
     * updated by drawing the keys requested by the currently
     * installed keyboard handler.
     */
    private void updateKeyboardDisplay()
    {
        // Before the font info arrives there is nothing to lay out yet, so this returns early.
        if ( keyboardHandler == null || keyParent == null || cueParent == null ) {
            return;
        }
        String[] characters = keyboardHandler.getCharacterLayout();
        layoutCharacters( characters );
        
        currentCues = keyboardHandler.getCues();
        layoutCues( currentCues );
        
        layoutExtraKeys( keyboardHandler.getExtraKeyLabels() );
    }

    /**
     * Lays out extra keys to the right of the character keys.
     * @param extraKeyLabels the key codes and labels of the extra keys to show, or null.
     */
    private void layoutExtraKeys( Map extraKeyLabels )
    {
        cleanUpExtraViews( extraKeyLabels );
        
        View extraParent = this;
        
        // figure out what the optimal size of the extra keys views are
        // before we lay out views.
        
        int charactersRightEdge = getCharactersRightEdge();
        int extraImgHeight = 24;
        // Each extra-key row is max(12, 24) = 24 px high. Rows start below the text line, so row 2
        // is at fontHeight + 48.
        int height = Math.max( EXTRA_KEYS_LABEL_HEIGHT, extraImgHeight );
        
        // The extra keys column starts 10 px right of the rightmost character key and takes the
        // rest of the keyboard width.
        int x = charactersRightEdge + 10;
        int width = extraParent.getWidth() - x;
        int labelTop = textDisplay.getHeight();
        int row = 0;
        if ( extraKeyLabels != null ) {
            for ( Iterator iter = extraKeyLabels.keySet().iterator(); iter.hasNext(); ) {
                Integer code = (Integer)iter.next();
                BView cueView = getExtraView( code );
                int y = labelTop + height * row;
                String label = (String)extraKeyLabels.get( code );
                
                layoutExtraView( cueView, x, y, width, height, code, label );
                row++;
            }    
        }
    }

    /**
     * Hides the extra key views whose key codes are no longer in use.
     * @param extraKeyLabels the extra key labels
     */
    private void cleanUpExtraViews( Map extraKeyLabels )
    {
        Set viewKeys = extraViews.keySet();
        for ( Iterator keyIter = viewKeys.iterator(); keyIter.hasNext(); ) {
            Integer viewKeyCode = (Integer)keyIter.next();
            if ( extraKeyLabels != null && extraKeyLabels.containsKey( viewKeyCode ) ) {
                continue;
            }

            BView cueView = (BView)extraViews.get( viewKeyCode );
            if ( cueView != null ) {
                cueView.setVisible( false );
            }

            if ( extraKeyLabels != null ) {
                for ( Iterator inUseKeyIter = extraKeyLabels.keySet().iterator(); inUseKeyIter.hasNext(); ) {
                    Integer inUseKeyCode = (Integer)inUseKeyIter.next();
                    if ( viewKeyCode.equals( inUseKeyCode ) ) {
                        keyIter.remove();
                        cueView.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Lays out a single extra view, used by layoutExtraKeys.
     */
    private void layoutExtraView( BView cueView, int x, int y, int width, int height, Integer code, String label )
    {
        cueView.setBounds( x, y, width, height );
        cueView.setVisible( true );
        // This relies on getExtraView creating the image view as child 0 and the label as child 1.
        // The image is square, height by height, and the label fills the remaining width.
        cueView.getChild( 0 ).setBounds( 0, 0, height, height );
        cueView.getChild( 0 ).setResource( getKeyResource( code.intValue() ), 16420 );
        cueView.getChild( 1 ).setBounds( height, 0, width - height, height );
        cueView.getChild( 1 ).setResource( createText( extraKeysFontResource, textColor, label ), 33 );
    }

    /** A map between the codes of the given extra keys and the view that holds
     * the label and the image representing that key.
     */
    private HashMap extraViews = new HashMap();

    /**
     * Returns a view for the given code, creating it if necessary.
     * When created, the view has no location or resources.
     * The extra keys are subviews of this, by default.
     * @param code the key code
     * @return the created or found extra view
     */
    private BView getExtraView( Integer code )
    {
        BView result = (BView)extraViews.get( code );
        if ( result != null ) {
            return result;
        }
        // These bounds are placeholders; layoutExtraView sets the real ones on every layout.
        BView extraView = new BView( this, 0, 0, 100, 100 );
        new BView( extraView, 0, 0, 30, 100 );
        new BView( extraView, 0, 30, 70, 100 );
        extraViews.put( code, extraView );
        return extraView;
    }
        
    /**
     * Gets the right-most edge of the image views of all keys
     * in this keyboard handler. This is used to find out <i>where</i>
     * to put the extra keys.
     * @return the rightmost edge of ALL keys in the view
     */
    private int getCharactersRightEdge()
    {
        int result = 0;
        for ( int i = 0; i < keyParent.getChildCount(); i++ ) {
            View key = keyParent.getChild( i );
            // With no keys laid out, this is just keyParent's x, which is 0.
            result = Math.max( result, key.getX() + key.getWidth() );
        }
        
        // offset by the position of the character grid
        return result + keyParent.getX();
    }
    
    /**
     * Redraws all cues given. Will remove all views not still being
     * used (or create new views to represent new cues), and lay
     * out cache subviews based on the given cues' positions and sizes.
     * @param cues the cues to be laid out
     */
    private void layoutCues( List cues )
    {
        final int keyboardTop = 0;
        final int keyboardLeft = 0;
        final int verticalPadding = 0;
        final int horizontalPadding = 0;

        cleanUpCueViews( cues );
        if ( cues != null ) {
            for ( Iterator iter = cues.iterator(); iter.hasNext(); ) {
                QKCue cue = (QKCue)iter.next();
                BView cueView = getCueView( cue );
                // Cue positions and sizes are in grid cells. For example, column 2 and width 1
                // with 20 px cells gives x = 40 and width = 20.
                int x = keyboardLeft + fontWidth * cue.getColumn() + horizontalPadding * cue.getColumn();
                int y = keyboardTop + fontHeight * cue.getRow() + verticalPadding * cue.getRow();
                int width = fontWidth * cue.getWidth() + horizontalPadding * cue.getWidth();
                int height = fontHeight * cue.getHeight() + verticalPadding * cue.getHeight();
                layoutCueView( cueView, x, y, width, height, cue );
            }
        }
    }

    /**
     * Cleans up the existing cue views. For example, if the currently
     * displayed cue set went from cue 12345 to 123, cues 4 and 5 would
     * need to be cleaned up .
     */
    private void cleanUpCueViews( List cues )
    {
        Set viewKeys = cueViews.keySet();
        for ( Iterator keyIter = viewKeys.iterator(); keyIter.hasNext(); ) {
            QKCue viewCue = (QKCue)keyIter.next();
            // Membership uses QKCue equality, the same as the cueViews map keys.
            if ( cues != null && cues.contains( viewCue ) ) {
                continue;
            }

            BView cueView = (BView)cueViews.get( viewCue );
            if ( cueView != null ) {
                cueView.setVisible( false );
            }

            if ( cues != null ) {
                for ( Iterator cueIter = cues.iterator(); cueIter.hasNext(); ) {
                    QKCue inUseCue = (QKCue)cueIter.next();
                    // A hidden view whose cue shares a key code with a cue still in use is dropped
                    // from the map and removed. getCueView then builds a fresh view for that cue.
                    if ( viewCue.getKeyCode() == inUseCue.getKeyCode() ) {
                        keyIter.remove();
                        cueView.remove();
                        break;
                    }
                }
            }
        }
    }

    /** A map between a cue and the view that holds the image representing the cue's key. */
    private HashMap cueViews = new HashMap();

    /** Font information for the character font, set when the font is asserted. */
    private HmeEvent.FontInfo charFontInfo;

    /**
     * The characters most recently laid out. If the new characters
     * are different from these, the keyboard view is updated. If
     * they match, nothing happens.
     */
    private String[] layedOutCharacters = null;
    
    // set up all the available keyboard handlers.
    static
    {
        // These run after AVAILABLE_KEYBOARDS and the KEYBOARD_* constants are initialized,
        // because static initializers run in textual order. Their order is the order
        // changeKeyboard cycles through, and the first entry is what the no-handler constructor
        // uses.
        AVAILABLE_KEYBOARDS.add( KEYBOARD_QUADRANTS );
        AVAILABLE_KEYBOARDS.add( KEYBOARD_PHONE );
        AVAILABLE_KEYBOARDS.add( KEYBOARD_ROW_COLUMN );
        AVAILABLE_KEYBOARDS.add( KEYBOARD_PHONE_ROW_COLUMN );
        AVAILABLE_KEYBOARDS.add( KEYBOARD_DIRECTIONAL );
    }

    /**
     * Gets a view that represents the given cue, creating it if necessary.
     * When created, the cue view has no location or resource, and is not visible.
     * The cue view has one subview, which shows the key image or label.
     * @param cue the cue to find a view for
     * @return the created or found cue view
     */
    private BView getCueView( QKCue cue )
    {
        BView result = (BView)cueViews.get( cue );
        if ( result != null ) {
            return result;
        }
        int x = 0;
        int y = 0;
        int width = fontWidth;
        int height = fontHeight;
        
        // Created invisible; layoutCueView shows it only after its bounds and image are set.
        result = new BView( cueParent, x, y, width, height, false );
        new BView( result, 0, 0, width, height );
        cueViews.put( cue, result );
        return result;
    }
    
    /**
     * Returns a keyboard cue text that represents the key described 
     * by key code. The first character is the key's character,
     * the second and following characters are the name of the key.
     * For example, the number 1 key returns "1Number 1", and the
     * up arrow returns "^Up".
     * @param keyCode the key to return information about
     * @return the string representing the key code.
     */
    private static String getKeyText( int keyCode )
    {
        // Every entry's first character is the glyph and the rest is the name. getKeyChar and
        // getKeyName split on that, so an entry must have at least one character.
        switch ( keyCode ) {
            case KEY_TIVO: return "TTiVo"; //$NON-NLS-1$
            case KEY_UP: return "^Up"; //$NON-NLS-1$
            case KEY_DOWN: return "vDown"; //$NON-NLS-1$
            case KEY_LEFT: return "<Left"; //$NON-NLS-1$
            case KEY_RIGHT: return ">Right"; //$NON-NLS-1$
            case KEY_SELECT: return "*Select"; //$NON-NLS-1$
            case KEY_PLAY: return "PPlay"; //$NON-NLS-1$
            case KEY_PAUSE: return "\"Pause"; //$NON-NLS-1$
            case KEY_SLOW: return "SSlow"; //$NON-NLS-1$
            case KEY_REVERSE: return "RRewind"; //$NON-NLS-1$
            case KEY_FORWARD: return "FFast Forward"; //$NON-NLS-1$
            case KEY_REPLAY: return "@Instant Replay"; //$NON-NLS-1$
            case KEY_ADVANCE: return "-Advance"; //$NON-NLS-1$
            case KEY_THUMBSUP: return "YThumbs Up"; //$NON-NLS-1$
            case KEY_THUMBSDOWN: return "NThumbs Down"; //$NON-NLS-1$
            case KEY_VOLUMEUP: return "]Volume Up"; //$NON-NLS-1$
            case KEY_VOLUMEDOWN: return "[Volume Down"; //$NON-NLS-1$
            case KEY_CHANNELUP: return "/Ch Up"; //$NON-NLS-1$
            case KEY_CHANNELDOWN: return "\\Ch Down"; //$NON-NLS-1$
            case KEY_MUTE: return "MMute"; //$NON-NLS-1$
            case KEY_RECORD: return "oRecord"; //$NON-NLS-1$
            case KEY_WINDOW: return "AAspect"; //$NON-NLS-1$
            case KEY_LIVETV: return "LLive TV"; //$NON-NLS-1$
            case KEY_INFO: return "IInfo"; //$NON-NLS-1$
            case KEY_GUIDE: return "GGuide"; //$NON-NLS-1$
            case KEY_CLEAR: return "cClear"; //$NON-NLS-1$
            case KEY_ENTER: return "eEnter"; //$NON-NLS-1$
            case KEY_NUM0: return "0Number 0"; //$NON-NLS-1$
            case KEY_NUM1: return "1Number 1"; //$NON-NLS-1$
            case KEY_NUM2: return "2Number 2"; //$NON-NLS-1$
            case KEY_NUM3: return "3Number 3"; //$NON-NLS-1$
            case KEY_NUM4: return "4Number 4"; //$NON-NLS-1$
            case KEY_NUM5: return "5Number 5"; //$NON-NLS-1$
            case KEY_NUM6: return "6Number 6"; //$NON-NLS-1$
            case KEY_NUM7: return "7Number 7"; //$NON-NLS-1$
            case KEY_NUM8: return "8Number 8"; //$NON-NLS-1$
            case KEY_NUM9: return "9Number 9"; //$NON-NLS-1$
            default:              return "?Unknown"; //$NON-NLS-1$
        }
    }

    /**
     * Returns a keyboard cue character that represents the key described 
     * by key code. For example, the number 1 key returns "1", and
     * the up arrow returns "^".
     * @param keyCode the key to return information about
     * @return the string representing the key code.
     */
    public static String getKeyChar( int keyCode )
    {
        return getKeyText( keyCode ).substring( 0, 1 );
    }
    
    /**
     * Returns the name of the key described by key code,
     * for example "Up" for the up arrow.
     * @param keyCode the key to return information about
     * @return the name of the key.
     */
    public static String getKeyName( int keyCode )
    {
        return getKeyText( keyCode ).substring( 1 );
    }
    /**
     * Gets a TiVo key image that represents the given code.
     * @param keyCode the key code
     * @return the key label. 
     */
    public Resource getKeyResource( int keyCode )
    {
        try {
            // The file name is the lower-cased key name, so KEY_UP looks for "up_button.png".
            // Unknown codes look for "unknown_button.png".
            String localResourceName = "com/example/remote/tivo/TiVoHdRemote/" + getKeyName( keyCode ).toLowerCase() + "_button.png"; //$NON-NLS-1$//$NON-NLS-2$
            // The class path is checked first, so a missing image falls back to a yellow glyph.
            // Any exception falls back to a glyph in the text color.
            Object verifiedResource = getClass().getClassLoader().getResource( localResourceName );
            if ( verifiedResource != null ) {
                return getResource( localResourceName );
            }

            return createText( characterFontResource, java.awt.Color.YELLOW, getKeyChar( keyCode ) );
        }
        catch ( Exception e ) {
            return createText( characterFontResource, textColor, getKeyChar( keyCode ) );
        }
    }
    
    /**
     * Set the location and resource of the given cue view.
     * The view is scaled up or down to the width and height given. 
     */
    private void layoutCueView( BView cueView, int x, int y, int width, int height, QKCue cue )
    {
        // The fallback glyph font size is the smaller side of the cue; a 20x24 cue uses
        // "system-20-italic.font".
        String cueFont = "system-" + Math.min( width, height ) + "-italic.font";  //$NON-NLS-1$//$NON-NLS-2$
        Resource animation = getResource( "*200,-1" ); //$NON-NLS-1$
        // Each cue is drawn 1 px smaller than its cell, leaving a gap between adjacent cues.
        cueView.setBounds( x, y, width - 1, height - 1, animation );
        cueView.setResource( java.awt.Color.gray );
        BView keyView = (BView)cueView.getChild( 0 );
        Resource keyPic = getKeyResource( cue.getKeyCode() );
        if ( keyPic == null || keyPic.status == 10 ) {
            keyPic = createText( cueFont, java.awt.Color.yellow, getKeyChar( cue.getKeyCode() ) );
        }
        keyView.setResource( keyPic );
        keyView.setSize( width, height, animation );
        keyView.setVisible( true );
        cueView.setVisible( true );
    }

    /**
     * Places all characters on the keyboard view. If the
     * given character array is the same as the characters
     * currently displayed, this method does nothing.
     * @param characters the laid out characters
     */
    private void layoutCharacters( String[] characters )
    {
        final int keyboardTop = 0;
        final int keyboardLeft = 0;
        final int verticalPadding = 0;
        final int horizontalPadding = 0;

        // Unchanged layouts are skipped, so repeated updateKeyboardDisplay calls do not rebuild
        // every key.
        if ( characters == null || ( layedOutCharacters != null && Arrays.equals( layedOutCharacters, characters ) ) ) {
            return;
        }
        // Painting is turned off while keys are rebuilt and always turned back on in finally, even
        // if creating a key throws.
        keyParent.setPainting( false );
        try {
            // remove all existing views
            for ( int i = keyParent.getChildCount() - 1; i >= 0; i-- ) {
                View keyview = keyParent.getChild( i );
                Resource oldResource = keyview.getResource();
                if ( oldResource != null ) {
                    oldResource.remove();
                }
                keyview.remove();
            }
        
            for ( int i = 0; i < characters.length; i++ ) {
                String row = characters[i];
                int y = keyboardTop + fontHeight*i + verticalPadding*i;
                for ( int j = 0; j < row.length(); j++ ) {
                    int x = keyboardLeft + fontWidth*j + horizontalPadding*j;
                    char character = row.charAt( j );
                    // A space in a layout row leaves an empty cell, but later characters keep
                    // their column. For example, row 1, column 3 with 20x24 cells is placed at
                    // (60, 24).
                    if ( character != ' ' ) {
                        createCharacterKey( character, x, y, fontWidth, fontHeight );
                    }
                }
            }
        }
        finally {
            keyParent.setPainting( true );
        }
        // A copy is stored, so later changes to the handler's array cannot make the next
        // comparison match falsely. The copy is only recorded when layout finished without an
        // exception.
        layedOutCharacters = characters.clone();
    }

    /**
     * Creates a single character key.
     * @param character what character lives at the key
     * @param x the x to put the character at
     * @param y the y to put the character at
     * @param fontWidth the width of the character -- used
     * (currently) for spacing.
     * @param fontHeight the height of the character -- used
     * (currently) for spacing.
     */
    private void createCharacterKey( char character, int x, int y, int fontWidth, int fontHeight )
    {
        BText keyText = new BText( keyParent, x, y, fontWidth, fontHeight, true );
        keyText.setFont( characterFontResource );
        keyText.setColor( textColor );
        keyText.setShadow( true );
        keyText.setValue( String.valueOf( character ) );
    }
    
    @Override
    public boolean handleKeyRepeat( int code, long rawcode )
    {
        switch ( code ) {
            case KEY_LEFT:
            case KEY_RIGHT:
            // Only these four codes repeat while held: cursor left, cursor right, backspace and
            // space, as handled in handleKeyPress. Held character keys go to super and do not
            // cycle.
            case KEY_REVERSE:
            case KEY_FORWARD: return handleKeyPress( code, rawcode );
            default: break;
        }
        return super.handleKeyRepeat( code, rawcode );
    }

    @Override
    public boolean handleKeyPress( int code, long rawcode )
    {
        switch ( code ) {
            case KEY_UP: getParent().postEvent( new BEvent.Action( this, "up") ); //$NON-NLS-1$
                return true;
            case KEY_DOWN:
                getParent().postEvent( new BEvent.Action( this, "down") ); //$NON-NLS-1$
                return true;
            case KEY_LEFT:
            {
                if ( keyboardHandler != null ) {
                    // Moving left discards the pending character instead of committing it.
                    keyboardHandler.abortCharacter();
                    updateKeyboardDisplay();
                }
                // At the start, the parent is told the user moved left out of the field.
                // previousCharacter then does nothing.
                if ( cursorPosition == 0 ) {
                    getParent().postEvent( new BEvent.Action( this, "left") ); //$NON-NLS-1$
                }
                previousCharacter();
                getBApp().play( "left.snd" ); //$NON-NLS-1$
                return true;
            }
            case KEY_RIGHT:
            {
                if ( keyboardHandler != null ) {
                    // finish the current character that we're on
                    keyboardHandler.finishCharacter();
                    updateKeyboardDisplay();
                }
                
                // "right" is posted only when nothing is pending and the cursor is already at the
                // end. Pending text is still committed and stepped over by nextCharacter.
                if ( currentCharacter == null && cursorPosition == value.length() ) {
                    getParent().postEvent( new BEvent.Action( this, "right") ); //$NON-NLS-1$
                }
                nextCharacter();
                getBApp().play( "right.snd" ); //$NON-NLS-1$
                return true;
            }
            case KEY_REVERSE: // backspace
            {
                backspaceCharacter();
                getBApp().play( "deselect.snd" ); //$NON-NLS-1$
                return true;
            }
            case KEY_FORWARD: // space
            {
                if ( keyboardHandler != null ) {
                    keyboardHandler.finishCharacter();
                    updateKeyboardDisplay();
                }
                
                // A pending character is committed and stepped past without inserting a space. A
                // space is only typed when nothing is pending.
                if ( currentCharacter != null ) {
                    nextCharacter();
                }
                else {
                    setCharacter( " " ); //$NON-NLS-1$
                    nextCharacter();
                }
                getBApp().play( "right.snd" ); //$NON-NLS-1$
                return true;
            }
            case KEY_ADVANCE: // toggle cursor between end and home
            {
                if ( keyboardHandler != null ) {
                    keyboardHandler.finishCharacter();
                    updateKeyboardDisplay();
                }
                
                // Home and end toggle. At the end, go to 0; anywhere else, go to the end, with -1
                // meaning end.
                if ( getCursor() == value.length() ) {
                    setCursor( 0 );
                    getBApp().play( "pagedown.snd" ); //$NON-NLS-1$
                }
                else {
                    setCursor( -1 );
                    getBApp().play( "pageup.snd" ); //$NON-NLS-1$
                }
                return true;
            }
            case KEY_RECORD: // change keyboard
            {
                if ( changeKeyboard() != null ) {
                    updateKeyboardDisplay();
                }
                // This is break, not return, so KEY_RECORD still reaches buttonPress below, on
                // whichever handler is now installed.
                break;
            }
            case KEY_CLEAR: // erase all text.
            {
                if ( keyboardHandler != null ) {
                    keyboardHandler.abortCharacter();
                    updateKeyboardDisplay();
                }
                clearText();
                getBApp().play( "slowdown1.snd" ); //$NON-NLS-1$
                return true;
            }
            case KEY_ENTER: // finish the current character
            {
                if ( keyboardHandler != null ) {
                    keyboardHandler.finishCharacter();
                    // The cursor only advances if the handler left a pending character to commit.
                    if ( currentCharacter != null ) {
                        nextCharacter();
                        getBApp().play( "right.snd" ); //$NON-NLS-1$
                    }
                    updateKeyboardDisplay();
                }
                return true;
            }
        }
        if ( keyboardHandler != null && keyboardHandler.buttonPress( code ) ) {
            // A character still pending after the press means the handler is cycling candidates,
            // so a different sound plays than for a finished press.
            if ( currentCharacter != null ) {
                getBApp().play( "updown.snd" ); //$NON-NLS-1$
            }
            else {
                getBApp().play( "select.snd" ); //$NON-NLS-1$
            }
            updateKeyboardDisplay();
            return true;
        }
        return super.handleKeyPress( code, rawcode );
    }

    /**
     * Removes all text from this keyboard.
     */
    private void clearText()
    {
        value = ""; //$NON-NLS-1$
        // Cleared before setCursor for the same reason: its commit would otherwise put the pending
        // character back into the emptied value.
        currentCharacter = null;
        setCursor( 0 ); // causes a text/cursor update!
        updateTextDisplay();
    }
    
    @Override
    public boolean handleEvent( HmeEvent event )
    {
        // font info arrives once the character font is created
        if ( event.getOpCode() == 6 ) {
            charFontInfo = (HmeEvent.FontInfo) event;
            // Layout waits until now because every key, cue and cursor size comes from
            // charFontInfo. Before this, keyParent, cueParent and textDisplay are null, and the
            // update methods return early.
            initializeKeyboard( (BView)getParent(), getX(), getY(), getWidth(), getHeight(), getVisible() );
        }
        return super.handleEvent( event );
    }
}
