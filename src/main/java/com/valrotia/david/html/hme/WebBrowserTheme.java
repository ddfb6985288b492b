/*
 * Supplies the browser's look and feel: the constructor builds one SD and one HD CustomSkin of
 * image elements and backgrounds, and the getters then map sources, load states and FORM widget
 * kinds to icon names, colors, images and offsets, and CSS generic font names to font values. The
 * BUTTON and SELECT form lookups read the 'bar' and 'pagedown' elements from the app's current
 * skin, so they depend on that skin holding those names.
 */
package com.valrotia.david.html.hme;

import com.almilli.tivo.bananas.hd.CustomSkin;
import com.tivo.hme.bananas.BSkin;

import java.awt.Color;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

public class WebBrowserTheme {
	private WebBrowserApp webBrowserApp = null;
	public static enum FORM { BUTTON, SELECT, INPUT, CHECKBOX, RADIO };
	//TODO: allow loading of themes
	private URL themeURL = null;
	private CustomSkin hdSkin = null;
	private CustomSkin sdSkin = null;
	
	public WebBrowserTheme( WebBrowserApp app, URL themeURL )
	{
		this.webBrowserApp = app;
		this.themeURL = themeURL;
		// A null URL skips loading, but both skins are still built below from the built-in values.
		if (themeURL != null) // if no themeURL - defaults are used
			loadThemeDefinition(themeURL);
		
		prepareSDSkin();
		prepareHDSkin();
	}
	
	/**
	 * Only tries to open the URL and reads nothing from it; an IOException is logged through
	 * debugOut and not rethrown, so construction goes on with the defaults.
	 */
	private void loadThemeDefinition(URL themeURL2) {
		// TODO parse XML theme definition
		try {
			themeURL2.openStream();
		} catch (IOException e) {
			WebBrowserApp.debugOut("Error Loading Theme "+ themeURL2+": "+e);
		}
	}

	/**
	 * Prepare HD Skin
	 */
	private void prepareHDSkin() {
		// Element names such as 'bar', 'up' and 'central' are the keys later lookups use; only
		// 'bar' gets the extra cap and padding properties.
		hdSkin = new CustomSkin(webBrowserApp);
		String path = "com/almilli/tivo/bananas/hd/images/";
		Properties props = new Properties();
		props.put("cap","50");
		props.put("padh","25");
		props.put("padv","4");

		hdSkin.add("bar",		1280, 60, path+"bar_hd.png", props);
		hdSkin.add("keyboard-focus",144,100,path+"keyboard-focus.png");
		hdSkin.add("up",		48,40,path+"up_hd.png");
		hdSkin.add("down",		48,40,path+"down_hd.png");
		hdSkin.add("left",		35,30,path+"left_hd.png");
		hdSkin.add("right",		35,30,path+"right_hd.png");
		
		// The four backgrounds are added with a size of 0 by 0, unlike the sized elements above;
		// only their image paths are given.
		hdSkin.add("showcases", 0,0, "com/valrotia/david/html/hme/bg/hd/tivohdpurple.png");
		hdSkin.add("nowplaying",0,0, "com/valrotia/david/html/hme/bg/hd/tivohdgreen.png");
		hdSkin.add("setup",		0,0, "com/valrotia/david/html/hme/bg/hd/tivohdblue.png");
		hdSkin.add("central",	0,0, "com/valrotia/david/html/hme/bg/hd/tivohdred.png");
		hdSkin.add("scroll_bar",60,1080,"scroll_bar.png");
		hdSkin.add("scroll_bg",	60,1080,"scroll_bg.png");
	}
	
