// Stand-in, for this project, of the TiVo Bananas BEvent (written from the project's callers).
package com.tivo.hme.bananas;

import com.tivo.hme.sdk.HmeEvent;

/**
 * Events of the Bananas toolkit: actions that views post, and focus changes.
 */
public class BEvent extends HmeEvent {
    BEvent(int opcode, int id) {
        super(opcode, id);
    }

    /** An action (usually a String) posted by a view; it goes up the views until one takes it. */
    public static class Action extends BEvent {
        final BView source;
        final Object action;

        public Action(BView source, Object action) {
            super(0x1001, source == null ? 0 : source.getID());
            this.source = source;
            this.action = action;
        }

        public String toString() {
            return "Action(" + action + ")";
        }
    }

    /** The focus moved from one view to another. */
    public static class Focus extends BEvent {
        final boolean gained;
        final BView gainedView;
        final BView lostView;

        Focus(boolean gained, BView gainedView, BView lostView) {
            super(0x1002, 0);
            this.gained = gained;
            this.gainedView = gainedView;
            this.lostView = lostView;
        }

        public BView getLost() {
            return lostView;
        }
    }
}
