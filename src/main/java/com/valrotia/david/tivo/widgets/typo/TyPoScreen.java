package com.valrotia.david.tivo.widgets.typo;

import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;

/**
 * A simple screen to show a TyPo widget
 *
 */
public class TyPoScreen extends BScreen {

	private TyPo typo;

	/** Constructor taking the application to run on */
	public TyPoScreen(BApplication app) {
		this(app, -1);
	}

	/** Constructor taking the application to run on and the HME protocol version */
	public TyPoScreen(BApplication app, int protocolVersion) {
		super(app);

		// 4% of screen height create a small view for content
		int width = 20;
		// One twenty fifth of the screen height, about 4 percent.
		int height = getHeight() / 25;

		// make a TYPO view in middle of screen
		BView hmeScreen = getNormal();
		int x = getSafeTitleHorizontal();
		int y = hmeScreen.getHeight() / 2 - height / 2;
		// Width is the safe title area minus 100 pixels, five times the width value of 20.
		typo = new TyPo(hmeScreen, x, y, hmeScreen.getWidth() - 2 * getSafeTitleHorizontal() - width * 5, height, true, protocolVersion);
		typo.setActivateOnFocus(true);
		// These exit options are passed through unchanged to TyPo.
		typo.setExitOptions(TyPo.EXIT_CANCEL, TyPo.EXIT_FINISHED, false, false, false, false);

		setFocusDefault(typo);
	}

	/** Get the underlying TyPo - to set options */
	public TyPo getTyPo() {
		return typo;
	}

	/** Dispose of the overlay background */
	private void disposeBackground() {
		// Only acts when a background resource exists, so calling it twice is harmless.
		if (getBelow().getResource() != null) {
			getBelow().getResource().remove();
			getBelow().clearResource();
			flush();
		}
	}

	/** Supported data types (String) or null */
	public boolean handleEnter(Object data, boolean isReturn) {
		super.handleEnter(data, isReturn);

		// put cursor into TYPO
		typo.activateNow();

		// show initial value
		if (data != null)
			typo.setValue(data.toString());

		return true;
	}

	/** Clear the background */
	public boolean handleExit() {
		disposeBackground();
		return super.handleExit();
	}

	/** Handle both cancel and finish - need to pop */
	public boolean handleAction(BView view, Object action) {
		// Only actions the base screen did not handle are checked; cancel and finish from the TyPo
		// both pop this screen and hand the action back.
		if (!super.handleAction(view, action)) {
			if (action != null && (action.equals(typo.getCancelAction()) || action.equals(typo.getFinishedAction()))) {
				getBApp().pop(action);
				return true;
			}
		}

		return false;
	}

}
