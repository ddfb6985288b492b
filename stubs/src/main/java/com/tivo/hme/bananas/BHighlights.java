// Stand-in, for this project, of the TiVo Bananas BHighlights (written from the project's callers).
package com.tivo.hme.bananas;

import com.tivo.hme.sdk.Resource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The highlights of a view by name: "bar", the arrows "up", "down", "left", "right", and the
 * page hints "pageup", "pagedown".
 */
public class BHighlights {
    private final Map<String, BHighlight> highlights = new LinkedHashMap<>();

    BHighlights() {
    }

    public BHighlight get(String name) {
        return highlights.get(name);
    }

    private BHighlight make(String name) {
        return highlights.computeIfAbsent(name, n -> new BHighlight());
    }

    public void setVisible(String name, int mode) {
        make(name).setVisible(mode);
    }

    /** The focus bar, from barLeft to barRight (Integer.MAX_VALUE: the view's whole width). */
    public void setBar(int barLeft, int barRight) {
        // The bounds are ignored in this stub, unlike Bananas, which draws the bar between them.
        make("bar");
    }

    /** The focus bar with left and right arrows whose actions are posted by those keys. */
    public void setBarAndArrows(int barLeft, int barRight, Object left, Object right, boolean inside) {
        setBar(barLeft, barRight);
        setArrow("left", left);
        setArrow("right", right);
    }

    /** A small arrow at (x, y) whose action is posted by that arrow key. */
    public void setWhisperingArrow(String name, int x, int y, Object action) {
        setArrow(name, action);
    }

    public void setPageHint(String name, int x, int y) {
        make(name);
    }

    /** Lays the highlights out again after the view moved; the stand-in draws none. */
    public void refresh(Resource animation) {
    }

    void setArrow(String name, Object action) {
        if (action == null) {
            highlights.remove(name);
        } else {
            make(name).action = action;
        }
    }

    /** The action of the arrow of that name, or null. */
    Object action(String name) {
        BHighlight highlight = highlights.get(name);
        return highlight == null ? null : highlight.action;
    }
}
