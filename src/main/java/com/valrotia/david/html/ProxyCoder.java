/*
 * Rewrites media URLs so they are fetched through a proxy endpoint, and recovers the original URL
 * and its extra arguments from such a proxied URL. getProxiedResourceSrc builds
 * "proxy?u=<URL-encoded resource>&arg1&arg2…" through proxy, and getOriginalResourceAndArgs
 * reverses it through unproxy. When the proxied URL exceeds maxURLLength, the "u=…&args" tail is
 * deflated and URL-safe Base64 encoded into a single "z=" parameter by compressEncode, and
 * decodeDecompress undoes it. Both directions use the same UTF-8 charset so the round trip returns
 * the same text.
 */
package com.valrotia.david.html;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.codec.binary.Base64;

public class ProxyCoder {
  /**
   * Upper bound on proxied URL length; proxy switches to the compressed form, drops trailing
   * arguments or gives up once a URL is longer than this.
   */
  private int maxURLLength;

  /**
   * Defaults the proxied URL limit to 1024 characters.
   */
  public ProxyCoder() {
    maxURLLength = 1024;
  }

  public ProxyCoder(int maxLen) {
    maxURLLength = maxLen;
  }

  /**
   * Shared by URL encoding and decoding and by compression and decompression; both sides must
   * agree for a round trip to reproduce the input.
   */
  private static final String ENCODING = "UTF-8";

  private static String getHTTPOnlyResourceSrc(String MEDIA_ITEM_SRC) {
    if (MEDIA_ITEM_SRC.startsWith("https://")) {
      MEDIA_ITEM_SRC = "http://" + MEDIA_ITEM_SRC.substring("https://".length());
    }
    return MEDIA_ITEM_SRC;
  }

  /**
   * Only values containing "://" are rewritten, so relative paths and null come back as given.
   * Spaces become %20 before wrapping; with a blank or null proxy, https is downgraded to http
   * instead of proxying.
   */
  public String getProxiedResourceSrc(String MEDIA_ITEM_SRC, String PROXY_SRC, ArrayList<String> arguments) {
    if (MEDIA_ITEM_SRC != null && MEDIA_ITEM_SRC.indexOf("://") >= 0) {
      MEDIA_ITEM_SRC = MEDIA_ITEM_SRC.trim().replaceAll(" ", "%20");
      if (PROXY_SRC != null && PROXY_SRC.trim().length() > 0) {
        MEDIA_ITEM_SRC = proxy(MEDIA_ITEM_SRC, PROXY_SRC, arguments);
      } else {
        MEDIA_ITEM_SRC = getHTTPOnlyResourceSrc(MEDIA_ITEM_SRC);
      }
    }
    return MEDIA_ITEM_SRC;
  }

  /**
   * Returns null for null input, or when a "z=" payload cannot be decoded; otherwise fills
   * arguments in their original order.
   */
  public String getOriginalResourceAndArgs(String MEDIA_ITEM_SRC, ArrayList<String> arguments) {
    if (MEDIA_ITEM_SRC == null) {
      return null;
    }
    MEDIA_ITEM_SRC = unproxy(MEDIA_ITEM_SRC, arguments);
    return MEDIA_ITEM_SRC;
  }

  private String unproxy(String MEDIA_ITEM_SRC, ArrayList<String> arguments) {
    // "?z=" marks the compressed form; its payload decompresses to "&u=…&args", which the same
    // parsing below handles like the plain form.
    int s = MEDIA_ITEM_SRC.indexOf("?z=");
    if (s > -1) {
      MEDIA_ITEM_SRC = decodeDecompress(MEDIA_ITEM_SRC.substring(s + 3));
      if (MEDIA_ITEM_SRC == null) {
        return null;// couldn't decode/decompress, so return null
      }
    }

    // Everything after the first "u=" is the resource followed by '&'-separated arguments. If no
    // "u=" is present, indexOf gives -1 and the text from index 1 onward is used.
    String resource = MEDIA_ITEM_SRC.substring(MEDIA_ITEM_SRC.indexOf("u=") + 2);
    // Splitting from the last '&' is unambiguous because proxy URL-encoded the resource, turning
    // its own '&' into %26. Inserting each piece at index 0 restores the original order; for
    // "r&a&b", b is added first and then a is put before it, giving [a, b]. Empty pieces from "&&"
    // are skipped.
    int i = resource.lastIndexOf('&');
    while (i > -1) {
      String arg = resource.substring(i + 1);
      if (arg.length() > 0) {
        arguments.add(0, arg);
      }
      resource = resource.substring(0, i);
      i = resource.lastIndexOf('&');
    }
    try {
      return URLDecoder.decode(resource, ENCODING);
    } catch (UnsupportedEncodingException e) {
      return resource;
    }
  }

