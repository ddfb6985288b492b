/*
 * Full-screen Bananas screen that runs another HME application, given by URI and info map, inside
 * an AppPassThroughView. It leaves when that application ends or when a chosen quit key is
 * pressed. The view is built on first entry, and when it reports the "app_ended" action the screen
 * pops itself off the application's stack.
 */
package com.valrotia.david.tivo;

import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resolution;

import java.util.ArrayList;
import java.util.Map;

public class AppPassThroughScreen extends BScreen {

  private String appURI;
  private Map appInfo;
  private AppPassThroughView appView;
  /**
   * -1 means no quit key; only values above -1 are registered as overrides on the view.
   */
  private int quitKey = -1;

  public AppPassThroughScreen(BApplication app, String appURI, Map appInfo) {
    super(app);
    this.appURI = appURI;
    this.appInfo = appInfo;
  }

  public AppPassThroughScreen(BApplication app, String appURI, Map appInfo, Resolution res) {
    super(app, res);
    this.appURI = appURI;
    this.appInfo = appInfo;
  }

  public void setQuitKey(int quitKey) {
    this.quitKey = quitKey;
    // Before the first handleEnter there is no view yet, and handleEnter applies the stored key
    // then.
    if (appView != null) {
      if (this.quitKey > -1) {
        ArrayList list = new ArrayList();
        list.add(Integer.valueOf(this.quitKey));
        // The screen is registered as key handler, so the overridden key is kept from the embedded
        // application and comes back to this screen's handleKeyPress through the view.
        appView.setKeyPressOverrides(list, this);
      } else
        appView.setKeyPressOverrides(null, null);
    }
  }

  public boolean handleKeyPress(int code, long rawcode) {
    if (code == quitKey) {
      getBApp().pop();
      return true;
    }
    return super.handleKeyPress(code, rawcode);
  }

  public boolean handleEnter(Object data, boolean returning) {
    if (!returning) {
      // The view is created once and reused, so re-entering does not restart an application
      // already running.
      if (appView == null) {
        appView = new AppPassThroughView(getNormal(), 0, 0, getWidth(), getHeight());
        if (quitKey > -1) {
          ArrayList list = new ArrayList();
          list.add(Integer.valueOf(quitKey));
          appView.setKeyPressOverrides(list, this);
        }
      }
      setFocusDefault(appView);
      appView.setAppActions("app_started", "app_ended");
      // startApp runs only while the view reports not started; that flag is set from stream status
      // events.
      if (!appView.isStarted())
        appView.startApp(appURI, appInfo);
      super.handleEnter(data, returning);
      return true;
    } else {
      // Coming back from a pushed screen only passes the call on.
      super.handleEnter(data, returning);
      return true;
    }
  }

  public boolean handleAction(BView view, Object action) {
    if (action.equals("app_ended")) {
      getBApp().pop();
      return true;
    } else if (action.equals("app_started")) {
      return true;
    } else {
      return super.handleAction(view, action);
    }
  }
}
