/*
 * A map viewer for the TiVo remote that shows a static map image built from a GoogleMaps request
 * and lets the user pan, zoom, switch map type, set markers and look up locations. init creates
 * the shared keyboard screen, then pushes the map screen and the help screen. In MapScreen, every
 * key that changes the view edits the request's center, zoom or type and then calls updateImage.
 * updateImage cross-fades between two stacked image views, and a slide or zoom animation may
 * follow it. Typed digits collect in _location and are drawn over the map until Select or a redraw
 * uses or clears them.
 */
package com.valrotia.david.tivo.map;

import com.valrotia.david.tivo.gadgets.StringGetterScreen;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BText;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.sdk.Resource;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Map extends BApplication {
   private StringGetterScreen _stringGetterScreen;

   /**
    * Vertical safe-action margin in pixels; the map and the location bar are inset by it from the
    * top.
    */
   int getSafeActionV() {
      return 24;
   }

   int getSafeActionH() {
      return 32;
   }

   /**
    * Width left between the two horizontal margins, e.g. a 640-pixel screen gives 640 - 2*32 =
    * 576.
    */
   int getInnerWidth() {
      return getWidth() - getSafeActionH() * 2;
   }

   int getInnerHeight() {
      return getHeight() - getSafeActionV() * 2;
   }

   public void init(IContext context) throws Exception {
      super.init(context);

      // Created once and reused by every Select press in MapScreen, which overwrites its value and
      // title each time.
      _stringGetterScreen = new StringGetterScreen(this);

      // the help screen is pushed last so it is shown first
      push(new MapScreen(this), 1);
      push(new MapHelpScreen(this), 1);
   }

   /**
    * Lists remote buttons as rows of a 40x40 icon and a 500-wide label, each row placed directly
    * under the previous one from img.getY() + img.getHeight(); the first row starts at the
    * safe-action corner (32, 24).
    */
   public class MapHelpScreen extends BScreen {
      public MapHelpScreen(BApplication app) {
         super(app);

         Map.MapHelpScreen self = this;

         BView img = new BView(this, 32, 24, 40, 40);
         img.setResource(self.getResource("com/valrotia/david/tivo/TiVoHdRemote/info_button.png"), 16384);
         BText txt = new BText(this, img.getX() + img.getWidth(), img.getY(), 500, img.getHeight());
         txt.setValue("This help screen");

         img = new BView(this, 32, img.getY() + img.getHeight(), 40, 40);
         img.setResource(self.getResource("com/valrotia/david/tivo/TiVoHdRemote/movement_button.png"), 16384);
         txt = new BText(this, img.getX() + img.getWidth(), img.getY(), 500, img.getHeight());
         txt.setValue("Pan - change latitude/longitude");

         img = new BView(this, 32, img.getY() + img.getHeight(), 40, 40);
         img.setResource(self.getResource("com/valrotia/david/tivo/TiVoHdRemote/channel_button.png"), 16384);
         txt = new BText(this, img.getX() + img.getWidth(), img.getY(), 500, img.getHeight());
         txt.setValue("Zoom");

         img = new BView(this, 32, img.getY() + img.getHeight(), 40, 40);
         img.setResource(self.getResource("com/valrotia/david/tivo/TiVoHdRemote/advance_button.png"), 16384);
         txt = new BText(this, img.getX() + img.getWidth(), img.getY(), 500, img.getHeight());
         txt.setValue("Change map type (map or satellite)");

         img = new BView(this, 32, img.getY() + img.getHeight(), 40, 40);
         img.setResource(self.getResource("com/valrotia/david/tivo/TiVoHdRemote/play_button.png"), 16384);
         txt = new BText(this, img.getX() + img.getWidth(), img.getY(), 500, img.getHeight());
         txt.setValue("Identify (and center on) closest address");

         img = new BView(this, 32, img.getY() + img.getHeight(), 40, 40);
         img.setResource(self.getResource("com/valrotia/david/tivo/TiVoHdRemote/select_button.png"), 16384);
         txt = new BText(this, img.getX() + img.getWidth(), img.getY(), 500, img.getHeight());
         txt.setValue("Entering a new location by keyboard");

         // This row has no icon, but the empty view is still created so that the label and the
         // next row keep the same spacing.
         img = new BView(this, 32, img.getY() + img.getHeight(), 40, 40);
         txt = new BText(this, img.getX() + img.getWidth(), img.getY(), 500, img.getHeight());
         txt.setValue("# + Select: Zip code for location (Reverse to delete)");

         // Three 20-wide icons sit side by side, each starting at the previous one's right edge,
         // and the label follows the third one.
         img = new BView(this, 32, img.getY() + img.getHeight(), 20, 40);
         img.setResource(self.getResource("com/valrotia/david/tivo/TiVoHdRemote/rewind_button.png"), 16384);
         img = new BView(this, img.getX() + img.getWidth(), img.getY(), 20, img.getHeight());
         img.setResource(self.getResource("com/valrotia/david/tivo/TiVoHdRemote/thumbs up_button.png"), 16384);
         img = new BView(this, img.getX() + img.getWidth(), img.getY(), 20, img.getHeight());
         img.setResource(self.getResource("com/valrotia/david/tivo/TiVoHdRemote/fast forward_button.png"), 16384);
         txt = new BText(this, img.getX() + img.getWidth(), img.getY(), 500, img.getHeight());
         txt.setValue("Set/Recall a marker");

         img = new BView(this, 32, img.getY() + img.getHeight(), 40, 40);
         img.setResource(self.getResource("com/valrotia/david/tivo/TiVoHdRemote/clear_button.png"), 16384);
         txt = new BText(this, img.getX() + img.getWidth(), img.getY(), 500, img.getHeight());
         txt.setValue("Hide/show location text");

         img = new BView(this, 32, img.getY() + img.getHeight(), 40, 40);
         img.setResource(self.getResource("com/valrotia/david/tivo/TiVoHdRemote/pause_button.png"), 16384);
         txt = new BText(this, img.getX() + img.getWidth(), img.getY(), 500, img.getHeight());
         txt.setValue("Quit");

      }

      /**
       * Any key closes help and shows the screen beneath it again, the map screen after startup.
       */
      public boolean handleKeyPress(int code, long rawcode) {
         getBApp().play("deselect.snd");

	      Map.this.pop();

         return true;
      }
   }

   /**
    * Holds the map request, the marker list and the two image views that every view change redraws
    * through updateImage.
    */
   public class MapScreen extends BScreen {
      private GoogleMaps _map;
      /**
       * _markerIndex is -1 while the list is empty, and otherwise indexes the marker last set or
       * visited.
       */
      public  ArrayList<Marker> _markers;
      private int _markerIndex;
      private int _zoom;
      /**
       * Two views that cover the same rectangle, so one can fade out under the other.
       */
      private BView[] imgHolder = new BView[2];
      private BText locationText;
      private String _type;
      private String _location = "";
      /**
       * Set only by updateImage, which always makes index 1 the top view and index 0 the bottom
       * view.
       */
      private int imgHolderIndexTop;
      private int imgHolderIndexBottom;
      /**
       * Field initializers read the outer application's margins, so both views start at the
       * safe-action corner.
       */
      private int imgY = getSafeActionV();
      private int imgX = getSafeActionH();
      /**
       * Cache from image URL string to its stream resource, guarded by synchronizing on the map
       * itself.
       */
      private HashMap<String, Resource> images;
      private BView locationArea;

      public MapScreen(Map mapapp) {
         super(mapapp);

         _zoom = 14;
         _type = GoogleMaps.MAPTYPE_ROADMAP;

         _map = new GoogleMaps();
         _map.setCenter("Washington Monument,Washington D.C.");
         _map.setZoom(_zoom);
         _map.setSensor(false);
         _map.setFormat(GoogleMaps.FORMAT_JPEG);
         _map.setMapType(_type);
         // The requested image matches the inner area, so it fills a holder at scale 1.
         _map.setSize(getInnerWidth(), getInnerHeight());

         images = new HashMap<String, Resource>();

         _markers = new ArrayList<Marker>();
         _markerIndex = -1;

         imgHolder[0] = new BView(getNormal(),
                                  imgX,
                                  imgY,
                                  getInnerWidth(),
                                  getInnerHeight());

         imgHolder[1] = new BView(getNormal(),
                                  imgX,
                                  imgY,
                                  getInnerWidth(),
                                  getInnerHeight());

            // The location bar is 40 pixels tall, sits in the above layer across the top of the
            // map, and has a half-transparent black background.
            locationArea = new BView(getAbove(), imgX, imgY, getInnerWidth(), 40);

            BView locationBG = new BView(locationArea, 0, 0,
               locationArea.getWidth(), locationArea.getHeight()) ;
            locationBG.setResource(Color.black);
            locationBG.setTransparency(0.5f);
   
            locationText = new BText(locationArea, 0, 0,
               locationArea.getWidth(), locationArea.getHeight()) ;
            locationText.setFlags(274);
            locationText.setColor(Color.white);
            locationText.setFont("default-20-bold.font");
            locationText.setTransparency(0);

         // Loads the first image so the screen is not empty when shown.
         updateImage();
      }


      /**
       * Applies the current zoom and type to the request, clears typed digits and sets the
       * caption. Then it moves the top view's old image to the bottom view, loads the new image
       * into the top view and fades the bottom view out over 3000 ms.
       */
      private void updateImage() {
         this._map.setZoom(this._zoom);
         this._map.setMapType(this._type);

         // The typed digits are replaced by the map image below, so they are discarded here.
         this._location = "";

         // The caption offers "play" only when the center parses as a latitude/longitude pair,
         // because reverse lookup needs a point.
         if (isLatLon()) {
            this.locationText.setValue(this._map.getCenter() + "\n(\"play\" to id location, \"info\" for help)");
         } else {
            this.locationText.setValue(this._map.getCenter() + "\n(\"select\" to change, \"info\" for help)");
         }

         BView oldImgHolder = imgHolder[0];
         BView newImgHolder = imgHolder[1];

         imgHolderIndexTop = 1;
         imgHolderIndexBottom = 0;

         // Position, scale and opacity left by an earlier slide or zoom animation are reset before
         // the views are reused.
         oldImgHolder.setLocation(imgX, imgY);
         oldImgHolder.setScale(1,1);
         oldImgHolder.setTransparency(0);

         newImgHolder.setLocation(imgX, imgY);
         newImgHolder.setScale(1,1);
         newImgHolder.setTransparency(0,getResource("*500"));

         // the previous map image stays underneath and fades out
         oldImgHolder.setResource(newImgHolder.getResource());
         newImgHolder.setResource(getMapImageResource(this._map));

         oldImgHolder.setTransparency(1,getResource("*3000"));
      }


      /**
       * Looks the image up by the URL string of the request, so a stream is created only once per
       * distinct view; returning to an earlier view reuses it.
       */
      private Resource getMapImageResource(GoogleMaps map) {
         Object o;
         String imageString = this._map.getMapImageUrl().toString();

         synchronized(images) {
            o = (Resource)images.get(imageString);
            if (o == null) {
               o = createStream(imageString,
                                this._map.getFormatContentType(),
                                true);
               images.put(imageString, (Resource)o);
            }
         }

         return (Resource)o;
      }


      /**
       * Handled keys return true. Pan keys, Forward with no later marker and Reverse with nothing
       * to undo fall through to the superclass handler.
       */
      public boolean handleKeyPress(int code, long rawcode) {

         // zoom in
         if (code == KEY_CHANNELUP) {

		_zoom += 1;

         	getBApp().play("pageup.snd");

            	// The new image must be in the top view before zoomIn animates it.
            	updateImage();
            	zoomIn();
		return true;
         }
         // zoom out
         else if (code == KEY_CHANNELDOWN) {
	      // Zoom never drops below 1: pressing down at 1 goes to 0, is reset to 1 and skips the
	      // reload, so only the sound plays.
	      _zoom -= 1;

	      if (_zoom <= 0)  {
		 _zoom = 1;
	      }
	      else  {
            	updateImage();
                zoomOut();
	      }

               getBApp().play("pagedown.snd");

		return true;
	 }
         // next marker
         else if (code == KEY_FORWARD) {
		   // Moves only when a later marker exists and centers on that marker's first location.
		   if (_markerIndex >= 0 && _markerIndex < _markers.size() - 1) {
	             	_markerIndex++;

	             	Marker newCenter = (Marker)_markers.get(_markerIndex);
	
	             	_map.setCenter(newCenter.getLocations().get(0));

               		updateImage();

               	getBApp().play("pagedown.snd");

		return true;
                  }
         }
         // delete a typed digit, otherwise previous marker
         else if (code == KEY_REVERSE) {
		 // Reverse deletes the last typed digit first, e.g. "2040" becomes "204". It frees the old
		 // text resource and draws the shorter string in yellow over the top view.
		 if (_location.length() > 0) {
			_location = _location.substring(0, _location.length() - 1);

			if (imgHolder[imgHolderIndexTop].getResource() != null) {
				imgHolder[imgHolderIndexTop].getResource().remove();
			}

			imgHolder[imgHolderIndexTop].setResource(createText("default-30.font", Color.yellow, _location));
               		getBApp().play("updown.snd");
		 	return true;
		 }
		 else if (_markerIndex > 0) {
			_markerIndex--;

			Marker newCenter = (Marker)_markers.get(_markerIndex);

			_map.setCenter(newCenter.getLocations().get(0));

            		updateImage();

               	getBApp().play("pageup.snd");

		return true;
		 }
         }
         // hide/show location text
         else if (code == KEY_CLEAR) {
		 locationArea.setVisible(!locationArea.getVisible());
               getBApp().play("slowdown1.snd");
		 return true;
         }
         // toggle map type
         else if (code == KEY_ADVANCE) {
		 // Any type other than hybrid switches to hybrid, so the key alternates between the two
		 // types.
		 if (_type.equals(GoogleMaps.MAPTYPE_HYBRID)) {
		 	_type = GoogleMaps.MAPTYPE_ROADMAP;
		 }
		 else {
                     _type = GoogleMaps.MAPTYPE_HYBRID;
		 }

                  updateImage();

               getBApp().play("select.snd");
		return true;
         }
         // digit keys build up a zip code
         else if (code >= KEY_NUM0 &&  code <= KEY_NUM9) {
 			// The digit comes from the key's offset, e.g. KEY_NUM0 + 7 gives '7'.
 			_location += String.valueOf((char)('0' + (code - KEY_NUM0)));

		 // The resource is freed only from the second digit on. For the first digit the top view
		 // still holds the cached map image from updateImage, which must stay valid for reuse.
		 if (_location.length() > 1) {

			if (imgHolder[imgHolderIndexTop].getResource() != null) {
				imgHolder[imgHolderIndexTop].getResource().remove();
			}

		 }

		 imgHolder[imgHolderIndexTop].setResource(createText("default-30.font", Color.yellow, _location));
               getBApp().play("updown.snd");

		 return true;
         }
         // set a marker at the current center
         else if (code == KEY_THUMBSUP) {
               // The marker takes the current center string and becomes the current index; it is
               // handed to the request before the redraw so the new image includes it.
               Marker marker = new Marker(_map.getCenter());

               _markers.add(marker);
               _markerIndex = _markers.size() - 1;

               _map.addMarker(marker);
               getBApp().play("thumbsup.snd");

               updateImage();
		 return true;
         }
         // enter a location, or use the typed zip code
         else if (code == KEY_SELECT) {
                 // Fewer than five digits, including none, opens the keyboard screen prefilled
                 // with the current center, and its result comes back through handleEnter. Five or
                 // more digits become the center directly.
                 if (_location.length() < 5) {
	         	 StringGetterScreen stringGetter = Map.this._stringGetterScreen;

	               	 stringGetter.setValue(this._map.getCenter());
			 stringGetter.setTitle("Enter Any Location or Landmark");
	               	 Map.this.push(stringGetter, 1);
		 }
         	 else {
	         	 _map.setCenter(_location);

		       	 _location = "";

               	 updateImage();

		         getBApp().play("speedup3.snd");
         	 }

		 return true;
         }
         // quit
         else if (code == KEY_PAUSE) {
		 Map.this.setActive(false);
		 return true;
         }
         // help
         else if (code == KEY_INFO) {
		 Map.this.push(new MapHelpScreen(getBApp()), 1);

		 return true;
         }
         // identify the closest address
         if (code == KEY_PLAY) {
                 // Only a latitude/longitude center is reverse-geocoded and replaced by the
                 // returned address. On a caught exception the trace is printed and the view stays
                 // unchanged, but the key still counts as handled.
                 if (isLatLon()) {
	                 GoogleGeocode geocode = new GoogleGeocode();

         	         LatLon latlon = getCurrentLatLon();

	                 geocode.setLatLon(latlon);

	         	 try {

	        	 	this._map.setCenter(GoogleGeocode.getFormattedAddress(geocode.getGeocodeResult()));
	               	 	getBApp().play("thumbsup.snd");

			 	updateImage();
			}
			catch (SAXException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
                 }

		 return true;
         }
         // pan west
         else if (code == KEY_LEFT) {
		 // The center, geocoded first if it is an address, moves west by one page. If no point can
		 // be found, the center becomes a default LatLon at zoom 1 and the slide is skipped.
		 // slideRight moves the old image right while the new one enters from the left.
		 LatLon currentLoc = getCurrentLatLon();
		 boolean resetting = false;

		 if (currentLoc == null) {
			resetting = true;

			currentLoc = new LatLon();
			_zoom = 1;
		 }
		 else {
		 	currentLoc.setLon(currentLoc.getLon() - getLonPageSize());
		 }

		 _map.setCenter(currentLoc.toString());
               getBApp().play("updown.snd");

               updateImage();

               if (!resetting) {
               	slideRight();
               }
         }
         // pan east
         else if (code == KEY_RIGHT) {
		 // Same as pan west, but eastward with the mirrored slide.
		 LatLon currentLoc = getCurrentLatLon();
		 boolean resetting = false;

		 if (currentLoc == null) {
			resetting = true;

			currentLoc = new LatLon();
			_zoom = 1;
		 }
		 else {
		 	currentLoc.setLon(currentLoc.getLon() + getLonPageSize());
		 }
		 _map.setCenter(currentLoc.toString());
               getBApp().play("updown.snd");

               updateImage();

               if (!resetting) {
               	slideLeft();
               }
         }
         // pan south
         else if (code == KEY_DOWN) {
		 // Latitude decreases by one page and slideUp moves the old image up.
		 LatLon currentLoc = getCurrentLatLon();
		 boolean resetting = false;

		 if (currentLoc == null) {
			resetting = true;

			currentLoc = new LatLon();
			_zoom = 1;
		 }
		 else {
		 	currentLoc.setLat(currentLoc.getLat() - getLatPageSize());
		 }
		 _map.setCenter(currentLoc.toString());
               getBApp().play("updown.snd");

               updateImage();

               if (!resetting) {
               	slideUp();
               }
         }
         // pan north
         else if (code == KEY_UP) {
		 // Latitude increases by one page and slideDown moves the old image down.
		 LatLon currentLoc = getCurrentLatLon();
		 boolean resetting = false;

		 if (currentLoc == null) {
			resetting = true;

			currentLoc = new LatLon();
			_zoom = 1;
		 }
		 else {
		 	currentLoc.setLat(currentLoc.getLat() + getLatPageSize());
		 }
		 _map.setCenter(currentLoc.toString());
               getBApp().play("updown.snd");

               updateImage();

               if (!resetting) {
               	slideDown();
               }
         }

         return super.handleKeyPress(code, rawcode);
      }

      /**
       * Recenters on text returned from the keyboard screen. A blank value, or entering without a
       * return, is left to the superclass.
       */
      public boolean handleEnter(Object arg, boolean isReturn) {
         if (isReturn && arg != null && arg.toString().trim().length() > 0) {
         	_map.setCenter(arg.toString());

		updateImage();

	        return true;
         }
         else {
         	return super.handleEnter(arg, isReturn);
         }
      }

      /**
       * Only a NumberFormatException or an IndexOutOfBoundsException from parsing means "not a
       * pair"; other exceptions propagate.
       */
      private boolean isLatLon() {
	try {
		new LatLon(_map.getCenter());
		return true;
	}
	catch (NumberFormatException nfe) {
	}
	catch (IndexOutOfBoundsException ioobe) {
	}

	return false;
      }
	
      /**
       * Returns the center as a point, geocoding an address when the center does not parse. It
       * returns null when geocoding throws one of the caught exceptions.
       */
      private LatLon getCurrentLatLon() {
	      LatLon currentLoc = null;

	      try {
		      currentLoc = new LatLon(_map.getCenter());
	      }
	      catch (NumberFormatException nfe) {
	      }
	      catch (IndexOutOfBoundsException ioobe) {
	      }

	      // not a lat/lon pair, so geocode the address
	      if (currentLoc == null) {
		     try {
	                 GoogleGeocode geocode = new GoogleGeocode();

			 geocode.setAddress(_map.getCenter());

			 currentLoc = GoogleGeocode.getLatLon(geocode.getGeocodeResult());
			}
			catch (SAXException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
	      }

		return currentLoc;
      }

      /**
       * The old image moves half a screen down over 500 ms while the new one jumps half a screen
       * up and slides back home, overlapping the cross-fade.
       */
      private void slideDown() {
        imgHolder[imgHolderIndexBottom].setLocation(imgX, imgY + (getInnerHeight() / 2), getResource("*500"));
        imgHolder[imgHolderIndexTop].setLocation(imgX, imgY - (getInnerHeight() / 2));
        imgHolder[imgHolderIndexTop].setLocation(imgX, imgY, getResource("*500"));

      }

      private void slideUp() {
        imgHolder[imgHolderIndexBottom].setLocation(imgX, imgY - (getInnerHeight() / 2), getResource("*500"));
        imgHolder[imgHolderIndexTop].setLocation(imgX, imgY + (getInnerHeight() / 2));
        imgHolder[imgHolderIndexTop].setLocation(imgX, imgY, getResource("*500"));
      }

      private void slideLeft() {
        imgHolder[imgHolderIndexBottom].setLocation(imgX - (getInnerWidth() / 2), imgY, getResource("*500"));
        imgHolder[imgHolderIndexTop].setLocation(imgX + (getInnerWidth() / 2), imgY);
        imgHolder[imgHolderIndexTop].setLocation(imgX, imgY, getResource("*500"));
      }

      private void slideRight() {
        imgHolder[imgHolderIndexBottom].setLocation(imgX + (getInnerWidth() / 2), imgY, getResource("*500"));
        imgHolder[imgHolderIndexTop].setLocation(imgX - (getInnerWidth() / 2), imgY);
        imgHolder[imgHolderIndexTop].setLocation(imgX, imgY, getResource("*500"));
      }

      /**
       * The old image shrinks to half, offset by a quarter so its center stays put. The new image
       * starts at double size, offset by minus a half, so it shares that center, e.g. 2W wide from
       * imgX - W/2 is centered on imgX + W/2. It then settles to scale 1 at the corner.
       */
      private void zoomOut() {
      	imgHolder[imgHolderIndexBottom].setScale(0.5f, 0.5f, getResource("*500"));
      	imgHolder[imgHolderIndexBottom].setLocation(imgX + (getInnerWidth() / 4), imgY + (getInnerHeight() / 4), getResource("*500"));

      	imgHolder[imgHolderIndexTop].setScale(2f, 2f);
      	imgHolder[imgHolderIndexTop].setLocation(imgX - (getInnerWidth() / 2), imgY - (getInnerHeight() / 2));
      	imgHolder[imgHolderIndexTop].setScale(1f, 1f, getResource("*500"));
      	imgHolder[imgHolderIndexTop].setLocation(imgX, imgY, getResource("*500"));
      }

      /**
       * Mirror of zoomOut: the old image grows to double while the new one grows from half size,
       * both keeping the center at the middle of the inner area.
       */
      private void zoomIn() {
      	imgHolder[imgHolderIndexBottom].setScale(2f, 2f, getResource("*500"));
      	imgHolder[imgHolderIndexBottom].setLocation(imgX - (getInnerWidth() / 2), imgY - (getInnerHeight() / 2), getResource("*500"));

      	imgHolder[imgHolderIndexTop].setScale(0.5f, 0.5f);
      	imgHolder[imgHolderIndexTop].setLocation(imgX + (getInnerWidth() / 4), imgY + (getInnerHeight() / 4));
      	imgHolder[imgHolderIndexTop].setScale(1f, 1f, getResource("*500"));
      	imgHolder[imgHolderIndexTop].setLocation(imgX, imgY, getResource("*500"));
      }


      // page size doubles with each zoom level below 20
      private double getLonPageSize() {
	      // At zoom 14 a page is 0.000385 * 2^6 = 0.02464 degrees of longitude.
	      double level20 = 0.000385;

	      int level = _zoom;

	      return level20 * Math.pow(2,20 - level);
      }

      private double getLatPageSize() {
	      // At zoom 14 a page is 0.000225 * 2^6 = 0.0144 degrees of latitude.
	      double level20 = 0.000225;

	      int level = _zoom;

	      return level20 * Math.pow(2,20 - level);
      }

   }
}
