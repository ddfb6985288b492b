/*
 * Supplies a fixed mix of feed URLs and a CNNHourlyAudio source to AudioCollectionAudio through
 * getFeeds.
 */
package com.valrotia.david.tivo.multitasker.plugins;

import com.valrotia.david.tivo.multitasker.Audio;

public class HourlyNewsAudio extends AudioCollectionAudio implements Audio
{
	private Object[] hourlyNewsFeeds = {
		"http://www.npr.org/rss/podcast.php?id=500005",
		new CNNHourlyAudio(),
		"http://msnbcpod.rd.llnwd.net/e1/audio/podcast/vh.mp3"};
	
	protected Object[] getFeeds() {
		return hourlyNewsFeeds;
	}

}
