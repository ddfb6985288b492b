// Stand-in, for this project, of the TiVo Bananas BApplication (written from the project's callers).
package com.tivo.hme.bananas;

import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.sdk.Application;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An application of screens: a stack of BScreens, the top one shown and focused, with three
 * application layers (below, normal, above) around them. Keys go to the focused view and up;
 * an arrow nobody takes moves the focus.
 */
public class BApplication extends Application {
    private BView below;
    private BView normal;
    private BView above;
    private final List<BScreen> stack = new ArrayList<>();
    private int maxStackDepth = Integer.MAX_VALUE;
    private BSkin skin;
    private BFocusMgr focusMgr;
    /** The view that was last told it gained the focus. */
    private BView shownFocus;

    protected void setContext(IContext context, int version) {
        super.setContext(context, version);
        View root = getRoot();
        below = new BView(root, 0, 0, root.getWidth(), root.getHeight());
        normal = new BView(root, 0, 0, root.getWidth(), root.getHeight());
        above = new BView(root, 0, 0, root.getWidth(), root.getHeight());
        focusMgr = new BFocusMgr(this);
    }

    public BView getBelow() {
        return below;
    }

    public BView getNormal() {
        return normal;
    }

    public BView getAbove() {
        return above;
    }

    public BScreen getCurrentScreen() {
        synchronized (stack) {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1);
        }
    }

    public int getStackDepth() {
        synchronized (stack) {
            return stack.size();
        }
    }

    protected void setMaxStackDepth(int max) {
        maxStackDepth = max;
    }

    public void push(BScreen screen, int transition) {
        push(screen, transition, null);
    }

    /**
     * The screen goes on top: the one under it gets handleExit and is hidden, the new one is
     * shown, focuses its default view and gets handleEnter(arg, false).
     */
    public void push(BScreen screen, int transition, Object arg) {
        // The transition is ignored in this stub, unlike Bananas, which animates the screen change
        // by it.
        BScreen covered = getCurrentScreen();
        if (covered != null) {
            covered.handleExit();
            covered.setVisible(false);
        }
        synchronized (stack) {
            stack.remove(screen);
            stack.add(screen);
            while (stack.size() > maxStackDepth) {
                stack.remove(0);
            }
        }
        enter(screen, arg, false);
    }

    public void pop() {
        pop(null);
    }

    /** The top screen gets handleExit and is hidden; the one under it gets handleEnter(arg, true). */
    public void pop(Object arg) {
        BScreen top;
        synchronized (stack) {
            if (stack.isEmpty()) {
                return;
            }
            top = stack.remove(stack.size() - 1);
        }
        top.handleExit();
        top.setVisible(false);
        BScreen uncovered = getCurrentScreen();
        if (uncovered != null) {
            enter(uncovered, arg, true);
        } else {
            focusChanged();
        }
    }

    private void enter(BScreen screen, Object arg, boolean isReturn) {
        screen.setVisible(true);
        if (screen.focus == null || (!isReturn && screen.focusDefault != null)) {
            screen.focus = screen.focusDefault;
        }
        focusChanged();
        screen.handleEnter(arg, isReturn);
        if (screen.focus == null && screen.focusDefault != null) {
            screen.focus = screen.focusDefault;
        }
        focusChanged();
    }

    /** The focused view of the current screen. */
    public BView getFocus() {
        BScreen screen = getCurrentScreen();
        return screen == null ? null : screen.focus;
    }

    public void setFocus(View view) {
        if (view instanceof BView && ((BView) view).getScreen() != null) {
            ((BView) view).getScreen().setFocus((BView) view);
        } else {
            super.setFocus(view);
        }
    }

    /** Tells the views concerned when the focus of the current screen is another than before. */
    void focusChanged() {
        BView now = getFocus();
        BView lost = shownFocus;
        if (now == lost) {
            return;
        }
        shownFocus = now;
        if (lost != null) {
            lost.handleFocus(false);
            tell(lost, new BEvent.Focus(false, now, lost));
        }
        if (now != null) {
            now.handleFocus(true);
            tell(now, new BEvent.Focus(true, now, lost));
        }
    }

    private void tell(View view, BEvent.Focus focus) {
        for (; view != null; view = view.getParent()) {
            if (view.handleEvent(focus)) {
                return;
            }
        }
    }

    public boolean handleEvent(HmeEvent event) {
        if (event instanceof BEvent.Action) {
            BEvent.Action action = (BEvent.Action) event;
            return handleAction(action.source, action.action);
        }
        return super.handleEvent(event);
    }

    /** The last stop of an action: an arrow's name ("up", "down", "left", "right") moves the focus. */
    public boolean handleAction(BView view, Object action) {
        return arrowAction(view, action);
    }

    /** Moves the focus the way an arrow action names, when there is a view to go to. */
    boolean arrowAction(BView view, Object action) {
        int arrow = Arrays.asList(BView.ARROW_NAMES).indexOf(action);
        BView from = getFocus() != null ? getFocus() : view;
        return arrow >= 0 && from != null && moveFocus(from, arrow + KEY_UP);
    }

    private boolean moveFocus(BView from, int code) {
        BView next = focusMgr.followArrow(from, code);
        if (next == null) {
            return false;
        }
        setFocus(next);
        return true;
    }

    /**
     * A key goes to the focused view (the current screen without one) and up through its
     * parents, then to the application's own handlers; an arrow nobody took moves the focus.
     */
    protected void dispatchKeyEvent(HmeEvent.Key key) {
        BScreen screen = getCurrentScreen();
        View target = getFocus() != null ? getFocus() : screen != null ? screen : getRoot();
        boolean handled = false;
        for (View view = target; view != null && !handled; view = view.getParent()) {
            handled = view.handleEvent(key);
        }
        if (!handled) {
            switch (key.getAction()) {
                case 1:
                    handled = handleKeyPress(key.getCode(), key.getRawCode());
                    break;
                case 2:
                    handled = handleKeyRepeat(key.getCode(), key.getRawCode());
                    break;
                case 3:
                    handled = handleKeyRelease(key.getCode(), key.getRawCode());
                    break;
            }
        }
        int code = key.getCode();
        if (!handled && key.getAction() != 3 && code >= KEY_UP && code <= KEY_RIGHT && target instanceof BView) {
            handled = moveFocus((BView) target, code);
        }
        if (key.getAction() != 3) {
            playSoundForKey(code, handled, key.getAction() == 2);
        }
    }

    /** The sound a key makes: a bonk when nothing took it. */
    public void playSoundForKey(int code, boolean handled, boolean isRepeat) {
        if (!handled) {
            play("bonk.snd");
        }
    }

    /** Plays a built-in sound of the receiver; the stand-in receiver makes no sound. */
    public void play(String sound) {
    }

    public BSkin getSkin() {
        if (skin == null) {
            skin = new BSkin(this);
        }
        return skin;
    }

    public void setSkin(BSkin skin) {
        this.skin = skin;
    }

    public int getSafeTitleHorizontal() {
        return getWidth() / 10;
    }

    public int getSafeTitleVertical() {
        return getHeight() / 10;
    }

    public int getSafeActionHorizontal() {
        return getWidth() / 20;
    }

    public int getSafeActionVertical() {
        return getHeight() / 20;
    }
}
