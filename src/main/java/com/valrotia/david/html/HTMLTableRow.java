package com.valrotia.david.html;

import java.awt.Color;

/**
 * This class represents the HTML table row. It contains a
 * list of HTMLChunk objects after parsing the table contents.
 */
public class HTMLTableRow extends HTMLRow {

    public final String tableid;
    public boolean isWidthProcessed = false;
    public int height = -1;

    /**
     * Constructor
     * @param id table id
     */
    public HTMLTableRow(String id) {
        super();
        tableid = id;
    }

    /**
     * Returns the rightmost cell, skipping any non-cell chunks after it; null if the row has no
     * cell.
     */
    public HTMLTableCell getLastCell() {
        for(int i = getHTMLChunks().size() -1;i>=0;i--) {
            if(getHTMLChunks().get(i) instanceof HTMLTableCell)
                return (HTMLTableCell) getHTMLChunks().get(i);
        }

        return null;
    }

    /**
     * Add a cell
     * @param isHeader
     * @param rowSpan
     * @param colSpan
     * @param width
     * @param rowHeight
     * @param bgColor
     * @param bgPosition
     * @param bgRepeat
     * @param bgImageURL
     * @return the instance of the newly created cell
     */
    public HTMLTableCell addCell(boolean isHeader,int rowSpan,int colSpan, String width,
                    String rowHeight,Color bgColor, int bgPosition,int bgRepeat,String bgImageURL)
    {

        HTMLTableCell stc = new HTMLTableCell(isHeader,rowSpan,colSpan,width,bgColor,
                bgPosition,bgRepeat,bgImageURL);

        // The height is recorded before the cell is appended, and is recorded even if the cell is
        // unusable.
        addRowHeight(rowHeight);
        // Goes around add(), so this append is not done under the chunks lock.
        getHTMLChunks().add(stc);
        return stc;
    }

    /**
     * Parse the row height and add it to the row information.
     * We use the max height of a row segment.
     * @param rowHeight
     */
    public void addRowHeight(String rowHeight){
        if(rowHeight == null || rowHeight.trim().length() == 0)
            return;

        // A null result means the value could not be parsed and is ignored.
        Integer iHeight = HTMLParserCallback.getCSSLength(rowHeight.trim());
        if(iHeight == null)
            return;

        // Keeps the largest height seen across all cells; starts at -1 so any non-negative height
        // replaces it.
        if(iHeight.intValue() > height)
            height = iHeight.intValue();
    }
}
