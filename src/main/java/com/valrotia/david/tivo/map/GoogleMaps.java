package com.valrotia.david.tivo.map;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A static map request: the center (an address or "lat,lon"), zoom, image size, format, map type
 * and markers, and the URL of the map image they make.
 */
public class GoogleMaps {
    public static final String FORMAT_JPEG = "jpg";

    public static final String MAPTYPE_ROADMAP = "roadmap";
    public static final String MAPTYPE_HYBRID = "hybrid";

    private static final String STATIC_MAP_URL = "http://maps.googleapis.com/maps/api/staticmap";

    private String center;
    private int zoom;
    private boolean sensor;
    private String format = FORMAT_JPEG;
    private String mapType = MAPTYPE_ROADMAP;
    private int width;
    private int height;
    /**
     * Markers appear in the URL in the order they were added.
     */
    private ArrayList<Marker> markers = new ArrayList<Marker>();

    public String getCenter() {
	return center;
    }

    public void setCenter(String center) {
	this.center = center;
    }

    public void setZoom(int zoom) {
	this.zoom = zoom;
    }

    public void setSensor(boolean sensor) {
	this.sensor = sensor;
    }

    public void setFormat(String format) {
	this.format = format;
    }

    public void setMapType(String mapType) {
	this.mapType = mapType;
    }

    public void setSize(int width, int height) {
	this.width = width;
	this.height = height;
    }

    public void addMarker(Marker marker) {
	markers.add(marker);
    }

    /** The MIME type of the image in this request's format. */
    public String getFormatContentType() {
	// Any format starting with "jpg" maps to image/jpeg. Others map directly, so "png" gives
	// image/png.
	return format.startsWith("jpg") ? "image/jpeg" : "image/" + format;
    }

    /**
     * The image URL, one "markers" parameter a marker: its style (color, size, label, where set)
     * then its locations.
     */
    public String getMapImageUrl() {
	StringBuffer url = new StringBuffer(STATIC_MAP_URL);
	url.append("?center=").append(encode(center));
	url.append("&zoom=").append(zoom);
	url.append("&size=").append(width).append('x').append(height);
	url.append("&maptype=").append(mapType);
	url.append("&format=").append(format);
	url.append("&sensor=").append(sensor);
	for (Marker marker : markers) {
	    StringBuffer style = new StringBuffer();
	    if (marker.color != null) {
		// The alpha byte is masked off and six hex digits remain, so Color.red gives
		// color:0xFF0000|.
		style.append(String.format("color:0x%06X|", marker.color.getRGB() & 0xFFFFFF));
	    }
	    if (marker.size != null) {
		style.append("size:").append(marker.size).append('|');
	    }
	    // A label of '_' counts as no label and is left out of the style.
	    if (marker.label != '_') {
		style.append("label:").append(marker.label).append('|');
	    }
	    // Style and locations are encoded as one value, so each '|' becomes %7C and each ':'
	    // becomes %3A.
	    url.append("&markers=").append(encode(style + marker.toString()));
	}
	return url.toString();
    }

    private static String encode(String text) {
	return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
