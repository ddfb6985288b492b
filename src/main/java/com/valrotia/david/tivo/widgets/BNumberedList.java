package com.valrotia.david.tivo.widgets;

import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BList;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.View;

import java.awt.Color;

/**
 * Display list with row number for jump capabilities
 * Similar to BList but adds jump-to capabilities
 *
 */
public class BNumberedList extends BList {

	/** Action posted once the user has entered a new position for the focused row */
	public static final String ACTION_LIST_ORDER_CHANGE = "listOrderChange";

	/** The selection is in number mode when true */
	private boolean enteringNumber = false;
	/** The number being entered, null if not active */
	private String number = null;
	/** The overlay number view */
	private BView numberView = null;

	/** Position offset. The numbers will be offset from that value - value where you do not want numbering */
	private int positionOffset;

	/**
	 * The list starts with offset 0, so every row is numbered until setPositionOffset is called.
	 */
	public BNumberedList(BView parent, int x, int y, int width, int height, int rowHeight) {
		super(parent, x, y, width, height, rowHeight);
	}

	@Override
	public boolean handleFocus(boolean direction, BView from, BView to) {
		// losing focus without a source view: refresh the rows
		if (direction == false && from == null) {
			refresh();
			return true;
		}

		return super.handleFocus(direction, from, to);
	}

	public void setPositionOffset(int positionOffset) {
        this.positionOffset = positionOffset;
    }
    public int getPositionOffset() {
        return positionOffset;
    }

	/** {@inheritDoc} */
	protected void createRow(BView row, int index) {
	    // Rows before the offset get no number view; row index equal to the offset shows 1, e.g.
	    // offset 2 makes index 5 show 4.
	    if (index >= positionOffset) {
    		BView rowNumber = createRowNumberView(row);
    
    		// display index on row
    		setRowNumber(rowNumber, String.valueOf(index -positionOffset + 1), false);
    		// Half transparent so the static row number stays fainter than the overlay shown while
    		// typing.
    		rowNumber.setTransparency(.5f);
	    }
	}

	/** {@inheritDoc} */
	public boolean handleEvent(HmeEvent event) {
		// Key handling reads and changes the entry state, so it runs under the list lock like the
		// base class.
		synchronized (lock) {

			if (enteringNumber) {

				if (event.getOpCode() == 4) {
					HmeEvent.Key key = (HmeEvent.Key) event;
					if (key.getAction() == 1) {
						switch (key.getCode()) {
						// key that deletes the last entered digit
						case KEY_REVERSE:
							// play sound if backspace failed (i.e., no more digits to delete)
							if (!numberBackspace())
								getBApp().play("bonk.snd");
							return true;

						// keys that confirm the entered number
						case KEY_SELECT:
						// All three of these codes confirm the number, post the order change
						// action and leave entry mode.
						case KEY_FORWARD:
						case KEY_ENTER:
							getBApp().play("select.snd");
							numberEntered();
							return true;

						// digit keys 0-9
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
							if (!numberEnter(key.getCode() - KEY_NUM0))
								getBApp().play("bonk.snd");
							else
								getBApp().play("updown.snd");
							return true;

						default:
							// Any other key ends entry mode first, so enteringNumber is always
							// false afterwards and the key falls through to the base list.
							numberCancel();
							if (enteringNumber)
								return true;
							break;
						}
					}
				}

			} else if (event.getOpCode() == 4) {
				HmeEvent.Key key = (HmeEvent.Key) event;
				if (key.getAction() == 1) {
					switch (key.getCode()) {
					// digit keys 0-9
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
						if (!numberEnter(key.getCode() - KEY_NUM0))
							getBApp().play("bonk.snd");
						else
							getBApp().play("updown.snd");
						// numberEnter always sets entry mode, so a digit key is consumed here and
						// never reaches the base list.
						if (enteringNumber)
							return true;
						break;
					default:
						break;
					}
				}
			}

			return super.handleEvent(event);
		}
	}

	/** Triggered once the user has finished entering a number */
	private void numberEntered() {
		// notify listeners, then reset state
		postEvent(new BEvent.Action(this, ACTION_LIST_ORDER_CHANGE));
		// Order matters: the event goes out before the number is cleared, so a listener can still
		// read getRequestedPosition.
		numberCancel();
	}

	/**
	 * @return the last position that was requested. This is a number.
	 *         Note: This may not be a real row position (e.g. 100 vs list with 10 rows). Only use this as interim position after receiving the event
	 */
	public int getRequestedPosition() {
		// Gives -1 when no number is pending, which includes any time after numberEntered has
		// reset the state.
		if (number == null)
			return -1;

		try {
			return Integer.parseInt(number);
		} catch (Exception e) {
			return -1;
		}
	}

	
	private void showEnteredNumber() {
		showNumber(number, true);
	}

