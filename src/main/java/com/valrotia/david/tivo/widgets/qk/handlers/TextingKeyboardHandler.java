/*
 * Enters characters by repeated presses of a number key, cycling through that key's group of
 * characters. A press of the same key moves the index along the group and wraps at its end. A
 * press of a different key first commits the pending character with nextCharacter, then starts at
 * the beginning of the new group. Every press shows the current choice through setCharacter, and
 * init builds cues laid out to match the blocks of getCharacterLayout.
 */
package com.valrotia.david.tivo.widgets.qk.handlers;

import com.valrotia.david.tivo.widgets.qk.QKCue;
import com.valrotia.david.tivo.widgets.qk.QuickKeyboard;
import com.valrotia.david.tivo.widgets.qk.QuickKeyboardHandler;
import com.tivo.hme.sdk.IHmeProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextingKeyboardHandler implements QuickKeyboardHandler {

    private List baseCues;
    /**
     * Key code of the group being cycled, or -1 when none is pending; currentKeyGroupIndex is the
     * position within that group.
     */
    private int currentKey = -1;
    private int currentKeyGroupIndex;
    private boolean upperCase = false;
    private QuickKeyboard keyboard;

    /**
     * With currentKey cleared, the next press starts a fresh group without committing anything.
     */
    public void abortCharacter() {
        currentKey = -1;
        currentKeyGroupIndex = 0;

    }
    /**
     * Static and shared by all instances, and only read once the static block has filled it.
     */
    private static HashMap keyGroups = new HashMap();

    // characters cycled through by repeated presses of each number key
    static{
        keyGroups.put(new Integer(41), ".?!*1()%$");
        keyGroups.put(new Integer(42), "abc2ABC");
        keyGroups.put(new Integer(43), "def3DEF");
        keyGroups.put(new Integer(44), "ghi4GHI");
        keyGroups.put(new Integer(45), "jkl5JKL");
        keyGroups.put(new Integer(46), "mno6MNO");
        keyGroups.put(new Integer(47), "pqrs7PQRS");
        keyGroups.put(new Integer(48), "tuv8TUV");
        keyGroups.put(new Integer(49), "wxyz9WXYZ");
        keyGroups.put(new Integer(40), " ,'-0\":/@&#");
    }

    public boolean buttonPress(int keyCode) {
        if (keyCode == IHmeProtocol.KEY_REPLAY){
            upperCase = !upperCase;
            return true;
        }
        String currentGroup = (String) keyGroups.get(new Integer(keyCode));
        if (currentGroup != null){
            if (currentKey != keyCode){
                // The character shown for the previous key is committed only when a different
                // group key follows it.
                if (currentKey != -1) keyboard.nextCharacter();
                currentKeyGroupIndex = 0;
                currentKey = keyCode;
            } else {
                // Example: "abc2ABC" has 7 characters, so presses 1 to 7 show 'a' through 'C' and
                // the eighth wraps back to 'a'.
                currentKeyGroupIndex++;
                currentKeyGroupIndex %= currentGroup.length();
            }
            String characterToSet = String.valueOf(currentGroup.charAt(currentKeyGroupIndex));
            // Case is applied on top of the group, so in upper case a group's lower and upper
            // letters give the same character.
            if (upperCase) characterToSet = characterToSet.toUpperCase();
			keyboard.setCharacter(characterToSet);
            return true;
        } else {
            // A key with no group is refused and leaves any pending character as it is.
            return false;
        }
    }

    /**
     * currentKey is left set, so this call does not change the group being cycled.
     */
    public void finishCharacter() {

    }

    private String[] allCharacters = {
        ".?!\u2026abc def",
        "ghi jkl mno",
        "pqrstuvwxyz",
        " ,'-\":/@&#"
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

    public List getCues() {
        return baseCues;
    }

    public Map getExtraKeyLabels() {
        Map extraKeys = keyboard.getDefaultExtraKeys();

        extraKeys.put(new Integer(IHmeProtocol.KEY_REPLAY), "UPPER/lower Case");
        return extraKeys;
    }

    public void init(QuickKeyboard keyboard) {
        this.keyboard = keyboard;
        List result = new ArrayList();

        // The first three rows use blocks 4, 3 and 4 wide over 11 columns, matching the groups in
        // the layout rows; in row 1, for example, "ghi " sits at columns 0 to 3, "jkl" at 4 to 6
        // and " mno" at 7 to 10. The last cue spans all of row 3.
        result.add(new QKCue(0, 0, 4, 1, 41));
        result.add(new QKCue(4, 0, 3, 1, 42));
        result.add(new QKCue(7, 0, 4, 1, 43));

        result.add(new QKCue(0, 1, 4, 1, 44));
        result.add(new QKCue(4, 1, 3, 1, 45));
        result.add(new QKCue(7, 1, 4, 1, 46));
        
        result.add(new QKCue(0, 2, 4, 1, 47));
        result.add(new QKCue(4, 2, 3, 1, 48));
        result.add(new QKCue(7, 2, 4, 1, 49));
        
        result.add(new QKCue(0, 3, 11, 1, 40));

        baseCues = result;
    }
}
