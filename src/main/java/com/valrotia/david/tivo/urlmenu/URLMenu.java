/*
 * A TiVo HME application that reads label-to-URL pairs from urlmenu.properties in the user's home
 * folder and shows the labels as a sorted scrolling list. Choosing a row requests its URL and
 * plays a success or error sound. init must run first, because it fills the list that handleAction
 * later reads by focus index. The inner list posts its configured select action when the select
 * key is pressed, and handleAction answers "url" by opening the focused address or "exit" by
 * closing the app.
 */
package com.valrotia.david.tivo.urlmenu;

import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BList;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.View;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class URLMenu extends BApplication {

	private GenericList _list;
	
	/**
	 * Items compare by label, so sorting orders the menu by String.compareTo: case-sensitive,
	 * character by character.
	 */
	private class URLMenuItem implements Comparable<URLMenuItem> {

		private final String url;
		private final String label;

		public URLMenuItem( final String label, final String url ) {
			this.label 	= label;
			this.url 	= url;
		}

		@Override
		public String toString() {
			return label;
		}
		
		/**
		 * The text is parsed only when chosen; a malformed address yields null, which handleAction
		 * turns into the error sound.
		 */
		public URL getURL() {
			try {
				return new URL( url );
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public int compareTo(URLMenuItem o) {
			return label.compareTo( o.label );
		}
	}

	@Override
	public void init(IContext context) throws Exception {
		super.init(context);

		// If user.home is unset, the root "/" is used; the slash check below turns "/home/tv" into
		// "/home/tv/urlmenu.properties".
		String folder = System.getProperty("user.home", "/");

		Properties props = new Properties();
		
		if( !folder.endsWith("/") ) {
			folder += "/";
		}

		// A missing or unreadable file makes init throw, so no screen is shown.
		props.load( new FileInputStream( folder + "urlmenu.properties" ) );

		BScreen screen = new BScreen( this );
		// The list is inset 64 px on each side and 48 px top and bottom, with 40 px rows; a
		// 640x480 screen gives a 512x384 list.
		_list = new GenericList( screen , 64, 48, getWidth() - 128, getHeight() - 96, 40 );
		_list.setBarAndArrows( 0 , 0 , "exit" , "url");
		_list.setSelectAction("url");

		Vector<URLMenuItem> list = new Vector<URLMenuItem>();

		for( Map.Entry<Object,Object> entry : props.entrySet() ) {
			// Keys become labels with two leading spaces as indent, and values must be Strings or
			// the cast fails. Property keys are unique, so labels never repeat.
			list.add( new URLMenuItem("  "+entry.getKey(), (String)entry.getValue() ) );
		}

		Collections.sort( list );

		_list.add( list );

		// Focus is set after the screen is pushed, highlighting the first row.
		push( screen , 1 );
		_list.setFocus();
		_list.setFocus( 0 , true);	
	}

	@Override
	public boolean handleAction(BView view, Object action) {
		if ( action.equals("exit") ) {
			play("slowdown1.snd");			
			setActive( false );			
			return true;
		}

		if ( action.equals("url") ) {
			// The cast holds because only URLMenuItems are added to the list.
			URLMenuItem item = (URLMenuItem) _list.get( _list.getFocus() );

			URL url = item.getURL();

			if( url == null )  {
				play("bonk.snd");
			}
			else {
				try {
					// The request is made by reading the response; an IOException (also an error
					// status) plays the error sound.
					url.openConnection().getInputStream().close();
					play("thumbsup.snd");
				} catch (IOException e) {
					play("bonk.snd");
					e.printStackTrace();
				}
			}
		}

		// Handled "url" actions still reach the superclass handler.
		return super.handleAction(view, action);
	}
	

	public class GenericList extends BList {
		public GenericList(BView parent, int x, int y, int width, int height, int itemHeight) {
			super(parent, x, y, width, height, itemHeight);
		}

		/**
		 * Indexes past the end are skipped. The background and label views share the same bounds,
		 * drawn over each other.
		 */
		protected void createRow( BView parent, int index ) {
			if ( size() <= index ) {
				return;
			}

			BView rowView = new BView( parent , 0 , 0 , parent.getWidth() , getRowHeight() , true );
			BView labelView = new BView( parent , 0 , 0 , parent.getWidth() , getRowHeight() , true );
			
			String label = get(index).toString();

			// set the resources and then create the text
			setSecondaryResource(rowView , getBackgroundResource() );
			setViewResource( labelView , label );		
		}
		
		private Resource backgroundResource;

		public Resource getBackgroundResource() {
			return backgroundResource;
		}

		public void setBackgroundResource(Resource backgroundResource) {
			this.backgroundResource = backgroundResource;
		}

		private void setViewResource( View rowView , String label ) {
			Resource resource = createText( getFont() , Color.white, label );
			rowView.setResource( resource , 1);
		}

		private String font = "default-36-bold.font";
		
		public String getFont() {
			return font;
		}

		public void setFont(String font) {
			this.font = font;
		}

		private void setSecondaryResource( View rowView , Resource secondaryResource ) {
			// No background is set by default, so rows show only text.
			if (secondaryResource == null) {
				return;
			}
			rowView.setResource( secondaryResource );
		}
				
		
		@Override
		public boolean handleKeyPress(int code, long rawcode) {
			// Select posts the action with the focused row's view as its source; without a select
			// action, default key handling applies.
			if (code == KEY_SELECT) {
				Object action = getSelectAction();
				
				if (action != null) {
					postEvent(new BEvent.Action(getRow(getFocus()), action));
					return true;
				}
			}
			
			return super.handleKeyPress(code, rawcode);
		}



		private Object selectAction = null;

		public Object getSelectAction() {
			return this.selectAction;
		}
		
		public void setSelectAction( Object action ) {
			selectAction = action;
		}
	}

}
