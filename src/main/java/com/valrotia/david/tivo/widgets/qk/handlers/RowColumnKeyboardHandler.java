/*
 * Enters a character with two digit presses, first choosing a row and then a column of a padded
 * grid, and supplies the row and column header cues. The first digit is held in currentNumber
 * until the second arrives. setCharacter then reads the grid one row and one column past the two
 * digits, because row 0 and column 0 of the layout are padding. finishCharacter turns a lone
 * pending digit into a character from the first letter row, and abortCharacter drops it.
 */
package com.valrotia.david.tivo.widgets.qk.handlers;

import com.valrotia.david.tivo.widgets.qk.QKCue;
import com.valrotia.david.tivo.widgets.qk.QuickKeyboard;
import com.valrotia.david.tivo.widgets.qk.QuickKeyboardHandler;
import com.tivo.hme.sdk.IHmeProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RowColumnKeyboardHandler implements QuickKeyboardHandler {

    private List baseCues;
    private boolean upperCase = false;
    private QuickKeyboard keyboard;

    public void abortCharacter() {
        currentNumber = -1;

    }

    /**
     * -1 when no first digit is pending; otherwise that digit, 0 to 9.
     */
    private int currentNumber = -1;

    public boolean buttonPress(int keyCode) {
        if (keyCode == IHmeProtocol.KEY_REPLAY){
            upperCase = !upperCase;
            return true;
        }

        if (keyCode >= IHmeProtocol.KEY_NUM0 && keyCode <= IHmeProtocol.KEY_NUM9){
            // Relies on the number key codes running in order from KEY_NUM0 to KEY_NUM9, giving a
            // value from 0 to 9.
            int keyCodeNum = keyCode - IHmeProtocol.KEY_NUM0;
            if (currentNumber == -1){
                // check if the first number is within bounds
                if (! (keyCodeNum < allCharacters.length - 1 || keyCodeNum < allCharacters[1].length() - 1))
                    return false;

                currentNumber = keyCodeNum;
            } else {
                // check if the second number is within bounds
                if (! (currentNumber < allCharacters.length -1  && keyCodeNum < allCharacters[ currentNumber +1].length() - 1))
                    return false;

                // The character is set first, then the pending digit is cleared, and only then
                // does the keyboard move on.
                setCharacter(currentNumber, keyCodeNum);
                currentNumber = -1;
				keyboard.nextCharacter();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: digits 1 then 3 read row 2, " jklmnopqrs", at index 4, giving 'm'. Case is applied
     * to that single character.
     */
    private void setCharacter(int firstNum, int secondNum) {
        String characterToSet = String.valueOf(allCharacters[firstNum + 1].charAt(secondNum + 1));
        if (upperCase) characterToSet = characterToSet.toUpperCase();
		keyboard.setCharacter(characterToSet);
    }

    public void finishCharacter() {
        // A lone pending digit d is entered as row 1's character at index d + 1; for example, 3
        // gives 'c'. Unlike buttonPress, this path does not call nextCharacter.
        if (currentNumber > -1 && currentNumber < allCharacters[0].length()){
            setCharacter(0, currentNumber);
        }
        currentNumber = -1;

    }

    /**
     * Row 0 and column 0 are padding, so digit d maps to index d + 1.
     */
    private String[] allCharacters = {
        "           ", 
        "  abcdefghi",
        " jklmnopqrs",
        " tuvwxyz.,'",
        " \"!?_-@/\\:;",
        " ()[]{}<>*&",
        " %$^+=|~`  ",
        " 0123456789",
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

    /**
     * Adds the case label straight to the map the keyboard returns, rather than to a copy.
     */
    public Map getExtraKeyLabels() {
        Map extraKeys = keyboard.getDefaultExtraKeys();

        extraKeys.put(new Integer(IHmeProtocol.KEY_REPLAY), "UPPER/lower Case");
        return extraKeys;
    }

    /**
     * Ten cues down column 0 at rows 1 to 10 head the rows, and ten along row 0 at columns 1 to 10
     * head the columns. Each set uses key codes 40 to 49 in order.
     */
    public void init(QuickKeyboard keyboard) {
        this.keyboard = keyboard;
        List result = new ArrayList();

        result.add(new QKCue(0, 1, 40));
        result.add(new QKCue(0, 2, 41));
        result.add(new QKCue(0, 3, 42));
        result.add(new QKCue(0, 4, 43));
        result.add(new QKCue(0, 5, 44));
        result.add(new QKCue(0, 6, 45));
        result.add(new QKCue(0, 7, 46));
        result.add(new QKCue(0, 8, 47));
        result.add(new QKCue(0, 9, 48));
        result.add(new QKCue(0, 10, 49));

        result.add(new QKCue(1, 0, 40));
        result.add(new QKCue(2, 0, 41));
        result.add(new QKCue(3, 0, 42));
        result.add(new QKCue(4, 0, 43));
        result.add(new QKCue(5, 0, 44));
        result.add(new QKCue(6, 0, 45));
        result.add(new QKCue(7, 0, 46));
        result.add(new QKCue(8, 0, 47));
        result.add(new QKCue(9, 0, 48));
        result.add(new QKCue(10, 0, 49));


        baseCues = result;
    }
}
