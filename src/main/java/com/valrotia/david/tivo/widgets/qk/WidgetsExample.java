package com.valrotia.david.tivo.widgets.qk;

import com.valrotia.david.tivo.widgets.Choice;
import com.valrotia.david.tivo.widgets.SpinChoice;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.interfaces.IContext;

import java.util.Arrays;
import java.util.Vector;

/**
 * Example of the widgets no application uses: a QuickKeyboard (record steps through its five
 * keyboard handlers), and below it a Choice and a SpinChoice that change with left/right. Up and
 * down move the focus between them.
 */
public class WidgetsExample extends BApplication {

	public void init(IContext context) throws Exception {
		super.init(context);
		BScreen screen = new BScreen(this);

		// Pixel bounds keep the widgets apart: the keyboard spans y 24 to 324, the choice starts
		// at 340 and the spin choice at 400.
		QuickKeyboard keyboard = new QuickKeyboard(QuickKeyboard.KEYBOARD_QUADRANTS,
				screen.getNormal(), 32, 24, 576, 300);
		keyboard.setFocusable(true);

		Choice choice = new Choice(screen.getNormal(), 270, 340, 300, 30, true);
		choice.setFocusable(true);
		choice.setChoices(new Vector(Arrays.asList("Red", "Green", "Blue")));
		choice.setSelectedIndex(0);

		SpinChoice spin = new SpinChoice(screen.getNormal(), 288, 400, 64, 40, true);
		spin.setFocusable(true);
		spin.setChoices(Arrays.asList("1", "2", "3", "4", "5", "6"));

		push(screen, 0);
		// Focus starts on the keyboard, so number keys reach it before either choice.
		setFocus(keyboard);
	}
}
