package com.valrotia.david.tivo.multitasker;

/**
 * 
 * Implemenations of this interface return a URI for a stream source to provide
 * audio data for the TiVo.
 * 
 */
public interface Audio {

	/**
	 * @param app this App instance that this Audio object will be used with
	 */
	public void init(MultiTaskerApplication app);

	/**
	 * @return a URI that is a stream source
	 */
	public String getNextAudioStream();
}
