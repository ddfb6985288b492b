/*
 * Shows air-quality map images for regions laid out on a grid, with a date that can step backwards
 * without limit and forwards up to one forecast day. The application object holds the grid
 * position and two calendars, and works out the image URL from them. The nested screen draws the
 * remote-key hints, date title and image, and maps arrow keys to grid moves and reverse and
 * forward to date changes. The region position is saved as persistent "row|col" data and restored
 * when the screen is first entered.
 */
package com.valrotia.david.tivo.aqi;

import com.valrotia.david.tivo.RemotePicker;
import com.valrotia.david.tivo.TiVoRemoteInfo;
import com.valrotia.david.tivo.V49BApplication;
import com.valrotia.david.tivo.V49BApplicationFactory;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;

import java.awt.Color;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AirQuality extends V49BApplication {
	/**
	 * Rows and columns form a rough map. Null cells have no region, and a name repeated in
	 * neighbouring cells makes one region span them, so navigation skips cells with the current
	 * name.
	 */
	String [][] _regions = {
			{ "alaska", "wa_or", "mt_id_wy", "nd_sd", "mn_wi", "mi_in_oh", "ny_pa_nj", "vt_nh_ma_ct_ri_me" },
			{ "hawaii", "ca_nv", "co_ut_az_nm", "co_ut_az_nm", "ne_ks", "ia_il_mo", "va_wv_md_de_dc", "maryland"},
			{ null, null, null, "co_ut_az_nm", "tx_ok", "ar_la_ms", "nc_sc", null },
			{ null, null, null, null, null, null, "al_ga_fl", null},
	};

	public static class AirQualityFactory extends V49BApplicationFactory {
		
	}
	
	/**
	 * Persistent-data key holding the region as "row|col", for example "2|4".
	 */
	public static final String REGION_DATA = "REGION";
	/**
	 * Format arguments are positional: 1 is the year padded to four digits, 2 the month and 3 the
	 * day, each padded to two digits, and 4 the region name. TODAY_URL_FORMAT uses only the
	 * region.
	 */
	private static final String FORECAST_URL_FORMAT = "http://www.epa.gov/airnow/today/forecast_aqi_%1$04d%2$02d%3$02d_%4$s.jpg";
	private static final String TODAY_URL_FORMAT = "http://www.epa.gov/airnow/today/cur_aqi_%4$s.jpg";
	private static final String PAST_URL_FORMAT = "http://www.epa.gov/airnow/%1$04d/%1$04d%2$02d%3$02d/peak_aqi_%4$s.jpg";
	
	int _region_row = 0, _region_col = 0;
	/**
	 * _date is fixed when the object is built, and _selected_date is a clone, so stepping the
	 * selected day never moves _date.
	 */
	Calendar _date = Calendar.getInstance();
	Calendar _selected_date = (Calendar) _date.clone();
	SimpleDateFormat _dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
	
	@Override
	protected void showFirstPage() {
		push(new AirQualityScreen(this), 1);
	}
	@Override
	public void playSoundForKey(int keyCode, boolean rc, boolean isRepeat) {
		super.playSoundForKey(keyCode, rc, isRepeat);
	}

	/**
	 * Becomes true after one forward step from today, which is how forward navigation is capped.
	 */
	public boolean isForecast() {
		if (_date.before(_selected_date)) {
			return true;
		} else {
			return false;
		}
	}
	public String getDateText() {
		if (_date.equals(_selected_date)) {
			return "Current Conditions";
		} else if (_date.before(_selected_date)) {
			return "Today's Forecast";
		} else {
			return _dateFormat.format(_selected_date.getTime());
		}
	}
	/**
	 * Walks along the current row by step and returns the first non-null cell whose name differs
	 * from the current one, or the current column if none is found. From row 2 column 3 with step
	 * -1, columns 2, 1 and 0 are all null, so the result is 3.
	 */
	private int getNextHorizontal(int step) {
		String original = _regions[_region_row][_region_col];
		int row = _region_row, col = _region_col + step;
		while (validLocation(row, col)) {
			if (_regions[row][col] != null && !_regions[row][col].equals(original)) {
				return col;
			}
			col += step;
		}
		return _region_col;
	}
	private boolean validLocation(int row, int col) {
		// Checks columns against row 0 only, which works because every row has eight entries.
		return row < _regions.length && col < _regions[0].length && row >= 0 && col >= 0;
	}
	/**
	 * Same scan down a column: from row 0 column 6 with step 1, the result is row 1,
	 * "va_wv_md_de_dc".
	 */
	private int getNextVertical(int step) {

		String original = _regions[_region_row][_region_col];
		int row = _region_row + step, col = _region_col;
		while (validLocation(row, col)) {
			if (_regions[row][col] != null && !_regions[row][col].equals(original)) {
				return row;
			}
			row += step;
		}
		return _region_row;
	}
	private URL getImageURL() {
		// Resets a position outside the grid to 0,0, since the values may come from persistent
		// data.
		if (_region_row >= _regions.length 
				|| _region_col > _regions[0].length
				|| _region_row < 0
				|| _region_col < 0) {
			_region_row = _region_col = 0;
		}
		String region = _regions[_region_row][_region_col];
		if (region == null) {
			// A null cell has no image, so there is no URL.
			return null;
		}
		String urlString; 
		// An equal selected date uses the current-conditions image, a later one uses the forecast
		// image dated today, and an earlier one uses that day's peak image.
		if (_date.equals(_selected_date)) {
			int year = _date.get(Calendar.YEAR), 
		    month = _date.get(Calendar.MONTH) + 1, 
		    day = _date.get(Calendar.DATE);
			urlString = String.format(TODAY_URL_FORMAT, year, month, day,region);
		} else if (_date.before(_selected_date)) {
			int year = _date.get(Calendar.YEAR), 
		    month = _date.get(Calendar.MONTH) + 1, 
		    day = _date.get(Calendar.DATE);
			urlString = String.format(FORECAST_URL_FORMAT, year, month, day,region);
		} else {
			int year = _selected_date.get(Calendar.YEAR), 
		    month = _selected_date.get(Calendar.MONTH) + 1, 
		    day = _selected_date.get(Calendar.DATE);
		    urlString = String.format(PAST_URL_FORMAT, year, month, day,region);
		}
		try {
			return new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static class AirQualityScreen extends BScreen {
		private BView _leftHint, _rightHint, _upHint, _downHint,_dateText, _reverseHint, _forwardHint;
		private BView _image;

		public AirQualityScreen(AirQuality app) {
			super(app);
		}

		@Override
		public boolean handleEnter(Object arg, boolean isReturn) {
			// The views are built only on first entry; on a return, only the hints, date and image
			// below are refreshed.
			if (!isReturn) {
				AirQuality bApp = (AirQuality) getBApp();
				// Loaded before the hints and image are worked out, so they reflect the saved
				// position.
				loadLocation(bApp);
				TiVoRemoteInfo remote = RemotePicker.getRemoteForTiVo(bApp.tivoID);
				if (remote == null) {
					remote = TiVoRemoteInfo.getDefaultRemote();
				}

				Rectangle scrollRegion = bApp.getScrollRegion();
				int hintWidth = 30;
				int hintHeight = 30;
				// Each hint is 30 pixels square and centred on its edge of the scroll region. With
				// y 100 and height 300, the left hint sits at y 100 + (300-30)/2 = 235.
				_leftHint = new BView(getAbove(), scrollRegion.x, scrollRegion.y + (scrollRegion.height - hintHeight) / 2, hintWidth, hintHeight);
				RemotePicker.addHint(remote, _leftHint,
						new int [] {KEY_LEFT}, null, null,
						hintHeight, null, hintWidth, true);
				
				_rightHint = new BView(getAbove(), scrollRegion.x + scrollRegion.width - hintWidth, scrollRegion.y + (scrollRegion.height - hintHeight) / 2, hintWidth, hintHeight);
				RemotePicker.addHint(remote, _rightHint,
						new int [] {KEY_RIGHT}, null, null,
						hintHeight, null, hintWidth, true);
				
				_upHint = new BView(getAbove(), scrollRegion.x + (scrollRegion.width - hintWidth) / 2, scrollRegion.y, hintWidth, hintHeight);
				RemotePicker.addHint(remote, _upHint,
						new int [] {KEY_UP}, null, null,
						hintHeight, null, hintWidth, true);
				
				_downHint = new BView(getAbove(), scrollRegion.x + (scrollRegion.width - hintWidth) / 2, scrollRegion.y + scrollRegion.height - hintHeight, hintWidth, hintHeight);
				RemotePicker.addHint(remote, _downHint,
						new int [] {KEY_DOWN}, null, null,
						hintHeight, null, hintWidth, true);
				
				Rectangle logo = bApp.getLogoRegion();
				
				BView logoImage = new BView(getAbove(), logo.x, logo.y, logo.width, logo.height);
				logoImage.setResource(logoImage.getResource("http://airnow.gov/images/airnow-logo-150x81.jpg"), 16402);

				BView logoImage2 = new BView(getAbove(), logo.x, logo.y, logo.width, logo.height);
				logoImage2.setResource(logoImage2.getResource("http://airnow.gov/images/aqi_ex1.jpg"), 16450);

				// The layer below this screen plays the built-in NowPlaying background loop.
				getBelow().setResource(getResource("loopset:NowPlaying"));
				
				Rectangle title = bApp.getTitleRegion();
				_reverseHint = new BView(getAbove(), title.x, title.y + (title.height - hintHeight) / 2, hintWidth, hintHeight);
				RemotePicker.addHint(remote, _reverseHint,
						new int [] {KEY_REVERSE}, null, null,
						hintHeight, null, hintWidth, true);
				
				// The date text spans the title region minus one hint width at each end, between
				// the reverse and forward hints.
				_dateText = new BView(getNormal(), title.x + hintWidth, title.y, title.width - hintWidth * 2, title.height);
				
				_forwardHint = new BView(getAbove(), title.x + title.width - hintWidth, title.y + (title.height - hintHeight) / 2, hintWidth, hintHeight);
				RemotePicker.addHint(remote, _forwardHint,
						new int [] {KEY_FORWARD}, null, null,
						hintHeight, null, hintWidth, true);
				
				_image = new BView(getNormal(), scrollRegion.x, scrollRegion.y, scrollRegion.width, scrollRegion.height);				
			}
			setHints();
			setDateHints();
			setImage();
			return true;
		}
		private void storeLocation() {
			AirQuality bApp = (AirQuality) getBApp();
			String value = bApp._region_row + "|" + bApp._region_col;
			bApp.getContext().setPersistentData(REGION_DATA, value);
		}
		private void loadLocation(AirQuality bApp) {
			String value = bApp.getContext().getPersistentData(AirQuality.REGION_DATA);
			// With no stored value or no separator, the current position is kept, 0,0 by default.
			// The parts must parse as integers.
			if (value == null || !value.contains("|")) {
				return;
			}
			int splitPoint = value.indexOf("|");
			bApp._region_row = Integer.parseInt(value.substring(0, splitPoint));
			bApp._region_col = Integer.parseInt(value.substring(splitPoint + 1));
		}
		private void setHints() {
			AirQuality bApp = (AirQuality) getBApp();
			// A hint is visible only when a move in that direction would change the position.
			_rightHint.setVisible(bApp._region_col != bApp.getNextHorizontal(1));
			_leftHint.setVisible(bApp._region_col != bApp.getNextHorizontal(-1));
			_upHint.setVisible(bApp._region_row != bApp.getNextVertical(-1));
			_downHint.setVisible(bApp._region_row != bApp.getNextVertical(1));
		}
		private void setImage() {
			AirQuality bApp = (AirQuality) getBApp();
			_image.setResource(_image.getResource(bApp.getImageURL()), 16418);
		}
		private void setDateHints() {
			AirQuality bApp = (AirQuality) getBApp();
			if (_dateText.getResource() != null) {
				// The old text resource is removed before a new one replaces it.
				_dateText.getResource().remove();
			}
			_dateText.setResource(_dateText.createText("default-40.font", Color.white, bApp.getDateText()));
			// Hidden once the forecast is selected, matching the KEY_FORWARD case below.
			_forwardHint.setVisible(!bApp.isForecast());
		}
		@Override
		public boolean handleKeyRepeat(int code, long rawcode) {
			switch (code) {
			case KEY_UP:
			case KEY_DOWN:
			case KEY_LEFT:
			case KEY_RIGHT:
			case KEY_REVERSE:
			case KEY_FORWARD:
				// Repeats are handled as presses, so holding a key keeps moving or stepping dates.
				return handleKeyPress(code, rawcode);
			default:
				return super.handleKeyRepeat(code, rawcode);
			}
		}
		@Override
		public boolean handleKeyPress(int code, long rawcode) {
			AirQuality bApp = (AirQuality) getBApp();
			int nextRegion;
			switch (code) {
			case KEY_UP:
				nextRegion = bApp.getNextVertical(-1);
				// Only an actual move plays a sound, saves the position and redraws; at an edge
				// the key is still consumed.
				if (nextRegion != bApp._region_row) {
					bApp.play("updown.snd");
					bApp._region_row = nextRegion;
					storeLocation();
					setHints();
					setImage();
				}
				return true;
			case KEY_DOWN:
				nextRegion = bApp.getNextVertical(1);
				if (nextRegion != bApp._region_row) {
					bApp.play("updown.snd");
					bApp._region_row = nextRegion;
					storeLocation();
					setHints();
					setImage();
				}
				return true;
			case KEY_LEFT:
				nextRegion = bApp.getNextHorizontal(-1);
				if (nextRegion != bApp._region_col) {
					bApp.play("updown.snd");
					bApp._region_col = nextRegion;
					storeLocation();
					setHints();
					setImage();
				}
				return true;
			case KEY_RIGHT:
				nextRegion = bApp.getNextHorizontal(1);
				if (nextRegion != bApp._region_col) {
					bApp.play("updown.snd");
					bApp._region_col = nextRegion;
					storeLocation();
					setHints();
					setImage();
				}
				return true;
			case KEY_REVERSE: // reverse: one day back
				bApp.play("slowdown1.snd");
				// No lower bound: each press goes back one more day.
				bApp._selected_date.add(Calendar.DATE, -1);
				setDateHints();
				setImage();
				return true;
			case KEY_FORWARD: // forward: one day ahead, up to the forecast
				if (bApp.isForecast()) {
					// At the forecast, forward is passed to the superclass instead of advancing.
					return super.handleKeyPress(code, rawcode);
				}
				bApp.play("speedup1.snd");
				bApp._selected_date.add(Calendar.DATE, 1);
				setDateHints();
				setImage();
				return true;
			case KEY_PAUSE:
			case KEY_REPLAY:
			case KEY_WINDOW:
			case KEY_CLEAR:
				// leave the application
				bApp.play("deselect.snd");
				// Any of these four keys deactivates the application.
				bApp.setActive(false);
				return true;
			default:
				return super.handleKeyPress(code, rawcode);
			}
		}
	}
}
