// Stand-in, for this project, of the TiVo Bananas BScreen (written from the project's callers).
package com.tivo.hme.bananas;

import com.tivo.hme.sdk.Resolution;

/**
 * A full screen of an application, shown while it is the top of the application's screen stack.
 * It has three layers (below, normal, above) and remembers its focused view.
 */
public class BScreen extends BView {
    private final BView below;
    private final BView normal;
    private final BView above;
    BView focus;
    BView focusDefault;

    public BScreen(BApplication app) {
        this(app, app.getCurrentResolution());
    }

    /** A screen laid out for the resolution. */
    public BScreen(BApplication app, Resolution resolution) {
        super(app.getNormal(), 0, 0, resolution.getWidth(), resolution.getHeight(), false);
        below = new BView(this, 0, 0, getWidth(), getHeight());
        normal = new BView(this, 0, 0, getWidth(), getHeight());
        above = new BView(this, 0, 0, getWidth(), getHeight());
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

    public BView getFocus() {
        return focus;
    }

    public void setFocus(BView view) {
        focus = view;
        getBApp().focusChanged();
    }

    /** The view focused when the screen is entered without a focus of its own. */
    public void setFocusDefault(BView view) {
        focusDefault = view;
    }

    /**
     * An arrow action ("up", "down", "left", "right") that no view of the screen took moves the
     * focus that way when there is a view to go to (ColorChooser consumes arrows after calling
     * super); otherwise the action goes on to the application.
     */
    public boolean handleAction(BView view, Object action) {
        return getBApp().arrowAction(view, action);
    }

    /** The screen became the top: pushed (isReturn false) or uncovered by a pop (true). */
    public boolean handleEnter(Object arg, boolean isReturn) {
        return false;
    }

    /** The screen stopped being the top. */
    public boolean handleExit() {
        return false;
    }

    public int getSafeTitleHorizontal() {
        return getBApp().getSafeTitleHorizontal();
    }

    public int getSafeTitleVertical() {
        return getBApp().getSafeTitleVertical();
    }

    public int getSafeActionHorizontal() {
        return getBApp().getSafeActionHorizontal();
    }

    /** Lays the screen out again for another resolution. */
    public void setTargetResolution(Resolution resolution) {
        setSize(resolution.getWidth(), resolution.getHeight());
        below.setSize(resolution.getWidth(), resolution.getHeight());
        normal.setSize(resolution.getWidth(), resolution.getHeight());
        above.setSize(resolution.getWidth(), resolution.getHeight());
    }
}
