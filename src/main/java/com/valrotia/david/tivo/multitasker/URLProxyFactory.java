/*
 * Serves stream requests for the HME application. "mapp/" URIs are first resolved by reading the
 * real path from a mapping URL. "local/" paths are served from files under a configured root, and
 * "localimage/" paths load a local or http(s) image, shrink it to fit 480×360 and re-encode it as
 * JPEG. init sets the root from the -localRoot argument, the user home or a fixed fallback. The
 * last processed image is kept in two fields, so a repeat request is served from memory and
 * addHeaders can label it image/jpeg.
 */
package com.valrotia.david.tivo.multitasker;

import com.tivo.hme.interfaces.IApplication;
import com.tivo.hme.interfaces.IArgumentList;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.interfaces.IHttpRequest;
import com.tivo.hme.sdk.Factory;

import java.awt.Button;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import javax.imageio.ImageIO;

public class URLProxyFactory extends Factory {

	/**
	 * getUnmappedUri resolves whatever follows this segment, and getLocalUri inserts it.
	 */
	public static final String MAP_BACK_URL_PATH = "mapp/";
	
	/**
	 * Base directory for both prefixes; isUnderLocalRoot keeps resolved files inside it.
	 */
	private File localRoot;

	/**
	 * Set by every constructor call, so it holds the factory created most recently; getLocalUri
	 * reads it.
	 */
	private static Factory instance;
	public URLProxyFactory()
	{
		instance = this;
	}
	
	/**
	 * The root comes from -localRoot, then user.home, then a fixed default, which is also used
	 * when the path contains a particular name. Backslashes become slashes before the File is
	 * built, and super.init runs only after the root is set.
	 */
	protected void init(IArgumentList args) {
		String defaultRoot = "C:\\Documents and Settings\\Owner";
		String localRootString = null;
		localRootString = args.getValue("-localRoot", "");
		if (localRootString == null || localRootString.trim().length() == 0) {
			localRootString = System.getProperty("user.home", "");
		}
		if (localRootString.trim().length() == 0 || localRootString.toLowerCase().indexOf("galleon") > -1) {
			localRootString = defaultRoot;
		}
		localRootString = localRootString.replace('\\', '/');

		localRoot = new File(localRootString);
		
		super.init(args);
	}
	/**
	 * Matches either prefix anywhere in the URI, not only at the start.
	 */
	public boolean isHandledUri(String uri) {
		String localBase = "local/";
		String localBaseImg = "localimage/";
		return (uri.indexOf(localBase) > -1) || uri.indexOf(localBaseImg) > -1;
	}
	
	/**
	 * One-entry cache: the key of the last image this factory re-encoded, and the rendered image
	 * itself.
	 */
	private String processedImageUri = null;
	private BufferedImage processedImageUriImage = null;
	private static IContext firstContext;
	/**
	 * The URI is unmapped and then UTF-8 decoded before the prefix checks. "local/" is tested
	 * first, but "localimage/" does not contain it, so the order is safe. For example,
	 * ".../local/pics/a.jpg" opens root/pics/a.jpg, and a missing file or one outside the root
	 * raises FileNotFoundException.
	 */
	public InputStream getStream(String uri) throws IOException {
		String streamUri = getUnmappedUri (uri);
		log(1, uri + " is " + streamUri);
		String localBase = "local/";
		String localBaseImg = "localimage/";
		String decodedUri = URLDecoder.decode(streamUri, "UTF-8");
		if (decodedUri.indexOf(localBase) > -1) {
			String localUri =
				decodedUri.substring(decodedUri.indexOf(localBase) + localBase.length ());
			File file = new File(localRoot, localUri);
			if (file.exists() && isUnderLocalRoot(file)) {
				return new FileInputStream(file);
			} else {
				throw new FileNotFoundException(localUri);
			}	  
		} else {
			if (decodedUri.indexOf(localBaseImg) > -1) {
				String localUri =
					decodedUri.substring(decodedUri.indexOf(localBaseImg) + localBaseImg.length ());
				return getScaledImageStream (localUri);
			}
			else {
				// Passes on the undecoded, unmapped URI.
				return super.getStream(streamUri);
			}
		}
	}
	
