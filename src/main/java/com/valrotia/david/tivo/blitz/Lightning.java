/*
 * Shows a lightning-map image for one region of the world and lets the remote's arrow keys move
 * between regions laid out in a two-row, four-column grid. The application holds the grid, the
 * current row and column, and the date, while its screen reads the saved position on first entry
 * and builds four arrow hints and an image view. After each accepted move the screen saves the
 * position, refreshes which arrows are visible and reloads the image from a URL built for the
 * current region.
 */
package com.valrotia.david.tivo.blitz;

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
import java.util.Calendar;

public class Lightning extends V49BApplication {

	/**
	 * Rows by columns; a repeated name or a null cell is skipped while moving, so "us" at both
	 * ends of row 0 and "sa" at both ends of row 1 act as one region each.
	 */
	String[][] _regions = new String[][] { new String[] { "us", "eu", "as", "us" }, new String[] { "sa", null, "oc", "sa" } };
	public static final String REGION_DATA = "REGION";
	private static final String TODAY_URL_FORMAT = "http://images.blitzortung.org/Images/image_b_%4$s.png"; // 1 - year, 2 - month, 3 - day
	// , 4 - region

	int _region_row = 0, _region_col = 0;

	Calendar _date = Calendar.getInstance();
	Calendar _selected_date = (Calendar) _date.clone();

	@Override
	protected void showFirstPage() {
		push(new LightningScreen(this), 1);
	}

	@Override
	public void playSoundForKey(int code, boolean allowed, boolean repeat) {
		super.playSoundForKey(code, allowed, repeat);
	}

	private static class LightningScreen extends BScreen {

		private BView _leftHint, _rightHint, _upHint, _downHint;
		private BView _dateText;
		private BView _image;

		public LightningScreen(Lightning app) {
			super(app);
		}

		@Override
		public boolean handleEnter(Object arg, boolean isReturn) {
			// Views are built only on first entry; on return from another screen the existing
			// views are reused and only refreshed below.
			if (!isReturn) {
				Lightning blitzApp = (Lightning) getBApp();
				// The saved position must be loaded before the hints and image are computed, since
				// both read the row and column.
				loadLocation(blitzApp);

				TiVoRemoteInfo remote = RemotePicker.getRemoteForTiVo(blitzApp.tivoID);
				if (remote == null)
					remote = TiVoRemoteInfo.getDefaultRemote();

				Rectangle hRegion = blitzApp.getScrollRegion();
				// Hints are 30x30 and centred on each edge of the scroll region; for a region at
				// 0,0 sized 640x480 the left hint sits at 0,225 and the up hint at 305,0.
				int hintWidth = 30;
				int hintHeight = 30;
				// Create hint arrows.
				_leftHint = new BView(getAbove(), hRegion.x, hRegion.y + (hRegion.height - hintHeight) / 2, hintWidth, hintHeight);
				RemotePicker.addHint(remote, _leftHint, new int[] { KEY_LEFT }, null, null, hintHeight, null,
						hintWidth, true);
				_rightHint = new BView(getAbove(), hRegion.x + hRegion.width - hintWidth, hRegion.y + (hRegion.height - hintHeight)
						/ 2, hintWidth, hintHeight);
				RemotePicker.addHint(remote, _rightHint, new int[] { KEY_RIGHT }, null, null, hintHeight, null,
						hintWidth, true);

				_upHint = new BView(getAbove(), hRegion.x + (hRegion.width - hintWidth) / 2, hRegion.y, hintWidth, hintHeight);
				RemotePicker.addHint(remote, _upHint, new int[] { KEY_UP }, null, null, hintHeight, null, hintWidth,
						true);
				_downHint = new BView(getAbove(), hRegion.x + (hRegion.width - hintWidth) / 2, hRegion.y + hRegion.height - hintHeight,
						hintWidth, hintHeight);
				RemotePicker
						.addHint(remote, _downHint, new int[] { KEY_DOWN }, null, null, hintHeight, null, hintWidth, true);

				getBelow().setResource(getResource("loopset:NowPlaying"));

				Rectangle tRegion = blitzApp.getTitleRegion();

				// Inset by one hint width on each side, so a 640-wide title region gives a
				// 580-wide view starting 30 pixels in.
				_dateText = new BView(getNormal(), +tRegion.x + hintWidth, tRegion.y, tRegion.width - hintWidth * 2, tRegion.height);

				// The image fills the scroll region on the normal layer, while the hints sit on
				// the layer above so the arrows draw over it.
				_image = new BView(getNormal(), hRegion.x, hRegion.y, hRegion.width, hRegion.height);

			}

			setHints();
			_dateText.setResource(_dateText.createText("default-40.font", Color.white, "Blitzortung.org Lightning"));
			setImage();

			return true;
		}

		/**
		 * Saved as "row|col", e.g. row 1, column 2 becomes "1|2", which loadLocation splits at the
		 * first bar.
		 */
		private void storeLocation() {
			Lightning app = (Lightning) getBApp();
			String s = app._region_row + "|" + app._region_col;
			app.getContext().setPersistentData(REGION_DATA, s);

		}

