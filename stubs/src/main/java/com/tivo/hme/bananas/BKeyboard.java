// Stand-in, for this project, of the TiVo Bananas BKeyboard (written from the project's callers).
package com.tivo.hme.bananas;

import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.View;

import java.awt.Color;

/**
 * An on-screen keyboard: the arrows move over a grid of characters, select types the one
 * highlighted; characters typed on a keyboard are taken too, and backspace (65) or clear takes
 * the last one back. An arrow past the grid's edge is left to others, so the focus can leave.
 */
public class BKeyboard extends BView {
    private static final String[] GRID = {"abcdefghij", "klmnopqrst", "uvwxyz0123", "456789 .-_", "/:@?=&+%~#"};
    private final StringBuilder value = new StringBuilder();
    private int row;
    private int column;
    private Resource text;

    /** type: the keyboard's layout (1 the plain one); tips: whether hints are shown. */
    public BKeyboard(View parent, int x, int y, int width, int height, int type, boolean tips) {
        // The type and tips arguments are ignored in this stub, so there is always one grid and no
        // hints; in Bananas, type picks the keyboard's layout.
        super(parent, x, y, width, height);
        setFocusable(true);
        update();
    }

    public String getValue() {
        return value.toString();
    }

    public void setValue(String value) {
        this.value.setLength(0);
        this.value.append(value);
        update();
    }

    public boolean handleKeyPress(int code, long rawcode) {
        return type(code) || super.handleKeyPress(code, rawcode);
    }

    public boolean handleKeyRepeat(int code, long rawcode) {
        return type(code) || super.handleKeyRepeat(code, rawcode);
    }

    private boolean type(int code) {
        switch (code) {
            case KEY_UP:
                return row > 0 && moveTo(row - 1, column);
            case KEY_DOWN:
                return row < GRID.length - 1 && moveTo(row + 1, column);
            case KEY_LEFT:
                return column > 0 && moveTo(row, column - 1);
            case KEY_RIGHT:
                return column < GRID[row].length() - 1 && moveTo(row, column + 1);
            case KEY_SELECT:
                value.append(GRID[row].charAt(column));
                break;
            case KEY_CLEAR:
            case 65:
                if (value.length() == 0) {
                    return false;
                }
                value.setLength(value.length() - 1);
                break;
            default:
                if (code < 0x10020 || code > 0x1ffff) {
                    return false;
                }
                value.append((char) (code - 0x10000));
        }
        update();
        return true;
    }

    private boolean moveTo(int row, int column) {
        this.row = row;
        this.column = column;
        update();
        return true;
    }

    /** Shows the value typed so far and the highlighted character. */
    private void update() {
        Resource old = text;
        text = createText("default-20.font", Color.white, value + "_  [" + GRID[row].charAt(column) + "]");
        setResource(text);
        if (old != null) {
            old.remove();
        }
    }
}
