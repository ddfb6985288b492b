package com.valrotia.david.tivo.gadgets;

import com.valrotia.david.tivo.widgets.ActionButton;
import com.valrotia.david.tivo.widgets.NumberEntry;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BHighlights;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BText;
import com.tivo.hme.bananas.BView;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Dialogue for choosing a color.
 * 
 */
public class ColorChooser extends BScreen {
	private static final String COLOR_NUM_CHANGE_ACTION = "ColorNumChange";
	private static final String CANCEL_ACTION = "Cancel";
	private static final String DONE_ACTION = "Done";

	/**
	 * Not a color - or means the default color.
	 */
	private Color color = null;

	private BText heading;

	private BView currentColor, colorGrid;

	private NumberEntry rColorNumber, gColorNumber, bColorNumber;

	ActionButton doneButton;

	/**
	 * Create the dialogue.
	 */
	public ColorChooser(BApplication app) {
		super(app);
		// Runs after field initializers have filled colors, which createColorGrid reads.
		initScreen();
	}

	/**
	 * Set up the dialogue.
	 */
	private void initScreen() {
		// Heading spans the width with a 64-pixel margin on each side.
		heading = new BText(getNormal(), 64, 48, getNormal().getWidth() - 128, 20);
		heading.setShadow(true);
		BText currentLabel = new BText(getNormal(), 64, heading.getY() + heading.getHeight(), 100, 20);
		currentLabel.setValue("Color:");
		BView lastItem = currentLabel;
		// Each row item is placed immediately right of lastItem, so inserting an item means
		// updating lastItem after it.
		currentColor = new BView(getNormal(), lastItem.getX() + lastItem.getWidth(), lastItem.getY(), 50, 20);
		lastItem = currentColor;
		BText rLabel = new BText(getNormal(), lastItem.getX() + lastItem.getWidth(), lastItem.getY(), 20, 40);
		rLabel.setValue("R:");
		lastItem = rLabel;
		rColorNumber = new NumberEntry(getNormal(), lastItem.getX() + lastItem.getWidth(), lastItem.getY(), 90, 40, true);
		// All three boxes share one action, so any edit rebuilds the color from all three values.
		rColorNumber.setAction(COLOR_NUM_CHANGE_ACTION);
		rColorNumber.setNumberType(1);
		addArrows(rColorNumber);
		lastItem = rColorNumber;
		BText gLabel = new BText(getNormal(), lastItem.getX() + lastItem.getWidth(), lastItem.getY(), 20, 40);
		gLabel.setValue("G:");
		lastItem = gLabel;
		gColorNumber = new NumberEntry(getNormal(), lastItem.getX() + lastItem.getWidth(), lastItem.getY(), 90, 40, true);
		gColorNumber.setAction(COLOR_NUM_CHANGE_ACTION);
		gColorNumber.setNumberType(1);
		addArrows(gColorNumber);
		lastItem = gColorNumber;
		BText bLabel = new BText(getNormal(), lastItem.getX() + lastItem.getWidth(), lastItem.getY(), 20, 40);
		bLabel.setValue("B:");
		lastItem = bLabel;
		bColorNumber = new NumberEntry(getNormal(), lastItem.getX() + lastItem.getWidth(), lastItem.getY(), 90, 40, true);
		bColorNumber.setAction(COLOR_NUM_CHANGE_ACTION);
		bColorNumber.setNumberType(1);
		addArrows(bColorNumber);
		// lastItem is still bLabel here, which has the same y and height as the number boxes, so
		// the grid starts just under that row.
		Rectangle gridBounds = createColorGrid(132, lastItem.getY() + lastItem.getHeight(), 50, 50);
		doneButton = new ActionButton(getNormal(), 32, (int) (gridBounds.getY() + gridBounds.getHeight()), 100, 40, DONE_ACTION);
		ActionButton firstButton = doneButton;
		firstButton.setBarAndArrows(Integer.MAX_VALUE, 0, DONE_ACTION, null, null, null, false);
		// The action name doubles as the button's visible label.
		firstButton.setResource(createText("default-20.font", Color.WHITE, DONE_ACTION));
		ActionButton secondButton = new ActionButton(getNormal(), 32, firstButton.getY() + firstButton.getHeight(), 100, 40, CANCEL_ACTION);
		secondButton.setBarAndArrows(Integer.MAX_VALUE, 0, CANCEL_ACTION, null, null, null, false);
		secondButton.setResource(createText("default-20.font", Color.WHITE, CANCEL_ACTION));
		// Focus starts on the red box.
		setFocusDefault(rColorNumber);
	}

	/**
	 * Add arrows to the number box.
	 * 
	 * @param view
	 *            the number box
	 */
	private void addArrows(BView view) {
		BHighlights h = view.getHighlights();
		h.setWhisperingArrow("left", 3 * 0x01000000, 1 * 0x01000000, "left");
		h.setWhisperingArrow("right", 5 * 0x01000000, 1 * 0x01000000, "right");
		h.setWhisperingArrow("up", 1 * 0x01000000, 3 * 0x01000000, "up");
		h.setWhisperingArrow("down", 1 * 0x01000000, 5 * 0x01000000, "down");
	}

