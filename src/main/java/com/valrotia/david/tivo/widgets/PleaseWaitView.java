/*
 * A wait indicator sized to its parent that shows a shared image and takes itself away once the
 * application changes screens. The constructor loads the image, then registers a client on one
 * static ticker. That client checks the current screen every 250 ms and, when it differs from the
 * screen current at construction, removes the view with an animation resource and stops
 * rescheduling. The image source is a class-wide setting read and written under the class lock.
 */
package com.valrotia.david.tivo.widgets;

import com.valrotia.david.tivo.Utility;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.util.Ticker;

import java.util.Date;

/**
 * Wait indicator
 * 
 */
public class PleaseWaitView extends BView {
	public PleaseWaitView(BView parent)
	{
		this(parent,true);
	}
	/**
	 * @param parent Parent BView object
	 * @param visible show on construction?
	 */
	public PleaseWaitView(BView parent, boolean visible) {
		super(parent, parent.getX(), parent.getY(), parent.getWidth(), parent
				.getHeight(), visible);
		init();
		startTicker();
		flush();
	}

	public static final String DEFAULT_RESOURCE = "com/valrotia/david/tivo/widgets/pleaseWait.png";
	private static String	resourceString	= DEFAULT_RESOURCE;
	private Resource		resource;
	private static String	lastResourceString;
	private static Ticker	ticker;
	/**
	 * Set before the ticker-driven removal so that removeTicker leaves the client alone while its
	 * own tick is running.
	 */
	private boolean			removingSelf	= false;
	private PleaseWaitTickerClient pleaseWaitTickerClient;

	private class PleaseWaitTickerClient implements Ticker.Client 
	{
		private final PleaseWaitView	view;
		private BScreen					startScreen;

		public PleaseWaitTickerClient(PleaseWaitView view) {
			this.view = view;
			// Captured once, so the view must be built while its own screen is current.
			startScreen = view.getBApp().getCurrentScreen();
		}

		public long tick(long tm, Object arg) {
			if (view.getBApp().getCurrentScreen() == startScreen) {
				// Returning a time 250 ms ahead has the ticker call again then; the 0 below is
				// returned instead of a next time.
				return tm + 250;
			}
			view.internalRemove();
			PleaseWaitView.this.flush();
			return 0;
		}
	}

	private void startTicker() {
		pleaseWaitTickerClient = new PleaseWaitTickerClient(this);
		getWaitTicker().add(pleaseWaitTickerClient,
				new Date().getTime() + 250, null);
	}

	/**
	 * Created on first use and shared by every PleaseWaitView in the process.
	 */
	static Ticker getWaitTicker() {
		if (ticker == null) {
			ticker = new Ticker(PleaseWaitView.class.getName() + "-Ticker",
					Thread.NORM_PRIORITY);
		}
		return ticker;
	}

	private void init() {
		Resource img = getWaitResource();
		setResource(img, 34);
	}

	private Resource getWaitResource() {
		synchronized (PleaseWaitView.class) {
			// A loaded resource is kept when no source was recorded before or the source is
			// unchanged; otherwise it is removed and loaded again.
			if ((resource != null)) {
				if (resourceString != null
						&& (lastResourceString == null || resourceString
								.equals(lastResourceString))) {
					return resource;
				}
				if (resource != null) {
					resource.remove();
					resource = null;
				}
			}

			if (resourceString == null) {
				lastResourceString = null;
				return null;
			}

			// http sources are streamed only when Utility accepts the URL and reports an image
			// content type. A rejected URL leaves resource null but still records the source
			// string.
			if (resourceString.startsWith("http:")) {
				if (Utility.validUrl(resourceString)) {
					String contentType = Utility
							.getImageContentType(resourceString);
					if (contentType == null) {
						return null;
					}
					resource = getApp().createStream(resourceString,
							contentType, true);
				}
			} else {
				resource = getResource(resourceString);
			}

			lastResourceString = resourceString;
		}
		return resource;
	}


	/**
	 * Sets the Please Wait graphic. If null, will stop showing any graphic
	 * whatsoever.
	 * 
	 * @param resourceString
	 *            the Please Wait graphic. If null, will stop showing any graphic
	 *            whatsoever.
	 */
	public static void setWaitImage(String resourceString) {
		synchronized (PleaseWaitView.class) {
			PleaseWaitView.resourceString = resourceString;
		}
	}

	/**
	 * Returns the Please Wait graphic to use for all PleaseWaitView objects.
	 * 
	 * @return the Please Wait graphic.
	 */
	public static String getWaitImage() {
		synchronized (PleaseWaitView.class) {
			return resourceString;
		}
	}

	void internalRemove() {
		removingSelf = true;
		remove(getResource("*500"));
	}
	public void remove()
	{
		removeTicker();
		super.remove();
	}
	public void remove(Resource animation)
	{
		removeTicker();
		super.remove(animation);
	}
	private void removeTicker() {
		// An explicit remove unregisters the client and clears the field, so a second remove does
		// nothing.
		if(!removingSelf && pleaseWaitTickerClient!=null)
		{
			getWaitTicker().remove(pleaseWaitTickerClient,null);
			pleaseWaitTickerClient = null;
		}
	}
}
