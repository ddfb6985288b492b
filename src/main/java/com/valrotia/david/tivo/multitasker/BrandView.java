/*
 * Shows a brand view in the lower-right corner of its parent and refreshes it on a timer. Each
 * nextBrand asks the Brand for a view under this one and crossfades from the old view when a
 * different one comes back. It then registers a new callback with the Brand.time animation, so the
 * cycle runs until the application closes.
 */
package com.valrotia.david.tivo.multitasker;

import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;

public class BrandView extends BView {
	private Brand source;
	private BView brandParent;
	

	private class BrandCallback implements MultiTaskerApplication.ICallback {

		private final BrandView view;

		public BrandCallback(BrandView view) {
			this.view = view;
		}

		@Override
		public boolean call() {
			view.nextBrand();
			return true;
		}

	};

	private BView prevBrand = null;
    private Resource crossfade;
    private Resource timeAnim;
	/**
	 * Brand.transparency, Brand.transitionTime and Brand.time are read without defaults here, and
	 * the first refresh runs from the constructor.
	 */
	BrandView(BView parent, Brand source) {
		super(parent,getBrandLeft((MultiTaskerApplication) parent.getApp(), parent),getBrandTop((MultiTaskerApplication) parent.getApp(), parent),getBrandWidth((MultiTaskerApplication) parent.getApp()),getBrandHeight((MultiTaskerApplication) parent.getApp()));
		this.source = source;
		brandParent = this;
		
		MultiTaskerApplication mapp = (MultiTaskerApplication) getBApp();
		
		float transparency = mapp
				.getFloatOption("Brand.transparency");
		brandParent.setTransparency(transparency);		
		
		crossfade = getApp().createAnimation(mapp.getIntegerOption("Brand.transitionTime"));
		int brandTime = mapp.getIntegerOption("Brand.time");
		
		timeAnim = mapp.createAnimation(brandTime);
		
			nextBrand();
		
	}
	
	void nextBrand() {
		if (!getApp().isApplicationClosing()) {
			BView nextBrand = source.getUpdatedBrand(brandParent);
			// A new view starts fully transparent and fades in while the old one fades out and
			// hides over Brand.transitionTime; the same view is simply made opaque and visible.
			if (prevBrand != nextBrand) {
				if (prevBrand != null) {
					prevBrand.setTransparency(1f, crossfade);
					prevBrand.setVisible(false,crossfade);
				}
				if (nextBrand != null) {
					nextBrand.setVisible(true);
					nextBrand.setTransparency(1f);
					nextBrand.setTransparency(0f,crossfade);
				}
			} else {
				if (nextBrand != null) {
					nextBrand.setTransparency(0f);
					nextBrand.setVisible(true);
				}
			}
			prevBrand = nextBrand;

			MultiTaskerApplication mapp = (MultiTaskerApplication) getBApp();
			
			mapp.addCallback(new BrandCallback(this), timeAnim);

		}
	}

	/**
	 * Example with a 480-high parent and the default height 75: 480-24-75 = 381. When the brand is
	 * translucent and the ticker tape is on and translucent, the top moves up by
	 * TickerTape.height.
	 */
	private static int getBrandTop(MultiTaskerApplication application, BView parent) {
		 int top = parent.getHeight()-24-getBrandHeight(application);  
	     if (   application.getFloatOption("Brand.transparency",new Float(0.0)).floatValue() != 0.0f) {
	    	 if (application.getBooleanOption("TickerTape.on",Boolean.TRUE) &&
	        		application.getFloatOption("TickerTape.transparency", new Float(0.0)).floatValue() != 0.0f) {
	    		 top -= application.getIntegerOption("TickerTape.height");
	    	 }
	     }
	     return top;
	}
	
	
	private static int getBrandHeight(MultiTaskerApplication application) {
		 return application.getIntegerOption("Brand.height",new Integer(75));  
	}

	private static int getBrandWidth(MultiTaskerApplication application) {
		 return application.getIntegerOption("Brand.width",new Integer(75));  
	}
	
	/**
	 * Example: a 640-wide parent with the default width 75 gives 640-32-75 = 533.
	 */
	private static int getBrandLeft(MultiTaskerApplication application, BView parent) {
		 return parent.getWidth()-32-getBrandWidth(application); 
	}

}
