// Stand-in, for this project, of the TiVo Bananas BFocusMgr (written from the project's callers).
package com.tivo.hme.bananas;

import com.tivo.hme.sdk.IHmeProtocol;
import com.tivo.hme.sdk.View;

/**
 * Finds where an arrow key moves the focus: the nearest focusable, visible view of the screen
 * in that direction.
 */
public class BFocusMgr {
    protected Object lock = new Object();

    public BFocusMgr() {
    }

    public BFocusMgr(BApplication app) {
    }

    /**
     * The focusable view nearest to src in the direction of the arrow (2 up, 3 down, 4 left,
     * 5 right), among those of src's screen, or null.
     */
    public BView followArrow(BView src, int code) {
        BScreen screen = src.getScreen();
        if (screen == null || code < IHmeProtocol.KEY_UP || code > IHmeProtocol.KEY_RIGHT) {
            return null;
        }
        BPoint from = src.toScreen();
        int[] best = {Integer.MAX_VALUE};
        BView[] found = {null};
        search(screen, src, code, from.x + src.getWidth() / 2, from.y + src.getHeight() / 2, best, found);
        return found[0];
    }

    private void search(View view, BView src, int code, int cx, int cy, int[] best, BView[] found) {
        if (!view.getVisible()) {
            return;
        }
        if (view != src && view instanceof BView && ((BView) view).isFocusable()) {
            BPoint p = ((BView) view).toScreen();
            int x = p.x + view.getWidth() / 2;
            int y = p.y + view.getHeight() / 2;
            // the candidate must lie past src's centre in the arrow's direction
            boolean ahead = code == IHmeProtocol.KEY_UP ? p.y + view.getHeight() <= cy : code == IHmeProtocol.KEY_DOWN ? p.y >= cy
                : code == IHmeProtocol.KEY_LEFT ? p.x + view.getWidth() <= cx : p.x >= cx;
            if (ahead) {
                int along = code <= IHmeProtocol.KEY_DOWN ? Math.abs(y - cy) : Math.abs(x - cx);
                int across = code <= IHmeProtocol.KEY_DOWN ? Math.abs(x - cx) : Math.abs(y - cy);
                int score = along + 2 * across;
                if (score < best[0]) {
                    best[0] = score;
                    found[0] = (BView) view;
                }
            }
        }
        for (int i = 0; i < view.getChildCount(); i++) {
            search(view.getChild(i), src, code, cx, cy, best, found);
        }
    }
}
