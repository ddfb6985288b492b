/*
 * Enters a character with two digit presses over a grid whose rows hold letter and symbol groups.
 * The first digit picks row digit + 1, and the second picks the column, with 0 sent to the last
 * column; row 0 and column 0 of the grid are padding. The first digit waits in currentNumber.
 * finishCharacter enters a lone pending digit from row 1, and abortCharacter drops it.
 */
package com.valrotia.david.tivo.widgets.qk.handlers;

import com.valrotia.david.tivo.widgets.qk.QKCue;
import com.valrotia.david.tivo.widgets.qk.QuickKeyboard;
import com.valrotia.david.tivo.widgets.qk.QuickKeyboardHandler;
import com.tivo.hme.sdk.IHmeProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextingRowColumnKeyboardHandler implements QuickKeyboardHandler {

    private List baseCues;
    private boolean upperCase = false;
    private QuickKeyboard keyboard;

    public void abortCharacter() {
        currentNumber = -1;

    }

    /**
     * -1 while no first digit is pending; otherwise that digit, 0 to 9.
     */
    private int currentNumber = -1;

    public boolean buttonPress(int keyCode) {
        if (keyCode == IHmeProtocol.KEY_REPLAY){
            upperCase = !upperCase;
            return true;
        }

        if (keyCode >= IHmeProtocol.KEY_NUM0 && keyCode <= IHmeProtocol.KEY_NUM9){
            // Relies on the number key codes running in order from KEY_NUM0 to KEY_NUM9.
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
     * Example: digits 2 then 3 read row 3, " abc22ABC  ", at index 3, giving 'c'; digits 2 then 0
     * read index 10 of the same row. Unlike the plain row-and-column handler, the column index is
     * the digit itself, not digit + 1.
     */
    private void setCharacter(int firstNum, int secondNum) {
        // the 0 key selects the last column, as on a phone keypad
        if (secondNum == 0) secondNum = 10;
        String characterToSet = String.valueOf(allCharacters[firstNum + 1].charAt(secondNum));
        // Case is applied to the single character, after the grid lookup.
        if (upperCase) characterToSet = characterToSet.toUpperCase();
		keyboard.setCharacter(characterToSet);
    }

    public void finishCharacter() {
        // A lone pending digit d is entered from row 1 at column d, or at column 10 for 0; for
        // example, 5 gives '0'. No nextCharacter follows on this path.
        if (currentNumber > -1 && currentNumber < allCharacters[0].length()){
            setCharacter(0, currentNumber);
        }
        currentNumber = -1;

    }

    /**
     * Row 0 is padding, so digit d selects row d + 1; within a row, columns 1 to 10 hold the
     * entries.
     */
    private String[] allCharacters = {
        "           ",
        "  ,'-0\":/@ ",
        " .?!*1()%$ ",
        " abc22ABC  ",
        " def33DEF  ",
        " ghi44GHI  ",
        " jkl55JKL  ",
        " mno66MNO  ",
        " pqrs7PQRS ",
        " tuv88TUV  ",
        " wxyz9WXYZ ",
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
     * Row headers run 40 to 49 down rows 1 to 10. Column headers run 41 to 49 across columns 1 to
     * 9 and put 40 at column 10.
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

        result.add(new QKCue(1, 0, 41));
        result.add(new QKCue(2, 0, 42));
        result.add(new QKCue(3, 0, 43));
        result.add(new QKCue(4, 0, 44));
        result.add(new QKCue(5, 0, 45));
        result.add(new QKCue(6, 0, 46));
        result.add(new QKCue(7, 0, 47));
        result.add(new QKCue(8, 0, 48));
        result.add(new QKCue(9, 0, 49));
        result.add(new QKCue(10, 0, 40));


        baseCues = result;
    }
}