	/**
	 * Prepare SD Skin
	 */
	private void prepareSDSkin() {
		// sdDefaults is the stock bananas skin, and the loop would copy each listed element's name
		// and size into sdSkin with no image; with the name list empty nothing is copied, so
		// sdSkin holds only the entries added below.
		com.tivo.hme.bananas.BSkin sdDefaults =  new com.tivo.hme.bananas.BSkin(webBrowserApp);
		sdSkin = new CustomSkin(webBrowserApp);
		String[] elems = new String[0];
		for (String elem : elems) {
			BSkin.Element el = sdDefaults.get(elem);
			sdSkin.add(el.getName(), el.getWidth(), el.getHeight(), null);
		}
		sdSkin.add("showcases", 0,0, "com/valrotia/david/html/hme/bg/sd/tivosdpurple.png");
		sdSkin.add("nowplaying",0,0, "com/valrotia/david/html/hme/bg/sd/tivosdgreen.png");
		sdSkin.add("setup",		0,0, "com/valrotia/david/html/hme/bg/sd/tivosdblue.png");
		sdSkin.add("central",	0,0, "com/valrotia/david/html/hme/bg/sd/tivosdred.png");
		sdSkin.add("scroll_bar",60,1080,"scroll_bar.png");
		sdSkin.add("scroll_bg",	60,1080,"scroll_bg.png");
	}
	
	/**
	 * Both return the skins built once in the constructor, so every call gets the same instance.
	 */
	public BSkin getHDSkin() { return hdSkin; }
	public BSkin getSDSkin() { return sdSkin; }
	
	public String getPleaseWait() {return "please_wait.gif";}
	// TODO: parse skin(s) from source.
	public String getFolderIcon(String source) { 
		// Matching ignores case, so 'Video' and 'VIDEO' both give the video folder icon; null or
		// any other source gives the generic folder icon.
		if( source != null ) {
			if (source.equalsIgnoreCase("video")) return "icon-video-folder.png";
			if (source.equalsIgnoreCase("music")) return "icon-music-folder.png";
			if (source.equalsIgnoreCase("photos")) return "icon-photos-folder.png";
		}
		return "icon-folder.png"; 
	}
	/**
	 * Same source matching as getFolderIcon, but for single items rather than folders.
	 */
	public String getIcon(String source){
		if( source != null ) {
			if (source.equalsIgnoreCase("video")) return "icon-video.png";
			if (source.equalsIgnoreCase("music")) return "icon-music.png";
			if (source.equalsIgnoreCase("photos")) return "icon-photos.png";
		}
		return "icon.png"; 
	}
	public String getPageSaved() { return "ThumbsUpOn.png"; }
	public String getPageNotSaved() { return "ThumbsUpOff.png"; }
	public String getLogo() { return "moon-8.png"; }
	public String getPrefChecked() { return "check_checked.png"; }
	public String getPrefUnchecked() { return null; }
	public String getPrefCheckedRadio() { return "check_checked.png"; }
	public String getPrefUncheckedRadio() { return "check_checked.png"; }
	
