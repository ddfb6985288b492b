package com.valrotia.david.html;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a row of HTML content. It contains a
 * list of HTMLChunk objects.
 */
public class HTMLRow {

    public static final int ROW_ALIGN_CENTER = 0;
    public static final int ROW_ALIGN_RIGHT = 1;
    public static final int ROW_ALIGN_LEFT = -1;

    /** Background image attribute constants*/
    public static final int ROW_BG_POSITION_CENTER_TOP = 50000;
    /**
     * Positions encode horizontal as a multiple of 50000 (0 left, 50000 center, 100000 right) plus
     * vertical percent (0 top, 50 center, 100 bottom); e.g. 100050 is right/center.
     */
    public static final int ROW_BG_POSITION_CENTER_CENTER = 50050;
    public static final int ROW_BG_POSITION_CENTER_BOTTOM = 50100;
    public static final int ROW_BG_POSITION_LEFT_TOP = 0;
    public static final int ROW_BG_POSITION_LEFT_CENTER = 50;
    public static final int ROW_BG_POSITION_LEFT_BOTTOM = 100;
    public static final int ROW_BG_POSITION_RIGHT_TOP = 100000;
    public static final int ROW_BG_POSITION_RIGHT_CENTER = 100050;
    public static final int ROW_BG_POSITION_RIGHT_BOTTOM = 100100;
    public static final int ROW_BG_POSITION_DEFAULT = ROW_BG_POSITION_LEFT_TOP;

    /**
     * Repeat values act as bit flags: X is 1, Y is 2, and BOTH is their sum 3.
     */
    public static final int ROW_BG_REPEAT_NONE = 0;
    public static final int ROW_BG_REPEAT_BOTH = 3;
    public static final int ROW_BG_REPEAT_X = 1;
    public static final int ROW_BG_REPEAT_Y = 2;
    public static final int ROW_BG_REPEAT_DEFAULT = ROW_BG_REPEAT_BOTH;

    private List<HTMLChunk> chunks = new ArrayList<HTMLChunk>();
    /**
     * The initial -1 equals ROW_ALIGN_LEFT, so a new row is left-aligned.
     */
    public int align = -1;
    public Color bgcolor = null;
    public String bg = null;
    public int bgrepeat = -1;
    public int bgposition = -1;

    /**
     * Sets the background image properties of this row
     * @param repeat
     * @param position
     */
    public void setBGProps(Integer repeat, Integer position){
        // Auto-unboxing throws NullPointerException if either argument is null.
        bgrepeat = repeat;
        bgposition = position;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for(HTMLChunk  ch : chunks)
            sb.append(ch.toString());

        return sb.toString();
    }

    /**
     *
     * @return the list of chunks
     */
    public List<HTMLChunk> getHTMLChunks() {
        // The lock is released on return, so callers that iterate or modify the returned list do
        // so unsynchronized.
        synchronized(chunks) {
            return chunks;
        }
    }

    /**
     *
     * @param ch
     */
    public void add(HTMLChunk ch) {
        synchronized(chunks) {
            chunks.add(ch);
        }
    }

    /**
     * Merges adjacent text chunks of the same style into the previous
     * one while its text is shorter than 200 chars. Chunks with an
     * anchor are not merged into the previous chunk.
     */
    public void mergeChunks() {
        // Locks the list so add() on another thread cannot interleave with the rebuild below.
        synchronized(chunks) {
            // Nothing to do
            if(chunks.size() < 2)
                return;

            int merged = 0;
            ArrayList<HTMLChunk> mergedChunks = new ArrayList<HTMLChunk>();
            HTMLTextChunk prev = null;
            for(HTMLChunk ch : chunks) {
                if(ch instanceof HTMLTextChunk) {
                    HTMLTextChunk tch = (HTMLTextChunk)ch;
                    if(tch.anchor != null)
                        debugOut("merging includes anchor " + tch.anchor);

                    if(prev == null) {
                        prev = tch;
                    }
                    else if(!tch.sameStyleAs(prev) || tch.anchor != null || prev.text.length() >= 200){
                        mergedChunks.add(prev);
                        prev = tch;
                    }
                    else {
                        // This mutates the first chunk of the run in place, even if the list ends
                        // up not replaced.
                        prev.text += tch.text;
                        merged = 1;
                    }

                }
                else {
                    // Any non-text chunk ends the current text run; text is never merged across
                    // it.
                    if(prev != null)
                        mergedChunks.add(prev);

                    mergedChunks.add(ch);
                    prev = null;
                }
            }

            if(prev != null)
                mergedChunks.add(prev);

            // Only replace the list of chunks if something was merged.
            if(merged != 0) {
                // Rebuilt in place rather than reassigned, so references returned by
                // getHTMLChunks() stay valid.
                chunks.clear();
                chunks.addAll(mergedChunks);
            }

        }
    }

    /**
     * Prints a debug message
     * @param o
     */
    private void debugOut(Object o){
        System.out.println(o);
    }
}
