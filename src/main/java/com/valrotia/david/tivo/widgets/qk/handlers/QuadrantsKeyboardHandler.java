/*
 * Enters a character in two presses over a grid of six rows by nine characters, split into nine
 * blocks of three columns by two rows. The first press picks a block through the keyboard's cue
 * for that key. setCuesFor then reuses the first six base cues as the single cells of that block,
 * and the second press turns the chosen cell's column and row into a character. resetCues puts the
 * six cues back on their blocks and returns to the first level after a character is entered,
 * finished or abandoned.
 */
package com.valrotia.david.tivo.widgets.qk.handlers;

import com.valrotia.david.tivo.widgets.qk.QKCue;
import com.valrotia.david.tivo.widgets.qk.QuickKeyboard;
import com.valrotia.david.tivo.widgets.qk.QuickKeyboardHandler;
import com.tivo.hme.sdk.IHmeProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuadrantsKeyboardHandler implements QuickKeyboardHandler {

    private List baseCues;
    /**
     * Null at the first level; otherwise the six one-cell cues of the chosen block.
     */
    private List currentCues = null;
    private boolean upperCase = false;
    private QuickKeyboard keyboard;

    public void abortCharacter() {
        resetCues();

    }

    public boolean buttonPress(int keyCode) {
        if (keyCode == IHmeProtocol.KEY_REPLAY){
            upperCase = !upperCase;
            return true;
        }
        if (currentCues == null){
            QKCue cue = keyboard.getCue(keyCode);
            if (cue != null){
                setCuesFor(cue);
                return true;
            }
            return false;
        } else {
            QKCue cue = keyboard.getCue(keyCode);
            if (cue!=null){
                // The cell is read before resetCues, which moves this very cue back to its block
                // and would change its column and row.
                String ch = getChar(cue.getColumn(), cue.getRow());
                resetCues();
                // Case is applied here because getChar reads the lower-case array directly.
                if (upperCase) ch =  ch.toUpperCase();
				keyboard.setCharacter(ch);
				keyboard.nextCharacter();
                return true;
            }
            // A key with no cue at the second level is refused, and the block stays chosen.
            return false;
        }
    }

    private String getChar(int col, int row) {
        char c = allCharacters[row].charAt(col);
        return String.valueOf(c);
    }

    /**
     * Each reused cue keeps its key code and its place in the arrangement, so the cues built on
     * the top row of blocks become the block's top cells. Example: a block at (3, 2) gives cells
     * (3,2) to (5,3); the cue at index 3 lands on (4,3), which getChar reads as 'w' from
     * "stuvwxyz0".
     */
    private void setCuesFor(QKCue origin) {
        int x = origin.getColumn();
        int y = origin.getRow();

        QKCue cue = (QKCue) baseCues.get(0);
        cue.setBounds(x, y, 1, 1);

        cue = (QKCue) baseCues.get(1);
        cue.setBounds(x, y + 1, 1, 1);

        cue = (QKCue) baseCues.get(2);
        cue.setBounds(x + 1, y, 1, 1);

        cue = (QKCue) baseCues.get(3);
        cue.setBounds(x + 1, y + 1, 1, 1);

        cue = (QKCue) baseCues.get(4);
        cue.setBounds(x + 2, y, 1, 1);

        cue = (QKCue) baseCues.get(5);
        cue.setBounds(x + 2, y + 1, 1, 1);
        // This is a view of the first six base cues; the three bottom-row block cues are left out
        // and are not moved.
        currentCues = baseCues.subList(0, 6);
    }

    public void finishCharacter() {
        resetCues();
    }

    private String[] allCharacters = {
        "abcdef123",
        "ghijkl456",
        "mnopqr789",
        "stuvwxyz0",
        ".!?,'\"()_",
        ":;/\\@$*-+"
    };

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
     * At the first level all nine block cues are returned; at the second, only the six cells.
     */
    public List getCues() {
        if (currentCues == null) {
            return baseCues;
        } else {
            return currentCues;
        }
    }

    /**
     * Adds the case label straight to the map the keyboard returns, rather than to a copy.
     */
    public Map getExtraKeyLabels() {
        Map extraKeys = keyboard.getDefaultExtraKeys();

        extraKeys.put(new Integer(IHmeProtocol.KEY_REPLAY), "UPPER/lower Case");
        return extraKeys;
    }

    public void init(QuickKeyboard keyboard) {
        this.keyboard = keyboard;
        List result = new ArrayList();

        result.add(new QKCue(0, 0, 3, 2, 41));
        result.add(new QKCue(0, 2, 3, 2, 44));

        result.add(new QKCue(3, 0, 3, 2, 42));
        result.add(new QKCue(3, 2, 3, 2, 45));

        result.add(new QKCue(6, 0, 3, 2, 43));
        result.add(new QKCue(6, 2, 3, 2, 46));
        
        result.add(new QKCue(0, 4, 3, 2, 47));
        result.add(new QKCue(3, 4, 3, 2, 48));
        result.add(new QKCue(6, 4, 3, 2, 49));

        baseCues = result;
        // resetCues reads the first six cues by index, so it can only run after baseCues is set.
        resetCues();

    }

    /**
     * The bounds here must match the ones init gives each index, because the first level depends
     * on them.
     */
    private void resetCues() {
        currentCues = null;
        QKCue cue = (QKCue) baseCues.get(0);
        cue.setBounds(0, 0, 3, 2);

        cue = (QKCue) baseCues.get(1);
        cue.setBounds(0, 2, 3, 2);

        cue = (QKCue) baseCues.get(2);
        cue.setBounds(3, 0, 3, 2);

        cue = (QKCue) baseCues.get(3);
        cue.setBounds(3, 2, 3, 2);

        cue = (QKCue) baseCues.get(4);
        cue.setBounds(6, 0, 3, 2);

        cue = (QKCue) baseCues.get(5);
        cue.setBounds(6, 2, 3, 2);
    }
}
