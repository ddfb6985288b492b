/*
 * A list of Items that loads a Container one page at a time. setContainer fills the list from the
 * first page and adds a "DUMMY" placeholder row when more items exist. When BList asks for a row
 * past the loaded pages, createRow fetches the next page, which overwrites the placeholder and
 * extends the list. Each row shows an optional custom icon beside a title line built from the
 * item's fields, and the select and play keys post RIGHT and PLAY actions for the focused row.
 */
package com.valrotia.david.tivo.nowplaying;

import com.valrotia.david.tivo.hmoclient.Container;
import com.valrotia.david.tivo.hmoclient.ContainerItem;
import com.valrotia.david.tivo.hmoclient.Item;
import com.valrotia.david.tivo.hmoclient.VideoItem;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BList;
import com.tivo.hme.bananas.BText;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;

import java.net.URL;
import java.util.List;
import java.util.Vector;

public class NowPlayingList extends BList {

    public static final String LEFT = "listLeft";
    public static final String RIGHT = "listRight";
    public static final String PLAY = "listPlay";

    /**
     * The most recently loaded page; its first index plus its size marks where the loaded rows
     * end.
     */
    private Container container = null;
    /**
     * Holds the first page, so that later pages are merged into the list instead of replacing it;
     * cleared only when setContainer finds the list empty.
     */
    private Object origContainer;

    public NowPlayingList(BView parent, int x, int y, int width, int height, int rowHeight,
            boolean visible) {
        super(parent, x, y, width, height, rowHeight, visible);
        setBarAndArrows(Integer.MAX_VALUE, Integer.MAX_VALUE, LEFT, RIGHT);
    }

    public NowPlayingList(BView parent, int x, int y, int width, int height, int rowHeight) {
        super(parent, x, y, width, height, rowHeight);
        setBarAndArrows(Integer.MAX_VALUE, Integer.MAX_VALUE, LEFT, RIGHT);

    }

    public void setContainer(Container container) {
        // A call made while the list already has rows and a container is ignored, so the list must
        // be cleared before a different container can be shown.
        if (size() == 0) {
            // An empty list starts over with the new container
            origContainer = null;
            this.container = null;
        }
        if (this.container == null) {
            setContainerInternal(container);
        }
    }

    public Container getContainer() { return container; }

    // The first container fills the list; each later page replaces the "DUMMY"
    // placeholder row with its first item and appends the rest.
    private void setContainerInternal(Container container) {
        this.container = container;

        List items = container.getItems();
        Vector itemsVector;
        if (origContainer == null) {
            origContainer = container;
            itemsVector = new Vector(items);
        } else {
            // The page's first item overwrites the placeholder row at the page's first index; a
            // NullPointerException from that step is ignored.
            int firstIndex = (int) container.getFirstItemIndex();
            try {
                set(firstIndex, items.get(0));
            } catch (NullPointerException e) {}
            itemsVector = new Vector(items.subList(1, items.size()));
        }
        add(itemsVector);
        // With 50 items in pages of 16, the first page leaves 34, giving rows 0 to 15 plus a
        // placeholder at row 16; the next page starts at 16, replaces that placeholder, appends 15
        // items and leaves 18, so a new placeholder goes at row 32.
        long remaining = container.getTotalItems() - (container.getSize() + container.getFirstItemIndex());
        if (remaining > 0)
            add("DUMMY");
    }

    protected void createRow(BView parent, int ix) {
        if (container == null)
            return;

        // A row at or past the end of the loaded page, such as row 16 when the page covers rows 0
        // to 15, loads the next page before the row is read; rows at or past the total are left
        // empty.
        if (ix >= container.getFirstItemIndex() + container.getSize()) {
            if (ix >= container.getTotalItems())
                return;

            setContainerInternal(container.nextPage());
        }

        Item item = (Item) get(ix);
        createRow(parent, item);
    }

    private void createRow(BView parent, Item item) {
        //////////////////////////////////////////
        // Icon
        BView icon = new BView(parent, 5,0, getRowHeight(), getRowHeight());
        URL customIconURL = item.getCustomIcon();
        Resource iconImage;
        if (customIconURL != null) {
            iconImage = getApp().getResource(customIconURL.toString());
        } else {
            iconImage = null;
        }
        // With no custom icon a null resource is set, so the icon area stays blank.
        icon.setResource(iconImage, RSRC_HALIGN_LEFT|RSRC_VALIGN_CENTER|0x4000);

        //////////////////////////////////////////
        // Title
        int iconTotalH = icon.getX() + icon.getWidth();
        // With a 35-pixel row the icon ends at x 40, so the title starts at 45.
        BText title = new BText(parent, iconTotalH + 5, 0, parent.getWidth()-iconTotalH, getRowHeight());
        title.setFlags(RSRC_HALIGN_LEFT|RSRC_VALIGN_CENTER);
        String text = item.getTitle();
        // The episode title and station are added whenever they are non-null, even when empty, and
        // the capture text follows them.
        if (item instanceof VideoItem) {
            VideoItem vitem = (VideoItem) item;
            String epTitle = vitem.getEpisodeTitle();
            if (epTitle != null)
                text += ": \"" + epTitle + "\"";
            String station = vitem.getSourceStation();
            if (station != null)
                text += "  [" + station + "]";
            if (vitem.getCaptured() != null)
                text += " " + vitem.getCaptured();
        }
        if (item instanceof ContainerItem) {
            ContainerItem citem = (ContainerItem) item;
            // Containers show their item count in parentheses when it is above zero.
            if (citem.getTotalItems() > 0)
                text += " (" + citem.getTotalItems() + ")";
        }
        title.setValue(text);
    }

    public boolean handleKeyPress(int code, long rawcode) {
        switch (code) {
            case KEY_SELECT:
                // Select acts like the right arrow: it posts RIGHT with the focused row's view as
                // the source.
                getBApp().postEvent(new BEvent.Action(getRow(getFocus()), RIGHT));
                return true;
            case KEY_PLAY:
                // Just post PLAY action
                getBApp().postEvent(new BEvent.Action(getRow(getFocus()), PLAY));
                return true;
        }
        return super.handleKeyPress(code, rawcode);
    }

}