	/** Display the given number and optionally add a vertical bar */
	private void showNumber(String txt, boolean addBar) {
		// A null text removes the overlay, its text child and that child's resource.
		if (txt == null) {

			// remove old number view
			if (numberView != null) {

				View number = numberView.getChild(0);
				if (number != null && number.getResource() != null)
					number.getResource().remove();
				if (number != null)
					number.remove();

				numberView.remove();
				numberView = null;
			}

		} else {

			// if focused row exists then make a number overlay view if needed
			if (numberView == null && getFocus() >= 0) {
				BView row;

				// The focused index may not have a row view yet; then no overlay is shown.
				try {
					row = getRow(getFocus());
				} catch  (ArrayIndexOutOfBoundsException e) {
					return;
				}
				
				if (row == null)
					return;

				numberView = createRowNumberView(row);
				numberView.setTransparency(1.0f);
				// Fades the overlay fully in, animated over the named resource.
				numberView.setTransparency(0, getResource("*100"));
			}

			// set number
			if (numberView != null)
				setRowNumber(numberView, txt, addBar);
		}
	}

	/** Set the row number into view provided and include a vertical bar if needed */
	private void setRowNumber(BView numberView, String nrToDisplay, boolean addBar) {
		// create number
		View number = numberView.getChild(0);
		// The old text resource is freed before a new one is made, so repeated updates do not pile
		// up resources.
		if (number.getResource() != null)
			number.getResource().remove();

		String textStyle = "default-" + getFontSizeForView(numberView.getHeight()) + "-italic.font";
		Color color = Color.white;
		String text = nrToDisplay;

		if (addBar) {
			// Typed numbers show a trailing bar as a cursor, with leading spaces, in a non italic
			// font.
			text = "  " + nrToDisplay + "|";
			textStyle = "default-" + getFontSizeForView(numberView.getHeight()) + ".font";
		}

		number.setResource(number.createText(textStyle, color, text));
	}
	
	private int getFontSizeForView(int viewHeight) {
		// Font size follows view height with a floor of 4, e.g. height 30 gives 23, height 9 gives
		// 4.
		int fontSize = viewHeight - 7;
		if (fontSize < 4)
			fontSize = 4;
		return fontSize;
	}

	/** override to reset the number */
	public void setFocus(int index, boolean animate) {
		// The overlay is removed and rebuilt so it always sits on the newly focused row.
		super.setFocus(index, animate);

		showNumber(null, false);

		// show number of selected row (but don't show cursor)
		if (index >= positionOffset)
		    showNumber(String.valueOf(index - positionOffset + 1), false);
	}

	/** Create row number view */
	private BView createRowNumberView(BView row) {
		// Leaves one pixel above and below the number inside the row.
		int rowHeight = row.getHeight() - 2;
		// Wide enough for about three characters, matching the three digit input limit.
		int width = getFontSizeForView(rowHeight) * 3;
		BView numberView = new BView(row, row.getWidth() - width, 1, width, rowHeight);

		// look up skin resources, falling back to the keyboard focus only if the first lookup fails
		Object data = null;
		try {
			data = getBApp().getSkin().get("numbered-list-field").getResource();
		} catch (Exception e) {
			try {
				data = getBApp().getSkin().get("keyboard-focus").getResource();
			} catch (Exception e1) {
				data = null;
			}
		}

		// if no resource was found we provide the bananas data field image as default
		if (data == null)
			data = "com/tivo/hme/bananas/keyboard-datafield.png";

		// now make the number view (8226: resource layout flags)
		numberView.setResource(data, 8226);
		// Child zero of this view is the text holder that setRowNumber expects to find.
		new BView(numberView, 0, 0, width, numberView.getHeight());

		return numberView;
	}

	/** Cancel number, return to normal operation */
	private void numberCancel() {
		// The overlay is only cleared when entry was active; with number now null the show call
		// removes it.
		boolean show = enteringNumber;

		enteringNumber = false;
		number = null;

		if (show)
			showEnteredNumber();
	}

	/** Backspace number, return true if there is still a number else also cancels the number view */
	private boolean numberBackspace() {
		// Returns false with nothing to delete so the caller can play the error sound.
		if (number == null || number.length() == 0)
			return false;

		// backspace the number (could go to 0 length)
		number = number.substring(0, number.length() - 1);

		// cancel if last character deleted
		if (number.length() == 0)
			numberCancel();
		else
			showEnteredNumber();

		return true;
	}

	/** Enter the next digit in the number and modify the number view. Returns true if next character is ok else false if not allowed */
	private boolean numberEnter(int digit) {
		// no more than 3 digits
		if (number != null && number.length() >= 3)
			return false;

		// switch to number entry mode
		enteringNumber = true;

		// update text
		if (number == null)
			number = String.valueOf(digit);
		else
			number += String.valueOf(digit);

		showEnteredNumber();

		return true;
	}

}
