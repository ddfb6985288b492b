package com.valrotia.david.tivo;

import com.tivo.core.ds.TeDict;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.View;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Show a list of remote controls.
 */
public class RemotePicker  
       extends V49BApplication 
{
	// constants
	public static final String URI		= "remote"; 
	public static final String TITLE	= "Remote Picker";

	public static final String TEDICT_REMOTE = "REMOTE";


	private String _remoteArg;

	private TiVoModelInfo 	_model;
	private TiVoRemoteInfo 	_remote;

	private TiVoModelInfo 		_currentModel;
	private TiVoRemoteInfo 	    _currentRemote;

	private ArrayList			_remotes;

	private int _remoteIndex;
	private int _startIndex;


	protected void showFirstPage() {
		// The model is looked up from the connected box's TCD ID and may be null.
		_model 		= TiVoModelInfo.getInfo(getContext().getConnectionAttribute("TiVo_TCD_ID"));
		_currentModel 	= _model;
		if (_currentModel == null) {
			// no current model resource found , any info to save to or use to fetch the correct skin?
		}


		_remote = null;
		// Remote choice falls back in order: the REMOTE init parameter, the model's default
		// remote, then the global default.
		if (_remoteArg != null) {
			_remote = TiVoRemoteInfo.getRemote(_remoteArg);
		}
		if (_remote == null && _currentModel != null) {
			_remote = _currentModel.getDefaultRemote();
		}
		if (_remote == null) {
			_remote = TiVoRemoteInfo.getDefaultRemote();
		}
    	_currentRemote = _remote;

    	// Copies the remotes into a list so they can be indexed and wrapped around by position.
    	_remotes = Collections.list(Collections.enumeration(TiVoRemoteInfo.getRemotes()));
    	_remoteIndex = -1;
    	if(_currentRemote != null)
    	 _remoteIndex = _remotes.indexOf(_currentRemote);
    	// An unknown or null remote falls back to index 0; an empty remote list makes the
    	// following get throw.
    	if(_remoteIndex == -1)
    		_remoteIndex = 0;

    	_currentRemote = (TiVoRemoteInfo) _remotes.get(_remoteIndex);
		// The start index marks where browsing began; the list is treated as a ring that ends just
		// before it.
		_startIndex = _remoteIndex;

		// Each remote shown is its own pushed screen, so moving back pops and moving forward
		// pushes.
		push(new PickRemote(this), 1);
	}

	public String getRemoteName() {
		return _currentRemote.getName();
	}


	// PickRemote screen stuff	
	public void cancelPage() {
		transitionBack(null);
		setActive(false);
	}
	
	public void selectPage() {		
			
    	// The chosen remote's ID is returned to the caller under the REMOTE key before the app
    	// deactivates.
    	transitionBack(getPickedRemoteTeDict());
		setActive(false);

	}
	
	private TeDict getPickedRemoteTeDict() {
    	TiVoRemoteInfo remote = (TiVoRemoteInfo) _remotes.get(_remoteIndex);
    	String id = remote.getID();
    	
    	TeDict results = new TeDict();
    	results.add(TEDICT_REMOTE, id);
    	
    	return results;
	}
	
	public boolean atLeftExtreme() {
		// True while the shown remote is the one browsing started from, so no further step back is
		// allowed.
		return _remoteIndex == _startIndex;
	}

	public boolean atRightExtreme() {
		// the list wraps around, so the last page is the one before the start
		return (_remoteIndex+1) % _remotes.size() == _startIndex;
	}

	public void prevPage() {
	
    	int index = _remoteIndex - 1;
    	if (index < 0) 
    		index = _remotes.size()-1;

    	// The limit is checked against the current index, before the wrapped candidate is used.
    	if (atLeftExtreme()) {
    		play("bonk.snd");
    		return;
    	}
    	_remoteIndex = index;
    	_currentRemote = (TiVoRemoteInfo) _remotes.get(_remoteIndex);

    	// Popping returns to the screen that was pushed for the previous remote.
    	pop();
    	
	}
	
	public void nextPage() {
		int index = _remoteIndex + 1;
    	if (index > _remotes.size()-1) 
    		index = 0;
    	
    	if(atRightExtreme()) {
    		play("bonk.snd");
    		return;
    	}    	

    	_remoteIndex = index;
    	_currentRemote = (TiVoRemoteInfo) _remotes.get(_remoteIndex);
    	
    	push(new PickRemote(this), 1);
	}
	
	public boolean handleEvent(HmeEvent event) {
		switch(event.getOpCode()) {
			// init info
			case 7:
				// Reads the optional REMOTE value from the init parameters; this happens before
				// showFirstPage uses _remoteArg.
				HmeEvent.InitInfo ii = (HmeEvent.InitInfo)event;
				debug("PARAMS:"+ii.getParams());
				if (ii.getParams() != null) {
					_remoteArg = ii.getParams().getStringOrDefault(TEDICT_REMOTE, 0, null);
				}
				break;
		}
		return super.handleEvent(event);
	}

	public static class PickRemote
	       extends BScreen
	{
		public String _font 			= "default-20.font";
		public Color  _color			= Color.yellow;

		public BView 				_modelView;
		public BView 				_remoteView;
		public BView					_controlView;

		public PickRemote(BApplication app) {
			super(app);
		}

		private TiVoRemoteInfo getRemote() {
			// Each screen reads the application's current remote, so it must be built right after
			// that remote is set.
			return ((RemotePicker)getBApp())._currentRemote;
		}

		private TiVoModelInfo getModel() {
			return ((RemotePicker)getBApp())._currentModel;
		}


		public boolean handleEnter(Object context, boolean isReturn) {
			if (!isReturn) {
				V49BApplication app = (V49BApplication)getBApp();

                _modelView = new BView(getNormal(), app.getTitleRegion().x, app.getTitleRegion().y, app.getTitleRegion().width, app.getTitleRegion().height);
                layoutModelInfo();


                _remoteView = new BView(getNormal(), app.getScrollRegion().x, app.getScrollRegion().y, app.getScrollRegion().width, app.getScrollRegion().height);
				layoutRemoteInfo();

				_controlView = new BView(getNormal(), app.getSafeActionHorizontal(), app.getSafeActionVertical(), getNormal().getWidth()-app.getSafeActionHorizontal()*2, getNormal().getHeight()-app.getSafeActionVertical()*2);
				layoutControls();
			}
			return super.handleEnter(context, isReturn);
		}

		private void layoutRemoteInfo() {
			RemotePicker app = (RemotePicker)getApp();

			// add the remote image
			BView remoteImage = new BView(_remoteView, _remoteView.getWidth()/2, 0, _remoteView.getWidth()/2, _remoteView.getHeight());
			{
				Object r = getBApp().getResource(getRemote().getImage());
				if (r == null) {
					r = Color.gray;
				}
				// The remote image fills the right half; a gray fill stands in when the image
				// resource is missing.
				remoteImage.setResource(r, 16418);
			}


			// add the remote buttons
			BView buttons = new BView(_remoteView, 0, 0, _remoteView.getWidth()/2, _remoteView.getHeight());

			{
				int[] row0 = new int[]{1, 23, 52, 53, 24, 25, 26, 27, 55, 54, 22, 65};
				int[] row1 = new int[]{2, 4, 5, 3, 6, 16, 17, 20, 18, 19};
				int[] row2 = new int[]{21, 15, 14, 7, 10, 8, 11, 51, 9};
				int[] row3 = new int[]{12, 13, 30, 56, 57, 58, 59};
				int[] row4 = new int[]{41, 42, 43, 44, 45, 46, 47, 48, 49, 28, 40, 29};

				// The button area is split into five equal rows, and addHint wraps keys within
				// each row.
				int h = buttons.getHeight() / 5;
				BView row = new BView(buttons, 0, 0, buttons.getWidth(), h);
				for(int i : row0) {
					app.addButton(row, i, true);
				}

				row = new BView(buttons, 0, h, buttons.getWidth(), h);
				for(int i : row1) {
					app.addButton(row, i, true);
				}

				row = new BView(buttons, 0, h*2, buttons.getWidth(), h);
				for(int i : row2) {
					app.addButton(row, i, true);
				}

				row = new BView(buttons, 0, h*3, buttons.getWidth(), h);
				for(int i : row3) {
					app.addButton(row, i, true);
				}


				row = new BView(buttons, 0, h*4, buttons.getWidth(), h);
				for(int i : row4) {
					app.addButton(row, i, true);
				}
			}

			// add the remote name
			if (app.getRemoteName() != null) {
				BView remoteName = new BView(_remoteView, 0, 0, _remoteView.getWidth(), 50);
				remoteName.setResource(remoteName.createText(_font, _color, app.getRemoteName()));
			}
		}

		private void layoutControls() {
			// Arrows are drawn only when a move in that direction is allowed, matching the bonk
			// checks.
			if(((RemotePicker)getBApp()).atLeftExtreme() == false) {
				BView left = new BView(_controlView, 0, 0, _controlView.getWidth()/2, _controlView.getHeight());
				left.setResource(left.createText(_font, _color, "<"), 33);
			}

			if(((RemotePicker)getBApp()).atRightExtreme() == false) {
				BView right = new BView(_controlView, _controlView.getWidth()/2, 0, _controlView.getWidth()/2, _controlView.getHeight());
				right.setResource(right.createText(_font, _color, ">"), 36);
			}
		}


		private void layoutModelInfo() {
			BView info = new BView(_modelView, 0, 0, _modelView.getWidth(), _modelView.getHeight());
			info.setResource(info.createText(_font, _color, "Select your current remote control:"));
		}


		// remote selection specific
		public boolean handleKeyPress(int code, long rawCode) {
			// Every key is consumed here; any key without a case cancels the picker.
			switch (code) {
				// previous remote
				case KEY_UP:
				case KEY_LEFT:
				case KEY_REVERSE:
				case KEY_CHANNELUP:
					((RemotePicker)getBApp()).prevPage();
					return true;

				// next remote
				case KEY_DOWN:
				case KEY_RIGHT:
				case KEY_FORWARD:
				case KEY_CHANNELDOWN:
					((RemotePicker)getBApp()).nextPage();
					return true;

				// pick the shown remote
				case KEY_SELECT:
				case KEY_ENTER:
					((RemotePicker)getBApp()).selectPage();
					return true;

				// any other key cancels
				default:
					((RemotePicker)getBApp()).cancelPage();
					return true;
			}
		}
	}

	public static class RemotePickerFactory
	       extends V49BApplicationFactory
	{
	}


	public void debug(String str) {
		getContext().getLogger().log(1, str);
	}

	//-------------------------------

	public static TiVoRemoteInfo getRemoteForTiVo(String tcd) {
		// Falls back to the default remote when the given ID is unknown.
		TiVoRemoteInfo remote = TiVoRemoteInfo.getRemote(tcd);
		if(remote == null) {
			remote = TiVoRemoteInfo.getDefaultRemote();
		}
		return remote;
	}

	private static Resource getKeyResource(String icon, BView parent) {
		if(icon == null) {
			return null;
		}
		String path = ("com/valrotia/david/tivo/keys/"+icon)+".png";
		// The class path is checked first so a missing key image yields null and the caller can
		// use the default background.
		if(RemotePicker.class.getClassLoader().getResource(path) == null) {
			return null;
		}
		return parent.getResource(path);
	}

	private static Resource getDefaultKeyResource(BView parent) {
		return parent.getResource("com/valrotia/david/tivo/keys/KEY-background.png");
	}

	private BView addButton(BView parent, int key, boolean append) {
		return addButton(_currentRemote, parent, key, append);
	}

	public static BView addButton(TiVoRemoteInfo remote, BView parent, int key, boolean append) {
		return addHint(remote, parent, new int[]{key}, null, null, append);
	}

	public static BView addHint(TiVoRemoteInfo remote, BView parent, int[] keys, String text, Color color, boolean append) {
		return addHint(remote, parent, keys, text, null, -1, color, -1, append);
	}

	/**
	 * Lays out keys in a column of boxes starting at (x, y) and returns the last view added, or
	 * null when nothing was drawn.
	 */
	public static BView addHint(TiVoRemoteInfo remote, BView parent, int[] keys, String text, String font, int lineHeight, Color color, int keyWidth, boolean append) {
		int x = 0;
		int y = 0;

		// height of the key label
		int labelHeight = 11;
		// The label height defaults to 11, or becomes lineHeight plus 2; for a lineHeight of 12
		// that gives 14.
		if (lineHeight > 0) {
			labelHeight = lineHeight +2;
		}

		// key width
		int kw = 50;
		if (keyWidth > 0) {
			kw = keyWidth;
		}

		// height of the key image
		int iconHeight = 16;

		// width of the drawn key region
		int boxWidth = 50;

		// add first key in upper right, otherwise
		// locate the initial location below the last key added
		View last = null;
		if (!append) {
			// When not appending, the first key goes to the right edge and later columns move
			// left.
			x = parent.getWidth() - kw;
		}
		if (parent.getChildCount() > 0) {
			last = parent.getChild(parent.getChildCount()-1);

			// locate the last label if there is one
			View prevLast = last;
			// With a text label, the child before the last one is the key box whose y starts the
			// row.
			if (parent.getChildCount() > 1 && text != null) {
				prevLast = parent.getChild(parent.getChildCount()-2);
			}

			if (append) {
				x = last.getX() + last.getWidth();
				y = prevLast.getY();

				// overflowing horizontally. go to next row
				if (x+kw > parent.getWidth()) {
					// The next row starts below both the last view and the previous one; for
					// heights of 30 and 14, y moves down by 44.
					y = y + last.getHeight() + (prevLast != last ? prevLast.getHeight() : 0);
					x = 0;
					last = null;
				}
			}
			else {
				x = last.getX();
				y = last.getY() + last.getHeight();

				// overflowing vertically. go to first row + 1 col over
				if (y + labelHeight + iconHeight > parent.getHeight()) {
					// A vertical overflow starts a new column one width to the left, at the top.
					x = x - last.getWidth();
					y = 0;
					last = null;
				}
			}
		}

		if (font == null) {
			font = "default-12.font";
		}
		if (color == null) {
			color = Color.white;
		}

		// add each key
		boolean first = true;
		int maxY = 0;
		for(int key : keys) {
			// Keys that are missing on this remote, or all keys when the remote is null, are
			// skipped silently.
			if (remote == null || !remote.isKeyPresent(key)) {
				continue;
			}

			// the name of the key -- a null value means no name to display
			String name = remote.getKeyName(key);

			// the key image -- a null value means no icon to display
			String icon = remote.getKeyIcon(key);

			// the actual icon resource -- null means no graphical representation 
			Resource keyIcon = null;

			// if the key icon is specified, use the icon representation.
			if (icon != null) {
				keyIcon = getKeyResource(icon, parent);
				if (keyIcon == null) {
					keyIcon = getDefaultKeyResource(parent);
				}
			}
			// if the icon is null but the the name is not. 
			// use a background representation for the key name.
			else if (name != null) {
				keyIcon = getDefaultKeyResource(parent);
			}

			// if there is no name to display and no graphical representation, continue
			if (name == null && keyIcon == null) {
				continue;
			}

			// name indicator if the name ends with a newline
			boolean nextLine 	= (name != null && name.endsWith("\\n"));

			// name indicator if the name starts with a newline
			boolean prevLine 	= (name != null && name.startsWith("\\n"));

			// the height of the key should be the height of the icon plus the label height
			int h = labelHeight;
			if (keyIcon != null) {
				// A key with both an icon and an edge-marked name gets extra room for the label.
				h = iconHeight + (nextLine||prevLine?labelHeight:0);
			}

			int keyBottom = maxY;

			// the first key creates the background box, later keys grow it
			if (first) {
				// The first drawn key creates the box; each later key grows it by its own height.
				last = new BView(parent, x + (kw-boxWidth), y, boxWidth, h);
				last.setResource(Color.black);
			}
			else {
				last.setSize(last.getWidth(), last.getHeight() + h);
			}

			first = false;

			// add the key icon
			if (keyIcon != null) {
				BView ikeyIcon = new BView((BView)last, 0, maxY + (nextLine?labelHeight:0), last.getWidth(), iconHeight);
				if (nextLine) {
					ikeyIcon.setResource(keyIcon, 8258);
				}
				else if (prevLine) {
					ikeyIcon.setResource(keyIcon, 8210);
				}
				else {
					ikeyIcon.setResource(keyIcon, 8226);
				}
				keyBottom = Math.max(keyBottom, ikeyIcon.getY() + ikeyIcon.getHeight());
			}

			// add the key name -- "\n" means newline
			if (name != null) {
				// A double marker collapses to one line break before single markers are converted.
				String text1 =name.replace("\\n\\n", "\n");
				text1 =text1.replace("\\n", "\n");
				text1 =text1.trim();

				BView keyLabel = new BView((BView)last, 0, maxY, last.getWidth(), h);
				if (nextLine) {
					keyLabel.setResource(keyLabel.createText("system-8.font", Color.white, text1), 18);
				}
				else if (prevLine) {
					keyLabel.setResource(keyLabel.createText("system-8.font", Color.white, text1), 66);
				}
				else {
					keyLabel.setResource(keyLabel.createText("system-8.font", Color.white, text1), 34);
				}
				keyBottom = Math.max(keyBottom, keyLabel.getY() + keyLabel.getHeight());
			}

			maxY = keyBottom;

			// set the next key location
			x = last.getX() - (kw-boxWidth);
			y = last.getY()+last.getHeight();
		}

		// add the label underneath the last key
		if (text != null && !first) {
			// compute height given newlines in text
			int cnt = 1;
			// Counts lines as the number of newlines plus one; "a\nb" gives 2 label rows.
			for(int i = text.indexOf('\n', -1+1); i > -1; i = text.indexOf('\n', i+1)) {
				cnt++;
			}
			BView label = new BView(parent, x, y, kw, labelHeight*cnt);
			label.setResource(label.createText(font, color, text), 20);
			last = label;
		}

		// last may still be a plain View taken from the parent, in which case null is returned.
		if (last instanceof BView) {
			return (BView)last;
		}
		return null;
	}
}
