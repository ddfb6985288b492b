/*
 * Builds the podcast address for the current hour's newscast from the clock in the
 * America/New_York zone, in the form shown in the class comment. It keeps no state, and init does
 * nothing.
 */
package com.valrotia.david.tivo.multitasker.plugins;

import com.valrotia.david.tivo.multitasker.Audio;
import com.valrotia.david.tivo.multitasker.MultiTaskerApplication;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Implementation to get CNN hourly news casts.  Builds the url for the current hour:
 * http://podcasts.cnn.net/cnn/services/podcasting/newscast/audio/yyyy/mm/dd/CNN-News-mm-dd-yy-hAM.mp3
 *
 */
public class CNNHourlyAudio implements Audio {
    
	/* (non-Javadoc)
	 * @see com.valrotia.david.tivo.multitasker.Audio#getNextAudioStream()
	 */
	public String getNextAudioStream() {
		Calendar nowCNNTimezone = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
		int m = nowCNNTimezone.get(Calendar.MONTH) + 1;
		int y = nowCNNTimezone.get(Calendar.YEAR);
		int d = nowCNNTimezone.get(Calendar.DATE);
		// HOUR runs from 0 to 11, so 0 becomes 12, giving "12AM" and "12PM".
		int h = nowCNNTimezone.get(Calendar.HOUR);
		if (h == 0)
			h = 12;
		int ap = nowCNNTimezone.get(Calendar.AM_PM);
		String amPm = (ap == Calendar.AM ? "AM" : "PM");
		// Prefixes a zero and trims to two characters: 7 gives "07", and 12 gives "012", which
		// becomes "12".
		String month = "0" + m;
		while (month.length() > 2) {
			month = month.substring(1);
		}
		String day = "0" + d;
		while (day.length() > 2) {
			day = day.substring(1);
		}
		String year = String.valueOf(y);
		// Keeps the year minus its first two characters, for the short year in the file name.
		String shortYear = year.substring(2);
		String ymd = year + "/" + month + "/" + day;
		String mdy = month + "-" + day + "-" + shortYear;
		String hourEST = h + amPm;
	    return "http://podcasts.cnn.net/cnn/services/podcasting/newscast/audio/" + ymd + "/CNN-News-" + mdy + "-" + hourEST + ".mp3";
	}

    /* (non-Javadoc)
     * @see com.valrotia.david.tivo.multitasker.MultiTaskerComponent#init(com.valrotia.david.tivo.multitasker.MultiTaskerApplication)
     */
    public void init(MultiTaskerApplication app) {
    }
}
