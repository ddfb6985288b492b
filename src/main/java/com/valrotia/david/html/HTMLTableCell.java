package com.valrotia.david.html;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents the table cell. It contains an array
 * of HTMLRow objects.
 */
public class HTMLTableCell extends HTMLChunk{

    // Matches a width value: a number followed by an optional unit
    private static final Pattern WIDTH_PATTERN = Pattern.compile("(\\d+)[^\\d]*");

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for(HTMLRow row : rows)
            sb.append("|" + row + "|\n");

        return sb.toString();
    }

    /** The list of HTMLRow objects*/
    public List<HTMLRow> rows = new ArrayList<HTMLRow>();

    public int rowSpan = 1;
    public int colSpan = 1;
    public Color bgcolor;
    public boolean header = false;
    private boolean widthIsPercent = false;
    private int widthNum = -1;
    private int calculatedWidth = -1;
    public int align = -1;
    public int bgposition;
    public int bgrepeat;
    public String bg;

    /**
     * Constructor
     * @param isHeader
     * @param rowspan
     * @param colspan
     * @param width
     * @param bgcolor
     * @param position
     * @param repeat
     * @param img
     */
    public HTMLTableCell(boolean isHeader,int rowspan, int colspan,
            String width, Color bgcolor, int position, int repeat, String img) {
        chunkType = ChunkType.TABLECELL;
        header = isHeader;
        rowSpan = rowspan;
        colSpan = colspan;
        this.bgcolor = bgcolor;
        bgposition = position;
        bgrepeat = repeat;
        bg = img;
        // Every cell starts with one empty row, so rows is never empty after construction.
        rows.add(new HTMLRow());

        // Parse the width attribute, e.g. "50%" or "120"
        if(width != null) {
            width = width.trim();
            // matches() requires the whole string to fit, so a leading unit or sign such as "-5"
            // or "px5" leaves the width unset.
            Matcher m = WIDTH_PATTERN.matcher(width);
            if(m.matches()) {
                // number is percentage of the windowwidth
                if(width.endsWith("%")) {
                    widthIsPercent = true;
                }

                // number is proportional size
                if(width.endsWith("*")) {

                }

                // Group 1 is digits only, but a very long number overflows int and throws
                // NumberFormatException.
                widthNum = Integer.parseInt(m.group(1));
            }

        }

    }

    /**
     * Get the width of this cell
     * @param windowWidth
     * @return
     */
    public int getWidth(int windowWidth) {
        if(widthIsPercent) {
            // e.g. windowWidth 800 and "25%" gives 800 * 0.25 = 200.
            int w = (int)(windowWidth * ((double)widthNum / 100d));
            // Prefer the calculated width if it is larger than the
            // width from the HTML but still under a quarter of
            // the window width
            if(calculatedWidth > 0 && calculatedWidth > w && calculatedWidth < windowWidth / 4)
                return calculatedWidth;

            return w;
        }

        if(widthNum > 0) {
            int w = widthNum;
            // Prefer the calculated width if it is larger than the
            // width from the HTML but still under a quarter of
            // the window width
            if(calculatedWidth > 0 && calculatedWidth > w && calculatedWidth < windowWidth / 4)
                return calculatedWidth;

            return w;
        }

        // With no usable HTML width this is -1 until setCalculatedWidth is called.
        return calculatedWidth;
    }

    /**
     * Sets the table cell width size
     * @param w
     */
    public void setCalculatedWidth(int w) {
        calculatedWidth = w;
    }

    /**
     * Shows whether the width has been specified in the HTML
     * @return
     */
    public boolean isWidthSpecified() {
        // A "0%" width still counts as specified, while a plain "0" does not.
        return widthIsPercent || widthNum > 0;
    }
}