  private String proxy(String MEDIA_ITEM_SRC, String PROXY_SRC, ArrayList<String> arguments) {
    // A URL that already points at the proxy is returned as is, so proxying twice does not nest
    // it.
    if (MEDIA_ITEM_SRC.startsWith(PROXY_SRC)) {
      return MEDIA_ITEM_SRC;
    }
    String originalSrc = MEDIA_ITEM_SRC;
    String resourceSrc = null;
    try {
      resourceSrc = URLEncoder.encode(MEDIA_ITEM_SRC, ENCODING);
    } catch (UnsupportedEncodingException uee) {
      resourceSrc = MEDIA_ITEM_SRC;
    }

    MEDIA_ITEM_SRC = PROXY_SRC + "?u=" + resourceSrc;
    String argString = "";
    int i = 0;
    int l = arguments.size();
    while (i < l) {
      argString += "&" + arguments.get(i);
      i++;
    }
    MEDIA_ITEM_SRC = MEDIA_ITEM_SRC + argString;

    // Each pass first tries the compressed form of the full current tail. If that is still too
    // long, it drops the last remaining argument and rebuilds the plain form, which the loop
    // condition checks again. For example, with a limit of 1024 and three arguments, a plain URL
    // of 1500 whose compressed form is 1100 is rebuilt with two arguments; if that is 1000 long
    // the loop ends and returns it uncompressed.
    while (MEDIA_ITEM_SRC.length() > maxURLLength) {
      System.out.println("proxied length too long:" + MEDIA_ITEM_SRC.length());
      String z = compressEncode("&u=" + resourceSrc + argString);// the leading &u= lets unproxy locate the resource
                                                                 // in the decompressed text
      MEDIA_ITEM_SRC = PROXY_SRC + "?z=" + z;
      System.out.println("zipped length:" + MEDIA_ITEM_SRC.length());
      if (MEDIA_ITEM_SRC.length() <= maxURLLength) {
        break;
      }
      // Once every argument has been dropped and even the compressed form does not fit, the
      // resource is no longer proxied at all.
      if (l <= 0) {
        if (originalSrc.length() > maxURLLength && originalSrc.indexOf('?') > 0) {
          // as a last resort, return the unproxied resource URL without its parameters
          return originalSrc.substring(0, originalSrc.indexOf('?'));
        }
        return originalSrc;
      }
      --l;

      argString = "";
      i = 0;
      while (i < l) {
        argString += "&" + arguments.get(i);
        i++;
      }

      // The caller's arguments list is not modified; dropped arguments are just left out of the
      // rebuilt string.
      MEDIA_ITEM_SRC = PROXY_SRC + "?u=" + resourceSrc + argString;
    }

    return MEDIA_ITEM_SRC;
  }

