package com.valrotia.david.tivo.gadgets;

import com.valrotia.david.tivo.widgets.typo.TyPo;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BText;
import com.tivo.hme.bananas.BView;

/**
 * Popup from which to get a String value (using a Keyboard). Will return the value by popping the current bscreen
 * returning a {@link Return} object (that can be cast to {@link Object} and
 * then {@link String}.toString())
 *
 */
public class StringGetterScreen extends BScreen {

	private static final int TITLE_HEIGHT = 40;
	private TyPo keyboard;
	private String value;
	private BText title;

	/**
	 * Return Object from a Keyboard (when the {@link #returnString()} is called
	 * by left).
	 */
	public class Return {
		private final String returnString;

		/**
		 * Sets the returnString
		 * 
		 * @param returnString
		 */
		public Return(String returnString) {
			this.returnString = returnString;
		}

		
		
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return returnString;
		}
	};

	/**
	 * Build up Keyboard to get a string from the user.
	 */
	public StringGetterScreen(BApplication app) {
		this(null, app);
	}

	/**
	 * Build up Keyboard to get a string from the user.
	 * 
	 * @param keyboardClass
	 *            unused
	 * @param app
	 */
	public StringGetterScreen(String keyboardClass, BApplication app) {
		super(app);
		BView main = getNormal();
		main.setVisible(true);

		// The title and keyboard both inset 64 pixels on each side, hence the 128 subtracted from
		// the width.
		title = new BText(main, 64, 48, main.getWidth() - (128), TITLE_HEIGHT);

		title.setShadow(true);

		keyboard = new TyPo(main, 64, 238, main.getWidth() - (128) - 100,20,true);
		keyboard.setActivateOnFocus(true);
		keyboard.setBarAndArrows("left", null, false);
		keyboard.setExitOptions(2, 0, false, false,
				false, false);

		keyboard.setActions("left", "left");
		keyboard.setFocusable(true);
		setFocusDefault(keyboard);
		keyboard.setFocus();
	}

	/**
	 * Sets up the Keyboard again,
	 * 
	 * @param arg
	 *            String[], the first is the title for the keyboard, the second is the value to put in the keyboard
	 * @param up
	 *            true when coming back to this screen
	 */
	public boolean handleEnter(Object arg, boolean up) {

		// Only a fresh entry reads arg. When this screen is returned to (up is true), the existing
		// title and value stay and the call goes to super.
		if (!up) {
			
			if(arg!=null) {
				// The caller must pass a String array; any other non-null type throws
				// ClassCastException. An empty array leaves both the title and the value as they
				// were.
				String[] args = (String[]) arg;
				if (args.length > 0) {
					setTitle(args[0]);
				}
				if (args.length > 1) {
					setValue(args[1]);
				}
			}

			keyboard.setFocus();
			setFocus(keyboard);
			return true;
		}

		return super.handleEnter(arg, up);
	}

	/**
	 * Set keyboard's associated sting
	 * 
	 * @param value
	 */
	public void setTitle(String value) {
		this.title.setValue(value);
	}

	/**
	 * Set the keyboard's string
	 * 
	 * @param value
	 *            new kb string
	 */

	public void setValue(String value) {
		this.value = value;
		keyboard.setValue(value);
	}

	/**
	 * Get the string from the keyboard
	 * 
	 * @return name from the keyboard
	 */
	public String getValue() {
		// The cached field is refreshed from the keyboard on every read, so it never lags behind
		// what the user typed.
		value = keyboard.getValue();
		return value;
	}

	/**
	 * On any key press. if left then return
	 */
	public boolean handleAction(BView view, Object action) {
		
		// The keyboard was given "left" as its action name, so this branch is where editing
		// finishes. A null action would throw here before reaching super.
		if (action.toString().equals("left")) {

			returnString();
			return true;

		}

		return super.handleAction(view, action);
	}

	
	/**
	 * When the keyboard holds a value, the screen is popped with a Return wrapping it; otherwise
	 * null is popped, so the caller must check for null before calling toString on the result.
	 */
	private void returnString(){
		if (getValue() != null) {
			getBApp().pop(new Return(getValue()));
		} else {
			getBApp().pop(null);
		}
	}

}
