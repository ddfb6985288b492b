// Stand-in, for this project, of the TiVo Bananas BView (written from the project's callers).
package com.tivo.hme.bananas;

import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.View;

/**
 * A view of a Bananas application: it can take the focus, has highlights whose arrows post
 * actions, and handles actions and focus changes.
 */
public class BView extends View {
    /** The arrow names, by key code less 2 (2 up, 3 down, 4 left, 5 right). */
    public static final String[] ARROW_NAMES = {"up", "down", "left", "right"};
    private boolean focusable;
    private BHighlights highlights;

    public BView(View parent, int x, int y, int width, int height) {
        this(parent, x, y, width, height, true);
    }

    public BView(View parent, int x, int y, int width, int height, boolean visible) {
        super(parent, x, y, width, height, visible);
    }

    public BApplication getBApp() {
        return (BApplication) getApp();
    }

    /** The screen this view is on, or null. */
    public BScreen getScreen() {
        for (View view = this; view != null; view = view.getParent()) {
            if (view instanceof BScreen) {
                return (BScreen) view;
            }
        }
        return null;
    }

    public BHighlights getHighlights() {
        if (highlights == null) {
            highlights = new BHighlights();
        }
        return highlights;
    }

    public boolean isFocusable() {
        return focusable;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public void play(String sound) {
        getBApp().play(sound);
    }

    /** The view's origin on the screen. */
    public BPoint toScreen() {
        int x = 0;
        int y = 0;
        for (View view = this; view != null; view = view.getParent()) {
            x += view.getX();
            y += view.getY();
            if (view.getParent() != null) {
                x += view.getParent().getTranslationX();
                y += view.getParent().getTranslationY();
            }
        }
        return new BPoint(x, y);
    }

    /** An action posted on this view or one of its children; true takes it. */
    public boolean handleAction(BView view, Object action) {
        return false;
    }

    /** The focus moved from lost to gained; this view is one of them or holds one. */
    public boolean handleFocus(boolean isGained, BView gained, BView lost) {
        return false;
    }

    public boolean handleEvent(HmeEvent event) {
        if (event instanceof BEvent.Action) {
            BEvent.Action action = (BEvent.Action) event;
            return handleAction(action.source, action.action);
        }
        if (event instanceof BEvent.Focus) {
            BEvent.Focus focus = (BEvent.Focus) event;
            return handleFocus(focus.gained, focus.gainedView, focus.lostView);
        }
        return super.handleEvent(event);
    }

    /** An arrow key whose highlight has an action posts it. */
    public boolean handleKeyPress(int code, long rawcode) {
        return arrowAction(code);
    }

    public boolean handleKeyRepeat(int code, long rawcode) {
        return arrowAction(code);
    }

    private boolean arrowAction(int code) {
        if (code < KEY_UP || code > KEY_RIGHT || highlights == null) {
            return false;
        }
        Object action = highlights.action(ARROW_NAMES[code - KEY_UP]);
        if (action == null) {
            return false;
        }
        postEvent(new BEvent.Action(this, action));
        return true;
    }
}
