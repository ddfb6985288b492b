// Stand-in, for this project, of the TiVo Bananas BButton (written from the project's callers).
package com.tivo.hme.bananas;

import com.tivo.hme.sdk.View;

/**
 * A focusable view with a highlight bar whose arrows post actions.
 */
public class BButton extends BView {
    public BButton(View parent, int x, int y, int width, int height) {
        this(parent, x, y, width, height, true);
    }

    public BButton(View parent, int x, int y, int width, int height, boolean visible) {
        super(parent, x, y, width, height, visible);
        setFocusable(true);
    }

    public void setBarAndArrows(Object left, Object right) {
        setBarAndArrows(0, 0, left, right, null, null, true);
    }

    public void setBarAndArrows(Object left, Object right, boolean inside) {
        setBarAndArrows(0, 0, left, right, null, null, inside);
    }

    public void setBarAndArrows(Object left, Object right, Object up, Object down, boolean inside) {
        setBarAndArrows(0, 0, left, right, up, down, inside);
    }

    /**
     * The bar from barLeft to barRight, and the actions of the arrows (null: no arrow), each
     * posted when its key is pressed on the button.
     */
    public void setBarAndArrows(int barLeft, int barRight, Object left, Object right, Object up, Object down, boolean inside) {
        BHighlights highlights = getHighlights();
        highlights.setBarAndArrows(barLeft, barRight, left, right, inside);
        highlights.setArrow("up", up);
        highlights.setArrow("down", down);
    }
}
