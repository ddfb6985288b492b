/*
 * Builds and animates the remote-control hint panels shown beside the web page: a left panel of
 * general browsing keys, plus media and keyboard panels that slide in over it. setupLeftHints
 * creates or resizes these views from the app's maximized state and safe-area sizes, then fills
 * them through the hint setters. Every hint row goes through RemotePicker.addHint with the shared
 * hint text color. showActiveHints and showDecorations then toggle what is visible, and resetHints
 * marks the views for rebuilding on the next setupLeftHints(WebScreen) call. The show and hide
 * methods do nothing until setupLeftHints has created the views.
 */
package com.valrotia.david.html.hme;

import com.valrotia.david.tivo.RemotePicker;
import com.valrotia.david.tivo.V49IHmeProtocol;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;

import java.awt.Color;

class Hints implements V49IHmeProtocol {

    /**
     * Source of the screen sizes, the maximized state, the remote and the animation resources used
     * below.
     */
    private WebBrowserApp web;
    /**
     * Left panel holding the main hints; its bounds are the reference for placing the other two
     * panels, and it stays null until the first setupLeftHints.
     */
    private BView leftInfo;
    /**
     * Slide-in panels that share leftInfo's parent: keyboardHint is aligned to leftInfo's top and
     * mediaHint to its bottom, and both are created hidden.
     */
    private BView keyboardHint;
    private BView mediaHint;
    /**
     * Starts just lighter than pure black; addHint reads it on each call, so a change affects only
     * rows added afterwards.
     */
    private Color hintTextColor = Color.black.brighter().brighter();
    /**
     * Set by resetHints and consumed by setupLeftHints(WebScreen), which passes it on as
     * createOnly and then clears it.
     */
    private boolean resetHints = false;

    public Hints(final WebBrowserApp webBrowserApp) {
        web = webBrowserApp;
    }

    /**
     * Acts only once leftInfo exists. Hiding also slides both local panels away, but showing does
     * not bring them back; that takes showActiveHints.
     */
    void showDecorations(final boolean showing) {
        if (leftInfo != null) {
            leftInfo.setVisible(showing);
            // also undo local hints
            if (!showing) {
                showActiveMediaHint(showing);
                showActiveKeyboardHint(showing);
            }
        }

    }

    void setupLeftHints(final WebScreen screen) {
        // The pending flag is read before it is cleared, so one reset request causes exactly one
        // rebuild.
        setupLeftHints(screen, resetHints);
        resetHints = false;
    }

