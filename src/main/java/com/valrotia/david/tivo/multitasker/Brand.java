/*
 * Plugin that is given the application once, then returns its current brand view under a parent.
 */
package com.valrotia.david.tivo.multitasker;

import com.tivo.hme.bananas.BView;

public interface Brand {

	public void init(MultiTaskerApplication application);
	public BView getUpdatedBrand(BView parent);
	
}
