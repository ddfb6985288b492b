/*
 * A list whose rows show each item's toString as white text in a settable font, over an optional
 * background resource. createRow builds each row from two full-size child views of the row parent,
 * the background first and the label second, so the label draws on top. When a select action is
 * set, SELECT posts it as an action event whose source is the focused row's view, and the key is
 * consumed. Otherwise keys go to BList.
 */
package com.valrotia.david.tivo.widgets;

import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BList;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.View;

import java.awt.Color;

public class GenericList extends BList{

	private Object selectAction = null;
	private Resource backgroundResource;
		
	public GenericList(BView parent, int x, int y, int width, int height,
			int rowHeight) {
		super(parent, x, y, width, height, rowHeight);
	}


	protected void createRow(BView parent, int index) { 		
		// Rows at or beyond the item count are left empty.
		if(size() > index) { 
			BView backgroundView = new BView(parent, 0, 0, parent.getWidth(), getRowHeight(), true); 
			BView labelView = new BView(parent, 0, 0, parent.getWidth(), getRowHeight(), true);  
			String label = get(index).toString(); 
			// With no background resource set, the background view stays blank.
			setSecondaryResource(backgroundView,getBackgroundResource());
			setViewResource(labelView,label); 
		} 
	} 

	public Resource getBackgroundResource()
	{
		return backgroundResource;
	}
	public void setBackgroundResource(Resource backgroundResource)
	{
		this.backgroundResource=backgroundResource;
	}
    private void setViewResource(View rowView, String labelText) { 
    	// The font is read each time a row is built, so setFont affects rows built after the call.
    	Resource label = createText(getFont(),Color.white,labelText);
        rowView.setResource(label, 1); 
    } 
	
    private String font = "default-36-bold.font";
    public String getFont()
    {
    	return font;
    }
    public void setFont(String font)
    {
    	this.font=font;
    }
    
    private void setSecondaryResource(View rowView, Resource background)
    {
    	if(background==null)
    	{
    		return;
    	}
    	rowView.setResource(background);
    }
    
	public boolean handleKeyPress(int code, long rawcode) { 
		if (code == KEY_SELECT) { 
    		Object action = getSelectAction();
			if(action!=null)
			{
				postEvent(new BEvent.Action(getRow(getFocus()),action));
				return true;
			}
		} 	
		return super.handleKeyPress(code, rawcode); 
	}


	public Object getSelectAction() {
		return selectAction;
	}

	
	public void setSelectAction(Object selectAction) {
		this.selectAction = selectAction;
	} 
	
}
