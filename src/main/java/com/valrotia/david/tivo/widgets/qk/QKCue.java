package com.valrotia.david.tivo.widgets.qk;

import java.util.List;

/**
 * Base class for cues for the QuickKeyboard
 *
 */
public class QKCue {

    private int column;
    private int width;
    private int height;
    private int row;
    /**
     * The key code is fixed at construction; only the bounds change, so handlers can move the same
     * cue objects around.
     */
    private final int keyCode;

    /**
     * Stays null until setCues is called.
     */
    private List cues = null;

    /**
     * Create a new Cue.  Will have a bounds starting at column x row, with the specified width and height
     */
    public QKCue(int aColumn, int aRow, int aWidth, int aHeight, int keyCode) {
        // Bounds are checked here too: a width or height below 1, or a negative row or column,
        // throws IllegalArgumentException.
        setBounds(aColumn, aRow, aWidth, aHeight);
        this.keyCode = keyCode;
    }

    /**
     * @see #QKCue(int, int, int, int, int)
     */
    public QKCue(int aColumn, int aRow, int keyCode) {
        this(aColumn, aRow, 1, 1, keyCode);
    }

    /**
     * Set the next level of Cues, if this Cue is selected.
     *
     * @param nextCues a List of Cue objects
     * @see com.valrotia.david.tivo.widgets.qk.QuickKeyboard
     */
    public void setCues(List nextCues) {
        cues = nextCues;
    }

    /**
     * Get the list of subsequent level Cues
     *
     * @return the List of subsequent level Cues, or null
     * @see #setCues(java.util.List)
     */
    public List getCues() {
        return cues;
    }

	/** The index of the first column for the Cue */
    public int getColumn() {
        return column;
    }

	/** The index of the first row for the Cue */
    public int getRow() {
        return row;
    }

	/** The number of columns spanned by the Cue */
    public int getWidth() {
        return width;
    }

	/** The number of rows spanned by the Cue */
    public int getHeight() {
        return height;
    }
    
    public int getKeyCode() {
        return keyCode;
    }

    /**
     * Set the bounds of the Cue
     *
     * @param aColumn index of the first column
     * @param aRow    index of the first row
     * @param aWidth  number of columns
     * @param aHeight number of rows
     */
    public void setBounds(int aColumn, int aRow, int aWidth, int aHeight) {
        if (aWidth < 1 || aHeight < 1) {
            throw new IllegalArgumentException("width and height must be at least 1");
        }

        // Zero is allowed for both row and column; only negative values are rejected.
        if (aRow < 0 || aColumn < 0) {
            throw new IllegalArgumentException("row and column must be positive");
        }

        // Fields are set only after both checks pass, so a rejected call keeps the previous
        // bounds.
        column = aColumn;
        row = aRow;
        width = aWidth;
        height = aHeight;
    }
}
