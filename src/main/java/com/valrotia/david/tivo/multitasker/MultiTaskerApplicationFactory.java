/*
 * Serves HTTP stream requests for the application and adds two URI forms on top of the base
 * Factory: paths containing "local/" are read straight from files under localRoot, and paths
 * containing "localimage/" are loaded from a local file or an http(s) URL, shrunk to fit 480x360
 * and re-encoded as JPEG. getShortMappedUri swaps long URLs for short "mapped_N..." keys, which
 * getStream turns back through getUnmappedUri before handling them. The last JPEG produced is
 * remembered in processedImageUri and processedImageUriImage. A repeat request for that image
 * reuses it, and addHeaders uses the name to add a JPEG content type once and then clears it.
 */
package com.valrotia.david.tivo.multitasker;

import com.tivo.hme.interfaces.IHttpRequest;
import com.tivo.hme.sdk.Factory;

import java.awt.Button;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

public class MultiTaskerApplicationFactory extends Factory
{

    /**
     * Cap on short URI mappings; once the counter reaches it, each new mapping drops the one made
     * MAX_MAPS calls earlier.
     */
    private static final int MAX_MAPS = 2000;
    private File localRoot;

    public MultiTaskerApplicationFactory()
    {
        // attempt to load images from local system
        
        String defaultRoot = "C:\\Documents and Settings\\Owner";
        // the local root the application gives (MultiTaskerApplication.getAppFactory)
        String localRootString = (String) MultiTaskerApplication.optionDefaults.get("localRoot");
        // A root that is blank, or that contains "galleon" in any case, is replaced by
        // defaultRoot; backslashes then become forward slashes before the File is built.
        if (localRootString == null)
        {
            // otherwise fall back to the user's home directory
            localRootString = System.getProperty("user.home", "");
        }
        if (localRootString.trim().length() == 0 || localRootString.toLowerCase().indexOf("galleon") > -1)
        {
            localRootString = defaultRoot;
        }
        localRootString = localRootString.replace('\\', '/');
        localRoot = new File(localRootString);
    }

    public boolean isHandledUri(String uri)
    {
        String localBase = "local/";
        String localBaseImg = "localimage/";
        // These are substring matches anywhere in the uri, so text before "local/" or
        // "localimage/" is allowed; "localimage/" does not contain "local/", so the two tests are
        // independent.
        return uri.indexOf(localBase) > -1 || uri.indexOf(localBaseImg) > -1;
    }


    private String processedImageUri = null;
    private BufferedImage processedImageUriImage;

    public InputStream getStream(String uri) throws IOException
    {
    	// A short mapped key is turned back into its stored path, and an unmapped uri passes
    	// through unchanged.
    	String streamUri = getUnmappedUri(uri);
    	if(!uri.equals(streamUri)) {
    		log(1, uri + " is " + streamUri);
    	}
        // handle local file:
        String localBase = "local/";
        String localBaseImg = "localimage/";
        // decode any urlencoding in the uri
        String decodedUri = URLDecoder.decode(streamUri, "UTF-8");
        if (decodedUri.indexOf(localBase) > -1)
        {
            String localUri = decodedUri.substring(decodedUri.indexOf(localBase) + localBase.length());
            File file = new File(localRoot, localUri);
            // The file must exist and its canonical path must lie inside localRoot, so a name like
            // local/../x that resolves outside the root gets FileNotFoundException.
            if (file.exists() && isUnderLocalRoot(file))
            {
                return new FileInputStream(file);
            }
            else
            {
                throw new FileNotFoundException(localUri);
            }
        }
        else
        {
            if (decodedUri.indexOf(localBaseImg) > -1)
            {
                String localUri = decodedUri.substring(decodedUri.indexOf(localBaseImg) + localBaseImg.length());

                // scale images at slightly lower priority than normal
                Thread currentThread = Thread.currentThread();
                int curpri = currentThread.getPriority();
                // Only a thread at NORM_PRIORITY is lowered, by one step, and the finally block
                // restores priority only in that same case, so threads at any other priority are
                // left as they were.
                if (curpri == Thread.NORM_PRIORITY)
                {
                    try
                    {
                        currentThread.setPriority(curpri - 1);
                    }
                    catch (SecurityException e)
                    {
                        // if we can't lower priority, carry on
                    }
                }
                try
                {
                    return getScaledImageStream(localUri);

                }
                finally
                {
                    if (curpri == Thread.NORM_PRIORITY)
                    {
                        try
                        {
                            currentThread.setPriority(curpri);
                        }
                        catch (SecurityException e)
                        {
                            // if we can't restore priority, carry on
                        }
                    }
                }
            }
        }

        // Uris with neither form go to the base Factory, which gets the unmapped uri.
        return super.getStream(streamUri);
    }
    protected void addHeaders(IHttpRequest http, String uri) throws IOException {

        // endsWith lets a longer request uri match the stored image path, and clearing the name
        // means only one response is marked image/jpeg.
        if (processedImageUri != null && uri.endsWith(processedImageUri)) {
            String jpegHeader = "image/jpeg";
            http.addHeader("Content-Type", jpegHeader);
            processedImageUri = null;
        }
        super.addHeaders(http, uri);
    }