    /**
     * A createOnly of true forces a rebuild: the existing panels are removed and new ones are
     * made, instead of only resizing the current left panel.
     */
    void setupLeftHints(final WebScreen screen, final boolean createOnly) {
        final WebBrowserApp web = this.web;
        if (this.leftInfo == null || createOnly) {
            if (createOnly) {
                if (leftInfo != null) {
                    leftInfo.remove();
                    leftInfo = null;
                }
            }
            // When maximized, the left panel is a 1x1 view at the origin. Otherwise it starts at
            // the safe vertical margin, ends 10 px short of the safe title margin, and loses both
            // vertical margins from its height; for example, a height of 480 with a margin of 24
            // gives y 24 and height 432. New views start hidden.
            if (web.isMaximized()) {
                leftInfo = new BView(web.getAbove(), 0, 0, 1, 1, false);
            } else {
                leftInfo = new BView(web.getAbove(), 0, web.getSafeActionVertical(),
                        web.getSafeTitleHorizontal() - 10, web.getNormal().getHeight() - web.getSafeActionVertical() * 2);
            }
        } else {
            // For an existing panel, it is made visible first and then resized; when maximized it
            // is shrunk and hidden again right after.
            showDecorations(true);
            if (web.isMaximized()) {
                leftInfo.setBounds(0, 0, 1, 1);
                leftInfo.setVisible(false);
            } else {
                leftInfo.setBounds(0, web.getSafeActionVertical(),
                        web.getSafeTitleHorizontal() - 10, web.getNormal().getHeight() - web.getSafeActionVertical() * 2);
            }

        }


        if (mediaHint == null || createOnly) {
            // Old hint panels are removed only when both exist, so a pair with one null side is
            // left in place.
            if (createOnly && mediaHint != null && keyboardHint != null) {
                mediaHint.remove();
                mediaHint = null;
                keyboardHint.remove();
                keyboardHint = null;
            }
            // The media panel's content starts 200 px above the bottom of the left panel and is
            // 175 px tall until its 25 px title bar is added.
            final int hintHeight = 200;
            final int hintTitleHeight = 25;
            mediaHint = new BView((BView) leftInfo.getParent(), leftInfo.getX(),
                    leftInfo.getY() + leftInfo.getHeight() - hintHeight, leftInfo.getWidth(), hintHeight
                            - hintTitleHeight, false);
            mediaHint.setResource(Color.white.darker());

            // The keyboard panel is pinned to the left panel's top with 315 px of content, which
            // becomes 340 px once its title is added.
            keyboardHint = new BView((BView) leftInfo.getParent(), leftInfo.getX(),
                    leftInfo.getY(),
                    leftInfo.getWidth(), 340 - hintTitleHeight, false);
            keyboardHint.setResource(Color.white.darker());

            // Fills all three panels at their content origin before the title bars exist; the
            // translation below then pushes these rows down. No breakdown is passed, so both
            // font-size rows are added.
            setLeftHints(leftInfo, null, mediaHint, keyboardHint, Color.black.brighter());

            // title bars sit above the hint panels
            BView vtemp = new BView(mediaHint, 0, -hintTitleHeight, mediaHint.getWidth(), hintTitleHeight);
            // The title bar copies the panel's background so the two read as one block.
            vtemp.setResource(mediaHint.getResource());
            (new BView(vtemp, 0, 0, vtemp.getWidth(), vtemp.getHeight())).setResource(
                    mediaHint.createText("system-10-italic.font", Color.black,
                            Messages.getString("WebScreen.CONTROL_HINT_TITLE_MEDIA")),
                    276);
            // Growing the panel by the title height and translating its content down by the same
            // amount brings the title bar at y -25 into the top of the panel. For example, a
            // content top of Y+H-200 with height 175 becomes height 200, so the panel still ends
            // at Y+H, the bottom of the left panel.
            mediaHint.setBounds(mediaHint.getX(), mediaHint.getY(), mediaHint.getWidth(),
                    mediaHint.getHeight() + hintTitleHeight);
            mediaHint.setTranslation(0, hintTitleHeight);

            vtemp = new BView(keyboardHint, 0, -hintTitleHeight, keyboardHint.getWidth(),
                    hintTitleHeight);
            vtemp.setResource(keyboardHint.getResource());
            (new BView(vtemp, 0, 0, vtemp.getWidth(), vtemp.getHeight())).setResource(
                    keyboardHint.createText("system-10-italic.font", Color.black,
                            Messages.getString("WebScreen.CONTROL_HINT_TITLE_TEXT")),
                    276);
            // Same enlarge-and-translate step as the media panel; the keyboard panel keeps its top
            // on the left panel's top and grows downward to 340 px.
            keyboardHint.setBounds(keyboardHint.getX(), keyboardHint.getY(),
                    keyboardHint.getWidth(), keyboardHint.getHeight() + hintTitleHeight);
            keyboardHint.setTranslation(0, hintTitleHeight);

        }
    }

    /**
     * main hint color
     * 
     * @param c a color or null for default
     */
    void setHintTextColor(final Color c) {
        if (c != null) {
            hintTextColor = c;
        }
    }

    /**
     * Each setter applies c first, and a null c keeps the current hint color.
     */
    private void setLeftHints(final BView keys, final HTMLBreakdown breakdown, final BView copy,
            final BView keyboard, final Color c) {
        setMainHints(keys, breakdown, c);
        setMediaHints(copy, c);
        setKeyboardHints(keyboard, c);
    }

