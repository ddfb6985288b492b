package com.valrotia.david.html.hme;

/**	
  *	<B>VideoBackgroundScreen</B> is a screen that can show and
  * dispose a video background.
  */

interface VideoBackgroundScreen {
	/**
	 * Implementers start their video background here; disposeBackground releases it.
	 */
	void showBackground();
	void disposeBackground();
}