	/**
	 * Create the color grid.
	 * 
	 * @param x
	 *            first column's x.
	 * @param y
	 *            first row's y.
	 * @param width
	 *            of the cells.
	 * @param height
	 *            of the cells.
	 * @return the bounds.
	 */
	private Rectangle createColorGrid(int x, int y, int width, int height) {
		// Each inner array of colors is one column of 5 shades, so the grid is 5 rows high.
		colorGrid = new BView(this, x, y, width * 9, height * 5);
		// colors is indexed [column][row], so the outer loop over rows uses the inner array
		// length.
		for (int row = 0; row < colors[0].length; row++) {
			for (int col = 0; col < colors.length; col++) {
				// Cells are drawn 10 pixels smaller than their spacing, leaving a gap; with 50x50
				// spacing each swatch is 40x40.
				new ColorView(colorGrid, col * width, row * height, width - 10, height - 10, colors[col][row]);
			}
		}
		return colorGrid.getBounds();
	}

	/**
	 * Array of colours to choose from.
	 */
	private Color[][] colors = new Color[][] {
			{ Color.BLACK, Color.DARK_GRAY, Color.GRAY, Color.LIGHT_GRAY, Color.WHITE },
			{ Color.RED.darker().darker(), Color.RED.darker(), Color.RED, brighter(Color.RED), muchBrighter(Color.RED) },
			{ Color.YELLOW.darker().darker(), Color.YELLOW.darker(), Color.YELLOW, brighter(Color.YELLOW), muchBrighter(Color.YELLOW) },
			{ Color.GREEN.darker().darker(), Color.GREEN.darker(), Color.GREEN, brighter(Color.GREEN), muchBrighter(Color.GREEN) },
			{ Color.CYAN.darker().darker(), Color.CYAN.darker(), Color.CYAN, brighter(Color.CYAN), muchBrighter(Color.CYAN) },
			{ Color.BLUE.darker().darker(), Color.BLUE.darker(), Color.BLUE, brighter(Color.BLUE), muchBrighter(Color.BLUE) },
			{ Color.MAGENTA.darker().darker(), Color.MAGENTA.darker(), Color.MAGENTA, brighter(Color.MAGENTA), muchBrighter(Color.MAGENTA) },
			{ Color.ORANGE.darker().darker(), Color.ORANGE.darker(), Color.ORANGE, brighter(Color.ORANGE), muchBrighter(Color.ORANGE) } };

	/**
	 * Represent a choosable color.
	 */
	private class ColorView extends BView {
		private final Color color;

		ColorView(BView parent, int x, int y, int width, int height, Color color) {
			super(parent, x, y, width, height);
			this.color = color;
			getHighlights().setWhisperingArrow("left", 3 * 0x01000000 - 10, 1 * 0x01000000, "left");
			getHighlights().setWhisperingArrow("right", 5 * 0x01000000 + 10, 1 * 0x01000000, "right");
			getHighlights().setWhisperingArrow("up", 1 * 0x01000000, 3 * 0x01000000 - 10, "up");
			getHighlights().setWhisperingArrow("down", 1 * 0x01000000, 5 * 0x01000000 + 10, "down");

			// Arrow hints are kept hidden on the swatches.
			getHighlights().setVisible("left", 0);
			getHighlights().setVisible("right", 0);
			getHighlights().setVisible("up", 0);
			getHighlights().setVisible("down", 0);
			setFocusable(true);
			setResource(color);
		}

		/**
		 * Select (code 6) stores this swatch's color and moves focus to Done, so one more Select
		 * confirms it.
		 */
		public boolean handleKeyPress(int code, long rawcode) {
			// Select key: take this color and move to the done button.
			if (code == KEY_SELECT) {
				((ColorChooser) getScreen()).setValue(color);
				((ColorChooser) getScreen()).doneButton.setFocus();
				return true;
			}
			return super.handleKeyPress(code, rawcode);
		}

		public Color getColor() {
			return color;
		}
	}

	/**
	 * Set the title.
	 * 
	 * @param title
	 *            the title.
	 */
	public void setTitle(String title) {
		heading.setValue(title);
	}

	/**
	 * Get a brighter color.
	 * 
	 * @param col
	 *            the initial color.
	 * @return the brighter color.
	 */
	private Color brighter(Color col) {
		// Adds 0x40 to each channel, capped at 0xff; for example RED (255,0,0) becomes
		// (255,64,64).
		return new Color(Math.min(col.getRed() + 0x40, 0xff), Math.min(col.getGreen() + 0x40, 0xff), Math.min(col.getBlue() + 0x40, 0xff));
	}