    /**
     * Adds the keyboard rows in a fixed order, each pairing remote key codes with a localized
     * label; a null panel only updates the color.
     */
    void setKeyboardHints(final BView keyboard, final Color c) {
        setHintTextColor(c);
        if (keyboard != null) {
            addHint(keyboard, new int[] { 6 },
                    Messages.getString("WebScreen.CONTROL_HINT_TEXT_KEYBOARD"));
            addHint(keyboard, new int[] { 40, 49 },
                    Messages.getString("WebScreen.CONTROL_HINT_TEXT_NUMBERS"));
            addHint(keyboard, new int[] { 21 },
                    Messages.getString("WebScreen.CONTROL_HINT_TEXT_PERIOD"));
            addHint(keyboard, new int[] { 13 },
                    Messages.getString("WebScreen.CONTROL_HINT_TEXT_DASH"));
            addHint(keyboard, new int[] { 12 },
                    Messages.getString("WebScreen.CONTROL_HINT_TEXT_COMMA"));
            addHint(keyboard, new int[] { 10 },
                    Messages.getString("WebScreen.CONTROL_HINT_TEXT_BACKSPACE"));
            addHint(keyboard, new int[] { 11 },
                    Messages.getString("WebScreen.CONTROL_HINT_TEXT_SPACE"));
            addHint(keyboard, new int[] { 28 },
                    Messages.getString("WebScreen.CONTROL_HINT_TEXT_CLEAR"));
        }
    }

    /**
     * Adds the four media control rows, with the same null and color handling as setKeyboardHints.
     */
    void setMediaHints(final BView copy, final Color c) {
        setHintTextColor(c);
        if (copy != null) {
            addHint(copy, new int[] { 8 },
                    Messages.getString("WebScreen.CONTROL_HINT_MEDIA_PAUSE"));
            addHint(copy, new int[] { 9 },
                    Messages.getString("WebScreen.CONTROL_HINT_MEDIA_CLOSE"));
            addHint(copy, new int[] { 22 },
                    Messages.getString("WebScreen.CONTROL_HINT_MEDIA_ZOOM"));
            addHint(copy, new int[] { 11 },
                    Messages.getString("WebScreen.CONTROL_HINT_MEDIA_NEXT"));
        }
    }

    /**
     * No page breakdown is passed, so both font-size rows are always added.
     */
    void setMainHints(final BView keys, final Color c) {
        setMainHints(keys, null, c);
    }

    private void setMainHints(final BView keys, final HTMLBreakdown breakdown,
            final Color c) {
        setHintTextColor(c);
        if (keys != null) {
            addHint(keys, new int[] { 10, 57 },
                    Messages.getString("WebScreen.CONTROL_HINT_BACK"));
            addHint(keys, new int[] { 28 },
                    Messages.getString("WebScreen.CONTROL_HINT_QUIT"));
            addHint(keys, new int[] { 25 },
                    Messages.getString("WebScreen.CONTROL_HINT_INFO"));
            addHint(keys, new int[] { 12 },
                    Messages.getString("WebScreen.CONTROL_HINT_RELOAD"));
            addHint(keys, new int[] { 59 },
                    Messages.getString("WebScreen.CONTROL_HINT_DIM"));
            addHint(keys, new int[] { 14 },
                    Messages.getString("WebScreen.CONTROL_HINT_BOOKMARK"));
            addHint(keys, new int[] { 21 },
                    Messages.getString("WebScreen.CONTROL_HINT_BOOKMARK_LINK"));
            addHint(keys, new int[] { 7 }, Messages.getString("WebScreen.CONTROL_HINT_BOOKMARK_LIST"));

            // only show these if there is no link numbers drawn on screen
            if (breakdown == null || breakdown.accessNumLinks == null || (breakdown.accessNumLinks[1] == null && breakdown.accessNumLinks[2] == null
                    && breakdown.accessNumLinks[3] == null && breakdown.accessNumLinks[4] == null
                    && breakdown.accessNumLinks[5] == null && breakdown.accessNumLinks[6] == null
                    && breakdown.accessNumLinks[7] == null && breakdown.accessNumLinks[8] == null && breakdown.accessNumLinks[9] == null)) {
                // Reached when there is no breakdown, or when accessNumLinks slots 1 through 9 are
                // all null; a non-null accessNumLinks must have at least ten slots, since slots up
                // to 9 are read.
                addHint(keys, new int[] { 41, 49 },
                        Messages.getString("WebScreen.CONTROL_HINT_FONT_SIZE"));
            }
            // This single-key font row depends only on slot 0, so it can appear while the range
            // row above is left out.
            if (breakdown == null || breakdown.accessNumLinks == null || breakdown.accessNumLinks[0] == null) {
                addHint(keys, new int[] { 40 },
                        Messages.getString("WebScreen.CONTROL_HINT_FONT_SIZE_DEFAULT"));
            }

            addHint(keys, new int[] { 22 },
                    Messages.getString("WebScreen.CONTROL_HINT_MOBILE"));
            addHint(keys, new int[] { 6, 11 },
                    Messages.getString("WebScreen.CONTROL_HINT_ACTIVATE"));
            addHint(
                    keys,
                    new int[] { 19, 3,
                            13 }, Messages.getString("WebScreen.CONTROL_HINT_MOVE"));
        }
    }

