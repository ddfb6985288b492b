package com.valrotia.david.tivo.map;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A geocoding request, an address to its position or a position (setLatLon) to its address, and
 * readers of the XML answer. An answer without a result (status ZERO_RESULTS) gives null.
 */
public class GoogleGeocode {
    private static final String GEOCODE_URL = "http://maps.googleapis.com/maps/api/geocode/xml";

    private String address;
    private LatLon latLon;

    /**
     * Only one of address and latLon is used per request, so each setter clears the other.
     */
    public void setAddress(String address) {
	this.address = address;
	this.latLon = null;
    }

    public void setLatLon(LatLon latLon) {
	this.latLon = latLon;
	this.address = null;
    }

    /** Sends the request and parses the answer. */
    public Document getGeocodeResult() throws SAXException, IOException, ParserConfigurationException {
	// A set position wins over the address. It goes out as its toString text, so
	// 38.889484,-77.035278 is sent as latlng=38.889484%2C-77.035278.
	String query = latLon != null ? "latlng=" + encode(latLon.toString()) : "address=" + encode(address);
	URL url = new URL(GEOCODE_URL + "?" + query + "&sensor=false");
	InputStream in = url.openStream();
	try {
	    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	} finally {
	    // This runs whether parsing returns or throws, so the connection's stream is always
	    // closed.
	    in.close();
	}
    }

    /** The first result's formatted address, or null. */
    public static String getFormattedAddress(Document result) {
	Element first = firstResult(result);
	return first == null ? null : text(first, "formatted_address");
    }

    /** The first result's location, or null. */
    public static LatLon getLatLon(Document result) {
	Element first = firstResult(result);
	if (first == null || first.getElementsByTagName("location").getLength() == 0) {
	    return null;
	}
	Element location = (Element) first.getElementsByTagName("location").item(0);
	LatLon latLon = new LatLon();
	// A location without lat or lng gives null text, and parseDouble then throws
	// NullPointerException.
	latLon.setLat(Double.parseDouble(text(location, "lat")));
	latLon.setLon(Double.parseDouble(text(location, "lng")));
	return latLon;
    }

    private static Element firstResult(Document result) {
	NodeList results = result.getElementsByTagName("result");
	return results.getLength() == 0 ? null : (Element) results.item(0);
    }

    private static String text(Element parent, String tag) {
	NodeList nodes = parent.getElementsByTagName(tag);
	// Only the first matching descendant is read, with surrounding whitespace trimmed.
	return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static String encode(String text) {
	return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
