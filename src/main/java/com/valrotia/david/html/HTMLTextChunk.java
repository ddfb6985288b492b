package com.valrotia.david.html;

import java.awt.Color;

/**
 * This class represents a chunk of styled text, optionally
 * with a link and an anchor.
 *
 * @see HTMLStyleChunk
 */
public class HTMLTextChunk extends HTMLStyleChunk {

    public String toString() {
        // Linked text is shown in brackets, e.g. "home" prints as "[home]".
        if(link != null)
            return "[" + text + "]";

        return text;
    }

    public String text;
    public String link;
    public String anchor;
    public Color bgcolor;
    public String bg;
    public int bgposition;
    public int bgrepeat;
    public boolean isContinuation;

    /**
     * Class constructor
     * @param text
     * @param font
     * @param isBold
     * @param isItalic
     * @param fontSize
     * @param fontColor
     * @param bgColor
     * @param bgPosition
     * @param bgRepeat
     * @param bgImg
     * @param link
     * @param isContinuation
     * @param isLocalColor
     */
    public HTMLTextChunk(String text, Object font, boolean isBold,
            boolean isItalic, int fontSize, Color fontColor, Color bgColor,
            int bgPosition, int bgRepeat, String bgImg, String link,
            boolean isContinuation, boolean isLocalColor)
    {

        this.isLocalColor = isLocalColor;
        chunkType = ChunkType.TEXT;
        this.text = text;
        this.font = font;
        this.isBold = isBold;
        this.isItalic = isItalic;
        this.fontSize = fontSize;
        this.color = fontColor;
        this.bgcolor = bgColor;
        this.bgposition = bgPosition;
        this.bgrepeat = bgRepeat;
        this.bg = bgImg;
        // A tab separates the anchor name from the link target
        if(link != null && link.indexOf("\t") >=0) {
            this.link = link.substring(link.indexOf("\t") + 1);
            // Only the first tab splits; later tabs stay in the link.
            anchor = link.substring(0,link.indexOf("\t"));
            if(anchor.length() == 0)
                anchor = null;

            if(this.link.length() == 0)
                this.link = null;
        }
        else
            this.link = link;

        this.isContinuation = isContinuation;
    }

    /**
     * Return true if styles are the same as another chunk
     * @param tch
     * @return
     */
    public boolean sameStyleAs(HTMLTextChunk tch) {

        // Background fields, anchor and isContinuation are ignored, so chunks with different
        // backgrounds can still merge.
        return equal(font, tch.font) && isBold == tch.isBold
            && isItalic == tch.isItalic && fontSize == tch.fontSize
            && equal(color, tch.color) && equal(isLocalColor, tch.isLocalColor)
            && equal(link, tch.link);

    }

    /**
     * Does null safe object compare
     * @param o
     * @param o1
     * @return
     */
    private boolean equal(Object o, Object o1) {
        if(o == null)
            return o1 == null;

        if(o1 == null)
            return false;

        return o.equals(o1);
    }
}