		/**
		 * Missing data, or data without a bar, keeps the current position (0,0 at start); a
		 * non-numeric part makes Integer.parseInt throw NumberFormatException.
		 */
		private void loadLocation(Lightning app) {
			String s = app.getContext().getPersistentData(REGION_DATA);
			if (s != null && s.contains("|")) {
				int i = s.indexOf("|");
				app._region_row = Integer.parseInt(s.substring(0, i));
				app._region_col = Integer.parseInt(s.substring(i + 1));
			}

		}

		/**
		 * An arrow shows only when moving that way would change the position; at row 0, column 1
		 * ("eu") the down arrow is hidden because the cell below is null and the search runs off
		 * the grid.
		 */
		private void setHints() {
			Lightning app = ((Lightning) getBApp());
			_rightHint.setVisible(app._region_col != app.getNextHorizontal(1));
			_leftHint.setVisible(app._region_col != app.getNextHorizontal(-1));

			_upHint.setVisible(app._region_row != app.getNextVertical(-1));
			_downHint.setVisible(app._region_row != app.getNextVertical(1));
		}

		private void setImage() {
			Lightning app = ((Lightning) getBApp());
			_image.setResource(_image.getResource(app.getImageURL()), 4130);
		}
		
		@Override
		public boolean handleKeyRepeat(int code, long rawcode) {
			switch (code) {
			case KEY_LEFT:
			case KEY_RIGHT:
			case KEY_DOWN:
			case KEY_UP:

				// Repeats of the arrow keys are handled as presses, so holding a key keeps
				// stepping through regions.
				return handleKeyPress(code, rawcode);
			}

			return super.handleKeyRepeat(code, rawcode);
		}

		public boolean handleKeyPress(int code, long rawcode) {
			Lightning app = ((Lightning) getBApp());

			switch (code) {
			case BScreen.KEY_LEFT: {
				int n = app.getNextHorizontal(-1);
				// Sound, saving, hints and image are updated only when the position really
				// changes, so pressing toward an edge does nothing; the other arrows follow the
				// same pattern.
				if (n != app._region_col) {
					app.play("updown.snd");
					app._region_col = n;
					storeLocation();
					setHints();
					setImage();
				}
				return true;
			}
			case BScreen.KEY_UP: {
				int n = app.getNextVertical(-1);
				if (n != app._region_row) {
					app.play("updown.snd");
					app._region_row = n;
					storeLocation();
					setHints();
					setImage();
				}
				return true;
			}
			case BScreen.KEY_RIGHT: {
				int n = app.getNextHorizontal(1);
				if (n != app._region_col) {
					app.play("updown.snd");
					app._region_col = n;
					storeLocation();
					setHints();
					setImage();
				}
				return true;

			}
			case BScreen.KEY_DOWN: {
				int n = app.getNextVertical(1);
				if (n != app._region_row) {
					app.play("updown.snd");
					app._region_row = n;
					storeLocation();
					setHints();
					setImage();
				}
				return true;

			}
			// keys that leave the application
			case KEY_PAUSE:
			case KEY_REPLAY:
			case KEY_WINDOW:
			case KEY_CLEAR:
				app.play("deselect.snd");
				app.setActive(false);
				return true;
			default:
				break;
			}
			return super.handleKeyPress(code, rawcode);
		}

	}

	public static class LightningFactory extends V49BApplicationFactory {
	};

	/**
	 * Walks the current row in direction d (1 or -1), skipping null cells and cells with the same
	 * name, and returns the first column naming another region, or the current column if none;
	 * from column 2 ("as") right reaches 3 ("us"), and from 3 right stays at 3.
	 */
	private int getNextHorizontal(int d) {
		String region = _regions[_region_row][_region_col];
		for (int n = _region_col + d; validLocation(_region_row, n); n += d) {
			if (_regions[_region_row][n] == null)
				continue;
			if (!_regions[_region_row][n].equals(region))
				return n;
		}
		return _region_col;
	}

	private boolean validLocation(int r, int c) {
		// Every row is checked against the first row's length, which fits because both rows have
		// four cells.
		return r < _regions.length && c < _regions[0].length && r >= 0 && c >= 0;
	}

	/**
	 * Same search down the current column; from row 0, column 2 ("as") with d=1 it reaches row 1
	 * ("oc").
	 */
	private int getNextVertical(int d) {
		String region = _regions[_region_row][_region_col];
		for (int n = _region_row + d; validLocation(n, _region_col); n += d) {
			if (_regions[n][_region_col] == null)
				continue;
			if (!_regions[n][_region_col].equals(region))
				return n;
		}
		return _region_row;
	}

	private URL getImageURL() {
		// A negative row or column, or a row past the grid, resets both to 0 before the lookup.
		if (_region_row >= _regions.length || _region_col > _regions[0].length || _region_row < 0 || _region_col < 0) {
			_region_row = _region_col = 0;
		}
		String region = _regions[_region_row][_region_col];
		// A null cell gives no URL.
		if (region == null)
			return null;
		int year = _date.get(Calendar.YEAR);
		int month = _date.get(Calendar.MONTH) + 1;
		int day = _date.get(Calendar.DAY_OF_MONTH);
		// Year, month (Calendar months start at 0, hence the +1) and day are passed along with the
		// region code.
		String urlText = String.format(TODAY_URL_FORMAT, year, month, day, region);

		try {
			return new URL(urlText);
		} catch (MalformedURLException me) {
			me.printStackTrace();
			return null;
		}

	}

}
