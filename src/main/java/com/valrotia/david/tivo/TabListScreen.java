/*
 * Bananas screen subclass that adds nothing, passing its application and optional resolution
 * straight to the BScreen constructors.
 */
package com.valrotia.david.tivo;

import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.sdk.Resolution;

public class TabListScreen
	   extends BScreen
{

	public TabListScreen(BApplication app) {
		super(app);
	}

	public TabListScreen(BApplication app, Resolution res) {
		super(app, res);
	}
}
