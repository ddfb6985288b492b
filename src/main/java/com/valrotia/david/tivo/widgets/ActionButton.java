/*
 * A button that turns a SELECT press into an action event. When an action object has been set,
 * SELECT posts a BEvent.Action from this button carrying that object, and the key is consumed.
 * Other keys, and SELECT while the action is null, go to BButton's usual handling.
 */
package com.valrotia.david.tivo.widgets;

import com.tivo.hme.bananas.BButton;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BView;

public class ActionButton extends BButton{

	private Object action_select;

	public ActionButton(BView parent, int x, int y, int width, int height,
			boolean visible, Object action_select) {
		super(parent, x, y, width, height, visible);
		setAction(action_select);
	}

	
	public ActionButton(BView parent, int x, int y, int width, int height, Object action_select) {
		super(parent, x, y, width, height);
		setAction(action_select);
	}

	
	public void setAction(Object action_select) {
		this.action_select = action_select;
	}

	
	public boolean handleKeyPress(int code, long rawcode)
	{
		if(action_select!=null && code==KEY_SELECT)
		{
			BEvent.Action actionEvent = new BEvent.Action(this,action_select);
			postEvent(actionEvent);
			return true;
		}

		return super.handleKeyPress(code,rawcode);
	}
}
