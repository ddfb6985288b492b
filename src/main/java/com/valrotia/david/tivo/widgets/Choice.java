/*
 * Shows the selected entry of a choice list as white bold text and lets LEFT and RIGHT step
 * through the list. The selection is an index into the list. setSelectedIndex, setValue and the
 * key handler change it and redraw through updateDisplay, and only key moves also post the action
 * string. setChoices only resizes the view; it neither redraws nor resets the index.
 */
package com.valrotia.david.tivo.widgets;

import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BHighlights;
import com.tivo.hme.bananas.BView;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class Choice extends BView
{
	private int initialWidth;

	public Choice(BView parent, int x, int y, int maxWidth, int height,
			boolean visible) {
		super(parent, x, y, maxWidth, height, visible);
		initialWidth=maxWidth;
		BHighlights h = getHighlights();		
		h.setBarAndArrows(0, 0, this, this, true);
		h.setVisible("bar", 1);
	}

	/**
	 * -1 means no selection; getValue then returns null and the shown text is empty.
	 */
	private int selectedIndex=-1;
	
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		updateDisplay();
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	private String action=null;
	
	public Object getValue() {
		int index = getSelectedIndex();
		if(index>=0 && index<choices.size())
		{
			return choices.get(index);
		}
		else
		{
			return null;
		}		
	}

	public void setValue(Object value) {
		// A value not found in the current list is appended to that list and then selected.
		this.selectedIndex = choices.indexOf(value);
		if(selectedIndex==-1)
		{
			choices.add(value);
			this.selectedIndex = choices.indexOf(value);
		}
		updateDisplay();
	}

	private List choices = new Vector();
	public void setChoices(List choices)
	{
		this.choices = choices;
		updateWidth();
	}	
	private void updateWidth() {
		int textWidth = getTextWidth();
		int width = initialWidth;
		// Uses the smaller of maxWidth and the text estimate, and an empty list estimates 0 and
		// keeps maxWidth. For example, a longest entry of 6 characters estimates 120, so a
		// maxWidth of 200 shrinks to 120.
		if(textWidth!=0)
		{
			width=Math.min(width, textWidth);
		}
		setSize(width, getHeight());
	}
	
	private int getTextWidth() {
		int maxsize=0;
		for (Iterator iter = choices.iterator(); iter.hasNext();) {
			// Every choice must be a String here, or the cast throws.
			String element = (String) iter.next();
			maxsize=Math.max(maxsize,element.length());
		}
		return maxsize*20;
	}


	public List getChoices() {
		return choices;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public boolean handleKeyPress(int code, long rawcode)
	{
		switch(code)
		{
		case KEY_LEFT:
			// Steps stop at either end instead of wrapping, and the key is consumed even when
			// nothing moves.
			if(selectedIndex>0)
			{
				selectedIndex--;
				update();
			}
			return true;
		case KEY_RIGHT:
			if(selectedIndex<choices.size()-1)
			{
				selectedIndex++;
				update();
			}
			return true;
		default:return super.handleKeyPress(code,rawcode);
		}
	}
	private void update() {
		updateDisplay();
		if(action!=null)
		{
			postEvent(new BEvent.Action(this,action));
		}
	}

	private void updateDisplay() {
		String displayValue;
		if(getValue()==null)
		{
			displayValue="";
		}
		else
		{
			displayValue = getValue().toString();
		}
		setResource(createText("default-24-bold.font",Color.white,displayValue));
	}
}
