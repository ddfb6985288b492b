/*
 * A map marker with color, size and label style fields and an ordered list of location strings,
 * which can be built from LatLon values or plain text. toString joins the locations with '|'.
 */
package com.valrotia.david.tivo.map;

import java.awt.Color;
import java.util.ArrayList;

public class Marker {
    Color color;

    public static String SIZE_TINY = "tiny";
    public static String SIZE_SMALL = "small";
    public static String SIZE_MID = "mid";
    /**
     * A null size means no size is set; styleEquals treats two null sizes as equal.
     */
    public static String SIZE_DEFAULT = null;

    String size = null;
    char label = '_';

    private ArrayList<String> _locations;

    public Marker(LatLon firstLocation) {
	this._locations = new ArrayList<String>();
	this._locations.add(firstLocation.toString());
    }

    public Marker(String firstLocation) {
	this._locations = new ArrayList<String>();
	this._locations.add(firstLocation);
    }

    /**
     * True when color, size and label all match; the argument's color is dereferenced, so it must
     * be non-null.
     */
    public boolean styleEquals(Marker marker) {
       if ((marker.color.equals(this.color)) && ((marker.size == null && this.size == null) || (marker.size != null && marker.size.equals(this.size))) && marker.label == this.label) {
	    return true;
	}
	else {
	    return false;
	}
    }

    public void addLocation(LatLon location) {
	this._locations.add(location.toString());
    }

    public void addLocation(String location) {
	this._locations.add(location);
    }

    /**
     * Returns the backing list itself, so changes by callers alter this marker.
     */
    public ArrayList<String> getLocations() {
	return this._locations;
    }

    /**
     * @return the locations joined with '|'
     */
    public String toString() {
	// Each location is followed by '|' and one trailing '|' is trimmed, e.g. ["a","b"] gives
	// "a|b", and an empty list gives "".
	StringBuffer result = new StringBuffer();

	for (String location : this._locations) {
		result.append(location.toString());
		result.append('|');
	}

         String returnme = result.toString();

         if (returnme.endsWith("|")){
	return returnme.substring(0, returnme.length() - 1);
         }
         else {
		return returnme;
         }
    }
}