	/**
	 * Get a much brighter color.
	 * 
	 * @param col
	 *            the initial color.
	 * @return the brighter color.
	 */
	private Color muchBrighter(Color col) {
		// Two steps, so RED becomes (255,128,128).
		return brighter(brighter(col));
	}

	/**
	 * Get the chosen value
	 * 
	 * @return the color, or null if none.
	 */
	public Color getValue() {
		return color;
	}

	/**
	 * Set the chosen color.
	 * 
	 * @param value
	 *            the value.
	 */
	public void setValue(Color value) {
		// Null keeps the chosen color null (the default) while the display and boxes show black, 0
		// 0 0.
		if (value == null) {
			color = null;
			value = Color.black;
		} else {
			color = value;
		}
		currentColor.setResource(value);
		String redVal = String.valueOf(value.getRed());
		// A box is rewritten only when its text differs from the new value.
		if (!rColorNumber.getValue().equals(redVal)) {
			rColorNumber.setValue(redVal);
		}
		String greenVal = String.valueOf(value.getGreen());
		if (!gColorNumber.getValue().equals(greenVal)) {
			gColorNumber.setValue(greenVal);
		}
		String blueVal = String.valueOf(value.getBlue());
		if (!bColorNumber.getValue().equals(blueVal)) {
			bColorNumber.setValue(blueVal);
		}
	}

	/**
	 * Set the current value.
	 * 
	 * @param value
	 *            as a hex RGB string - like "ff00ff" for purple.
	 */
	public void setValue(String value) {
		if (value == null) {
			setValue((Color) null);
		} else {
			// Parsed as base 16, so "ff00ff" becomes 0xFF00FF; text that is not hex throws
			// NumberFormatException.
			setValue(new Color(Integer.parseInt(value, 16)));
		}
	}

	/**
	 * Get the chosen color.
	 * 
	 * @return an RGB string of the color, or null if none.
	 */
	public String getStringValue() {
		Color value = getValue();
		return value == null ? null : getStringValue(value);
	}

	/**
	 * Convert color to string.
	 * 
	 * @param color
	 *            the color.
	 * @return the string.
	 */
	public static String getStringValue(Color color) {
		// The mask drops the alpha byte, and the result is left-padded to six digits; blue
		// 0x0000ff gives "ff", padded to "0000ff".
		String hexString = Integer.toHexString(color.getRGB() & 0xffffff);
		String padding = "000000";
		if (hexString.length() < padding.length()) {
			padding = padding.substring(hexString.length());
		} else {
			padding = "";
		}
		return padding + hexString;
	}

	/**
	 * An action has happened.
	 * 
	 * @param view
	 *            the view.
	 * @param action
	 *            the action.
	 * 
	 * @return was this action handled?
	 */
	public boolean handleAction(BView view, Object action) {
		// Until all three boxes hold valid numbers, the previous color stays.
		if (action.equals(COLOR_NUM_CHANGE_ACTION)) {
			// A channel outside 0 to 255 makes the Color constructor throw
			// IllegalArgumentException. NumberFormatException is a subclass of that, so its catch
			// must stay first.
			try {
				int r = Integer.parseInt(rColorNumber.getValue());
				int g = Integer.parseInt(gColorNumber.getValue());
				int b = Integer.parseInt(bColorNumber.getValue());
				color = new Color(r, g, b);
				currentColor.setResource(color);
			} catch (NumberFormatException e) {
				// Not a valid entry - that is ok
			} catch (IllegalArgumentException e) {
				// Not a valid entry - that is ok
			}
			return true;
		} else if (action.equals(DONE_ACTION)) {
			// Choose this one...
			getBApp().pop(color);
			// Done returns the current color, which may be null for the default.
			return true;
		} else if (action.equals(CANCEL_ACTION)) {
			// No colour chosen
			color = null;
			// Cancel always returns null, whatever was chosen.
			getBApp().pop(null);
			return true;
		}
		if (super.handleAction(view, action)) {
			return true;
		}
		// Arrow actions nobody else handled are consumed here so they go no further.
		if (action.equals("left")) {
			return true;
		} else if (action.equals("right")) {
			return true;
		} else if (action.equals("up")) {
			return true;
		} else if (action.equals("down")) {
			return true;
		}
		return false;
	}

	/**
	 * Handle a keypress - on arrows send appropriate action
	 * 
	 * @param code
	 *            the key code.
	 * @param rawcode
	 *            the raw key.
	 * @return true if handled, otherwise false.
	 */
	public boolean handleKeyPress(int code, long rawcode) {
		if ((code == KEY_LEFT) || (code == KEY_RIGHT) || (code == KEY_UP) || (code == KEY_DOWN)) {
			// code - KEY_UP maps key codes 2 to 5 onto indexes 0 to 3, sent as an action from the
			// focused view.
			postEvent(new BEvent.Action(getFocus(), ARROW_NAMES[code - KEY_UP]));
			return true;
		}
		return super.handleKeyPress(code, rawcode);
	}
}
