package com.valrotia.david.tivo.widgets.qk;

import java.util.List;
import java.util.Map;

/**
 * One input style for the QuickKeyboard: it supplies the character grid, the cues drawn over it,
 * and key handling.
 */
public interface QuickKeyboardHandler {

    /**
     * The handlers shown store the keyboard and build their cues here; their other methods rely on
     * both.
     */
    void init(QuickKeyboard keyboard);
    
    /**
     *
     * @return an array of character rows, where each row may be a different length
     */
    String[] getCharacterLayout();

    /**
     * Return the Cues for the current cursor position
     * @return a List of QKCue objects
     */
    List getCues();

    /**
     * A list of labels to be shown, along with the numbers
     *
     * @return map of keyCode -> label
     */
    Map getExtraKeyLabels();

    /**
     * A key was pressed
     * @param keyCode
     * @return true if the key was handled, false otherwise
     */
    boolean buttonPress(int keyCode);
    
    /**
     * The Character being typed is abandoned
     *
     * @see com.valrotia.david.tivo.widgets.qk.QuickKeyboard#setCharacter(String)
     */
    void abortCharacter();

    void finishCharacter();
}
