/*
 * BView that plays another HME application as a stream resource and forwards key events to it.
 * startApp creates the stream and attaches it as the view's resource. handleEvent then sends each
 * key event whose code is not in the override list to the stream. It also watches resource-info
 * events to track isStarted and to post the configured start and end actions once per change.
 * Overridden keys go to the normal dispatch, where handleKeyPress passes them to the registered
 * handler.
 */
package com.valrotia.david.tivo;

import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Application;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.HmeObject;
import com.tivo.hme.sdk.StreamResource;

import java.util.List;
import java.util.Map;

public class AppPassThroughView extends BView {

  protected StreamResource appResource;
  protected boolean isStarted = false;
  /**
   * Returned from handleEvent for forwarded keys; false lets the caller treat a forwarded key as
   * unhandled.
   */
  private boolean isConsumingEvents = true;
  private Object startedAction;
  private Object endedAction;
  private List<Integer> overrideCodes;
  private HmeObject keyPressHandler;

  public AppPassThroughView(BView parent, int x, int y, int w, int h) {
    super(parent, x, y, w, h);
  }

  public void setAppActions(Object start, Object stop) {
    this.startedAction = start;
    this.endedAction = stop;
  }

  public void startApp(String appURI, Map appInfo) {
    if (appURI == null)
      throw new IllegalArgumentException("NULL is not allowed for startApp String argument.");
    Application app = getApp();
    try {
      this.appResource = app.createStream(appURI, appInfo);
    } catch (NullPointerException e) {
      throw new IllegalArgumentException("Application Class likely not patched for SDK bug to allow Application As Stream", e);
    }
    this.setResource(this.appResource);
  }

  public boolean handleEvent(HmeEvent ev) {
    switch (ev.getOpCode()) {
      case 4:
        // Without a resource, key events go to the normal dispatch.
        if (getResource() != null) {
          HmeEvent.Key kev = (HmeEvent.Key) ev;
          if (!isOverriddenKey(kev.getCode(), kev.getRawCode())) {
            debug("Forward Event " + ev);
            getResource().sendEvent(ev);
            // Forwarded key events return here and skip super.handleEvent.
            return isConsumingEvents;
          }
          debug("Overridden Event " + ev);
        }
        break;
      case 2048:
        HmeEvent.ResourceInfo rev = (HmeEvent.ResourceInfo) ev;
        // Error details come from the event's map under error.code and error.text; an event is
        // logged only when an error code is present.
        if (rev.getMap() != null && rev.getMap().get("error.code") != null) {
          String errorcode = String.valueOf(rev.getMap().get("error.code"));
          String errortext = (String) rev.getMap().get("error.text");
          getApp().getLogger2().log(3, (new StringBuilder()).append("AppPassThroughView Stream Error (").append(errorcode).append("): ").append(errortext).toString());
        }
        // A status of 8 or above ends the run, and 4 to 7 marks it started; the wasStarted checks
        // make each action post only on a change, so repeated status events post nothing.
        if (rev.getStatus() >= 8) {
          boolean wasStarted = isStarted;
          isStarted = false;
          if (wasStarted && endedAction != null)
            postEvent(new BEvent.Action(this, endedAction));
        } else if (rev.getStatus() >= 4) {
          boolean wasStarted = isStarted;
          isStarted = true;
          // Each status from 4 to 7 calls setActive(false) on the stream, not only the first.
          appResource.setActive(false);
          if (!wasStarted && startedAction != null)
            postEvent(new BEvent.Action(this, startedAction));
        }
        break;
    }
    return super.handleEvent(ev);
  }

  private void debug(String message) {
    getApp().getLogger2().log(1, message);
  }

  public boolean handleKeyPress(int code, long rawcode) {
    // With a handler set, that handler alone decides the result and this view's own key handling
    // is skipped.
    if (keyPressHandler != null)
      return keyPressHandler.handleKeyPress(code, rawcode);
    else
      return super.handleKeyPress(code, rawcode);
  }

  protected boolean isOverriddenKey(int code, long rawcode) {
    // Only the code is compared; rawcode is ignored.
    if (overrideCodes != null && overrideCodes.contains(Integer.valueOf(code)))
      return true;
    else
      return false;
  }

  public void setKeyPressOverrides(List<Integer> codes, HmeObject keyPressHandler) {
    // The list is kept as passed; null codes override no keys, and a null handler restores default
    // key handling.
    this.keyPressHandler = keyPressHandler;
    overrideCodes = codes;
  }

  public void setConsumingEvents(boolean consume) {
    isConsumingEvents = consume;
  }

  public boolean isConsumingEvents() {
    return isConsumingEvents;
  }

  public boolean isStarted() {
    return isStarted;
  }
}
