package com.valrotia.david.tivo.gadgets;

import com.valrotia.david.tivo.widgets.NumberEntry;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BText;
import com.tivo.hme.bananas.BView;

/**
 * Popup from which to get a number (digits from the remote's number keys, RECORD for the decimal
 * point, REVERSE to delete, CLEAR to empty). Left or select returns the value by popping the current
 * bscreen with a {@link Return} object whose toString() is the number; an empty entry returns "".
 * A value that is not a number of the type set bonks and stays.
 */
public class NumberGetterScreen extends BScreen {

	private static final int TITLE_HEIGHT = 40;
	private NumberEntry entry;
	private BText title;
	/**
	 * Starts as a decimal entry; setNumberType changes both this check and the entry.
	 */
	private int numberType = NumberEntry.TYPE_FLOAT;

	/**
	 * Return Object of the number entered.
	 */
	public class Return {
		private final String returnString;

		public Return(String returnString) {
			this.returnString = returnString;
		}

		@Override
		public String toString() {
			return returnString;
		}
	};

	/**
	 * Build up the number entry to get a number from the user.
	 */
	public NumberGetterScreen(BApplication app) {
		super(app);
		BView main = getNormal();
		main.setVisible(true);

		title = new BText(main, 64, 48, main.getWidth() - (128), TITLE_HEIGHT);
		title.setShadow(true);

		entry = new NumberEntry(main, 64, 238, main.getWidth() - (128) - 100, 40, true);
		setFocusDefault(entry);
		entry.setFocus();
	}

	/**
	 * @param numberType
	 *            0 for a decimal number, 1 for a whole number
	 */
	public void setNumberType(int numberType) {
		this.numberType = numberType;
		entry.setNumberType(numberType);
	}

	/**
	 * @param arg
	 *            String[], the first is the title, the second is the value to start with
	 * @param up
	 *            true when coming back to this screen
	 */
	public boolean handleEnter(Object arg, boolean up) {
		// Title and start value are applied only on a fresh entry; coming back leaves them as they
		// were.
		if (!up) {
			if (arg != null) {
				// arg must be a String[]; a one-element array sets only the title and keeps the
				// entry's value.
				String[] args = (String[]) arg;
				if (args.length > 0) {
					title.setValue(args[0]);
				}
				if (args.length > 1) {
					entry.setValue(args[1]);
				}
			}
			setFocus(entry);
			return true;
		}
		return super.handleEnter(arg, up);
	}

	/**
	 * Left or select ends the entry.
	 */
	public boolean handleKeyPress(int code, long rawcode) {
		if (code == KEY_LEFT || code == KEY_SELECT) {
			returnNumber();
			return true;
		}
		return super.handleKeyPress(code, rawcode);
	}

	private void returnNumber() {
		String value = entry.getValue();
		// An empty value skips the check, because parsing "" would fail, so "" can be returned.
		if (value.length() > 0) {
			try {
				if (numberType == NumberEntry.TYPE_INTEGER) {
					// Parsed only as a check; the typed string is what is returned, so "1.50"
					// comes back as "1.50", not "1.5".
					Integer.parseInt(value);
				} else {
					Float.parseFloat(value);
				}
			} catch (NumberFormatException e) {
				play("bonk.snd");
				return;
			}
		}
		getBApp().pop(new Return(value));
	}
}
