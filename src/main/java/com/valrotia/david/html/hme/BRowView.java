package com.valrotia.david.html.hme;

import com.valrotia.david.html.HTMLRow;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.View;

import java.net.URL;
import java.util.List;

/**
 * Row view that keeps a shared background container's bounds in step with every move and resize.
 */
public class BRowView extends BView {

	/**
	 * Stays -1 until assigned. Neighbours are found by this index.
	 */
	public int rowIndex = -1;
    private BRowBGView bgView;
	/**
	 * Only the owner removes the shared background or hands it on.
	 */
	private boolean isBGTopOwner = false;
    
	public BRowView(BView parent, int x, int y, int w, int h, boolean visible) {
	    super(parent, x, y, w, h, visible);
	}
	
	public BRowView(BView parent, int x, int y, int w, int h) {
	    super(parent, x, y, w, h);
	}
	
	
	/**
     * @return the isBGTopOwner
     */
    public boolean isBGTopOwner() {
        return isBGTopOwner;
    }
    
    @Override
    public void setLocation(int x, int y) {
	    super.setLocation(x, y);
	    if ( bgView != null )
            bgView.updateHeight(null);
	}
	/**
	 * The sync resource is passed on so the background animates with the row.
	 */
	@Override
	public void setLocation(int x, int y, Resource syncResource) {
	    super.setLocation(x, y, syncResource);
	    if ( bgView != null )
            bgView.updateHeight(syncResource);
	}
    
    @Override
    public void setSize(int w, int h) {
        super.setSize(w, h);
        if ( bgView != null ) {
        	WebBrowserApp.debugOut("resized row to "+w+","+h);
            bgView.updateHeight(null);
        }
    }
    @Override
    public void setSize(int w, int h, Resource syncResource) {
        super.setSize(w, h, syncResource);
        if ( bgView != null ) {
        	WebBrowserApp.debugOut("resized row to "+w+","+h);
            bgView.updateHeight(syncResource);
        }
    }
    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        if ( bgView != null )
            bgView.updateHeight(null);
    }
    @Override
    public void setBounds(int x, int y, int w, int h, Resource syncResource) {
        super.setBounds(x, y, w, h, syncResource);
        if ( bgView != null )
            bgView.updateHeight(syncResource);
    }


    @Override
    public void remove() {
        // The row must leave the background's row list before it is removed.
        removeBG();
        super.remove();
    }
    @Override
    public void remove(Resource animation) {
        removeBG();
        super.remove(animation);
    }
    
    private void removeBG() {
        if ( bgView != null ) {
            // Every row leaves the list. Only the owner hands ownership on or removes the
            // background.
            BRowView newBGTopRow = bgView.removeRow(this);
            if ( isBGTopOwner() ) {  
                if ( newBGTopRow != null ) {
                    //hand ownership of the bg view to the new top row
                    newBGTopRow.isBGTopOwner = true;
                    if ( newBGTopRow.bgView != bgView )
                        //rows sharing a background should share the same bg view
                        WebBrowserApp.debugOut("!!! umm... bgView wasn't shared by two rows that should be sharing it!");
                }
                else
                    // there's no more need for this bgview cos there's no rows left to share it
                    bgView.remove();
            }
        }
    }

    /**
     * Order: share the previous row's background, else share the next row's and become owner, else
     * create one if it differs from the parent's.
     */
    public void setBG(List<HTMLRow> rows, int index, URL src) {
        HTMLRow row = rows.get(index);
        BRowView prevRowView = getRowView(rowIndex-1, getParent());
        if (prevRowView != null && prevRowView.bgView != null) {
            //previous row has a bg view - share it if the background is the same
            HTMLRow prevRow = rows.get(index-1);
            if (prevRow != null &&
                isEqual(prevRow.bg, row.bg) && isEqual(prevRow.bgcolor, row.bgcolor) ) {
                //just share, no need for a dedicated container
                bgView = prevRowView.bgView;
                bgView.addRow(this);
                return;
            }
        }
        
        BRowView nextRowView = getRowView(rowIndex+1, getParent());         
        if (nextRowView != null && nextRowView.bgView != null) {
            //next row has a bg view - share it if the background is the same
            HTMLRow nextRow = rows.get(index+1);
            if (nextRow != null && 
                isEqual(nextRow.bg, row.bg) && isEqual(nextRow.bgcolor, row.bgcolor) ) {
                //share, and take ownership since this row is above it
                bgView = nextRowView.bgView;
                bgView.addRow(this);
                isBGTopOwner = true;
                // This row sits above the next one, so ownership moves here.
                nextRowView.isBGTopOwner = false;
                return;
            }
        }
        
        //no bg view is needed if the bg is the same as the row parent's bg
        if ( !((BRowViewParent)getParent()).isBGSameAsRowParent(src, row.bgcolor, row.bg) ) {
            //init / set special BG
            bgView = new BRowBGView(((BRowViewParent)getParent()).getBGParent(), getX(), getY(), getWidth(), getHeight());
            bgView.addRow(this);
            isBGTopOwner = true;
            bgView.setBG(src, row.bg, row.bgcolor, row.bgrepeat, row.bgposition);
        }
        
        
    }
    /**
     * Null-safe equality where two nulls count as equal.
     */
    private boolean isEqual(Object a, Object b) {
    	if (a ==  null && b == null)
    		return true;
    	if (a != null && b != null && a.equals(b))
    		return true;
    	return false;
	}
	
	/**
	 * Linear scan of the parent's children. It returns the first BRowView with that index, or
	 * null.
	 */
	private BRowView getRowView(int rowIndex, View parent) {
        for (int i = 0 ; i < parent.getChildCount() ; i++) {
        	if (parent.getChild(i) instanceof BRowView) {
	            BRowView aboveStaleRow = (BRowView)parent.getChild(i);
	            if ( aboveStaleRow.rowIndex == rowIndex )
	                return aboveStaleRow;
        	}
        }
        return null;
    }

}
