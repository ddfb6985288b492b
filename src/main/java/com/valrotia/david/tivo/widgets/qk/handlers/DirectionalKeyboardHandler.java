/*
 * Moves a cursor over a fixed grid of characters with the number keys and shows the character
 * under it as the one being typed. buttonPress steps the two position fields, clamped to the grid,
 * then hands getCurrentChar's result to the keyboard. The 5 key commits the current character
 * first. getCues reuses the nine cues built by init, moving each one to the cell its key would
 * reach, so it must follow init and reflects the position at the time of the call. The position is
 * kept from one character to the next.
 */
package com.valrotia.david.tivo.widgets.qk.handlers;

import com.valrotia.david.tivo.widgets.qk.QKCue;
import com.valrotia.david.tivo.widgets.qk.QuickKeyboard;
import com.valrotia.david.tivo.widgets.qk.QuickKeyboardHandler;
import com.tivo.hme.sdk.IHmeProtocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DirectionalKeyboardHandler implements QuickKeyboardHandler {

    /**
     * Nine cues in row-major order, so the cue for grid offset (row, col) sits at index row * 3 +
     * col; getCues depends on this order.
     */
    private List baseCues;
    /**
     * Cursor row in allCharacters, kept within 0 to allCharacters.length - 1 by buttonPress;
     * horizontalPosition below is kept within 0 to HORIZONTAL_MAX.
     */
    private int verticalPosition = 0;
    private int horizontalPosition = 0;
    /**
     * Last column index: every layout row has nine characters, at indices 0 to 8.
     */
    private static final int HORIZONTAL_MAX = 8;
    private boolean upperCase = false;
    private QuickKeyboard keyboard;

    /**
     * Nothing to reset, because the cursor position is meant to stay where it is when a character
     * is abandoned.
     */
    public void abortCharacter() {

    }

    public boolean buttonPress(int keyCode) {
        // Holds this object's lock across the position change and the character read that follows
        // it.
        synchronized (this) {
            // Toggling case returns at once, so the character already shown keeps its old case
            // until the next move or select.
            if (keyCode == IHmeProtocol.KEY_REPLAY){
                upperCase = !upperCase;
                return true;
            }
            boolean up = false, down= false, left = false, right = false;
            // the number keys 1..9 are laid out as a 3x3 direction pad, 5 selects
            switch (keyCode) {
                case IHmeProtocol.KEY_NUM1:
                    up = true;
                    left = true; 
                    break;
                case IHmeProtocol.KEY_NUM2:
                    up = true;
                    break;
                case IHmeProtocol.KEY_NUM3:
                    up = true;
                    right = true;
                    break;
                case IHmeProtocol.KEY_NUM4:
                    left = true;
                    break;
                case IHmeProtocol.KEY_NUM5:
                    // Select sets no direction flag, so control falls through to setCharacter
                    // below: after nextCharacter, the new position starts out holding the
                    // character still under the cursor.
                    doSelect();
                    break;
                case IHmeProtocol.KEY_NUM6:
                    right = true;
                    break;
                case IHmeProtocol.KEY_NUM7:
                    down = true;
                    left = true;
                    break;
                case IHmeProtocol.KEY_NUM8:
                    down = true;
                    break;
                case IHmeProtocol.KEY_NUM9:
                    down = true;
                    right = true;
                    break;
                // Any other key returns false and leaves both the position and the shown character
                // unchanged.
                default:
                    return false;
            }
            // Each axis is clamped on its own, so a diagonal key at an edge still moves along the
            // other axis, e.g. KEY_NUM1 on the top row moves left only.
            if (up){
                if (verticalPosition > 0) verticalPosition--;
            }
            if (down){
                if (verticalPosition < allCharacters.length - 1) verticalPosition++;
            }
            if (right){
                if (horizontalPosition < HORIZONTAL_MAX) horizontalPosition++;
            }
            if (left){
                if (horizontalPosition > 0)horizontalPosition--;
            }
			// getCurrentChar reads through getCharacterLayout, so the character sent follows the
			// current case.
			keyboard.setCharacter(getCurrentChar());
            return true;
        }
    }

    /**
     * Returns "" for a row outside the grid or a column past the end of its row, rather than
     * throwing.
     */
    private String getCurrentChar() {
        if (verticalPosition >= 0 && verticalPosition <= allCharacters.length-1){
            String rowData = getCharacterLayout()[verticalPosition];
            if (horizontalPosition >=0 && horizontalPosition <= rowData.length()-1){
                char c = rowData.charAt(horizontalPosition);
                return String.valueOf(c);
            } else {
                return "";
            }
        } else {
            return "";
        }

    }

    private void doSelect() {
        
        // The sound plays before the keyboard moves on to the next character.
        keyboard.play("select.snd");
        keyboard.nextCharacter();
    }

    /**
     * The cursor is likewise kept when a character is finished.
     */
    public void finishCharacter() {

    }

    private String[] allCharacters = {
        "abcdefghi", 
        "jklmnopqr", 
        "stuvwxyz0", 
        "123456789",
        ",'.?!\"/\\)", 
        "!@#$%^&*(",
        ";`:+-_|=~"
    };

    /**
     * In upper case a new converted array is built on every call; in lower case the field array
     * itself is returned, so a caller that changes it changes the layout.
     */
    public String[] getCharacterLayout() {
        if (upperCase){
            String[] newChars = new String[allCharacters.length];
            for (int i = 0; i< allCharacters.length; i++){
                String s = allCharacters[i];
                s = s.toUpperCase();
                newChars[i]=s;
            }
            return newChars;
        }
        
        return allCharacters;
    }

    /**
     * Builds up to nine neighbour cues around the cursor. Offsets that would fall off an edge are
     * skipped, because setBounds throws for a negative row or column. Example: at the top-left
     * corner (0, 0) only the base cues at indices 4, 5, 7 and 8 remain, placed at (0,0), (1,0),
     * (0,1) and (1,1). These are the shared objects from baseCues, so each call moves them.
     */
    public List getCues() {
        List cues = new ArrayList();
        for (int row = 0; row < 3; row++){

            if (verticalPosition == 0 && row == 0){
                continue;
            } else if (verticalPosition == allCharacters.length -1 && row == 2){
                continue;
            }
            for (int col = 0; col < 3; col++){
                QKCue cue = (QKCue) baseCues.get(row * 3 + col);
                if (horizontalPosition == 0 && col == 0){
                    continue;
                } else if (horizontalPosition == HORIZONTAL_MAX && col == 2){
                    continue;
                }
                cue.setBounds(horizontalPosition + (col-1), verticalPosition + ( row-1), 1, 1);
                cues.add(cue);
            }
        }
        return cues;
    }

    public Map getExtraKeyLabels() {
        Map extraKeys = keyboard.getDefaultExtraKeys();
        // A new ordered map lists the select and case keys first, then the defaults, and leaves the default map
        // unchanged.
        Map labels = new LinkedHashMap();
        labels.put(new Integer(IHmeProtocol.KEY_NUM5), "SELECT Current");
        labels.put(new Integer(IHmeProtocol.KEY_REPLAY), "UPPER/lower Case");
        labels.putAll(extraKeys);
        return labels;
    }

    /**
     * init must run first: buttonPress and getExtraKeyLabels use keyboard, and getCues uses
     * baseCues. The bounds set here lay the cues out as three rows of blocks 4, 3 and 4 wide over
     * columns 0 to 10; getCues replaces them with single cells.
     */
    public void init(QuickKeyboard keyboard) {
        this.keyboard = keyboard;
        List result = new ArrayList();

        result.add(new QKCue(0, 0, 4, 1, 41));
        result.add(new QKCue(4, 0, 3, 1, 42));
        result.add(new QKCue(7, 0, 4, 1, 43));

        result.add(new QKCue(0, 1, 4, 1, 44));
        result.add(new QKCue(4, 1, 3, 1, 45));
        result.add(new QKCue(7, 1, 4, 1, 46));

        result.add(new QKCue(0, 2, 4, 1, 47));
        result.add(new QKCue(4, 2, 3, 1, 48));
        result.add(new QKCue(7, 2, 4, 1, 49));

        baseCues = result;

    }
}
