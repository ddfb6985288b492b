package com.valrotia.david.tivo;

import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.sdk.HmeEvent;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Map;

/**
  * This is a simple app that shows another app passed through inside a screen.
  */
public class PassThroughApp
       extends V49BApplication
{
	/**
	 * Routing name under which this application is reached.
	 */
	public static String URI="passthrough";  // this is the "entry-point" of the app


	private String	  arg;


	/**
	  * Remember the value of the "arg" configuration setting so that we can load it.
	  *
	  * @param context the application context.
	  */
	protected void initBeforeResolutionSet(IContext context) {
		super.initBeforeResolutionSet(context);
		// Read before the first screen is built, because showFirstPage passes this value to the
		// screen; it may be null when no "arg" attribute was supplied.
		arg = context.getConnectionAttribute("arg");
	}

	/**
	  * Show the first page.
	  */
	protected void showFirstPage() {
		// The map is null here, so startApp receives only the arg value.
		push(new PassThroughScreen(this, arg, null), 0);
	}

	/**
	  * Handle all HME events sent to this application.
	  *
	  * @param event The incoming event.
	  * @return true if the event was handled, false otherwise.
	  */
	public boolean handleEvent(HmeEvent event) {
		switch (event.getOpCode()) {
			// application info
			case 2:
			{
				System.out.println("* * * APP: "+event);
				HmeEvent.ApplicationInfo ai = (HmeEvent.ApplicationInfo)event;

				// Only application-info events carrying an "active" entry are forwarded; any value
				// other than "true" counts as inactive.
				if (ai.getMap().get("active") != null) {
					// The current screen is assumed to be a PassThroughScreen; another screen type
					// on top would raise a ClassCastException.
					if (getCurrentScreen() != null) {
						((PassThroughScreen)getCurrentScreen()).handleActivation("true".equals(ai.getMap().get("active")));
					}
					break;
				}
				break;
			}
		}

		// The event is always passed on after inspection, so the base class still sees every
		// event.
		return super.handleEvent(event);
	}


	/**
	  * The screen manager for the passthrough app.
	  */
	public static class PassThroughScreen
		   extends BScreen
	{
		private BView	  text;
		private String	  arg;
		private Map	  map;

		private AppPassThroughView appView;


		public PassThroughScreen(BApplication app, String arg, Map map) {
			super(app);
			this.arg = arg;
			this.map = map;
		}

		public boolean handleEnter(Object o, boolean isReturn) {
			V49BApplication app = (V49BApplication)getBApp();

			//
			// This part of the screen will only be loaded once. Subsequent transitions into this screen
			// will use the already loaded resources.
			if (!isReturn) {
				// Views are created only on the first entry; a return reuses the same text and
				// appView fields.
				text = new BView(getAbove(), app.getSafeActionHorizontal(), app.getSafeActionVertical(), getWidth() - 2*app.getSafeActionHorizontal(), 50);
				text.setResource(createText("default-20.font", Color.yellow, "Press SELECT then passthrough appears here."));

				appView = new AppPassThroughView(getNormal(), 0, 0, getWidth(), getHeight());
				// Key code 28 is registered as an override so this screen's handleKeyPress still
				// receives it while the embedded app has focus.
				ArrayList overides = new ArrayList();
				overides.add(Integer.valueOf(28));
				appView.setKeyPressOverrides(overides, this);
				setFocusDefault(appView);

			}
			super.handleEnter(o, isReturn);


			return true;
		}

		/**
		  * Intercept select button.
		  */
		public boolean handleKeyPress(int code, long rawcode) {
			// Select starts the embedded app only once; later select presses fall through to the
			// base handling.
			if (code == KEY_SELECT && appView.isStarted() == false) {
				text.setResource(createText("default-20.font", Color.yellow, "Passthrough appears here."));
				appView.startApp(arg, map);
				return true;
			}
			else if(code == KEY_CLEAR)
			{
				// Clear deactivates the whole application, not just the embedded view.
				getBApp().setActive(false);
				return true;
			}
			return super.handleKeyPress(code, rawcode);
		}

		public boolean handleEvent(HmeEvent event) {
			switch (event.getOpCode()) {
				// key event
				case 4:
					// Key events are echoed only once the embedded view has a resource, and
					// overridden keys are left for handleKeyPress.
					if (appView.getResource() != null) {
						HmeEvent.Key key = (HmeEvent.Key)event;
						if (!appView.isOverriddenKey(key.getCode(), key.getRawCode())) {
							// The old text resource is removed first so repeated key presses do
							// not pile up resources.
							if(text.getResource() != null) {
								text.getResource().remove();
							}
							text.setResource(createText("default-20.font", Color.yellow, key.toString()));
							return true;
						}
					}
					break;
			}

			return super.handleEvent(event);
		}

		public void handleActivation(boolean b) {
			if(b == false ) {
				System.out.println("**INACTIVE");
			}
			else {
				System.out.println("**ACTIVE**");
			}
		}
	}


	/**
	  * This is the app factory that is used to instantiate new instances of the application.
	  */
	public static class PassThroughAppFactory
		   extends V49BApplicationFactory
	{
	}
}