  /**
   * Deflates the UTF-8 bytes and encodes them as URL-safe Base64 without padding, so the result
   * can sit in a query string without escaping. Returns null on any failure.
   */
  public static String compressEncode(String x) {
    try {
      return URLSafeBase64(compress(x));
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Inverse of compressEncode; any decoding or inflating error is printed and yields null, which
   * unproxy passes on to its caller.
   */
  public static String decodeDecompress(String x) {
    try {
      return decompress(Unbase64(x));
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return null;
  }

  private static String URLSafeBase64(byte[] bytes) {
    return Base64.encodeBase64URLSafeString(bytes);
  }

  private static byte[] Unbase64(String base64String) {
    return Base64.decodeBase64(base64String);
  }

  /**
   * Closing the deflater before reading the buffer is required; close writes the final compressed
   * block, and without it the bytes would be incomplete.
   */
  private static byte[] compress(String input) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      OutputStream defl = new DeflaterOutputStream(bos);
      defl.write(input.getBytes(ENCODING));
      defl.close();
    } catch (IOException e) {
      throw new AssertionError(e);
    }
    return bos.toByteArray();
  }

  /**
   * Reads the inflated stream in 8192-byte chunks until read reports end of stream, then decodes
   * the collected bytes with the same charset compress used.
   */
  private static String decompress(byte[] bytes) {
    InputStream inflaterStream = new InflaterInputStream(new ByteArrayInputStream(bytes));
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      byte[] buffer = new byte[8192];
      int len;
      while ((len = inflaterStream.read(buffer)) > 0) {
        baos.write(buffer, 0, len);
      }
      return new String(baos.toByteArray(), ENCODING);
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Round-trip check: for each sample URL it prints the original and compressed lengths and
   * whether compressEncode then decodeDecompress gives back the input. It then proxies the URL
   * with its argument set and unproxies it, printing "true" for the resource and argument list
   * when they match, or else the values that came back.
   */
  public static void main(String[] args) {
    String[] mediaURLs = new String[] {
        "http://cdn1c.public.youview.abccdn.com/201407/14/9927979/240p_240k_9927979/YouView%2520-%2520Show%2520Myfriend%2520TKL.mp4?669671f679971669a03a97d756275d9cd860e67322c674d47647928129afadf2ae29d01b84f7ff0c4fcaff80c7285a28fbfe84f1dec1a253387bb6e9930b92a3228d35e1a79ed6d8725df5cdd283945cdcdffbdecf4129e7af9830117d5e2a75704bcead13cff282358a03e80a60e70a277e0702f289311923131ceda18a3ac5e0bf4e55c7f3b4f44fb17cf7b692a145a690c3157454",
        "http://www.google.com/url?q=http%3A%2F%2Fdevelopers.jollypad.com%2Ffb%2Findex.php%3Fdmmy%3D1%26fb_sig_in_iframe%3D1%26fb_sig_iframe_key%3DIFRAME_KEY_PLACEHOLDER%26fb_sig_locale%3Dbg_BG%26fb_sig_in_new_facebook%3D1%26fb_sig_time%3D1282749119.128%26fb_sig_added%3D1%26fb_sig_profile_update_time%3D1229862039%26fb_sig_expires%3D1282755600%26fb_sig_user%3D123456789%26fb_sig_session_key%3DSESSION_KEY_PLACEHOLDER%26fb_sig_ss%3DSS_PLACEHOLDER%26fb_sig_cookie_sig%3DCOOKIE_SIG_PLACEHOLDER%26fb_sig_ext_perms%3Duser_birthday%2Cuser_religion_politics%2Cuser_relationships%2Cuser_relationship_details%2Cuser_hometown%2Cuser_location%2Cuser_likes%2Cuser_activities%2Cuser_interests%2Cuser_education_history%2Cuser_work_history%2Cuser_online_presence%2Cuser_website%2Cuser_groups%2Cuser_events%2Cuser_photos%2Cuser_videos%2Cuser_photo_video_tags%2Cuser_notes%2Cuser_about_me%2Cuser_status%2Cfriends_birthday%2Cfriends_religion_politics%2Cfriends_relationships%2Cfriends_relationship_details%2Cfriends_hometown%2Cfriends_location%2Cfriends_likes%2Cfriends_activities%2Cfriends_interests%2Cfriends_education_history%2Cfriends_work_history%2Cfriends_online_presence%2Cfriends_website%2Cfriends_groups%2Cfriends_events%2Cfriends_photos%2Cfriends_videos%2Cfriends_photo_video_tags%2Cfriends_notes%2Cfriends_about_me%2Cfriends_status%26fb_sig_country%3Dbg%26fb_sig_api_key%3DAPI_KEY_PLACEHOLDER%26fb_sig_app_id%3DAPP_ID_PLACEHOLDER%26fb_sig%3DSIG_PLACEHOLDER&sa=D&sntz=1&usg=AFQjCNFaGgXBs8ayad09eMnc_imFKCwvxw",
        "http://203.0.113.116:7288/videoplayer?title=0601649.mp4%3Fs%3D1412456784%26e%3D1412463984%26rs%3D80%26ri%3D4096%26h%3D8cc906bdd8d6e8658ade66de79301b02&subtitle=ic.d401d18c.14ff53.1.c3821.d.rncdn3.com&description=%0Ahttp%3A%2F%2Fic.d401d18c.14ff53.1.c3821.d.rncdn3.com%2F_videos_t4vn23s9jc5498tgj49icfj4678%2F0000601%2F_andr%2F0601649.mp4%3Fs%3D1412456784%26e%3D1412463984%26rs%3D80%26ri%3D4096%26h%3D8cc906bdd8d6e8658ade66de79301b02&uri=http%3A%2F%2Fic.d401d18c.14ff53.1.c3821.d.rncdn3.com%2F_videos_t4vn23s9jc5498tgj49icfj4678%2F0000601%2F_andr%2F0601649.mp4%3Fs%3D1412456784%26e%3D1412463984%26rs%3D80%26ri%3D4096%26h%3D8cc906bdd8d6e8658ade66de79301b02",
        "http://www.test.com/this/is/my/234j983.282394lw9e83k2.3i8sedlsi9e3rjj/this/is/my/234j983.282394lw9e83k2.3i8sedlsi9e3rjj/this/is/my/234j983.282394lw9e83k2.3i8sedlsi9e3rjj/this/is/my/234j983.282394lw9e83k2.3i8sedlsi9e3rjj/this/is/my/234j983.282394lw9e83k2.3i8sedlsi9e3rjj/this/is/my/234j983.282394lw9e83k2.3i8sedlsi9e3rjj/this/is/my/234j983.282394lw9e83k2.3i8sedlsi9e3rjj/this/is/my/234j983.282394lw9e83k2.3i8sedlsi9e3rjj/this/is/my/234j983.282394lw9e83k2.3i8sedlsi9e3rjj/this/is/my/234j983.282394lw9e83k2.3i8sedlsi9e3rjj/image.jpeg?doncha=know",
        "http://www.test.com/this/is/my/234j983.282394lw9e83k2.3i8sedlsi9e3rjj/image.jpeg?doncha=know",

    };
    String[][] arguments = new String[][] {
        { "test1", "r=http://this.is.the/referer/url", "c=COOKIE=234234234%23;2344234;234234234234%20COOKIE=2342341wsdferd;9xie8ehd83eu8dh;we9ssdfojwi8dhj8ejsdijwei;ad8ejsuwiuhdlo3hfhh" },
        { "test1", "r=http://this.is.the/referer/url", "c=COOKIE=234234234%23;2344234;234234234234%20COOKIE=2342341wsdferd;9xie8ehd83eu8dh;we9ssdfojwi8dhj8ejsdijwei;ad8ejsuwiuhdlo3hfhh" },
        { "test1", "r=http://this.is.the/referer/url", "c=COOKIE=234234234%23;2344234;234234234234%20COOKIE=2342341wsdferd;9xie8ehd83eu8dh;we9ssdfojwi8dhj8ejsdijwei;ad8ejsuwiuhdlo3hfhh" },
        { "test1", "r=http://this.is.the/referer/url", "c=COOKIE=234234234%23;2344234;234234234234%20COOKIE=2342341wsdferd;9xie8ehd83eu8dh;we9ssdfojwi8dhj8ejsdijwei;ad8ejsuwiuhdlo3hfhh" },
        { "test1", "r=http://this.is.the/referer/url", "c=COOKIE=234234234%23;2344234;234234234234%20COOKIE=2342341wsdferd;9xie8ehd83eu8dh;we9ssdfojwi8dhj8ejsdijwei;ad8ejsuwiuhdlo3hfhh" },
        { "test1", "test2", "test3" },
    };

    // mediaURLs and arguments are paired by index, so both arrays must hold the same number of
    // entries.
    for (int i = 0; i < mediaURLs.length; i++) {
      String resourceSrc = mediaURLs[i];
      int origLen = resourceSrc.length();
      int newLen = compressEncode(resourceSrc).length();
      System.out.println(origLen + " --> " + newLen + " : " + resourceSrc.equals(decodeDecompress(compressEncode(resourceSrc))));

      String[] testArgs = arguments[i];
      ProxyCoder p = new ProxyCoder();
      ArrayList<String> args1 = new ArrayList<String>(Arrays.asList(testArgs));
      // A fresh coder with the default 1024 limit is used, so the longer samples exercise the
      // compression and argument-dropping path in proxy.
      String src = p.getProxiedResourceSrc(resourceSrc, "http://192.168.0.1:81/p", args1);
      System.out.println(src);
      ArrayList<String> originalArgs = new ArrayList<String>();
      resourceSrc = p.getOriginalResourceAndArgs(src, originalArgs);
      // A mismatch in the argument list is expected when proxy had to drop trailing arguments to
      // meet the length limit.
      System.out.println(src.length() + ":" + (!(resourceSrc.equals(mediaURLs[i])) ? resourceSrc.toString() : "true") + " "
          + (!(originalArgs.equals(args1)) ? originalArgs.toString() : "true"));
    }
  }
}
