/*
 * Holds the user's browser preferences and stores them as one comma-separated string under a
 * single persistent-data key of the app context. Each field's position in that string is the
 * ordinal of the OPTIONS enum; getOptionsString writes in that order and loadOptions reads by the
 * same index. Because each read first checks parts.length, a shorter saved string only leaves the
 * later fields at their current values. Each setter saves at once. The video-app and proxy setters
 * instead drop a value containing a comma without saving. getURLOptions exports a subset as query
 * parameters.
 */
package com.valrotia.david.html.hme;

import com.valrotia.david.html.hme.WebBrowserApp.MEDIA;
import com.valrotia.david.html.hme.WebBrowserApp.MOBILE;
import com.tivo.hme.interfaces.IContext;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class WebBrowserOptions {

	/**
	 * These defaults stay in effect when nothing is saved or the saved string is too short to
	 * reach a field.
	 */
	private boolean appearMobile = true;
	private String showMediaURL;
	private boolean showTV = false;
	private MEDIA activeMediaStyle = WebBrowserApp.MEDIA.TV;
	private WebBrowserApp.MOBILE activeMobileType = WebBrowserApp.MOBILE.SAMSUNG;
	private float fontScale = 1.0f;
	private boolean leftSameAsBack = true;
	private boolean maximizedDisplay = false;
	private boolean shaded = false;
	private String remote = null;
	private String videoApp = null;
	private String imageProxy = null;
	private String audioProxy = null;
	private String videoProxy = null;

	private WebBrowserApp browser;

	private static final String OPTIONS_KEY = "OPTIONS";
	public final static String URL_FONTSCALE = "fontscale";
	public final static String URL_THEME = "theme";
	public final static String URL_APPMODE = "disablebookmarks";
	public final static String URL_MOBILE = "mobile";
	public final static String URL_STYLE = "style";
	public final static String URL_TABLES = "tables";
	public final static String URL_MEDIA = "media";

	public WebBrowserOptions( WebBrowserApp app ) {
		browser = app;
	}

	private IContext getContext() {
		return browser.getContext();
	}

	boolean isMediaStyleActive( MEDIA m ) {
		return m.equals( activeMediaStyle );
	}

	MEDIA getMediaStyle() {
		return activeMediaStyle;
	}

	boolean isAppearingMobile() {
		return appearMobile;
	}

	MOBILE getMobileType() {
		return activeMobileType;
	}

	boolean isMobileTypeActive( MOBILE m ) {
		return m.equals( activeMobileType );
	}

	boolean isLeftSameAsBack() {
		return leftSameAsBack;
	}

	boolean isMaximized() {
		return maximizedDisplay;
	}

	boolean isShaded() {
		return shaded;
	}

	/**
	 * Live TV means showTV is on with no URL or exactly "livetv:"; any other URL is some other
	 * media.
	 */
	boolean isShowingLiveTV() {
		if (showTV) {
			return showMediaURL == null || showMediaURL.equals( "livetv:" );
		}
		return false;
	}

	/**
	 * Returns "livetv:", the chosen media URL, or null when showing media is off.
	 */
	String getMediaURL() {
		if (isShowingLiveTV()) {
			return "livetv:";
		}
		if (showTV) {
			return showMediaURL;
		}
		return null;
	}

	void loadOptions() {
		loadOptions( getContext().getPersistentData( OPTIONS_KEY ) );
	}

	/**
	 * String.split drops trailing empty strings, so the trailing comma and any empty tail fields
	 * vanish. For example, "true,false,TV,1.0,false,true,false,SAMSUNG,,,,," splits into 8 parts,
	 * and REMOTE through VIDEO_PROXY keep their current values.
	 */
	void loadOptions( String options ) {
		if (options == null) {
			return;
		}
		WebBrowserApp.debugOut( "LOAD OPTIONS: " + options );
		String parts[] = options.split( "," );
		if ( parts.length > OPTIONS.MOBILE.ordinal() ) {
			appearMobile = Boolean.parseBoolean( parts[OPTIONS.MOBILE.ordinal()] );
		}
		if ( parts.length > OPTIONS.SHOW_TV.ordinal() ) {
			showMediaURL = null;
			String tv = parts[OPTIONS.SHOW_TV.ordinal()];
			// A colon marks a stored media URL; otherwise the field is a flag, so the saved text
			// "null" parses as false.
			if (tv.indexOf( ':' ) >= 0) {
				showTV = true;
				showMediaURL = tv;
			} else {
				showTV = Boolean.parseBoolean( tv );
			}
		}
		if (parts.length > OPTIONS.MEDIA_STYLE.ordinal()
				&& parts[OPTIONS.MEDIA_STYLE.ordinal()].trim().length() > 0) {
			// An unknown name makes valueOf throw IllegalArgumentException out of this method, and
			// the fields read before it stay changed.
			activeMediaStyle = MEDIA.valueOf( parts[OPTIONS.MEDIA_STYLE.ordinal()] );
		}
		if ( parts.length > OPTIONS.FONT_SCALE.ordinal() ) {
			fontScale = Float.parseFloat( parts[OPTIONS.FONT_SCALE.ordinal()] );
		}
		if (parts.length > OPTIONS.MAXIMIZED.ordinal()) {
			maximizedDisplay = Boolean.parseBoolean( parts[OPTIONS.MAXIMIZED.ordinal()] );
		}
		if (parts.length > OPTIONS.LEFT_BACK.ordinal()) {
			leftSameAsBack = Boolean.parseBoolean( parts[OPTIONS.LEFT_BACK.ordinal()] );
		}
		if (parts.length > OPTIONS.SHADED.ordinal()) {
			shaded = Boolean.parseBoolean( parts[OPTIONS.SHADED.ordinal()] );
		}
		if (parts.length > OPTIONS.MOBILE_TYPE.ordinal()
				&& parts[OPTIONS.MOBILE_TYPE.ordinal()].trim().length() > 0) {
			activeMobileType = WebBrowserApp.MOBILE.valueOf( parts[OPTIONS.MOBILE_TYPE.ordinal()] );
		}
		// Blank fields are skipped, so an empty saved value never clears a value already set.
		if (parts.length > OPTIONS.REMOTE.ordinal()
				&& parts[OPTIONS.REMOTE.ordinal()].trim().length() > 0) {
			remote = String.valueOf( parts[OPTIONS.REMOTE.ordinal()] );
		}
		if (parts.length > OPTIONS.VIDEO_APP.ordinal()
				&& parts[OPTIONS.VIDEO_APP.ordinal()].trim().length() > 0) {
			videoApp = String.valueOf( parts[OPTIONS.VIDEO_APP.ordinal()] );
		}
		if (parts.length > OPTIONS.IMAGE_PROXY.ordinal()
				&& parts[OPTIONS.IMAGE_PROXY.ordinal()].trim().length() > 0) {
			imageProxy = String.valueOf( parts[OPTIONS.IMAGE_PROXY.ordinal()] );
		}
		if (parts.length > OPTIONS.AUDIO_PROXY.ordinal()
				&& parts[OPTIONS.AUDIO_PROXY.ordinal()].trim().length() > 0) {
			audioProxy = String.valueOf( parts[OPTIONS.AUDIO_PROXY.ordinal()] );
		}
		if (parts.length > OPTIONS.VIDEO_PROXY.ordinal()
				&& parts[OPTIONS.VIDEO_PROXY.ordinal()].trim().length() > 0) {
			videoProxy = String.valueOf( parts[OPTIONS.VIDEO_PROXY.ordinal()] );
		}
	}

	void saveOptions() {
		String options = getOptionsString();
		getContext().setPersistentData( OPTIONS_KEY , options );
	}

	/**
	 * The write order must match the OPTIONS enum, since loadOptions reads each field by its
	 * ordinal. Null text fields are written as empty, and loadOptions then skips them.
	 */
	String getOptionsString() {
		StringBuffer sb = new StringBuffer();
		sb.append( appearMobile ).append( "," );
		// Commas in the URL are escaped so they cannot shift the later fields. A null URL is
		// written as the literal "null", or as "true" while live TV is on without a URL.
		sb.append( showMediaURL == null && showTV ? "true" : escapeCommas( showMediaURL ) ).append( "," );
		sb.append( activeMediaStyle ).append( "," );
		sb.append( fontScale ).append( "," );
		sb.append( maximizedDisplay ).append( "," );
		sb.append( leftSameAsBack ).append( "," );
		sb.append( shaded ).append( "," );
		sb.append( activeMobileType ).append( "," );
		sb.append( remote == null ? "" : remote ).append( "," );
		sb.append( videoApp == null ? "" : videoApp ).append( "," );
		sb.append( imageProxy == null ? "" : imageProxy ).append( "," );
		sb.append( audioProxy == null ? "" : audioProxy ).append( "," );
		sb.append( videoProxy == null ? "" : videoProxy ).append( "," );
		return sb.toString();
	}

	private String escapeCommas( String s ) {
		return (s == null ? "null" : s.replaceAll( Pattern.quote( "," ) , "%2C" ));
	}

	void setMediaStyleActive( MEDIA m ) {
		activeMediaStyle = m;
		saveOptions();
	}

	void setMobileType( MOBILE m ) {
		activeMobileType = m;
		saveOptions();
	}

	float getFontScale() {
		return fontScale;
	}

	public String getRemoteID() {
		return remote;
	}

	public String getVideoApp()
	{
		// Null, blank, or the literal text "null" all come back as an empty string.
		return (videoApp == null) || (videoApp.trim().length() == 0) ? "" : videoApp.equals("null") ? "" : videoApp;
	}

	/**
	 * A comma would split into an extra field on load and shift every later option, so such a
	 * value is dropped without a save.
	 */
	public void setVideoApp( String url )
	{
		/* Prevent naughty comma injection */
		if (url.contains( "," )) {
			return;
		}

		videoApp = url;
		saveOptions();
	}

	public String getImageProxy()
	{
		return (imageProxy == null) || (imageProxy.trim().length() == 0) ? "" : imageProxy.equals("null") ? "" : imageProxy;
	}

	public void setImageProxy( String url )
	{
		/* Prevent naughty comma injection */
		if (url.contains( "," )) {
			return;
		}

		imageProxy = url;
		saveOptions();
	}

	public String getAudioProxy()
	{
		return (audioProxy == null) || (audioProxy.trim().length() == 0) ? "" : audioProxy.equals("null") ? "" : audioProxy;
	}

	public void setAudioProxy( String url )
	{
		/* Prevent naughty comma injection */
		if (url.contains( "," )) {
			return;
		}

		audioProxy = url;
		saveOptions();
	}

	public String getVideoProxy()
	{
		return (videoProxy == null) || (videoProxy.trim().length() == 0) ? "" : videoProxy.equals("null") ? "" : videoProxy;
	}

	public void setVideoProxy( String url )
	{
		/* Prevent naughty comma injection */
		if (url.contains( "," )) {
			return;
		}

		videoProxy = url;
		saveOptions();
	}


	public void setRemoteID( String m ) {
		remote = m;
		saveOptions();
	}

	void setAppearingMobile( boolean b ) {
		appearMobile = b;
		saveOptions();
	}

	void setFontScale( float scale ) {
		fontScale = scale;
		saveOptions();
	}

	void setLeftSameAsBack( boolean value ) {
		leftSameAsBack = value;
		saveOptions();
	}

	void setMaximized( boolean value ) {
		maximizedDisplay = value;
		saveOptions();
	}

	public void setShaded( boolean value ) {
		shaded = value;
		saveOptions();
	}

	/**
	 * Turning live TV on clears any custom media URL. Turning it off keeps the URL stored, but
	 * getMediaURL then returns null.
	 */
	void setShowLiveTV( boolean value ) {
		showTV = value;
		if (showTV) {
			showMediaURL = null;
		}
		saveOptions();
	}

	public void setShowMedia( String url ) {
		// A null URL turns media display off; any other URL turns it on with that URL.
		showTV = (url != null);
		showMediaURL = url;

		saveOptions();
	}

	/**
	 * With mobile on as SAMSUNG, scale 1.0, style TV and showTV set, the result is
	 * "mobile=SAMSUNG&fontscale=1.0&style=TV&media=livetv%3A&". The media value is always live TV,
	 * even when a custom URL is stored.
	 */
	public String getURLOptions() {
		StringBuffer sb = new StringBuffer();

		sb.append( URL_MOBILE ).append( "=" );
		if (appearMobile && activeMobileType != null) {
			sb.append( activeMobileType );
		} else {
			sb.append( appearMobile );
		}
		sb.append( "&" );
		sb.append( URL_FONTSCALE ).append( "=" ).append( fontScale ).append( "&" );
		sb.append( URL_STYLE ).append( "=" ).append( activeMediaStyle.name() ).append( "&" );
		if (showTV) {
			sb.append( URL_MEDIA ).append( "=" ).append( urlEscape( "livetv:" ) ).append( "&" );
		}

		return sb.toString();
	}

	private String urlEscape( String s ) {
		try {
			// Percent-encodes the text as UTF-8, which every Java platform supports; on the
			// encoding exception the text comes back unchanged.
			return (URLEncoder.encode( s , "UTF-8" ));
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	public void loadURLOptions( String url ) {
		URL u;
		try {
			u = new URL( url );
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		}
		u.getQuery();
	}

	/**
	 * The order of these constants fixes each field's position in the saved string, so reordering
	 * them misreads strings already saved.
	 */
	private enum OPTIONS {
		MOBILE, SHOW_TV, MEDIA_STYLE, FONT_SCALE, MAXIMIZED, LEFT_BACK, SHADED, MOBILE_TYPE, REMOTE,
		VIDEO_APP, IMAGE_PROXY, AUDIO_PROXY, VIDEO_PROXY
	}
}