	public String getProgress(WebBrowserApp.STATUS state) {
		// Any state without a case below keeps this green.
		Color c = Color.green; // if nothing special, just use green
		switch(state) {
		case CONNECTING:
			c = Color.yellow;
			break;
		case CONNECTING_STREAM:
			c = Color.yellow;
			break;
		case REDIRECTING: // TODO: change color of button (once focused)?
			c = Color.orange;
			break;
		case PARSING:
			c = Color.blue;
			break;
		case PARSING_CSS: // TODO: change color of button (once focused)?
			c = Color.blue;
			break;
		case PARSING_HTML:
			c = Color.blue;
			break;
		case PARSING_XML:
			c = Color.blue;
			break;
		case COMPLETE:
			c = Color.green;
		}
		// getRGB packs alpha into the top byte, so opaque green gives 'ff00ff00'; prefixing six
		// zeros and keeping the last six characters drops the alpha and yields '0x00ff00'.
		String colorString = Integer.toHexString(c.getRGB());
		String paddedColorString = "000000"+colorString;
		paddedColorString = paddedColorString.substring(paddedColorString.length()- 6);
		return "0x"+ paddedColorString;
	}
	/**
	 * BUTTON and SELECT return a resource taken from the app's current skin, the others a resource
	 * path string, so callers get an Object of either kind.
	 */
	public Object getFormResource(FORM form) {
		switch(form) {
		case BUTTON:
		    return getBApp().getSkin().get("bar").getResource();
		case CHECKBOX:
			return "com/valrotia/david/html/hme/check_bg_hd.png";
		case RADIO:
			return "com/valrotia/david/html/hme/radio_bg_hd.png";
		case SELECT:
		    return getBApp().getSkin().get("bar").getResource();
		case INPUT:
			return "com/tivo/hme/bananas/keyboard-datafield.png";
		}
		return null;
	}
	public Object getFormDetailResource(FORM form) { return getFormDetailResource(form,false); }
	/**
	 * Checkboxes and radios get an overlay only when selected; SELECT always uses the app skin's
	 * 'pagedown' resource, and BUTTON and INPUT have none.
	 */
	public Object getFormDetailResource(FORM form, boolean selected) {
		switch(form) {
		case BUTTON:
			return null;
		case CHECKBOX:
			return selected ? "com/valrotia/david/html/hme/check_checked_hd.png" : null;
		case INPUT:
			return null;
		case RADIO:
			return selected ? "com/valrotia/david/html/hme/radio_checked_hd.png" : null;
		case SELECT:
		    return getBApp().getSkin().get("pagedown").getResource();
		}
		return null;
	}
	
	/**
	 * Each call builds a new six-value array, so a caller may change it without affecting later
	 * calls; CHECKBOX falls through to share RADIO's values.
	 */
	public int[] getFormOffsets(FORM form) {
		switch(form) {
		case BUTTON:
			return new int[] {20,10,10,-10,-10,10};
		case CHECKBOX:
		case RADIO:
			return new int[] {0,0,10,-10,-10,10};
		case SELECT:
			return new int[] {26,10,10,-10,-10,10};
		case INPUT:
			return new int[] {20,10,10,-10,-10,10};
		}
		return null;
	}
	public int[] getFormDetailOffsets(FORM form) { return getFormDetailOffsets(form,false); }
	/**
	 * The selected flag is not read here, so both overloads give the same five-value arrays.
	 */
	public int[] getFormDetailOffsets(FORM form, boolean selected) {
		switch(form) {
		case BUTTON:
			return null;
		case CHECKBOX:
			return new int[] {0,1,0,-2,34};
		case INPUT:
			return null;
		case RADIO:
			return new int[] {0,1,0,-2,34};
		case SELECT:
			return new int[] {0,0,-6,0,36};
		}
		return null;
	}
	/**
	 * Four values per form; checkboxes and radios get all zeros.
	 */
	public int[] getFormLabelOffsets(FORM form) {
		switch(form) {
		case BUTTON:
			return new int[] {10,5,-20,-10};
		case CHECKBOX:
			return new int[] {0,0,0,0};
		case INPUT:
			return new int[] {10,5,-20,-10};
		case RADIO:
			return new int[] {0,0,0,0};
		case SELECT:
			return new int[] {10,6,-26,-10};
		}
		return null;
	}
	private WebBrowserApp getBApp() { return webBrowserApp; }
	// TODO: add format option
	public String getFontTranslation(String from) {
		// Comparison is case-sensitive: sans-serif maps to 'default', fantasy to 'system',
		// monospace, cursive and serif to font URLs, and null or any other name to null.
		return (from == null) ? null :
			from.equals("sans-serif") ? "default" :
				from.equals("monospace") ? "http://fonts.example/tivo/enterwebz/VeraMono" :
					from.equals("cursive") ? "http://fonts.example/tivo/enterwebz/Allura" :
						from.equals("fantasy") ? "system" :
							from.equals("serif") ? "http://fonts.example/tivo/enterwebz/DroidSerif" :
								null;
					}
}