    /**
     * The startX true variant; both variants forward to the four-argument addHint.
     */
    BView addHintH(final BView parent, final int[] keys, final String text) {
        return addHint(parent, keys, text, true);
    }

    BView addHint(final BView parent, final int[] keys, final String text) {
        return addHint(parent, keys, text, false);
    }

    BView addHint(final BView parent, final int[] keys, final String text, final boolean startX) {
        // Uses the app's remote and whatever hint color is current at the time of the call.
        return RemotePicker.addHint(web.getRemote(), parent, keys, text, hintTextColor, startX);
    }

    void showActiveHints(final boolean keyboardOn, final boolean mediaOn) {
        showActiveKeyboardHint(keyboardOn);
        showActiveMediaHint(mediaOn);
    }

    private void showActiveKeyboardHint(boolean show) {
        // Animation resource for the slides and the fade, fetched on every call even when nothing
        // moves.
        Resource sTween = web.getResource("*500,0.2");
        if (keyboardHint != null && leftInfo != null) {
            if (show) {
                // Acts only when visibility changes, so repeat calls do not restart the slide.
                // Showing snaps the panel off the left edge at x = -width and then animates it to
                // the left panel's x.
                if (!keyboardHint.getVisible()) {
                    keyboardHint.setVisible(true);
                    keyboardHint.setLocation(-keyboardHint.getWidth(), keyboardHint.getY());
                    keyboardHint.setLocation(leftInfo.getX(), keyboardHint.getY(), sTween);
                }
            } else {
                // hide keyboard hint
                if (keyboardHint.getVisible()) {
                    // Hiding fades visibility with the same animation, snaps to the left panel's
                    // x, then animates back out to x = -width.
                    keyboardHint.setVisible(show, sTween);
                    keyboardHint.setLocation(leftInfo.getX(), keyboardHint.getY());
                    keyboardHint.setLocation(-keyboardHint.getWidth(), keyboardHint.getY(), sTween);
                }
            }
        }
    }

    void showActiveMediaHint(boolean show) {
        Resource sTween = web.getResource("*500,0.2");
        if (mediaHint != null && leftInfo != null) {
            // A maximized browser takes the hide path even when show is requested.
            if (show && !web.isMaximized()) {
                // show media hint
                if (!mediaHint.getVisible()) {
                    mediaHint.setVisible(true);
                    mediaHint.setLocation(-mediaHint.getWidth(), mediaHint.getY());
                    mediaHint.setLocation(leftInfo.getX(), mediaHint.getY(), sTween);
                }
            } else {
                // hide media hint
                if (mediaHint.getVisible()) {
                    mediaHint.setVisible(show, sTween);
                    mediaHint.setLocation(leftInfo.getX(), mediaHint.getY());
                    mediaHint.setLocation(-mediaHint.getWidth(), mediaHint.getY(), sTween);
                }
            }
        }
    }

    /**
     * Forces the hint views to be rebuilt on the next call to
     * setupLeftHints(WebScreen).
     */
    void resetHints() {
        resetHints = true;
    }
}