    private InputStream getScaledImageStream(String nextUrl) throws IOException
    {
        URL url = null;
        File fileobj = null;
        // http and https addresses are opened as URLs, and anything else is a path under
        // localRoot, checked as for local/ files; both kinds of failure return null rather than
        // throwing.
        if (nextUrl.matches("^https?:.*"))
        {
            try
            {
                url = new URL(nextUrl);
            }
            catch (MalformedURLException e)
            {
                log(3, nextUrl + " is a bad URL!");
                return null;
            }
        }
        else
        {
            fileobj = new File(localRoot, nextUrl);
            if (!fileobj.exists() || !isUnderLocalRoot(fileobj))
            {
                log(3, nextUrl + " doesn't exist!");
                return null;
            }
        }

        // Cache hit: the same image as the last scaled one is re-encoded from the kept
        // BufferedImage without reading the source again.
        if (processedImageUri != null && processedImageUri.equals(nextUrl) && processedImageUriImage != null)
        {
            return createBufferedImageStream(processedImageUriImage);
        }

        // Both cache fields are cleared before decoding, so a failed read leaves no stale image
        // behind.
        processedImageUri = null;
        processedImageUriImage = null;
        try
        {

            InputStream testStream;
            if (url != null)
            {

                testStream = url.openStream();
            }
            else
            {
                testStream = new FileInputStream(fileobj);
            }
            BufferedImage bimage;
            try
            {
                // This first decode only reads the dimensions; the image is then dropped, and the
                // source is opened again for the scaling call.
                bimage = ImageIO.read(testStream);
            }
            finally
            {
                testStream.close();
            }

            int imgHeight = bimage.getHeight();
            int imgWidth = bimage.getWidth();
            bimage = null;
            testStream = null;
            int maxImageWidth = 480;
            int maxImageHeight = 360;
            // Too tall: if scaling to height 360 would leave the width over 480, width is the
            // limit. Example 800x600: 800*360/600 = 480, not over 480, so scale by height to 360.
            // Example 1000x600: 1000*360/600 = 600 > 480, so scale by width to 480.
            if (imgHeight > maxImageHeight)
            {
                InputStream imageStream;

                if (url != null)
                {
                    imageStream = url.openStream();
                }
                else
                {
                    imageStream = new FileInputStream(fileobj);
                }
                try
                {
                    // scale by height first, cos it needs it more
                    if (((imgWidth * maxImageHeight) / imgHeight) > maxImageWidth)
                    {
                        //resize by width
                        Image scaledImageByWidth = MultiTaskerApplication.getScaledImageByWidth(imageStream, maxImageWidth);
                        processedImageUri = nextUrl;
                        return createImageStream(scaledImageByWidth);
                    }
                    else
                    {
                        //resize by height
                        Image scaledImageByHeight = MultiTaskerApplication.getScaledImageByHeight(imageStream, maxImageHeight);
                        processedImageUri = nextUrl;
                        return createImageStream(scaledImageByHeight);
                    }
                }
                finally
                {
                    imageStream.close();
                }
            }
            else
            {
                // Not too tall but too wide, e.g. 640x300: 300*480/640 = 225, within 360, so scale
                // by width to 480.
                if (imgWidth > maxImageWidth)
                {
                    InputStream imageStream;
                    if (url != null)
                    {
                        imageStream = url.openStream();
                    }
                    else
                    {
                        imageStream = new FileInputStream(fileobj);
                    }
                    try
                    {
                        // scale by width first, cos it needs it more
                        if (((imgHeight * maxImageWidth) / imgWidth) > maxImageHeight)
                        {
                            //resize by height
                            Image scaledImageByHeight = MultiTaskerApplication.getScaledImageByHeight(imageStream, maxImageHeight);
                            processedImageUri = nextUrl;
                            return createImageStream(scaledImageByHeight);
                        }
                        else
                        {
                            //resize by width
                            Image scaledImageByWidth = MultiTaskerApplication.getScaledImageByWidth(imageStream, maxImageWidth);
                            processedImageUri = nextUrl;
                            return createImageStream(scaledImageByWidth);
                        }
                    }
                    finally
                    {
                        imageStream.close();
                    }

                }
            }
            // An image from a local file that already fits is still decoded and re-encoded as
            // JPEG, while one from a URL falls through and is streamed unchanged.
            if (fileobj != null)
            {
                BufferedImage readImage = ImageIO.read(fileobj);
                processedImageUri = nextUrl;
                if (url == null)
                {
                    log(1, nextUrl + " is big " + (fileobj.length() > 768 * 1024) + " or a png - converting to jpg");
                }
                return createImageStream(readImage);
            }
        }
        catch (IOException e)
        {
            log(3, nextUrl + " " + e);
            return null;
        }
        catch (OutOfMemoryError e)
        {
            log(3, nextUrl + " " + e);
            return null;
        }
        if (url == null)
        {
            log(1, nextUrl + " via FileInputStream:" + fileobj.length());
        }
        if (url != null)
        {
            return url.openStream();
        }
        else
        {
            return new FileInputStream(fileobj);
        }
    }


