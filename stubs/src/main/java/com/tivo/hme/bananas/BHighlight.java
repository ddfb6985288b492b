// Stand-in, for this project, of the TiVo Bananas highlight (written from the project's callers).
package com.tivo.hme.bananas;

/**
 * One highlight of a view: its focus bar, an arrow, or a page hint. An arrow with an action has
 * the action posted when that arrow key is pressed on the view.
 */
public class BHighlight {
    Object action;

    BHighlight() {
    }

    /** 0 hidden, 1 always shown, 2 shown while the view has the focus; the stand-in draws none. */
    public void setVisible(int mode) {
    }
}
