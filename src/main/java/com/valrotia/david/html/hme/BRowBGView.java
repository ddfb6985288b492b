package com.valrotia.david.html.hme;

import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;

import java.awt.Color;
import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Background container shared by adjacent rows with the same background. Its vertical span covers
 * all of them.
 */
public class BRowBGView extends BView {
    
    private ArrayList<BRowView> rows = new ArrayList<BRowView>();
    
    public BRowBGView(BView parent, int x, int y, int w, int h) {
        super(parent, x, y, w, h);
    }
    
    public void addRow(BRowView row) {
        rows.add(row);
        updateHeight(null);
    }
    
    // returns row that will take ownership of the bg, so the caller can remove it
    public BRowView removeRow(BRowView row) {
        BRowView retval = null;
        
        rows.remove(row);
        updateHeight(null);

        // check if a new owner has to be set for the bg
        if ( row.isBGTopOwner() && rows.size() > 0) {
            // the remaining row with the lowest index takes over
            retval = rows.get(0);
            Iterator<BRowView> it = rows.iterator();
            while ( it.hasNext() ) {
            	BRowView brv = it.next();
            	if  (brv.rowIndex < retval.rowIndex)
            		retval = brv;
            }
        }
        
        return retval;
    }
    
    // row has changed height or position, resize the bg container
    void updateHeight(Resource syncResource) {
        // With no rows left the bounds are left unchanged.
        if ( rows.size() > 0 ) {
            BRowView row = rows.get(0);
            Rectangle r = row.getBounds();
            for ( int i = 0 ; i < rows.size() ; i++ ) {
                row = rows.get(i);
                r = r.union(row.getBounds());
            }
            // x and width are kept, and y and height follow the rows. Example: rows at y=10,h=20
            // and y=30,h=15 give y=10, height 35.
            setBounds(getX(), r.y, getWidth(), r.height, syncResource);
        }
    }
    
    public void setBG(URL src, String imgSrc, Color color, int bgRepeat, int bgPosition) {
        if ( imgSrc != null ) {
            try {
                HTMLBreakdown.setupInlineBackground(this, src, imgSrc, bgPosition, bgRepeat);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if ( color != null ) {
            setResource(color);
        }
    }
    
    // get the resource flags that represent this position and repeat value
    static int getResourceFlags(String imgSrc, int bgRepeat, int bgPosition) {
        // Negative repeat defaults to 3 and negative position to 0. Repeat values 1, 2 and 3 all
        // set 0x1000, and 0 sets none.
        int flags = 0;
        // no repeat value given defaults to 3
        if  ( bgRepeat < 0 )
            bgRepeat = 3;
        // no position given defaults to 0
        if  ( bgPosition < 0 ) {
            bgPosition = 0;
        }
        if  ( bgRepeat > -1 && bgRepeat != 0 ) {
            // repeated
            if  ( bgRepeat == 3 || bgRepeat == 1 )
                flags |= 0x1000;
            if  ( bgRepeat == 2 )
                flags |= 0x1000;
        }
        // position is encoded as x * 1000 + y, in percent
        if  ( bgPosition > -1 ) {
            // Example: 50100 gives x=50, y=100, so the flags are 2|0x40 = 0x42. Other percentages
            // add no flag on that axis.
            int bgX = bgPosition / 1000;
            int bgY = bgPosition - bgX * 1000;
            //x 
            if  ( bgX == 50 ) {
                flags |= 2;
            }
            else if ( bgX == 0 ) {
                flags |= 1;
            }
            else if ( bgX == 100 ) {
                flags |= 4;
            }
            //y 
            if  ( bgY == 50 ) {
                flags |= 0x20;
            }
            else if ( bgY == 0 ) {
                flags |= 0x10;
            }
            else if ( bgY == 100 ) {
                flags |= 0x40;
            }
        }
        WebBrowserApp.debugOut("set row bg view with flags "+Integer.toHexString(flags)+" from "+bgRepeat+" and "+bgPosition+" for "+imgSrc);
        return flags;
    }
    
}
