package com.valrotia.david.tivo.multitasker;

/**
 * 
 * Implemenations of this interface return images
 * to display on the TiVo
 * 
 * a BackgroundImage implementation may cause other implementations of this
 * interface to be examined and may be serially chained.
 * 
 * setBackgroundImage()
 * returns: execute the first BackgroundImage that returns a BackgroundImage instance 
 * from getNextImage()
 * 
 * addBackgroundImage()
 * returns: executes the set of all BackgroundImages in random order, until one returns
 * a BackgroundImage instance from getNextImage()
 * 
 * In this way, "redirect", and "unwrap" logic can be put here.  
 * 
 * We assume that these implementations are normally running OUTSIDE of the TiVo and make an end around
 * logic to push images to the driver rather than pull images as this driver model would
 * have the viewer render each image before the clock could see the image.
 */
public interface BackgroundImage {

	/**
	 * @param app this App instance that this BackgroundImage object will be used with
	 */
	public void init(MultiTaskerApplication app);

	/**
	 * @return a URI that is rendered to the TiVo and is preferable in such a way that the 
	 * MultITaskerviewer object does not block.
	 */
	public String getNextImage();
}
