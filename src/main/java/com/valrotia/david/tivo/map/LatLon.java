package com.valrotia.david.tivo.map;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A position on the earth in degrees, latitude and longitude. Its text form is "lat,lon", as a
 * map center or a marker location is given.
 */
public class LatLon {
    private double lat;
    private double lon;

    /** The position 0,0. */
    public LatLon() {
    }

    /**
     * Reads "lat,lon". Text that is not two numbers throws: NumberFormatException when a part is
     * not a number, IndexOutOfBoundsException when there is no second part.
     */
    public LatLon(String latLon) {
	String[] parts = latLon.split(",");
	// Three or more parts fail here. One part fails at parts[1], and split drops trailing empties,
	// so "12," also has one part.
	if (parts.length > 2) {
	    throw new NumberFormatException("not a lat,lon pair: " + latLon);
	}
	this.lat = Double.parseDouble(parts[0]);
	this.lon = Double.parseDouble(parts[1]);
    }

    public double getLat() {
	return lat;
    }

    public void setLat(double lat) {
	this.lat = lat;
    }

    public double getLon() {
	return lon;
    }

    public void setLon(double lon) {
	this.lon = lon;
    }

    /** "lat,lon", each to at most six decimals (about 10 cm). */
    public String toString() {
	return degrees(lat) + "," + degrees(lon);
    }

    private static String degrees(double value) {
	// This rounds half up at six places, then drops trailing zeros: 38.88948412 gives "38.889484"
	// and 1.5 stays "1.5".
	return BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
