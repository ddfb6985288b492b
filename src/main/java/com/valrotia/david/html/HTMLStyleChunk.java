package com.valrotia.david.html;

import java.awt.Color;

/**
 * A chunk carrying font style information
 * @see HTMLTextChunk
 */
public class HTMLStyleChunk extends HTMLChunk {

    public Object font;
    public Color color;
    public boolean isLocalColor;
    public boolean isItalic;
    public boolean isBold;
    public int fontSize;

    /**
     * Return true if the base font style matches this instance,
     * or if the given chunk is null
     * @param hch
     * @return
     */
    public boolean sameBaseStyleAs(HTMLStyleChunk hch) {
        if(hch == null)
            return true;

        // Color and isLocalColor are not compared, so chunks differing only in color count as the
        // same base style.
        return equal(font, hch.font) && isBold == hch.isBold && isItalic == hch.isItalic && fontSize == hch.fontSize;

    }

    /**
     * Does null safe object equality test
     * @param o
     * @param o1
     * @return
     */
    private boolean equal(Object o, Object o1) {
        // Null-safe: two nulls are equal, one null is not.
        if(o == null)
            return o1 == null;

        if(o1 == null)
            return false;

        return o.equals(o1);

    }
}
