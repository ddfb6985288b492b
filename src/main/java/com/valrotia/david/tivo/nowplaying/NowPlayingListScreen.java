package com.valrotia.david.tivo.nowplaying;

import com.valrotia.david.tivo.hmoclient.Container;
import com.valrotia.david.tivo.hmoclient.Item;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;

public class NowPlayingListScreen extends BScreen {

    private NowPlayingList nowPlayingList = null;

    /**
     * Never read here.
     */
    private boolean notAdvancing = true;

    public NowPlayingListScreen(BApplication app) {
        super(app);

        // init right away now
        getNowPlayingList();
        setFocusDefault(nowPlayingList);

    }

    public boolean handleEnter(Object arg, boolean isReturn) {
        if (!isReturn) {
            // If we're not coming back from a another screen to this one, we should reset the list
            if (nowPlayingList != null) {
                // A fresh entry empties the list so setContainer accepts the new container.
                nowPlayingList.clear();
            }
            getNowPlayingList();
            setFocusDefault(nowPlayingList);

            // Expecting a Container arg
            Container container = (Container) arg;
            nowPlayingList.setContainer(container);
        }

        return super.handleEnter(arg, isReturn);
    }

    public Item getItem(int index) {
        Object entry = nowPlayingList.get(index);
        return (entry instanceof Item) ? (Item) entry : null;
    }

    public Item getFocusedItem() {
        // Focus is a row index, so this returns a loaded Item, or null while the row still holds
        // the "DUMMY" placeholder.
        return getItem(nowPlayingList.getFocus());
    }

    private void getNowPlayingList() {

        if (nowPlayingList == null) {
            BView normalArea = getNormal();
            /////////////////////////////////////
            // Matching list
            nowPlayingList = new NowPlayingList(normalArea, 32, 24,
                    normalArea.getWidth() - 64,
                    normalArea.getHeight() - 48,
                    getRowHeight());
        }
    }

    public void remove() {
        nowPlayingList.remove();

        super.remove();
    }

    private int getRowHeight() {
        return 35;
    }

    public boolean handleAction(BView view, Object action) {
        if (action.equals(NowPlayingList.LEFT)) {
            // The list is emptied before leaving so the next fresh entry reloads it.
            nowPlayingList.clear();
            // If we're all the way back to the top now, exit to TiVo UX.  Otherwise go back as normal.
            if (getBApp().getStackDepth() <= 1)
                getBApp().setActive(false);
            else
                getBApp().pop();
            return true;
        }
        return super.handleAction(view, action);
    }

}
