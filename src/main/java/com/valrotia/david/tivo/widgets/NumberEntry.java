/*
 * A focusable field for entering a number with the remote. Digit keys append, CLEAR empties the
 * field, REVERSE deletes the last character, and RECORD adds a decimal point. Each edit goes
 * through addLetter, deleteLetter or clear, which change the value string and call update. update
 * redraws and posts the action string as an event if one is set. setValue only redraws and posts
 * nothing.
 */
package com.valrotia.david.tivo.widgets;

import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BHighlights;
import com.tivo.hme.bananas.BView;

import java.awt.Color;

public class NumberEntry extends BView {

	public static final int TYPE_FLOAT=0;
	public static final int TYPE_INTEGER=1;
	private int type=-1;


	public NumberEntry(BView parent, int x, int y, int width, int height,
			boolean visible) {
		super(parent, x, y, width, height, visible);
		BHighlights h = getHighlights();		
		h.setBar(0,width);
		h.setVisible("bar",1);
		setFocusable(true);
	}

	public void setNumberType(int numberType)
	{
		this.type=numberType;
	}

	private String value="";

	private String action;

	/**
	 * This limit counts every character, decimal point included; addLetter ignores input once the
	 * value is this long.
	 */
	private int maxLength=5;
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	public int getMaxLength() {
		return maxLength;
	}
	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		if(value==null)
		{
			value="";
		}
		this.value = value;
		
		updateDisplay();
	}

	public void setAction(String action) {
		this.action = action;
	}

	public boolean handleKeyPress(int code, long rawcode)
	{
		switch(code)
		{
		// number keys 0-9
		case KEY_NUM0:
		case KEY_NUM1:
		case KEY_NUM2:
		case KEY_NUM3:
		case KEY_NUM4:
		case KEY_NUM5:
		case KEY_NUM6:
		case KEY_NUM7:
		case KEY_NUM8:
		case KEY_NUM9:
			// The number keys map in order to digits, so KEY_NUM3 gives '3'.
			char newChar = (char) (code - KEY_NUM0 + '0');
			addLetter(newChar);
			play("right.snd");
			return true;
		case KEY_CLEAR: 
			clear();
			play("slowdown1.snd");
			return true;
		// KEY_RECORD adds a decimal point (at most one) unless the type is integer; the type defaults to -1, which
		// counts as not integer.
		case KEY_RECORD: 
			if(type!=TYPE_INTEGER)
			{
				if(value.indexOf('.')<0)
				{
					addLetter('.');
					play("right.snd");
				}
				return true;
			}
			// integer entry: falls through to delete
		case KEY_REVERSE:
			deleteLetter();
			play("deselect.snd");
			return true;
		}
		return super.handleKeyPress(code,rawcode);
	}
	private void deleteLetter() {
		if(value.length()<=0)
		{
			return;
		}
		value = value.substring(0,value.length()-1);
		update();
	}
	private void clear() {
		value="";		
		update();
	}
	private void update() {
		updateDisplay();
		if(action!=null)
		{
			postEvent(new BEvent.Action(this,action));
		}
	}
	private void updateDisplay() {
		String cursor = "|";
		// A trailing "|" cursor is drawn only while this view holds the application's focus at the
		// moment of drawing.
		if(getApp().getFocus() != this)
		{
			cursor = "";
		}
		setResource(createText("default-24-bold.font",Color.white,getValue()+cursor));
	}
	private void addLetter(char c) {
		// The length check uses the value before leading zeros are stripped.
		if(value.length()>=maxLength)
		{
			return;
		}
		// Leading zeros are dropped before appending. For example, "0" followed by 5 gives "5",
		// and "0" followed by '.' gives ".".
		while(value.startsWith("0"))
		{
			value=value.substring(1);
		}
		value=value+c;
		update();
	}
}
