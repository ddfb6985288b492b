/*
 * Detail screen for one Item, with a Play button and a Resume Playing button near the bottom.
 * Entering fresh with an Item rebuilds the title and description text, creating those views on
 * first use and reusing them afterwards; entering on return keeps what was already shown. Up, down
 * and play keys become Action events, and getItem gives the handlers of those actions the item
 * last shown.
 */
package com.valrotia.david.tivo.nowplaying;

import com.valrotia.david.tivo.hmoclient.Item;
import com.valrotia.david.tivo.hmoclient.VideoItem;
import com.valrotia.david.tivo.widgets.ActionButton;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BText;
import com.tivo.hme.bananas.BView;

import java.awt.Color;

public class ItemInfoScreen extends BScreen {
    public static final String LEFT = "itemInfoLeft";
    public static final String PLAY = "itemInfoPlay";
    public static final String RESUME = "itemInfoResume";

    private BText title;
    private ActionButton playbutton;
    private BText description;
    private Item item;
    private ActionButton resumebutton;

    public ItemInfoScreen(BApplication app) {
        super(app);

        BView normalArea = getNormal();
        /////////////////////////////
        // Play, resume Buttons
        playbutton = new ActionButton(normalArea, 64, normalArea.getHeight() - 48*2 - 40, 200, 40, PLAY);
        playbutton.setBarAndArrows(LEFT,PLAY);
        playbutton.setResource(getBApp().createText("default-30.font", Color.white, "Play"));

        // Play sits at height minus 136 and this button 40 pixels lower, so the two 40-pixel
        // buttons stack with no gap.
        resumebutton = new ActionButton(normalArea, 64, normalArea.getHeight() - 48*2, 200, 40, false, RESUME);
        resumebutton.setBarAndArrows(LEFT,RESUME);
        resumebutton.setResource(getBApp().createText("default-30.font", Color.white, "Resume Playing"));
        setFocusDefault(playbutton);

    }

    /** Expecting an Item arg */
    public boolean handleEnter(Object arg, boolean isReturn) {
        // Reload the info whenever we enter this screen fresh rather than returning to it.
        if (!isReturn) {
            // arg is cast straight to Item, so a non-Item arg throws a ClassCastException here.
            initInfo((Item) arg);
        }
        return super.handleEnter(arg, isReturn);
    }

    private void initInfo(Item item) {
        this.item = item;
        /////////////////////////////////////
        // Title
        BView normalArea = getNormal();
        if (title == null) {
            title = new BText(normalArea, 64, 48, normalArea.getWidth() - 128, 60);
            title.setFlags(RSRC_TEXT_WRAP);
            title.setShadow(true);
        }
        String ttl = item.getTitle();

        //////////////////////////////////////////
        // Description
        String desc = "";
        if (description == null) {
            // With the title at x 64 and 60 high, this places the description at y 134.
            description = new BText(normalArea, 64, title.getX() + title.getHeight() + 10,
                    normalArea.getWidth() - 128,
                    300);
            description.setFlags(RSRC_HALIGN_LEFT|RSRC_VALIGN_TOP|RSRC_TEXT_WRAP);
        }
        // For a non-video item desc stays empty and the resume button keeps whatever visibility it
        // had before.
        if (item instanceof VideoItem) {
            VideoItem videoItem = (VideoItem) item;
            // Resume is offered only when a byte offset above zero is recorded.
            if (videoItem.getByteOffset() > 0)
                resumebutton.setVisible(true);
            else
                resumebutton.setVisible(false);
            desc = videoItem.getDescription();
            if (videoItem.getCaptured() != null)
                desc = videoItem.getCaptured() + " " + desc;
            if (videoItem.getDuration() > 0)
                desc = "(" + getDurationDisplay(videoItem.getDuration()) + ") " + desc;
            if (videoItem.getEpisodeNumber() > 0)
                desc = "#" + videoItem.getEpisodeNumber() + " " + desc;
            String epTitle = videoItem.getEpisodeTitle();
            if (epTitle != null && epTitle.trim().length() > 0)
                desc = "\"" + epTitle + "\" " + desc;
            if (videoItem.getCopyright() != null && videoItem.getCopyright().trim().length() > 0)
                desc = desc + "[" + videoItem.getCopyright() + "]";
            String station = videoItem.getSourceStation();
            if (station != null && station.trim().length() > 0)
                ttl += " [" + station + "]";
        }

        title.setValue(ttl);
        description.setValue(desc);
    }

    /**
     * Integer division by 60000 drops the remainder: 1800000 gives "30 minutes" and 1799999 gives
     * "29 minutes".
     */
    private String getDurationDisplay(long duration) {
        return duration/60000l + " minutes";
    }

    public boolean handleKeyPress(int code, long rawcode) {
        switch (code) {
            case KEY_UP:
                // Up and down become Action events named "up" and "down" on whichever view has
                // focus.
                postEvent(new BEvent.Action(getFocus(), "up"));
                return true;
            case KEY_DOWN:
                postEvent(new BEvent.Action(getFocus(), "down"));
                return true;
            // PLAY is posted with playbutton as its source, whichever view has focus.
            case KEY_PLAY:
                // Just post PLAY action
                postEvent(new BEvent.Action(playbutton, PLAY));
                return true;

        }
        return super.handleKeyPress(code, rawcode);
    }

    public Item getItem() { return item; }

}