    private boolean isUnderLocalRoot(File file) throws IOException
    {
        // Both paths are made canonical, so ".." and symbolic links are resolved before the
        // comparison. The separator is appended to the root so that a sibling such as /data2 does
        // not count as inside /data.
        String root = localRoot.getCanonicalPath();
        String path = file.getCanonicalPath();
        String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
        return path.equals(root) || path.startsWith(rootPrefix);
    }

    private InputStream createImageStream(Image image) throws IOException
    {
        BufferedImage renderedImage = getBufferedImage(image);
        // The result is cached only when the caller has already set processedImageUri, as each
        // scaling branch does just before calling.
        if (processedImageUri != null)
        {
            processedImageUriImage = renderedImage;
        }
        return createBufferedImageStream(renderedImage);
    }

    private InputStream createBufferedImageStream(BufferedImage renderedImage) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String imgRenderFormat = "jpg";
        ImageIO.write(renderedImage, imgRenderFormat, baos);
        byte[] data = baos.toByteArray();
        // The JPEG is encoded fully into memory, and the returned stream reads from a copy of
        // those bytes.
        return new ByteArrayInputStream(data.clone());
    }

    private BufferedImage getBufferedImage(Image image)
    {
        // wait for the image to load if its size isn't known yet
        if (image.getWidth(null) == -1 || image.getHeight(null) == -1)
        {

            MediaTracker mt = new MediaTracker(new Button());
            mt.addImage(image, 0);
            try
            {
                mt.waitForAll();
            }
            catch (InterruptedException e)
            {
            }

        }
        // TYPE_INT_RGB has no alpha channel, so any transparency is drawn over the new image's
        // initial zeroed pixels before JPEG encoding.
        BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        bi.getGraphics().drawImage(image, 0, 0, null);
        return bi;
    }





    /**
     * Maps each short key to the path tail it stands for; mappedUriIndex counts every call that
     * finds no existing mapping, including calls that go on to return the uri unmapped.
     */
    private Map shortMappedUris = new HashMap();
    private int mappedUriIndex = 0;

    public String getShortMappedUri(String uri)
    {
        String oldMap = getAlreadyMappedUri(uri);
        if (oldMap != null)
        {
            return oldMap;
        }
        mappedUriIndex++;
        URL url;
        try
        {
            url = new URL(uri);
        }
        catch (MalformedURLException e)
        {
            log(3, "bad url used in mapping attempt, returning original url:" + uri);
            return uri;
        }
        String path = url.getPath();
        if (path.length() == 0)
        {
            return uri;
        }

        // remove the first directory after a potential protocol+domain. i.e. urls of the format *://host.example/notthis/but/this/
        int postAppPathIndex = path.indexOf("/");
        if (postAppPathIndex == 0)
        {
            postAppPathIndex = path.indexOf("/", 1);
        }
        if (postAppPathIndex == -1)
        {
            // no '/' after the app path, so leave the uri unmapped
            return uri;
        }
        String noAppPath = path.substring(postAppPathIndex + 1);
        String newUriBase = uri.substring(0, uri.lastIndexOf(noAppPath));
        // append the end of the url so the mapped uri keeps its file extension
        String mapKey = "mapped_" + mappedUriIndex + "..." + uri.substring(uri.length() - 5);
        String newUri = newUriBase + mapKey;
        shortMappedUris.put(mapKey, noAppPath);
        // Example: at counter 2001 any key starting "mapped_1..." is removed, so at most MAX_MAPS
        // keys survive; the "..." suffix in the test keeps "mapped_1" from also matching
        // "mapped_10".
        if (mappedUriIndex >= MAX_MAPS)
        {
            String tooOldUri = "mapped_" + (mappedUriIndex - MAX_MAPS);
            Iterator keys = shortMappedUris.keySet().iterator();
            while (keys.hasNext())
            {
                if (((String) keys.next()).startsWith(tooOldUri + "..."))
                {
                    keys.remove();
                }
            }
        }
        return newUri;
    }

    private String getAlreadyMappedUri(String uri)
    {
        Iterator entries = shortMappedUris.entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry entry = (Map.Entry) entries.next();
            // Linear search over the stored path tails, returning the key of the first value equal
            // to the given string.
            if (entry.getValue().equals(uri))
            {
                return (String) entry.getKey();
            }
        }
        return null;
    }


    public String getUnmappedUri(String shortUri)
    {
        // The short form is the map key itself, so a uri that is not a key is returned as it is.
        String mappedUri = (String) shortMappedUris.get(shortUri);
        if (mappedUri == null)
        {
            return shortUri;
        }
        return mappedUri;
    }

}
