/*
 * Draws a form text field as a themed two-part box with a lazily created text label, and edits the
 * text of the bound form element from remote and keyboard keys. The key handlers turn each key
 * into a character or an edit. addText, backspaceText and clearText write the element's value
 * attribute or contents, and each then redraws the label through updateText. The activated flag
 * links the handlers: a focus event clears it, editing keys set it, and backspace deletes only
 * while it is set. setAction must be given an HTMLFormInput or HTMLFormTextarea before typing
 * changes anything.
 */
package com.valrotia.david.html.hme;

import com.valrotia.david.html.HTMLFormField;
import com.valrotia.david.html.HTMLFormInput;
import com.valrotia.david.html.HTMLFormTextarea;
import com.valrotia.david.tivo.V49IHmeProtocol;
import com.valrotia.david.tivo.widgets.typo.TyPo;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;

import java.awt.Color;

public class FormInput extends BView
{
	private Object form;
	private String name;
	/**
	 * Bound form element. Editing acts only when it is an HTMLFormInput or HTMLFormTextarea, and a
	 * disabled HTMLFormField sends every key press straight to the superclass.
	 */
	private Object action;
	private BView label;
	/**
	 * True once an editing key has been pressed since the last focus event; backspace and REVERSE
	 * delete only while this is true.
	 */
	private boolean activated = false;

	/**
	 * The view size is the content size plus the theme's input offsets, computed by the static
	 * helpers because super must run first; with lx 200 and a width offset of 20 the view is 220
	 * wide.
	 */
	public FormInput(Object form, String name, BView parent, int x, int y, int lx, int ly)
	{
		super(parent, x, y, getWidth(lx, ((WebBrowserApp) parent.getBApp()).getTheme()), getHeight(ly,
			((WebBrowserApp) parent.getBApp()).getTheme()));
		this.name = name;
		init(form);
	}

	public static int getHeight(int ly, WebBrowserTheme theme)
	{
		return ly + theme.getFormOffsets(WebBrowserTheme.FORM.INPUT)[1];
	}

	public static int getWidth(int lx, WebBrowserTheme theme)
	{
		return lx + theme.getFormOffsets(WebBrowserTheme.FORM.INPUT)[0];
	}

	/**
	 * Draws the text passed as color with no password masking, using white when c is null.
	 */
	void updateTextarea(String color, Color c, String font)
	{
		createLabel();

		if (c == null)
			c = Color.white;

		if (label.getResource() != null)
			label.getResource().remove();

		// left, top, wrapped text
		label.setResource(label.createText(font, c, color), 273);
	}

	/**
	 * Builds the label only once, inset by the theme's label offsets, so every later update reuses
	 * the same child view.
	 */
	private void createLabel()
	{

		if (label == null)
		{
			int[] labelOffsets = ((WebBrowserApp) getBApp()).getTheme().getFormLabelOffsets(WebBrowserTheme.FORM.INPUT);

			label = new BView(this, labelOffsets[0], labelOffsets[1], getWidth() + labelOffsets[2], getHeight()
				+ labelOffsets[3]);
		}

	}

	/**
	 * Redraws the label from the text passed as color. Outside the password case, text with more
	 * characters than one twelfth of the view width takes the other alignment flag, so a 240-wide
	 * field switches at 21 characters.
	 */
	void updateText(String type, String color, Color c, String font)
	{

		createLabel();

		if (c == null)
			c = Color.white;

		if (label.getResource() != null)
			label.getResource().remove();

		// Password values never show their length: any non-empty value is drawn as the same five
		// asterisks, and null or empty is drawn blank.
		if (type != null && type.equals("password"))
			label.setResource(label.createText(font, c, (color == null || color.length() == 0) ? "" : "*****"));
		else
			// text too long for the field is aligned right so its end stays visible
			label.setResource(label.createText(font, c, color),
				color.length() > (getWidth() / 12) ? 36 : 33);
	}

