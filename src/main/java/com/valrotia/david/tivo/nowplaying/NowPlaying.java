/*
 * An HME application that finds TiVo boxes over multicast DNS, lists them on a top-level screen
 * and, when one is chosen, opens an HMO session to it and pushes a list of its newest recordings.
 * handleAction routes the list-screen and info-screen actions: opening folders, showing item
 * details, and playing or resuming videos. Playing a video pushes a VideoScreen whose info panel
 * lets the user pick another discovered HME application, a window position and size, and a
 * transparency, then opens that application as an ApplicationView overlay on the video. The static
 * media key comes from the factory's first argument and feeds the authenticator installed whenever
 * a new session is built. The session is reused while the box's base URL stays the same.
 */
package com.valrotia.david.tivo.nowplaying;

import com.valrotia.david.tivo.ApplicationView;
import com.valrotia.david.tivo.Utility;
import com.valrotia.david.tivo.gadgets.RSSItem;
import com.valrotia.david.tivo.hmoclient.Container;
import com.valrotia.david.tivo.hmoclient.ContainerItem;
import com.valrotia.david.tivo.hmoclient.ContainerRequest;
import com.valrotia.david.tivo.hmoclient.HMOSession;
import com.valrotia.david.tivo.hmoclient.Item;
import com.valrotia.david.tivo.hmoclient.VideoItem;
import com.valrotia.david.tivo.video.VideoScreen;
import com.valrotia.david.tivo.widgets.GenericList;
import com.valrotia.david.tivo.widgets.PleaseWaitView;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BList;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BText;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.interfaces.IArgumentList;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.interfaces.IFactory;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class NowPlaying extends BApplication {
	
	/**
	 * Parse query string like args=arg2&var=varval2.
	 * <br> ? at top of method is permitted (optional).
	 * A query without any = (including null or empty) gives an empty map.
	 * <br>Keys are lower-cased.
	 * 
	 * @param query url query string like args=arg2&var=varval2.
	 * @return map
	 * @throws IllegalArgumentException if a trailing key has no =
	 */
	public Map parseQuery(String query) {
		// Insertion-ordered map, so pairs come back in the order they appear in the query.
		Map map = new LinkedHashMap();
		if (query==null || query.indexOf('=')==-1)
			return map;
		// cp marks the start of the current key; a leading '?' is skipped. For example,
		// "?A=1&b=x%20y" yields {a=1, b=x y}.
		int cp=0;
		int len = query.length();
		if (query.startsWith("?")) cp++;
		while (true) {
			int equal = query.indexOf('=', cp);
			if (equal>=0) {
				int amp = query.indexOf('&', equal);
				// The last pair has no '&', so its value runs to the end of the string.
				if (amp==-1) amp=query.length();
				
				try {
					String key = URLDecoder.decode(query.substring(cp,equal), "UTF-8");
					String val = URLDecoder.decode(query.substring(equal+1,amp), "UTF-8");
					// Keys are decoded before lower-casing. A repeated key overwrites the earlier
					// value but keeps its first position in the map.
					map.put(key.toLowerCase(), val);
				} catch (UnsupportedEncodingException e) {
					// UTF-8 support is required of every Java runtime, so this branch is not
					// reached in practice.
					e.printStackTrace();
				}
				
				cp=amp+1;
				// A trailing '&', as in "a=1&", puts cp at the length and ends the loop cleanly
				// instead of throwing.
				if (cp>=len) break;
			} else {
				throw new IllegalArgumentException("invalid query (trailing key, = not found)");
			}
		}
		return map;
	}	
	
	/** Logger */
	Logger log = Logger.getLogger(this.getClass().getName());

    /**
     * Passed as the second argument of ContainerRequest.execute, with offset 0, each time a folder
     * is listed.
     */
    private static final long PAGE_SIZE = 50;

	/**
	 * Service type browsed for boxes: each discovered name becomes an entry in the top list.
	 */
	private static final String JMDNS_SERVICE_TYPE_TIVO_VIDEOS = "_tivo-videos._tcp.local.";
	/**
	 * Service type browsed for HME applications, which are offered for launching in the info
	 * panel.
	 */
	private static final String JMDNS_SERVICE_TYPE_TIVO_HME = "_tivo-hme._tcp.local.";
	
	/** Media Key used to authenticate with TiVo */
	static String mediaKey = null;
	
	/** hmo session */
	private HMOSession hmosession;
	
	/** Top level screen */
	BScreen _topLevelScreen;
	/** Top level list*/
	BList _topList;

	/** JmDNS to locate tivos / hme apps */
	JmDNS jmDNS;

	/**
	 * Overlay application started from the info panel. handleActive forwards to it first, and
	 * doAppSelect removes the old one before making a new one.
	 */
	ApplicationView _appView;
	
	/** Initialise */
	@Override
	public void init(IContext context) throws Exception {
		// The base init must run before any screen or view is built on this application.
		super.init(context);
		_topLevelScreen = new BScreen(this);
		
		// 64,48,width-128,height-96
		_topList = new GenericList(_topLevelScreen.getNormal(), 64, 48, _topLevelScreen.getNormal().getWidth()-128,_topLevelScreen.getNormal().getHeight()-96, 40);
		// The "quit" and "begin" action names set here are the ones handled at the end of
		// handleAction.
		_topList.setBarAndArrows(Integer.MAX_VALUE, 0, "quit", "begin");
		((GenericList)_topList).setSelectAction("begin");
		
		// The list takes key focus whenever the top screen is shown.
		_topLevelScreen.setFocusDefault(_topList);
		
		// Discovery runs in the background; boxes appear in the list as they are announced, so the
		// list starts out empty.
		jmDNS = new JmDNS();
		jmDNS.addServiceListener(JMDNS_SERVICE_TYPE_TIVO_VIDEOS, new ServiceListener() {
			public void serviceAdded(ServiceEvent event) {
				// The first box to arrive gets focus, so that "begin" always reads a real entry.
				int beforeSize = _topList.size();
				_topList.add(event.getName());
				if (beforeSize<1) {
					_topList.setFocus(0, false);
				}
				_topList.refresh();
				// Flush sends the change to the receiver at once, because this runs from a
				// discovery callback rather than from a user event.
				flush();
			}
			public void serviceRemoved(ServiceEvent event) {
				// Entries are removed by service name, the same string that was added.
				_topList.remove(event.getName());
				_topList.refresh();
				flush();
			}
			public void serviceResolved(ServiceEvent event) {
			}
		});
		
		push(_topLevelScreen, 2);
	}
	
	/**
	 * Host now playing
	 * @param name
	 */
	private void pushHostNowPlaying(String name) {
		// Sound and flush go out before the blocking network calls below, so the user gets
		// feedback at once.
		play("select.snd");
		this.getApp().flush();

		// Show the wait screen
		new PleaseWaitView(getAbove());

		String type = JMDNS_SERVICE_TYPE_TIVO_VIDEOS;

		// The name is the service name shown in the top list; its record supplies the address,
		// port and protocol.
		ServiceInfo sInfo = jmDNS.getServiceInfo(type, name);
		String hostString = sInfo.getHostAddress()+":"+sInfo.getPort(); 
		// A null path makes getFirstContainer start from the root "/".
		String path = null; 
		String protocol = sInfo.getPropertyString("protocol");		
		
		log.info(hostString);
		
		Container cont = getFirstContainer(protocol, hostString, path);
		
		// Null covers every failure inside getFirstContainer: a bad URL, a load error, an empty
		// root or any exception.
		if (cont==null) {
			play("bonk.snd");
		} else {
			this.push(new NowPlayingListScreen(this), 1, cont);			
		}
	}
	
	/**
	 * The casts below assume the current screen matches the action's source: list actions come
	 * from NowPlayingListScreen, and itemInfo actions come from ItemInfoScreen.
	 */
	@Override
	public boolean handleAction(BView view, Object action) {
		// listRight, listPlay
		if (action.equals("listRight")) {
			// Right on a folder opens it; right on a recording shows its details; with no focused
			// item the user hears a bonk.
			Item selectedItem = ((NowPlayingListScreen)getCurrentScreen()).getFocusedItem();
			if (selectedItem == null) {
				this.play("bonk.snd");
			} else if (selectedItem.isContainer()) {
				nextContainer(selectedItem);
			} else {
				push(new ItemInfoScreen(this), 1, selectedItem);
			}
			return true;
		}
		if (action.equals("listPlay")) {
			Item selectedItem = ((NowPlayingListScreen)getCurrentScreen()).getFocusedItem();
			playItem(selectedItem);
			return true;
		}
		if (action.equals("itemInfoPlay")) {
			Item selectedItem = ((ItemInfoScreen)getCurrentScreen()).getItem();
			playItem(selectedItem);
			return true;
		}
		if (action.equals("itemInfoResume")) {
			Item selectedItem = ((ItemInfoScreen)getCurrentScreen()).getItem();
			resumeItem(selectedItem);
			return true;
		}		
		if (action.equals("itemInfoLeft")) {
			Item item = ((ItemInfoScreen)getCurrentScreen()).getItem();
			// The info screen is popped, and the item is passed back to the screen below.
			pop(item);
			return true;
		}		
		else if (action.equals("begin")) {
			// The focused entry holds the service name added by the discovery listener.
			String name = (String) _topList.get(_topList.getFocus());
			pushHostNowPlaying(name);
		} else if (action.equals("quit")) {
			// Deactivating ends the application session; the action still goes on to the base
			// handler below.
			this.setActive(false);
		}
		return super.handleAction(view, action);
	}

	/**
	 * Resuming copies the item's byte offset, source size and pause-point time onto the video
	 * screen before pushing it. Anything that is not a VideoItem, null included, gets a bonk.
	 */
	private void resumeItem(Item selectedItem) {
		if (selectedItem instanceof VideoItem) { 
			VideoScreen vidScreen = newVideoScreen(this);
			VideoItem videoItem = (VideoItem)selectedItem;
			long byteOffset = videoItem.getByteOffset();
			vidScreen.setByteOffset(byteOffset);
			vidScreen.setSourceSize(videoItem.getSourceSize());
			long	timeOffset = videoItem.getPausePointTime();
			vidScreen.setTimeOffset(timeOffset);
			push(vidScreen, 2, selectedItem);			
		} else {
            this.play("bonk.snd");
        }
	}

	/**
	 * The info panel is attached before the screen is pushed, so it exists when playback begins.
	 */
	private VideoScreen newVideoScreen(NowPlaying playing) {
		VideoScreen screen = new VideoScreen(playing);
		screen.setInfoView(newNowPlayingInfoView(screen));
		return screen;
	}
	
	/**
	 * Panel over the video: title and description on top, and along the bottom three focusable
	 * buttons for application, window type and transparency. _focusedButton records which of the
	 * three is highlighted, and each update method draws its button italic yellow when it matches.
	 */
	private class NowPlayingInfoView extends VideoScreen.InfoView	{
		// The text for the title and description
		private BText	_infoTitle;
		private BText	_infoDesc;

		// The index of the 'app' to start
		private int _appIndex;
		// The icon of the 'app' to start
		private BView _appIcon;
		// The text for the 'app' name
		private BText _appName;
		// The 'app' button (icon/text)
		private BView _appButton;
		
		/**
		 * One of _appButton, _appTypeButton or _appTransButton; the key handling moves it between
		 * them left to right.
		 */
		private BView _focusedButton;
		
		// ArrayList of apps
		protected ArrayList _appNames;
	
		// The type of window we are looking at
		private int _appTypeIndex = 0;
		/**
		 * Each TYPE_ value indexes TYPE_NAMES and picks the position and scale in doAppSelect.
		 */
		private static final int TYPE_BR = 0;	// Normal, bottom right
		private static final int TYPE_BR34	= 1;	// 3/4 size, bottom right
		private static final int TYPE_BL	= 2;	// Normal, bottom left
		private static final int TYPE_BL34	= 3;	// 3/4 size, bottom left
		private static final int TYPE_CENTER = 4;
		private static final int TYPE_CENTER34 = 5;
		private static final int TYPE_TR	= 6;	// Normal, top right
		private static final int TYPE_TR34	= 7;	// 3/4 size, top right
		private static final int TYPE_TL	= 8;	// Normal, top left
		private static final int TYPE_TL34	= 9;	// 3/4 size, top left
		private static final int TYPE_FS	= 10;	// Full screen
		
		/**
		 * The order must match the TYPE_ constants; index 10 is "FULL".
		 */
		private final String[] TYPE_NAMES = {"B/R", "B/R 3/4", "B/L", "B/L 3/4", "CEN", "CEN 3/4", "T/R", "T/R 3/4", "T/L", "T/L 3/4", "FULL"};
		private String _appType;
		
		// The transparency
		private int _appTransIndex = 0;
		/**
		 * Each TRANS_ value indexes TRANS_NAMES and maps to the overlay transparency in
		 * doAppSelect.
		 */
		private static final int TRANS_0 = 0;
		private static final int TRANS_25 = 1;
		private static final int TRANS_50 = 2;
		private static final int TRANS_75 = 3; 
		private final String[] TRANS_NAMES = {"0%", "25%", "50%", "75%"};
		private String _appTrans;

		// The type/trans button
		private BView _appTypeButton;
		private BView _appTransButton;
		
		/**
		 * Starts hidden on a black, partly transparent background; setVisible(true) shows it.
		 */
		public NowPlayingInfoView(BView parent, int x, int y, int width, int height)	{
			super(parent, x, y, width, height);
			
			setResource(Color.BLACK);
			setTransparency(0.25f);
			setVisible(false);

			_infoTitle = new BText(this, 0, 0, getWidth(), 40);
			_infoTitle.setShadow(true);
			_infoTitle.setFont("default-30-italic.font");
			_infoTitle.setFlags(274);

			_infoDesc = new BText(this, 0, 40, getWidth(), getHeight() - _infoTitle.getHeight());
			_infoDesc.setFont("default-20.font");
			_infoDesc.setFlags(273);
			
			// Builds the three buttons, which sit below the title and description text.
			createItemList();
		}

		public void setVisible(boolean visible) {
			// Each time the panel is shown, focus goes back to the application button, and all
			// three labels are redrawn so the highlight matches.
			if (visible) {
				if(_appButton != null) {
					_appButton.setFocus();
				}
				_focusedButton = _appButton;
				updateApp();
				updateAppTrans();
				updateAppType();
			}
			
			super.setVisible(visible);
		}

		
		// Create a list of available TiVo apps
		private void createItemList()	{
			_appNames = new ArrayList();
			
			// A second listener on the shared JmDNS instance. It skips any service whose name
			// equals this application's title, so the panel never offers to launch itself. Names
			// arrive asynchronously, so the list may be empty when the panel is first drawn.
			jmDNS.addServiceListener(JMDNS_SERVICE_TYPE_TIVO_HME, new ServiceListener() {
				public void serviceAdded(ServiceEvent event) {
					if(!event.getName().equals(getApp().getFactory().getAppTitle()))
						_appNames.add(event.getName());
				}
				public void serviceRemoved(ServiceEvent event) {
					_appNames.remove(event.getName());
				}
				public void serviceResolved(ServiceEvent event) {
				}
			});
			
			// 75px width for type, 45px width for transparency
			int typeSelWid = 75;
			// The application button takes the width left after these two: the panel width minus
			// 120.
			int transSelWid = 45;

			// Create a bar background for the app name view
			getBApp().getSkin().createSkinStretch(this, "bar", 0, getHeight() - 50, getWidth() - typeSelWid - transSelWid);

			// Create the application pick view
			_appButton = new BView(this, 0, getHeight() - 50, getWidth() - typeSelWid - transSelWid, 50);
			_appButton.setFocusable(true);
			// Assign up/down to select different apps
			_appButton.getHighlights().setWhisperingArrow("up", 16777216, 3 * 16777216, "appUp");
			_appButton.getHighlights().setWhisperingArrow("down", 16777216, 5 * 16777216, "appDown");
			// The view for the icon
			_appIcon = new BView(_appButton, 0, 0, 50, _appButton.getHeight());
			// The name for the app
			_appName = new BText(_appButton, _appIcon.getX() + _appIcon.getWidth(), _appIcon.getY(), _appButton.getWidth() - _appIcon.getWidth(), _appIcon.getHeight()); 
			// Select the 0th value
			_appIndex = 0;
			
			// Create a barbackground for the type
			getBApp().getSkin().createSkinStretch(this, "bar", _appButton.getX() + _appButton.getWidth(), _appButton.getY(), typeSelWid);
			// Create the type view
			_appTypeButton = new BView(this, _appButton.getX() + _appButton.getWidth(), _appButton.getY(), typeSelWid, _appButton.getHeight());
			// Called only after the button exists, since it sets the button's resource.
			updateAppType();
			_appTypeButton.setFocusable(true);

			// Create a bar background for the trans
			getBApp().getSkin().createSkinStretch(this, "bar", _appTypeButton.getX() + _appTypeButton.getWidth(), _appButton.getY(), transSelWid);
			// Create the trans view
			_appTransButton = new BView(this, _appTypeButton.getX() + _appTypeButton.getWidth(), _appButton.getY(), transSelWid, _appButton.getHeight());
			updateAppTrans();
			_appTransButton.setFocusable(true);
			 
			// The application button starts focused, so updateApp draws it highlighted.
			_focusedButton = _appButton;
			updateApp();
		}
		
		// Update the transparency button
		private void updateAppTrans() {
			// The index stays within 0..3 because doTransUp and doTransDown wrap it.
			_appTrans = TRANS_NAMES[_appTransIndex];
			
			Color color = Color.white;
			String font = "default-20.font";
			if(_focusedButton == _appTransButton) {
				font = "default-20-italic.font";
				color = Color.yellow;
			} 
			
			// Set the text
			_appTransButton.setResource(createText(font, color, _appTrans));
		}
		
		// Update the type button
		private void updateAppType() {
			// The index stays within 0..10 because doTypeUp and doTypeDown wrap it.
			_appType = TYPE_NAMES[_appTypeIndex];
			
			Color color = Color.white;
			String font = "default-20.font";
			if(_focusedButton == _appTypeButton) {
				font = "default-20-italic.font";
				color = Color.yellow;
			} 
			
			// Set the text
			_appTypeButton.setResource(createText(font, color, _appType));
		}

		public void setItem(RSSItem rssItem) {
			// RSS items show their publication date ahead of the description.
			_infoTitle.setValue(Utility.cleanText(rssItem.getTitle()));
			_infoDesc.setValue(Utility.cleanText(rssItem.getPubDate() + " - " + rssItem.getDescription()));			
		}

		public void setItem(VideoItem videoItem) {
			_infoTitle.setValue(Utility.cleanText(videoItem.getTitle()));
			
			// An episode title such as Pilot becomes ` "Pilot"` after the capture time; without
			// one, the text is just capture time, " - ", then the description.
			String subTitle = videoItem.getEpisodeTitle();
			if (subTitle == null) {
				subTitle = "";
			} else {
				subTitle = " \"" + subTitle + "\"";
			}
			
			_infoDesc.setValue(Utility.cleanText(videoItem.getCaptured() + subTitle + " - " + videoItem.getDescription()));			
		}

		public boolean handleAction(BView view, Object action)	{
			System.out.println("action " + action);
			// runApp and quitInfo are consumed here with no effect.
			if (action.equals("runApp")) {
                return true;
            } else if (action.equals("quitInfo") ) {
				return true;
			} else if(action.equals("appDown")) {
				doAppDown();
				return true;
			} else if(action.equals("appUp")) {
				doAppUp();
				return true;
			} 

			return super.handleAction(view, action);
		}
		
		public boolean handleKeyPress(int code, long rawcode)	{
			// Select is consumed only when an application was launched; otherwise it goes to the
			// base handler.
			if(code == KEY_SELECT) {
				if(doAppSelect())
					return true;
			} else if ( code == KEY_DOWN)	{
				if(_focusedButton == _appButton) {
					doAppDown();
				}
				else if(_focusedButton == _appTypeButton) {
					doTypeDown();
				}
				else if(_focusedButton == _appTransButton) {
					doTransDown();
				}

				return true;
			} else if ( code == KEY_UP)	{
				if(_focusedButton == _appButton)
					doAppUp();
				else if(_focusedButton == _appTypeButton)
					doTypeUp();		
				else if(_focusedButton == _appTransButton)	
					doTransUp();
				return true;
			} else if ( code == KEY_RIGHT) {
				if(_focusedButton == _appButton) {
					// Focus moves first, then _focusedButton, then both the old and the new button
					// are redrawn. The redraws read _focusedButton, so that order matters. Right
					// on the last button falls through to the base handler.
					getApp().setFocus(_appTypeButton);
					_focusedButton = _appTypeButton;
					updateAppType();
					updateApp();
					getBApp().play("right.snd");
					return true;
				} else if(_focusedButton == _appTypeButton) {
					getApp().setFocus(_appTransButton);
					_focusedButton = _appTransButton;
					updateAppType();
					updateAppTrans();
					getBApp().play("right.snd");
					return true;
				}
			} else if ( code == KEY_LEFT)	{
				// Left on the first button falls through to the base handler.
				if( _focusedButton == _appTypeButton) {
					getApp().setFocus(_appButton);
					_focusedButton = _appButton;
					updateAppType();
					updateApp();
					getBApp().play("left.snd");
					return true;
				} else if(_focusedButton == _appTransButton) {
					getApp().setFocus(_appTypeButton);
					_focusedButton = _appTypeButton;
					updateAppType();
					updateAppTrans();
					getBApp().play("left.snd");
					return true;
				}
			}

			return super.handleKeyPress(code, rawcode);
		}

		// Do an app select - start an application
		private boolean doAppSelect() {
			// Only one overlay exists at a time; the old one is removed even if the launch below
			// does not happen.
			if (_appView != null) {
				_appView.remove();				
			}
			
			// With no applications discovered this returns false, and the Select key goes to the
			// base handler.
			if ((_appIndex>-1) && (_appIndex<_appNames.size())) {
				getBApp().play("select.snd");
				String name = (String) _appNames.get(_appIndex);
				// URL to launch
				String appUrl = getApplicationURL(name);
				System.out.println("url:"+appUrl);
				// Half scale by default; the full-screen and three-quarter types override it.
				float _p = 0.5f;
				int _x, _y;
			
				// Each type sets the x and y offsets passed to ApplicationView. For example, the
				// default B/R type gives (200, 200) at scale 0.5.
				switch(_appTypeIndex) {
				case TYPE_FS: // Full screen
					_x = 0;
					_y = 0;
					_p = 1.0f;
					break;
				case TYPE_TL: // Top left
					_x = 0;
					_y = 0;
					break;
				case TYPE_TL34:
					_x = 0;
					_y = 0;
					_p = 0.75f;
					break;
				case TYPE_TR:
					_x = 200;
					_y = 0;
					break;
				case TYPE_TR34:
					_x = 100;
					_y = 0;
					_p = 0.75f;
					break;
				case TYPE_BL: // Bottom left
					_x = 0;
					_y = 200;
					break;
				case TYPE_CENTER34:	// 3/4 of screen size, center
					_x = 100;
					_y = 100;
					_p = 0.75f;
					break;
				case TYPE_CENTER:	// normal, center
					_x = 150;
					_y = 150;
					break;
				case TYPE_BL34: // Bottom left
					_x = 0;
					_y = 100;
					_p = 0.75f;
					break;
				case TYPE_BR34: // 3/4 size, bottom right
					_x = 100;
					_y = 100;
					_p = 0.75f;
					break;
				case TYPE_BR: // Bottom right
				default:
					_x = 200;
					_y = 200;
					break;
				}
				// TRANS_25 maps to 0.25, and so on up to 0.75; TRANS_0 and any other value give 0.
				float _t;
				switch(_appTransIndex) {
				case TRANS_25:
					_t = 0.25f;
					break;
				case TRANS_50:
					_t = 0.5f;
					break;
				case TRANS_75:
					_t = 0.75f;
					break;
				case TRANS_0:
				default:
					_t = 0;
					break;
				}
				// The overlay's parent is the panel's own parent, so it sits beside the panel on
				// the video screen rather than inside the panel, which is hidden next.
				_appView = new ApplicationView((BView)getParent(), _x, _y, _p, appUrl, null, true);
				_appView.setTransparency(_t);
				
				_appView.setFocus();
				
				// Hides this window
				setVisible(false);
				return true;
			}
			
			return false;
		}
		
		private void doAppDown() {
			// Wraps from the last application back to the first. On an empty list the index comes
			// back to 0, and updateApp does nothing.
			_appIndex++;
			if(_appIndex >= _appNames.size()) {
				_appIndex = 0;
				getBApp().play("pagedown.snd");
			} else {
				getBApp().play("right.snd");
			}
			updateApp();
			getBApp().play("pageup.snd");
		}
		private void doAppUp() {
			// Wraps from the first to the last. On an empty list the index becomes -1, which
			// updateApp and doAppSelect both reject.
			_appIndex--;
			if(_appIndex < 0) {
				_appIndex = _appNames.size() - 1;
				getBApp().play("pageup.snd");
			} else {
				getBApp().play("left.snd");
			}
			updateApp();
			getBApp().play("pageup.snd");
		}
		
		private void doTypeDown() {
			// Cycles over all 11 types; stepping past FULL (index 10) returns to B/R (index 0).
			_appTypeIndex++;
			if(_appTypeIndex >= TYPE_NAMES.length) {
				_appTypeIndex = 0;
				getBApp().play("pagedown.snd");
			} else {
				getBApp().play("right.snd");
			}
			updateAppType();
			getBApp().play("updown.snd");
		}
		private void doTypeUp() {
			_appTypeIndex--;
			if(_appTypeIndex < 0) {
				_appTypeIndex = TYPE_NAMES.length - 1;
				getBApp().play("pageup.snd");
			} else {
				getBApp().play("left.snd");
			}
			updateAppType();
			getBApp().play("updown.snd");
		}

		private void doTransDown() {
			// Cycles 0%, 25%, 50%, 75%, then back to 0%.
			_appTransIndex++;
			if(_appTransIndex >= TRANS_NAMES.length) {
				_appTransIndex = 0;
				getBApp().play("pagedown.snd");
			} else {
				getBApp().play("right.snd");
			}
			updateAppTrans();
			getBApp().play("updown.snd");
		}
		private void doTransUp() {
			_appTransIndex--;
			if(_appTransIndex < 0) {
				_appTransIndex = TRANS_NAMES.length - 1;
				getBApp().play("pageup.snd");
			} else {
				getBApp().play("left.snd");
			}
			updateAppTrans();
			getBApp().play("updown.snd");
		}

		// Update the icon and text for the application name
		private void updateApp() {
			// Nothing is drawn while the list is empty or the index is out of range, so the button
			// keeps its previous text.
			if(_appIndex < 0 || _appIndex >= _appNames.size())
				return;

			String name = (String) _appNames.get(_appIndex);
			
			// Get the application URL
			String appUrl = getApplicationURL(name);
			if(!appUrl.endsWith("/"))
				appUrl = appUrl + "/";
			System.out.println(appUrl);
			// Construct icon URL
			String icon = appUrl + "icon.png";
			_appIcon.setResource(getResource(icon));
			
			Color color = Color.white;
			String font = "default-20.font";
			if(_focusedButton == _appButton) {
				font = "default-20-italic.font";
				color = Color.yellow;
			} 
			
			_appName.setFont(font);
			_appName.setColor(color);
			_appName.setValue(name);
		}
		
		// Get an 'apps' URL
		private String getApplicationURL(String name) {
			// Resolves the HME service record by the same name stored in _appNames.
			ServiceInfo info = jmDNS.getServiceInfo(JMDNS_SERVICE_TYPE_TIVO_HME, name);

			// This bit lets us know if its http:// or https://
			String protocol = info.getPropertyString("protocol");
			// A record without a protocol property is treated as plain http.
			if(protocol == null)
				protocol = "http";
			// And url...
			String appUrl = info.getURL(protocol);
			// Use the numeric host address in the url
			appUrl = appUrl.replace(info.getAddress().toString(), info.getHostAddress());
						
			return appUrl;
		}
	}
	/**
	 * A running overlay gets the first chance at activation changes; only if it declines does the
	 * base behaviour apply.
	 */
	public boolean handleActive(boolean active) {
		if(_appView != null) { 
			if(_appView.handleActive(active))
				return true;
		}
		return super.handleActive(active);
	}
	
	
	private VideoScreen.InfoView newNowPlayingInfoView(VideoScreen screen) {
		// Uses the same 64 by 48 inset as the top list, at a fixed height of 300.
		return new NowPlayingInfoView(screen.getNormal(), 64, 48, getWidth()-128, 300);
	}

	private void playItem(Item selectedItem) {
		// A null selection matches neither branch and gets a bonk.
		if (selectedItem instanceof VideoItem) {
			this.play("select.snd");
			push(newVideoScreen(this), 2, selectedItem);			
		} else if (selectedItem instanceof ContainerItem) {
			this.play("select.snd");
			// get first item in folder!
			ContainerItem containerItem = (ContainerItem)selectedItem;
			ContainerRequest containerRequest = containerItem.newContainerRequest();
			// For a folder, its first listing, fetched with execute(0, 0), is handed to the video
			// screen in place of a single item.
			Container firstContainer = containerRequest.execute(0, 0);
			push(newVideoScreen(this), 2, firstContainer);
		} else {
            this.play("bonk.snd");
        }
	}	
	
	private void nextContainer(Item selectedItem) {
		try {
			// Pause
			new PleaseWaitView(getAbove());
			// Force pause screen happens!
			flush();
			
			ContainerRequest req = selectedItem.newContainerRequest();
			// Lists the folder newest first by creation date, without descending into subfolders.
			req.addReverseOrder("CreationDate");
			req.setRecursive(false);
			
			Container nextContainer = req.execute(0, PAGE_SIZE);
			// Load errors are turned into exceptions so that one catch handles them all: print the
			// trace, play an alert, and push nothing. A Throwable that is not an Exception is
			// wrapped.
			Throwable loadError = nextContainer.getLoadError();
			if (loadError!=null) {
				if (loadError instanceof Exception) {
					throw (Exception)loadError;
				} else {
					throw new Exception(loadError.getMessage(), loadError);
				}
			}
			push(new NowPlayingListScreen(this), 1, nextContainer);
		} catch (Exception e) {
			e.printStackTrace();
			play("alert.snd");
		}
	}
	
	
	
	
	/**
	 * Username password authenticator
	 */
	private class MyAuthenticator extends Authenticator {
		/**
		 * Answers every password challenge with the fixed user name "tivo" and the media key as
		 * the password.
		 */
		String mediaKey;
		
		public MyAuthenticator(String mediaKey) {
			this.mediaKey = mediaKey;
		}


		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication("tivo", mediaKey.toCharArray());
		}
	}
	
	private Container getFirstContainer(String protocol, String hostString, String path) {
		try {
			// Reuses the cached session when protocol, host and port match the previous box.
			HMOSession hmo = getHMOSession(protocol+"://" + hostString);
	
			
			if (path == null || path.length() == 0)	{
				path = "/";
			}
			
			ContainerRequest req1 = new ContainerRequest(hmo, path);
			// The root listing is read only so that its first item can serve as the folder to
			// open.
			Container root = req1.execute(0, 0);

			if (root.getLoadError() != null) {
				log.severe(root.getLoadError().toString());
				// Turned into an exception so that the catch below returns null.
				throw new IllegalStateException(root.getLoadError());
			}
			// get first container
			ContainerRequest req = ((Item) root.getItems().get(0)).newContainerRequest();
			req.addReverseOrder("CreationDate");
			req.setRecursive(false);
			
			Container nextContainer = req.execute(0, PAGE_SIZE);
			// On failure the error is printed and null is returned, so the caller plays a bonk.
			if (nextContainer.getLoadError()==null) {
				return nextContainer;
			} else {
				System.out.println(nextContainer.getLoadError());
				return null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Get the hmo session
	 * @param hostString
	 * @return hmo session
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 * @throws MalformedURLException
	 */
	private HMOSession getHMOSession(String hostString) throws NoSuchAlgorithmException, KeyManagementException, MalformedURLException {
		// if different box (protocol, host and port) to previous box, recreate session
		if (hmosession!=null) {
			// The match compares the full base URL string, so a change of scheme, host or port
			// builds a new session.
			if (hostString.equals(hmosession.getBaseURL().toString())) {
				return hmosession;
			}
			hmosession = null;
		}
		
		// Authenticator.setDefault is process-wide, so each new session resets the credentials for
		// every connection in the JVM.
		Authenticator.setDefault(new MyAuthenticator(mediaKey));
		
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                        return null;
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
        }};

        // The all-trusting trust manager serves the box's own connections only
        SSLContext sc = SSLContext.getInstance("SSL");
        // No key managers are given, so no client certificate is presented.
        sc.init(null, trustAllCerts, new SecureRandom());
        SSLSocketFactory sf = sc.getSocketFactory();
        HostnameVerifier hv = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return true; // TODO: work out how to verify 
			}
        };
        
        
        
		URL url = new URL(hostString);
		// The new session replaces the cached one and is returned to later callers with the same
		// base URL.
		hmosession = new HMOSession(url, sf, hv);

		return hmosession;
	}
	
	// No idle timeout while a video is playing.
    public boolean handleIdle(boolean idle) {
        if (getCurrentScreen() instanceof VideoScreen) {
            // Returns true whether or not the idle event was acknowledged.
            acknowledgeIdle(true);
        }
        return true;
    }

	public static IFactory getAppFactory(String appClassName, ClassLoader loader, IArgumentList args) {
		// Media Key is first arg
		mediaKey = args.shift();
		
		// The media key has already been shifted off, so the base factory sees only the remaining
		// arguments.
		IFactory f = BApplication.getAppFactory(appClassName, loader, args);
		
		// Checked after the factory is built. A missing or blank key makes startup fail here,
		// before any instance reads the static field.
		if (mediaKey == null || mediaKey.trim().length() == 0) {
			throw new IllegalArgumentException("Media Key Required! pass as first argument to the application!");
		}
		return f;
	}	
}