	protected void addHeaders(IHttpRequest http, String uri) throws IOException {
		// A URI ending with the cached key gets a JPEG content type, because that key is set only
		// for images re-encoded here.
		if ((processedImageUri != null) && uri.endsWith(processedImageUri)) {
			http.addHeader("Content-Type", "image/jpeg");
		}

		super.addHeaders(http, uri);
	}

	/**
	 * Returns null for a bad URL, a missing or outside file, an I/O error or running out of
	 * memory. The source is decoded once just to read its size and then reopened for scaling. A
	 * remote image already within bounds is streamed as is.
	 */
	private InputStream getScaledImageStream(String nextUrl) throws IOException {
		URL url = null;
		File fileobj = null;
		if (nextUrl.matches ("^https?:.*")) {
			try {
				url = new URL(nextUrl);
			}
			catch (MalformedURLException e) {
				log(3, nextUrl + " is a bad URL!");
				return null;
			}
		}
		else {
			fileobj = new File(localRoot, nextUrl);
			if (! fileobj.exists () || ! isUnderLocalRoot(fileobj)) {
				log(3, nextUrl + " doesn't exist!");
				return null;
			}
		}
		if ((processedImageUri == null)
				|| (! processedImageUri.equals (nextUrl))
				|| (processedImageUriImage == null)) {
			processedImageUri = null;
			processedImageUriImage = null;
			try {
				InputStream filetest;
				if (url != null) {
					filetest = url.openStream();
				}
				else {
					filetest = new FileInputStream(fileobj);
				}
				BufferedImage bimage;
				try {
					bimage = ImageIO.read(filetest);
				}
				finally {
					filetest.close();
				}
				int imgHeight = bimage.getHeight ();
				int imgWidth = bimage.getWidth ();
				// The decoded pixels are released before the second decode, so only one copy is
				// held at a time.
				bimage = null;
				filetest = null;

				// scale the image down so that it fits within these maximums
				int maxImageWidth = 480;
				int maxImageHeight = 360;
				if (imgHeight > maxImageHeight) {
					InputStream file;
					if (url != null) {
						file = url.openStream ();
					}
					else {
						file = new FileInputStream(fileobj);
					}
					// For 800×600, the height is too large and 800 * 360 / 600 = 480 fits, so it
					// is scaled by height to 360. For 1000×400, the result 900 is over 480, so it
					// is scaled by width instead.
					if (imgWidth * maxImageHeight / imgHeight > maxImageWidth) {
						Image scaledImageByWidth = MultiTaskerApplication.getScaledImageByWidth (file, maxImageWidth);
						file.close();
						processedImageUri = nextUrl;
						return createImageStream (scaledImageByWidth);
					}
					else {
						Image scaledImageByHeight = MultiTaskerApplication.getScaledImageByHeight (file, maxImageHeight);
						file.close();
						processedImageUri = nextUrl;
						return createImageStream (scaledImageByHeight);
					}
				}
				else if (imgWidth > maxImageWidth) {
					InputStream file;
					if (url != null) {
						file = url.openStream ();
					}
					else {
						file = new FileInputStream(fileobj);
					}
					if (imgHeight * maxImageWidth / imgWidth > maxImageHeight) {
						Image scaledImageByHeight = MultiTaskerApplication.getScaledImageByHeight (file, maxImageHeight);
						file.close();
						processedImageUri = nextUrl;
						return createImageStream (scaledImageByHeight);
					}
					else {
						Image scaledImageByWidth = MultiTaskerApplication.getScaledImageByWidth (file, maxImageWidth);
						file.close();
						processedImageUri = nextUrl;
						return createImageStream (scaledImageByWidth);
					}
				}
				else if (fileobj != null) {
					// re-encode the local image as a jpg
					BufferedImage readImage = ImageIO.read(fileobj);
					processedImageUri = nextUrl;
					if (url == null ) {
						log(1, nextUrl + " is big " + (fileobj.length() > 786432) + " or a png - converting to jpg");
					}
					return createImageStream(readImage);
				}
			} catch (IOException e) {
				log(3, nextUrl + " " + e);
				return null;
			}
			catch (OutOfMemoryError e) {
				log(3, nextUrl + " " + e);
				return null;
			}			
		}
		else {
			BufferedImage image = processedImageUriImage;
			log(1, processedImageUri + " served from cache of prev req.");
			return createBufferedImageStream(image);
		}
		if (url == null ) {
			log(1, nextUrl + " via FileInputStream:" + fileobj.length());
		}
		if (url != null) {
			return url.openStream ();
		}
		else {
			return new FileInputStream(fileobj);
		}
	}
	

