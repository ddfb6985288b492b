/*
 * Returns one fixed playlist URL on every call and needs no setup.
 */
package com.valrotia.david.tivo.multitasker.plugins;

import com.valrotia.david.tivo.multitasker.Audio;
import com.valrotia.david.tivo.multitasker.MultiTaskerApplication;

public class NPRAudio implements Audio
{

	public void init(MultiTaskerApplication app)
	{
		// nothing to do
	}

	public String getNextAudioStream()
	{
		return "http://www.shoutcast.com/sbin/shoutcast-playlist.pls?rn=5560&file=filename.pls";
	}

}