	private void init(Object form)
	{
		this.form = form;

		Object r = ((WebBrowserApp) getBApp()).getTheme().getFormResource(WebBrowserTheme.FORM.INPUT);

		// The theme resource is split over two halves; on an odd width the right half gets the
		// extra pixel, so 221 gives 110 and 111.
		BView left = new BView(this, 0, 0, getWidth() / 2, getHeight());
		BView right = new BView(this, getWidth() / 2, 0, getWidth() - getWidth() / 2, getHeight());
		left.setResource(r, 8225);
		right.setResource(r, 8228);

		setFocusable(true);
		int[] offsets = ((WebBrowserApp) getBApp()).getTheme().getFormOffsets(WebBrowserTheme.FORM.INPUT);
		// arrow positions are anchor-encoded values shifted by the theme offsets
		getHighlights().setWhisperingArrow("right", 83886080 + offsets[2], 16777216, "right");
		getHighlights().setWhisperingArrow("left", 50331648 + offsets[3], 16777216, "left");
		getHighlights().setWhisperingArrow("up", 16777216, 50331648 + offsets[4], "up");
		getHighlights().setWhisperingArrow("down", 16777216, 83886080 + offsets[5], "down");

		getHighlights().setVisible("right", 2);
		getHighlights().setVisible("left", 2);
		getHighlights().setVisible("up", 2);
		getHighlights().setVisible("down", 2);
	}

