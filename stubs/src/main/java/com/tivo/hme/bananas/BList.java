// Stand-in, for this project, of the TiVo Bananas BList (written from the project's callers).
package com.tivo.hme.bananas;

import com.tivo.hme.sdk.View;

import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A scrolling list of elements, one row each. A row is made (by createRow) when it comes into
 * view. Up and down move the highlighted row, channel up and down page; at either end the key
 * is left to others, so the focus can leave the list. Left and right post the list's actions.
 */
public abstract class BList extends BView {
    private final Vector elements = new Vector();
    private final int rowHeight;
    private final Map<Integer, BView> rows = new ConcurrentHashMap<>();
    private int top;
    private int focus = -1;
    private Object leftAction;
    private Object rightAction;
    private BHighlights rowHighlights;

    public BList(View parent, int x, int y, int width, int height, int rowHeight) {
        this(parent, x, y, width, height, rowHeight, true);
    }

    public BList(View parent, int x, int y, int width, int height, int rowHeight, boolean visible) {
        super(parent, x, y, width, height, visible);
        this.rowHeight = rowHeight;
        setFocusable(true);
    }

    /** Fills the row view (list width by row height) for the element at index. */
    protected abstract void createRow(BView parent, int index);

    public void add(Object element) {
        synchronized (lock) {
            elements.add(element);
        }
        added();
    }

    public void add(Object[] elements) {
        synchronized (lock) {
            this.elements.addAll(Arrays.asList(elements));
        }
        added();
    }

    public void add(Vector elements) {
        synchronized (lock) {
            this.elements.addAll(elements);
        }
        added();
    }

    private void added() {
        if (focus < 0 && size() > 0) {
            focus = 0;
        }
        layout();
    }

    public Object get(int index) {
        return elements.get(index);
    }

    public void set(int index, Object element) {
        synchronized (lock) {
            elements.set(index, element);
            BView row = rows.remove(index);
            if (row != null) {
                row.remove();
            }
        }
        layout();
    }

    public boolean remove(Object element) {
        boolean removed = elements.remove(element);
        if (removed) {
            if (focus >= size()) {
                focus = size() - 1;
            }
            refresh();
        }
        return removed;
    }

    public void clear() {
        synchronized (lock) {
            elements.clear();
            focus = -1;
            top = 0;
        }
        refresh();
    }

    public int size() {
        return elements.size();
    }

    /** Makes the rows in view again, as the elements now are. */
    public void refresh() {
        synchronized (lock) {
            for (BView row : rows.values()) {
                row.remove();
            }
            rows.clear();
        }
        layout();
    }

    /** Keeps the rows of the elements in view, placed from the top row down. */
    private void layout() {
        synchronized (lock) {
            int visible = getNVisibleRows();
            for (Integer index : rows.keySet().toArray(new Integer[0])) {
                if (index < top || index >= top + visible || index >= size()) {
                    rows.remove(index).remove();
                }
            }
            for (int index = top; index < Math.min(size(), top + visible); index++) {
                BView row = rows.get(index);
                if (row == null) {
                    row = new BView(this, 0, (index - top) * rowHeight, getWidth(), rowHeight);
                    rows.put(index, row);
                    createRow(row, index);
                } else {
                    row.setLocation(0, (index - top) * rowHeight);
                }
            }
        }
    }

    /** The highlighted row, or -1. */
    public int getFocus() {
        return focus;
    }

    /** Highlights the row (-1 none) and scrolls it into view; a highlighted row takes its screen's focus. */
    public void setFocus(int index, boolean animate) {
        synchronized (lock) {
            focus = Math.min(index, size() - 1);
            if (focus >= 0 && focus < top) {
                top = focus;
            } else if (focus >= top + getNVisibleRows()) {
                top = focus - getNVisibleRows() + 1;
            }
        }
        layout();
        if (focus >= 0 && getScreen() != null) {
            getScreen().setFocus(this);
        }
    }

    /** Scrolls so that the row is the first in view. */
    public void setTop(int index) {
        top = Math.max(0, index);
        layout();
    }

    public int getNVisibleRows() {
        return Math.max(1, getHeight() / rowHeight);
    }

    public int getRowHeight() {
        return rowHeight;
    }

    /** The row view of the index, or null when it is not in view. */
    public BView getRow(int index) {
        return rows.get(index);
    }

    public BHighlights getRowHighlights() {
        if (rowHighlights == null) {
            rowHighlights = new BHighlights();
        }
        return rowHighlights;
    }

    /** The bar's extent on the row, and the actions posted by left and right. */
    public void setBarAndArrows(int barLeft, int barRight, Object left, Object right) {
        leftAction = left;
        rightAction = right;
        getRowHighlights().setBarAndArrows(barLeft, barRight, left, right, true);
    }

    public boolean handleKeyPress(int code, long rawcode) {
        return move(code) || super.handleKeyPress(code, rawcode);
    }

    public boolean handleKeyRepeat(int code, long rawcode) {
        return move(code) || super.handleKeyRepeat(code, rawcode);
    }

    private boolean move(int code) {
        int last = size() - 1;
        switch (code) {
            case KEY_UP:
                return focus > 0 && to(focus - 1, "updown.snd");
            case KEY_DOWN:
                return focus < last && to(focus + 1, "updown.snd");
            case KEY_CHANNELUP:
                return focus > 0 && to(Math.max(0, focus - getNVisibleRows()), "pageup.snd");
            case KEY_CHANNELDOWN:
                return focus < last && to(Math.min(last, focus + getNVisibleRows()), "pagedown.snd");
            case KEY_LEFT:
                return post(leftAction);
            case KEY_RIGHT:
                return post(rightAction);
            default:
                return false;
        }
    }

    private boolean to(int index, String sound) {
        setFocus(index, true);
        play(sound);
        return true;
    }

    private boolean post(Object action) {
        if (action == null) {
            return false;
        }
        postEvent(new BEvent.Action(this, action));
        return true;
    }
}