	/**
	 * Canonical paths resolve ".." and links before comparing. Adding the separator stops a
	 * sibling directory such as rootX from matching root.
	 */
	private boolean isUnderLocalRoot(File file) throws IOException {
		String root = localRoot.getCanonicalPath();
		String path = file.getCanonicalPath();
		String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
		return path.equals(root) || path.startsWith(rootPrefix);
	}

	/**
	 * Callers set processedImageUri first, so the rendered image is stored against that key.
	 */
	private InputStream createImageStream (Image image) throws IOException {
		BufferedImage renderedImage = getBufferedImage (image);
		if (processedImageUri != null) {
			processedImageUriImage = renderedImage;
		}
		return createBufferedImageStream (renderedImage);
	}

	private InputStream createBufferedImageStream(BufferedImage renderedImage)
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String imgRenderFormat = "jpg";
		ImageIO.write(
				renderedImage,
				imgRenderFormat,
				baos);
		byte[] data = baos.toByteArray();
		log(1, imgRenderFormat + " byte[] size:" + data.length);
		return new ByteArrayInputStream(data.clone());
	}

	/**
	 * An image not yet loaded reports -1 for its size, so a MediaTracker waits for it before it is
	 * drawn onto an RGB buffer.
	 */
	private BufferedImage getBufferedImage (Image image)
	{
		if (image.getWidth (null) == -1 || image.getHeight (null) == -1)
		{
			MediaTracker mt = new MediaTracker (new Button());
			mt.addImage(image, 0);
			try {
				mt.waitForAll();
			} catch (InterruptedException unused) {}
		}
		BufferedImage bi = new BufferedImage(image.getWidth (null),
				image.getHeight (null),
				BufferedImage.TYPE_INT_RGB);
		bi.getGraphics().drawImage(image, 0, 0, null);
		return bi;
	}

	/**
	 * Reads the first line of the URL that follows "mapp/" and returns the text before "mapp/", a
	 * slash and that line. On any failure it returns the input unchanged.
	 */
	public String getUnmappedUri (String shortUri)
	{
		int mapBackIndex = shortUri.indexOf(MAP_BACK_URL_PATH);
		if (mapBackIndex > -1) {
			URL mapBack;
			try {
				mapBack = new URL(shortUri.substring(mapBackIndex + MAP_BACK_URL_PATH.length ()));
				BufferedReader reader = new BufferedReader(new InputStreamReader(mapBack.openStream()));
				String content;
				try {
					content = reader.readLine();
				}
				finally {
					reader.close();
				}
				return shortUri.substring(0, mapBackIndex) + "/" + content;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return shortUri;
			} catch (IOException e) {
				e.printStackTrace();
				return shortUri;
			}
		}
		else {
			return shortUri;
		}

	}

	/**
	 * Builds a mapped URI from the factory's URI, "mapp/" and the given value, resolved against a
	 * fixed base; if that is malformed it returns the input.
	 */
	public static String getLocalUri (String uri) {
		try {
			return (new URL(new URL ("http://192.168.1.12:3216/showfile"), URLProxyFactory.getInstance ().getURI() + MAP_BACK_URL_PATH + uri).toString ());
		}
		catch (MalformedURLException e) {
			return uri;
		}
	}

	private static Factory getInstance() {
		return instance;
	}

	/**
	 * Only the first context ever passed in is recorded.
	 */
	public IApplication createApplication(IContext context) throws IOException {
		if (firstContext == null) {
			firstContext = context;
		}
		return super.createApplication(context);
	}

}