	public Object getForm()
	{
		return form;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public boolean handleEvent(HmeEvent e)
	{
		// A focus event resets editing, so after moving onto the field the first backspace or
		// REVERSE goes to the superclass instead of deleting.
		if (e instanceof BEvent.Focus)
			activated = false;

		return super.handleEvent(e);
	}

	@Override
	public boolean handleKeyRepeat(int code, long rawcode)
	{

		// Held printable keys repeat as typed characters; the code is turned back into a character
		// by subtracting the protocol's ASCII offset.
		if (code >= V49IHmeProtocol.KEY_OPT_ASCII_START && code <= V49IHmeProtocol.KEY_OPT_ASCII_END)
		{
			typed(String.valueOf((char) (code - V49IHmeProtocol.KEY_OPT_ASCII_OFFSET)));
			return true;
		}

		switch (code)
		{
		case KEY_REVERSE:
		case V49IHmeProtocol.KEY_OPT_BACKSPACE:// handle BACKSPACE
			// Holding backspace or REVERSE reruns the press handling, so one character is deleted
			// per repeat while activated.
			return handleKeyPress(code, rawcode);
		// Code 0 carries a keyboard key in rawcode. It is decoded only when the app reports no
		// slide remote; otherwise it falls through to the superclass.
		case 0:
			if (!((WebBrowserApp) getBApp()).isSlideRemoteSupported())
				return handleKeyboard(rawcode);
		}
		return super.handleKeyRepeat(code, rawcode);
	}

	private boolean handleKeyboard(long rawcode)
	{
		// A null result from TyPo stays null, and typed reports that as not handled.
		String key = TyPo.getKeyboardString(rawcode);
		return typed(key == null ? null : key.toLowerCase());
	}

	/**
	 * Returns true only when addText appended the string, but it marks the field activated even
	 * when there was no element to append to.
	 */
	private boolean typed(String type)
	{

		if (type != null)
		{
			activated = true;

			String updated = addText(type);

			if (updated != null)
			{
				play("updown.snd");
				return true;
			}
		}

		return false;

	}

	@Override
	public boolean handleKeyPress(int code, long rawcode)
	{

		// A disabled field ignores all editing and lets the superclass handle the key.
		if (action != null && ((HTMLFormField) action).disabled)
			return super.handleKeyPress(code, rawcode);

		if (code >= V49IHmeProtocol.KEY_OPT_ASCII_START && code <= V49IHmeProtocol.KEY_OPT_ASCII_END)
		{
			if (typed(String.valueOf((char) (code - V49IHmeProtocol.KEY_OPT_ASCII_OFFSET))))
				return true;
			else
			{
				// Typed characters are always consumed; the bonk sound signals that nothing was
				// appended.
				play("bonk.snd");
				return true;
			}
		}

		switch (code)
		{
		case KEY_SELECT:
			activated = true;
			// SELECT posts an Action that carries the object given to setAction, for a parent to
			// handle.
			postEvent(new BEvent.Action(this, getAction()));
			return true;
		case KEY_REVERSE:
		case V49IHmeProtocol.KEY_OPT_BACKSPACE:// handle BACKSPACE
			// Before any edit since focus, the key breaks out to the superclass. After an edit it
			// is consumed even when the text is already empty, and only a real deletion plays a
			// sound.
			if (activated)
			{

				String updated = backspaceText();

				if (updated != null)
				{
					play("deselect.snd");
					return true;
				}

				return true;
			}
			break;
		case KEY_FORWARD:
			activated = true;
			// updated is declared in this case and reused by the later cases, because a switch
			// body is one scope.
			String updated = addText(" ");
			if (updated != null)
			{
				play("updown.snd");
				return true;
			}
			return false;

		case KEY_REPLAY:
			activated = true;
			{
				updated = addText(",");
				if (updated != null)
				{
					play("updown.snd");
					return true;
				}
				return false;
			}

		case KEY_ADVANCE:
			activated = true;
			updated = addText("-");
			if (updated != null)
			{
				play("updown.snd");
				return true;
			}
			return false;

		case KEY_RECORD:
			activated = true;
			updated = addText(".");
			if (updated != null)
			{
				play("updown.snd");
				return true;
			}
			return false;
		case KEY_CLEAR:// clear text
			activated = true;
			// clearText returns an empty string, not null, for a bound element, so the sound plays
			// even when the field was already empty.
			updated = clearText();
			if (updated != null)
			{
				play("thumbsdown.snd");
				return true;
			}
			return false;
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
			activated = true;
			// The digit is the key's distance from KEY_NUM0, so a code three above KEY_NUM0
			// appends '3'.
			updated = addText(String.valueOf((char) ('0' + (code - KEY_NUM0))));
			if (updated != null)
			{
				play("updown.snd");
				return true;
			}
			return false;

		}
		return super.handleKeyPress(code, rawcode);
	}

	@Override
	public boolean handleKeyRelease(int code, long rawcode)
	{
		switch (code)
		{

		case 0:
			// Key releases matter only for keyboard input; every other release is reported as
			// unhandled.
			if (!((WebBrowserApp) getBApp()).isSlideRemoteSupported())
				return handleKeyboard(rawcode);
		}
		return false;
	}

	/**
	 * Appends to the value attribute of an input or to the contents of a textarea, treating null
	 * as empty, then redraws the label and returns the new text. Any other element gives null.
	 */
	private String addText(String add)
	{

		if (action instanceof HTMLFormInput)
		{
			HTMLFormInput a = (HTMLFormInput) action;
			String text = a.getAttribute("value");
			if (text == null)
				text = "";
			text += add;
			a.putAttribute("value", text);
			updateText(a.type, text, a.color, ((WebBrowserApp) getBApp()).getFontString(a, getFontScale()));
			return text;
		}
		else if (action instanceof HTMLFormTextarea)
		{
			HTMLFormTextarea a = (HTMLFormTextarea) action;
			String text = a.contents;
			if (text == null)
				text = "";
			text += add;
			a.contents = text;
			updateText(a.type, text, a.color, ((WebBrowserApp) getBApp()).getFontString(a, getFontScale()));
			return text;
		}
		return null;
	}

	/**
	 * Drops the last character. Returns null when there is no text or no suitable element, which
	 * callers take to mean nothing was deleted.
	 */
	private String backspaceText()
	{
		if (action instanceof HTMLFormInput)
		{
			HTMLFormInput a = (HTMLFormInput) action;
			String text = a.getAttribute("value");
			if (text != null && text.length() > 0)
			{
				text = text.substring(0, text.length() - 1);
				a.putAttribute("value", text);
				updateText(a.type, text, a.color, ((WebBrowserApp) getBApp()).getFontString(a, getFontScale()));
				return text;
			}
			return null;
		}
		else if (action instanceof HTMLFormTextarea)
		{
			HTMLFormTextarea a = (HTMLFormTextarea) action;
			String text = a.contents;
			if (text != null && text.length() > 0)
			{
				text = text.substring(0, text.length() - 1);
				a.contents = text;
				updateText(a.type, text, a.color, ((WebBrowserApp) getBApp()).getFontString(a, getFontScale()));
				return text;
			}
			return null;
		}
		return null;
	}

	private String clearText()
	{
		if (action instanceof HTMLFormInput)
		{
			HTMLFormInput a = (HTMLFormInput) action;
			String text = "";
			a.putAttribute("value", text);
			updateText(a.type, text, a.color, ((WebBrowserApp) getBApp()).getFontString(a, getFontScale()));
			return text;
		}
		else if (action instanceof HTMLFormTextarea)
		{
			HTMLFormTextarea a = (HTMLFormTextarea) action;
			String text = "";

			a.contents = text;
			updateText(a.type, text, a.color, ((WebBrowserApp) getBApp()).getFontString(a, getFontScale()));
			return text;
		}
		return null;
	}

	private float getFontScale()
	{
		return ((WebBrowserApp) getBApp()).getFontScale();
	}

	private Object getAction()
	{
		return action;
	}

	public void setAction(Object action)
	{
		this.action = action;
	}

}
