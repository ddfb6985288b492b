/*
 * Zero-sized BView that keeps the settings of one media session: start URL, picture-in-picture or
 * full-screen choice, hidden flag, and user selection and display-control flags. A URLResolver
 * turns strings into URLs and reads text from them; callers that pass none get DefaultURLResolver,
 * built on java.net.URL. startMedia records the URL and goes through next(). next, hide, show and
 * close each end in notifyStateChange, which checks for an attached MediaStateListener.
 */
package com.valrotia.david.tivo;

import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class MediaPlayerView extends BView
{

  private static final int default_x = 0;

  private static final int default_y = 0;

  private static final int default_width = 0;

  private static final int default_height = 0;

  private MediaStateListener _listener;

  private URLResolver _resolver;

  private String _startURL;

  private String _currentURL;

  private boolean _fullScreenInset = false;

  private boolean _isHidden = false;

  boolean _isUserSelectable = true;

  boolean _isUserDisplayControl = true;


  public MediaPlayerView(BView view)
  {
    this(view, null);
  }


  public MediaPlayerView(BView view, MediaStateListener mediaStateListener)
  {
    this(view, mediaStateListener, null);
  }


  public MediaPlayerView(BView view, MediaStateListener mediaStateListener, URLResolver urlResolver)
  {
    // Position and size are all zero, so the view takes no screen area until resized.
    super(view, 0, 0, 0, 0);
    _listener = mediaStateListener;
    // A null resolver is replaced with the default, so _resolver starts non-null.
    if (urlResolver == null)
    {
      _resolver = new DefaultURLResolver();
    } else
    {
      _resolver = urlResolver;
    }
  }


  public boolean overrideDispatchKeyEvent(HmeEvent.Key evt)
  {
    return false;
  }


  public void setURLResolver(URLResolver urlResolver)
  {
    // Unlike the constructor, this stores a null as is.
    _resolver = urlResolver;
  }


  public boolean startMedia(String url)
  {
    boolean isStarted = true;
    _startURL = url;
    // The result is whatever next() reports; the URL stays stored even when it reports false.
    if (!next())
    {
      isStarted = false;
    }
    return isStarted;
  }


  public boolean startMedia(String mediaURL, boolean isPIP)
  {
    // The mode is set first and its result ignored; the return value comes only from starting the
    // media.
    setPIP(isPIP);
    return startMedia(mediaURL);
  }


  public boolean addMedia(String url)
  {
    return true;
  }


  public boolean next()
  {
    boolean retValue = true;
    notifyStateChange();
    return retValue;
  }


  public void pause()
  {
  }


  public boolean setPIP(boolean isPIP)
  {
    // True selects setPIP() and false selects setFullScreen(), returning that method's result.
    if (isPIP)
    {
      return setPIP();
    } else
    {
      return setFullScreen();
    }
  }


  public boolean setPIP()
  {
    return false;
  }


  public boolean setFullScreen()
  {
    return false;
  }


  public void setFullScreenAsInset(boolean fullScreenAsInset)
  {
    _fullScreenInset = fullScreenAsInset;
  }


  public boolean isFullScreenAsInset()
  {
    return _fullScreenInset;
  }


  public void hide()
  {
    _isHidden = true;
    notifyStateChange();
  }


  public void show()
  {
    _isHidden = false;
    notifyStateChange();
  }


  public void close()
  {
    notifyStateChange();
    // The state change is signalled before the URL is cleared.
    _startURL = null;
  }


  public void setUserSelectable(boolean isUserSelectable)
  {
    _isUserSelectable = isUserSelectable;
  }


  public boolean isUserSelectable()
  {
    return _isUserSelectable;
  }


  public void setUserDisplayControl(boolean userDisplayControl)
  {
    _isUserDisplayControl = userDisplayControl;
  }


  public boolean isUserDisplayControl()
  {
    return _isUserDisplayControl;
  }


  private void notifyStateChange()
  {
    if (_listener != null)
    {
      // listener notification is not implemented
    }
  }


  public int[] getOverriddenDispatchKeys()
  {
    return null;
  }

  /**
   * Implementations supply both URL resolving and text fetching; the default fetches text by first
   * calling its own resolveURL.
   */
  public static interface URLResolver
  {

    URL resolveURL(String url) throws MalformedURLException;


    String getText(String str) throws IOException;
  }

  public static interface MediaStateListener
  {

    void mediaStateUpdate(int i, int j, int k, boolean flag, String s, String s1);
  }

  private static class DefaultURLResolver implements URLResolver
  {

    public URL resolveURL(String url) throws MalformedURLException
    {
      // Throws MalformedURLException for a null string or one with no known protocol.
      return new URL(url);
    }


    public String getText(String url) throws IOException
    {
      URL urlObj = resolveURL(url);
      // Each line is appended with '\n', so "\r\n" endings become '\n' and a non-empty stream
      // always ends in a newline, while an empty stream gives "".
      BufferedReader reader = new BufferedReader(new InputStreamReader(urlObj.openStream()));
      StringBuffer buf = new StringBuffer();
      String line = reader.readLine();
      while (line != null)
      {
        buf.append(line).append('\n');
        line = reader.readLine();
      }
      return buf.toString();
    }
  }
}
