package com.valrotia.david.tivo.multitasker.plugins;

import com.valrotia.david.tivo.multitasker.BackgroundImage;
import com.valrotia.david.tivo.multitasker.Brand;
import com.valrotia.david.tivo.multitasker.LocalOptionProvider;
import com.valrotia.david.tivo.multitasker.MultiTaskerApplication;
import com.valrotia.david.tivo.multitasker.MultiTaskerApplicationFactory;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Searches albumartexchange.com for art matching the current audio stream
 */
public class AudioArtBackgroundImage implements BackgroundImage, Brand, LocalOptionProvider {
	public static String OPTION_RELATED_IMAGES = "AudioArt.relatedImages";
	private MultiTaskerApplication app;
	private List artUrls = new ArrayList();
	private int curidx = 0;

	/* (non-Javadoc)
	 * @see com.valrotia.david.tivo.multitasker.BackgroundImage#getNextImage()
	 */
	public String getNextImage() {
		String currentAudio = app.getCurrentAudioStream();
		if (currentAudio == null)
			return null;
		// map the stream's remapped uri back to its original path
		String path = "";
		try {
			URL currentAudioURL = new URL(currentAudio);
			path = currentAudioURL.getPath();
		} catch (MalformedURLException e1) {
		}
		// A path of length 0 or 1 ("" after a malformed URL, or "/") skips the unmapping.
		if (path.length() > 1) {
			// Drops the first path segment, e.g. /app/a/b.mp3 becomes a/b.mp3, before the factory
			// maps it back.
			int endApp = path.indexOf("/", 1);
			if (endApp > -1) {
				path = path.substring(endApp + 1);
			}
			String newPath = ((MultiTaskerApplicationFactory)app.getFactory()).getUnmappedUri(path);
			if (!newPath.equals(path)) {
				// Only the path part is replaced; scheme, host and the leading segment are kept.
				currentAudio = currentAudio.substring(0, currentAudio.indexOf(path)) + newPath;
			}
		}
		try {
			// Decoded after unmapping, so folder names in getArt are plain text, e.g. %20 becomes
			// a space.
			currentAudio = URLDecoder.decode(currentAudio, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		boolean updated = false;
		if (currentAudio != null && currentAudio.trim().length() > 0) {
			updated = getArt(currentAudio);
		}
		// Art is served when the list was just refreshed, or on every call when related images are
		// on; with the option off, an unchanged album yields null.
		if (updated || wantRelatedImages()) {
			synchronized (artUrls) {
				// The guard covers an empty list, where the modulo would divide by zero. curidx
				// wraps so the list cycles: with 3 urls it runs 0,1,2,0.
				if (curidx < artUrls.size()) {
					String url = (String)artUrls.get(curidx);
					curidx++;
					curidx = curidx % artUrls.size();
					return getImageResource(url);
				}
			}
		}
		return null;
	}

	/**
	 * Get whether or not related images are desired
	 * 
	 * @return boolean
	 */
	private boolean wantRelatedImages() {
		return app.getBooleanOption(OPTION_RELATED_IMAGES);
	}

	/**
	 * Gets the image resource for the provided url
	 * 
	 * @param url
	 * @return String an image resource
	 */
	private String getImageResource(String url) {
		if (url == null || url.trim().length() == 0)
			return null;
		String imageUrl;
		try {
			// The remote url is encoded as one path segment under localimage/; if encoding fails,
			// the raw url is mapped instead.
			imageUrl = app.getContext().getBaseURI().toString() + "localimage/" + URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			imageUrl = url;
		}
		url = ((MultiTaskerApplicationFactory)app.getFactory()).getShortMappedUri(imageUrl);
		return url;
	}

	private String lastAudio = "";

	/**
	 * Get the art for the given audio file
	 * 
	 * @param currentAudio
	 * @return boolean whether the art list was refreshed
	 */
	private boolean getArt(String currentAudio) {
		String album = "";
		String artist = "";
		int lastSlash = currentAudio.lastIndexOf("/");
		// album is the parent folder name, artist is the parent's parent folder name
		if (lastSlash > 0) {
			// e.g. /Artist/Album/song.mp3 gives album Album and artist Artist; with only one
			// folder the artist stays empty.
			int prevSlash = currentAudio.lastIndexOf("/", lastSlash - 1);
			album = currentAudio.substring(prevSlash + 1, lastSlash);
			if (prevSlash > 0) {
				lastSlash = prevSlash;
				prevSlash = currentAudio.lastIndexOf("/", lastSlash - 1);
				artist = currentAudio.substring(prevSlash + 1, lastSlash);
			}
		}
		// Songs of the same artist and album return false and keep the current list and index.
		String currentPair = artist + "/" + album + "/";
		if (lastAudio.equals(currentPair))
			return false;
		// Clear, reset and search run under the same lock as getNextImage, so it never reads a
		// half-built list.
		synchronized (artUrls) {
			artUrls.clear();
			curidx = 0;
			lastAudio = currentPair;
			if (album != null && album.length() > 0) {
				// Searches both quoted names first, then the album alone if that found nothing.
				getArtFor("\"" + album + "\" \"" + artist + "\"");
				if (artUrls.size() == 0) {
					getArtFor("\"" + album + "\"");
				}
			}
			// if related images is on, also search by artist, or by song name if nothing was found
			if (wantRelatedImages()) {
				// Artist names containing "various", in any case, are not searched.
				if (artist != null && artist.length() > 0 && artist.toLowerCase().indexOf("various") < 0) {
					getArtFor("\"" + artist + "\"");
				}
				if (artUrls.size() == 0) {
					// File name without its last extension; a name starting with a dot keeps it,
					// since dot must be > 0.
					String song = currentAudio.substring(currentAudio.lastIndexOf("/") + 1);
					int dot = song.lastIndexOf(".");
					if (dot > 0) {
						song = song.substring(0, dot);
					}
					getArtFor(song);
				}
			}
		}
		return true;
	}

	/**
	 * Get the album art for the provided search terms
	 * 
	 * @param terms
	 */
	private void getArtFor(String terms) {
		if (terms == null || terms.trim().length() == 0)
			return;
		try {
			terms = URLEncoder.encode(terms, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		String queryUrl = "http://www.albumartexchange.com/search.php?q=" + terms;
		// Only responses whose content type contains /xml are parsed.
		String origContent = getContentFor(queryUrl, "/xml");
		if (origContent != null) {
			// Tags match in any case; the urls added keep their original case.
			// Text before the first item lands in items[0], hence the loop starts at 1.
			String[] items = origContent.split("(?i)<image-info(\\s|>)");
			String enclosureKey = "<image-direct>";
			String enclosureKey2 = "<image>";
			for (int i = 1; i < items.length; i++) {
				String item = items[i];
				String lowerItem = item.toLowerCase();
				String encUrl;
				// <image-direct> is preferred; <image> is used only when an item lacks it. Each
				// url runs up to the next closing tag.
				int enclosure = lowerItem.indexOf(enclosureKey);
				if (enclosure > -1) {
					int urlStart = enclosure + enclosureKey.length();
					encUrl = item.substring(urlStart, item.indexOf("</", urlStart));
					artUrls.add(encUrl);
				} else {
					int enclosure2 = lowerItem.indexOf(enclosureKey2);
					if (enclosure2 > -1) {
						int urlStart = enclosure2 + enclosureKey2.length();
						int endUrl = item.indexOf("</", urlStart);
						encUrl = item.substring(urlStart, endUrl);
						artUrls.add(encUrl);
					}
				}
			}
		}
	}

	/**
	 * Retrieves the content at the given url if that content matches the contentMatch
	 * 
	 * @param url
	 * @param contentMatch
	 * @return String the content
	 */
	private String getContentFor(String url, String contentMatch) {
		URL _url;
		try {
			_url = new URL(url);
		} catch (MalformedURLException e) {
			return null;
		}
		URLConnection connection;
		try {
			connection = _url.openConnection();
			String connectionContentType = connection.getContentType();
			// A missing content type rejects the page; a null contentMatch accepts any type.
			if (connectionContentType == null || (contentMatch != null && connectionContentType.toLowerCase().indexOf(contentMatch) < 0))
				return null;
		} catch (IOException e) {
			return null;
		}
		String origContent = "";
		try {
			BufferedReader contentStream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String piece = contentStream.readLine();
			while (piece != null) {
				// Lines are rejoined with \n whatever the original line endings were.
				origContent += piece + "\n";
				piece = contentStream.readLine();
			}
		} catch (IOException e) {
			return null;
		}
		return origContent;
	}

	/* (non-Javadoc)
	 * @see com.valrotia.david.tivo.multitasker.MultiTaskerComponent#init(com.valrotia.david.tivo.multitasker.MultiTaskerApplication)
	 */
	public void init(MultiTaskerApplication app) {
    	this.app = app;
	}
    
	/* (non-Javadoc)
	 * @see com.valrotia.david.tivo.multitasker.LocalOptionProvider#getLocalOptionDefault(java.lang.String)
	 */
	public String getLocalOptionDefault(String key) {
		if (key.equals(OPTION_RELATED_IMAGES)) {
			return "false";
		}
		return null;
	}

 /* (non-Javadoc)
	 * @see com.valrotia.david.tivo.multitasker.LocalOptionProvider#getLocalOptionNames()
	 */
	public Collection getLocalOptionNames() {
		return getLocalOptionPreferences().keySet();
	}

	/**
	 * The option preferences
	 */
	private LinkedHashMap prefs = null;

	/* (non-Javadoc)
	 * @see com.valrotia.david.tivo.multitasker.LocalOptionProvider#getLocalOptionPreferences()
	 */
	public Map getLocalOptionPreferences() {
		if (prefs == null) {
			prefs = new LinkedHashMap();
			prefs.put(OPTION_RELATED_IMAGES, "Boolean,Include related art");
		}
		return prefs;
	}
	
	/**
	 * This brand
	 */
	private BView brand = null;

	/* (non-Javadoc)
	 * @see com.valrotia.david.tivo.multitasker.Brand#getUpdatedBrand(com.tivo.hme.bananas.BView)
	 */
	public BView getUpdatedBrand(BView brandParent) {
		if (brand == null) {
			// Created once and sized to the parent on the first call.
			brand = new BView(brandParent, 0, 0, brandParent.getWidth(), brandParent.getHeight());
		}
		if (brand.getResource() != null) {
			brand.getResource().remove();
		}
		// The old resource is removed first, so when no image is available the view holds none and
		// null is returned.
		Resource resource = app.createImageStream(getNextImage());
		if (resource == null) {
			return null;
		}
		brand.setResource(resource, 16384);
		return brand;
	}

}
