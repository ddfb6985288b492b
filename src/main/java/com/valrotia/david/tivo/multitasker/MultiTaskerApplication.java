/*
 * Runs a HME application that layers plugin-driven features (ticker tape, brand, audio and a
 * background image) over the screen planes, and answers key, idle and error events for them.
 * Option values resolve through a chain: a subclass override, then per-application settings, then
 * global settings, then a default cascade built from plugin providers and a static table. The
 * ".on" and ".class" options decide at init which plugin classes are created (cached by class
 * name) and which views are attached to the root, above, normal or below planes. Key events take
 * one of three paths: synthetic callback keys carrying raw codes from addCallback, the menu key,
 * or remote keys routed to plugin views by option flags. getAppFactory swaps in a
 * MultiTaskerApplicationFactory, which createStream later uses to shorten long URIs.
 */
package com.valrotia.david.tivo.multitasker;

import com.valrotia.david.tivo.Utility;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.interfaces.IArgumentList;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.interfaces.IFactory;
import com.tivo.hme.sdk.Factory;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.HmeException;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.StreamResource;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class MultiTaskerApplication extends BApplication implements LocalOptionProvider
{
   public static final int LIMIT_TEXT_RENDER_WIDTH = 1920; 
   public static final int LIMIT_TEXT_RENDER_HEIGHT = 1080; 

   /**
    * Builds the factory the server uses for this application class, and applies an optional
    * -uriAndTitle argument to whichever factory results.
    */
   public static IFactory getAppFactory(String appClassName,
         ClassLoader loader, IArgumentList args)
   {
      
      IFactory defaultFactory = BApplication.getAppFactory(appClassName, loader, args);
      IFactory appFactory = defaultFactory;
      
      // Exact class comparison: only the plain SDK Factory is replaced, so a factory subclass
      // returned by the default lookup is kept as it is.
      if (defaultFactory.getClass() == Factory.class)
      {
         // the factory serves local files from the same root as getLocalRoot
         optionDefaults.put(OPTION_LOCAL_FILE_ROOT, System.getProperty("user.home", ""));
         MultiTaskerApplicationFactory multiFactory = new MultiTaskerApplicationFactory();
         // The replacement factory is initialised with the same class name, loader and arguments
         // the default one received.
         multiFactory.initFactory(appClassName, loader, args);
         appFactory = multiFactory;
      }

      //deal with the possibility of a uriAndTitle argument ("name:title" or just "name")
      try
      {
         String uriAndTitle = args.getValue("-uriAndTitle");

         // Values of two characters or fewer after trimming are ignored, so "ab" changes nothing.
         if (uriAndTitle != null && uriAndTitle.trim().length() > 2)
         {
            // Only the first colon splits, so "photos:My: Photos" gives name "photos" and title
            // "My: Photos".
            int idx = uriAndTitle.indexOf(":");
            if (idx < 0)
            {
               // With no colon the same text serves as both name and title.
               appFactory.setAppName(uriAndTitle);
               appFactory.setAppTitle(uriAndTitle);
            }
            else
            {
               appFactory.setAppName(uriAndTitle.substring(0, idx));
               appFactory.setAppTitle(uriAndTitle.substring(idx + 1));
            }
         }
      }
      catch (Exception e)
      {
      }

      return appFactory;
   }

   
   
   public static final int RSRC_STATUS_END       = 11;
   public static final int RSRC_STATUS_BUFFER_OVERFLOW  = 12;
   
   /**
    * Option keys looked up through getOption; each feature group has an ".on" switch read at init
    * and a ".class" entry naming its plugin class, and the handleControls keys gate remote-key
    * handling per feature.
    */
   public static final String OPTION_AUDIO_HANDLE_CONTROLS = "Audio.handleControls";
   public static final String OPTION_AUDIO_HANDLE_CONTROLS_NEXT = "Audio.handleControls.Next";
   public static final String OPTION_AUDIO_HANDLE_CONTROLS_PAUSE = "Audio.handleControls.Pause";
   public static final String OPTION_AUDIO_STATUS_SHOW = "Audio.status.show";
   public static final String OPTION_AUDIO_CLASS = "Audio.class";
   public static final String OPTION_AUDIO_ON = "Audio.on";// true 
   public static final String OPTION_AUDIO_RANDOM = "Audio.random";
   
   public static final String OPTION_TICKER_TAPE_HANDLE_CONTROLS = "TickerTape.handleControls";
   public static final String OPTION_TICKER_TAPE_HANDLE_CONTROLS_NEXT = "TickerTape.handleControlsNext";
   public static final String OPTION_TICKER_TAPE_HANDLE_CONTROLS_RWFF = "TickerTape.handleControls.Rwff";
   public static final String OPTION_TICKER_TAPE_HANDLE_CONTROLS_PAUSE = "TickerTape.handleControlsPause";
   public static final String OPTION_TICKER_TAPE_HEADING = "TickerTape.heading";
   public static final String OPTION_TICKER_TAPE_HEIGHT = "TickerTape.height";// 50
   public static final String OPTION_TICKER_TAPE_FONT_FAMILY = "TickerTape.font.family";// "default.ttf";
   public static final String OPTION_TICKER_TAPE_TRANSPARENCY = "TickerTape.transparency";// "0.0"
   public static final String OPTION_TICKER_TAPE_BACKGROUND = "TickerTape.background";
   public static final String OPTION_TICKER_TAPE_FOREGROUND = "TickerTape.foreground";
   public static final String OPTION_TICKER_TAPE_TIME = "TickerTape.time";// 5000
   public static final String OPTION_TICKER_TAPE_CLASS = "TickerTape.class";
   public static final String OPTION_TICKER_TAPE_ON = "TickerTape.on";//true/false to turn ont and off the ticker
   public static final String OPTION_TICKER_TAPE_RANDOM = "TickerTape.random";
   
   public static final String OPTION_BRAND_CLASS = "Brand.class";
   public static final String OPTION_BRAND_ON = "Brand.on";//true/false to turn on and off the brand
   public static final String OPTION_BRAND_TRANSPARENCY = "Brand.transparency";
   public static final String OPTION_BRAND_TIME = "Brand.time";
   public static final String OPTION_BRAND_TRANSITION_TIME = "Brand.transitionTime";
   public static final String OPTION_BRAND_WIDTH = "Brand.width";
   public static final String OPTION_BRAND_HEIGHT = "Brand.height";

   public static final String OPTION_BACKGROUND_IMAGE_DELAY = "BackgroundImage.delay";
   public static final String OPTION_BACKGROUND_IMAGE_TRANSITION_DELAY = "BackgroundImage.transition.delay";
   public static final String OPTION_BACKGROUND_IMAGE_TRANSITION = "BackgroundImage.transition";
   public static final String OPTION_BACKGROUND_IMAGE_PLANE = "BackgroundImage.plane";
   public static final String OPTION_BACKGROUND_IMAGE_SIZE = "BackgroundImage.size";
   public static final String OPTION_BACKGROUND_IMAGE_CLASS = "BackgroundImage.class";
   public static final String OPTION_BACKGROUND_IMAGE_HISTORY = "BackgroundImage.history";
   public static final String OPTION_BACKGROUND_IMAGE_ON = "BackgroundImage.on";
   public static final String OPTION_BACKGROUND_IMAGE_HANDLE_CONTROLS = "BackgroundImage.handleControls";
   public static final String OPTION_BACKGROUND_IMAGE_HANDLE_CONTROLS_NEXT = "BackgroundImage.handleControls.Next";
   public static final String OPTION_BACKGROUND_IMAGE_HANDLE_CONTROLS_PUPD = "BackgroundImage.handleControls.Pupd";
   public static final String OPTION_BACKGROUND_IMAGE_HANDLE_CONTROLS_PAUSE = "BackgroundImage.handleControls.Pause";
   public static final String OPTION_BACKGROUND_IMAGE_RANDOM = "BackgroundImage.random";

   public static final String OPTION_ZIP_CODE = "zipcode";
   public static final String OPTION_MEDIA_KEY = "MediaKey";
   public static final String OPTION_IDLE = "idle";
   public static final String OPTION_HANDLE_CONTROLS_CLEAR = "handleClear";
   public static final String OPTION_LOCAL_FILE_ROOT = "localRoot";
   
   /**
    * Key code of the synthetic key events sent by addCallback; handleEvent uses it to tell them
    * apart from real remote keys.
    */
   private static final int CALLBACK_KEY_CODE = 1;
   /**
    * Key code that, on action 1, opens the menu in handleEvent.
    */
   private static final int MENU_KEY_CODE = 9;
   /**
    * Raw codes for callbacks are baseRawCode plus an index that is incremented first, so the first
    * callback gets 1001, the next 1002, and so on.
    */
   private long baseRawCode = 1000;
   private long rawCodeIndex = 0;
   /**
    * Maps each pending raw code (as a Long) to its callback; entries are removed when their key
    * event comes back.
    */
   private HashMap callbacks = new HashMap();
   
   /**
    * callback invoked when its key event comes back to the application
    */
   public interface ICallback
   {
      boolean call();
   }
   
   /***
    * allows post-and wait for animation before processing
    */
   public class CallbackChain implements ICallback
   {
      /**
       * The application whose addCallback queues the second callback; with the animation below it
       * decides when that second step is delivered.
       */
      private final MultiTaskerApplication appForNextCallback;
      private final Resource nextCallbackAnimation;
      private final ICallback nextCallback;
      private final ICallback firstCallback;

      public CallbackChain(ICallback firstCallback, MultiTaskerApplication appForNextCallback, ICallback nextCallback, Resource nextCallbackAnimation)
      {
         this.firstCallback = firstCallback;
         this.appForNextCallback = appForNextCallback;
         this.nextCallbackAnimation = nextCallbackAnimation;
         this.nextCallback = nextCallback;
      }
      /**
       * Queues the next callback before running the first one, so the follow-up is registered even
       * when the first callback changes state; the result is the first callback's.
       */
      public boolean call()
      {
         this.appForNextCallback.addCallback(this.nextCallback,this.nextCallbackAnimation);
         return firstCallback.call();
      }
      public ICallback getFirstCallback()
      {
         return firstCallback;
      }
      public ICallback getNextCallback()
      {
         return nextCallback;
      }
      public Resource getNextCallbackAnimation()
      {
         return nextCallbackAnimation;
      }

   }
   /***
    * aynschronously add callback using key event with given raw code - be sure to cancel properly
    * @param callback
    * @param animation
    */
   public synchronized void addCallback(ICallback callback, Resource animation)
   {
      // The method is synchronized so that the index increment, the raw code and the map entry
      // stay consistent when several threads add callbacks.
      rawCodeIndex++;
      long rawCode = baseRawCode+rawCodeIndex;
      // The entry must be stored before the event is sent, or handleEvent could see the returning
      // key before the callback is in the map.
      callbacks.put(new Long(rawCode),callback);
      // The key is addressed to the application's own id with code 1, action 1 and the unique raw
      // code, and is sent together with the given animation.
      sendEvent(new HmeEvent.Key(getApp().getID(),CALLBACK_KEY_CODE, 1, rawCode),animation);
   }
   
   /**
    * Looks the callback up by identity; only the first matching entry is changed, and false is
    * returned when no entry holds it.
    */
   public boolean cancelCallback(ICallback callback)
   {
      Set keys = callbacks.keySet();
      Iterator iter = keys.iterator();
      while(iter.hasNext())
      {
         Long longKey = (Long)iter.next();
         if (callbacks.get(longKey) == callback)
         {
            // The entry is replaced by a callback that does nothing and returns true rather than
            // removed, so when its key event still arrives handleEvent consumes it instead of
            // reporting that no callback was found.
            callbacks.put(longKey, new ICallback()
            {
               public boolean call()
               {
                  return true;
               }
            });
            // Returning straight after the put matters: a put on an existing key changes no map
            // structure, and the iterator is not used again.
            return true;
         }
      }
      return false;
   }
   /**
    * Does nothing when no brand view exists; showBrand, unlike this, can create one.
    */
   public void toggleBrand() {
      if (brandView != null) {
         if (brandView.getVisible()) {
            hideBrand();
         } else {
            showBrand();
         }
      }
   }
   public void hideBrand() {
      if (brandView != null) {
         // Each show and hide in this group fades over a 1000 ms animation.
         brandView.setVisible(false, createAnimation(1000));
      }
   }
   public void showBrand() {
      if (brandView != null) {
         brandView.setVisible(true, createAnimation(1000));
      } else {
         // With no view yet, the plugin is created from the Brand.class option, initialised with
         // this application and given a view on the above plane.
         brand = instantiateBrand();
         brand.init(this);
         initBrand(brand);
      }
   }
   public void toggleTickerTape() {
      if (tickerView != null) {
         if (tickerView.getVisible()) {
            hideTickerTape();
         } else {
            showTickerTape();
         }
      }
   }
   public void hideTickerTape() {
      if (tickerView != null) {
         tickerView.setVisible(false, createAnimation(1000));
         // pause() is called only when the paused state differs from the wanted one: hiding calls
         // it while the ticker runs, showing calls it while the ticker is paused.
         if (!tickerView.isPaused()) {
            tickerView.pause();
         }
      }
   }
   public void showTickerTape() {
      if (tickerView != null) {
         tickerView.setVisible(true, createAnimation(1000));
         if (tickerView.isPaused()) {
            tickerView.pause();
         }
      } else {
         // Creates the ticker plugin and its view on the above plane when the tape was never
         // built, for example when TickerTape.on was not true at init.
         tickerTape = instantiateTicker();
         tickerTape.init(this);
         initTicker(tickerTape);
      }
   }
   public void toggleBackgroundImage() {
      if (imageView != null) {
         if (imageView.getVisible()) {
            hideBackgroundImage();
         } else {
            showBackgroundImage();
         }
      }
   }
   public void hideBackgroundImage() {
      if (imageView != null) {
         imageView.setVisible(false, createAnimation(1000));
         // As with the ticker, hiding pauses the image cycling and showing resumes it, each by a
         // single pause() call made only in the matching state.
         if (!imageView.isPaused()) {
            imageView.pause();
         }
      }
   }
   public void showBackgroundImage() {
      if (imageView != null) {
         imageView.setVisible(true, createAnimation(1000));
         if (imageView.isPaused()) {
            imageView.pause();
         }
      } else {
         // The background view is created on the plane and with the size given by the
         // BackgroundImage options; see initBackground.
         imageTask = instantiateBackgroundImage();
         imageTask.init(this);
         initBackground(imageTask);
      }
   }
   
   /**
    * Toggles visibility only; the audio resource is left in place, so hiding does not stop
    * playback the way silenceAudio does.
    */
   public void toggleAudio()
   {
      if (audioView != null)
      {
         if (audioView.getVisible())
         {
            hideAudio();
         }
         else
         {
            showAudio();
         }
      }
   }
   public void silenceAudio()
   {
      if (audioView != null)
      {
         // Drops the view's current resource; the view itself stays.
         audioView.clearResource();
      }
   }
   public void hideAudio()
   {
      if (audioView != null)
      {
         audioView.setVisible(false,createAnimation(1000));
      }
   }
   public void showAudio()
   {
      if (audioView != null)
      {
         audioView.setVisible(true,createAnimation(1000));
      }
      else
      {
         audioTask = instantiateAudio();
         audioTask.init(this);
         initAudio(audioTask);         
      }
   }
   public String getCurrentAudioStream()
   {
      if (audioView == null)
      {
         return null;
      }
      // The audio view's resource is cast to StreamResource; the URI is returned, or null when
      // there is no view or no resource.
      StreamResource streamResource = (StreamResource)audioView.getResource();
      if (streamResource == null)
      {
         return null;
      }
      return streamResource.getURI();
   }
   public Resource getCurrentImage()
   {
      if (imageView == null)
      {
         return null;
      }
      // Null when no background view exists; otherwise the view decides which image is current.
      return imageView.getCurrentImage();
   }
   /**
    * Scales to the requested height and keeps the aspect ratio; null comes back when ImageIO finds
    * no reader for the data or the read fails, and ImageIO.read leaves the stream open for the
    * caller to close.
    */
   public static Image getScaledImageByHeight(InputStream input, int height)
   {
      try
      {
         BufferedImage bimage = ImageIO.read(input);
         
         if (bimage == null)
         {
            return null;
         }
         
         float imgHeight = bimage.getHeight();
         int imgWidth = bimage.getWidth();
         
         float desiredHeight = height;
         // Example: an 800x600 image scaled to height 300 gives scale 0.5 and width 400; the width
         // is truncated, not rounded.
         float scale = desiredHeight/imgHeight;
         
         int scaleWidth = (int)(imgWidth*scale);
         
         return bimage.getScaledInstance(scaleWidth,(int)desiredHeight, Image.SCALE_SMOOTH);
      }
      catch (IOException e)
      {
         return null;
      }
   }
   /**
    * Width-based twin of getScaledImageByHeight with the same null cases.
    */
   public static Image getScaledImageByWidth(InputStream input, int width)
   {
      try
      {
         BufferedImage bimage = ImageIO.read(input);
         
         if (bimage == null)
         {
            return null;
         }
         
         float imgHeight = bimage.getHeight();
         int imgWidth = bimage.getWidth();
         
         float desiredWidth = width;
         // Example: an 800x600 image scaled to width 200 gives scale 0.25 and height 150.
         float scale = desiredWidth/imgWidth;
         
         int scaleHeight = (int)(imgHeight*scale);
         
         return bimage.getScaledInstance((int)desiredWidth,scaleHeight, Image.SCALE_SMOOTH);
      }
      catch (IOException e)
      {
         return null;
      }
   }
   
   /**
    * Dispatches key events (op code 4) and application info events (op code 2); anything not
    * consumed here falls through to super.handleEvent.
    */
   public boolean handleEvent(HmeEvent event)
   {
      if (event.getOpCode() == 4) // key event
      {
         HmeEvent.Key keyEvent = (HmeEvent.Key)event;
         if (keyEvent.getCode() == CALLBACK_KEY_CODE)
         {
            // remove rather than get, so each callback runs at most once per raw code.
            ICallback callback = (ICallback)callbacks.remove(new Long(keyEvent.getRawCode()));
            if (callback != null)
            {
               // A callback returning false lets the event continue to super.handleEvent.
               if (callback.call())
               {
                  return true;
               }
            }
            else
            {
               // A callback key with no entry is reported through the two-argument
               // handleApplicationError with code 3; the event is consumed only if that returns
               // true.
               if (handleApplicationError(3,"Could not find callback"))
               {
                  return true;
               }
            }
         }
         else if ((keyEvent.getAction() == 1) && (keyEvent.getCode() == MENU_KEY_CODE)) 
         {
            // Only a press (action 1) of the menu key opens the menu; other actions of that key go
            // to handleControls.
            if (openMultiTaskerMenu()) {
               return true;
            }
         }
         else
         {
            // All other keys are offered to the plugin controls; unclaimed keys reach
            // super.handleEvent.
            if (handleControls((HmeEvent.Key) event))
            {
               return true;
            }
         }
      }
      else if (event.getOpCode() == 2) // application info event
      {
         HmeEvent.ApplicationInfo info = (HmeEvent.ApplicationInfo)event;
         // Only info events with an "error.code" entry are handled here; other info events go to
         // super.
         if ((info.getMap().get("error.code")) != null)
         {
            // error.code is parsed with Integer.parseInt, while a non-numeric error.rsrc just
            // leaves resourceId null below.
            int errorCode = Integer.parseInt((String)info.getMap().get("error.code"));

            Integer resourceId = null;
            
            if ((info.getMap().get("error.rsrc")) != null)
            {
               try
               {
                  resourceId = new Integer((String)info.getMap().get("error.rsrc"));
               }
               catch(NumberFormatException e)
               {
                  resourceId = null;
               }
            }
            
            String errorText = (String)info.getMap().get("error.text");

            if (resourceId != null)
            {
               //also post the error to the resource so it can deal with it
               WeakReference resWr = (WeakReference)getResources().get(resourceId);
                
               // The application's resource table holds weak references, so both the entry and its
               // referent are checked before use.
               if (resWr != null && resWr.get() != null)
               {
                  Resource res = (Resource)resWr.get();
                  Map resInfoMap = info.getMap();
                  // The resource receives the whole info map as a ResourceInfo event with status
                  // 10, so it can react to its own error.
                  res.postEvent( new HmeEvent.ResourceInfo(resourceId, 10, resInfoMap));
               }
            }
            
            // Error events are always answered here and never reach super.handleEvent.
            return handleApplicationError(errorCode, errorText, resourceId);
         }
      }
      
      return super.handleEvent(event);
   }
   /***
    * optional for application to display a blanking image
    */
   private boolean screenBlankerOn = false;
   /**
    * Set by blank to record whether the background view was missing, so unblank can remove the
    * view it created.
    */
   private boolean screenBlankerNullView;
   /**
    * Set by blank when the background view existed but was hidden, so unblank can hide it again.
    */
   private boolean screenBlankerInvisibleView;
   
   /**
    * The "idle" option picks the behaviour: "ignore" keeps the app active, "backgroundimage"
    * blanks to the background, "tivo" leaves idling to the receiver; any other value, including
    * the default "default", uses BApplication's handling.
    */
   public boolean handleIdle(boolean isIdle)
   {
      String idleOption = getOption(OPTION_IDLE,"default").toLowerCase();
      
      // idleOption is already lower-cased, so the equalsIgnoreCase tests accept any case of the
      // option value.
      if (idleOption.equalsIgnoreCase("ignore"))
      {
         // acknowledgeIdle(true) reports that the application handles the idle itself.
         acknowledgeIdle(true);
         return true;
      }
      else if (idleOption.equalsIgnoreCase("backgroundimage"))
      {
         // One handler serves both directions: true on entering idle blanks the screen, false on
         // leaving it restores the planes.
         if (isIdle)
         {
            blank();
         }
         else
         {
            unblank();
         }
         acknowledgeIdle(true);
         return true;
      }
      else if (idleOption.equalsIgnoreCase("tivo"))
      {
         // acknowledgeIdle(false) hands the idle state back to the receiver.
         acknowledgeIdle(false);
         return true;
      }
      
      return super.handleIdle(isIdle);   
      
   }
   
   private void blank()
   {
      // The two flags are computed before showBackgroundImage runs, because that call may create
      // or show the view and would hide the earlier state.
      screenBlankerOn = true;
      if (imageView == null)
      {
         screenBlankerNullView = true;
      }
      else
      {
         screenBlankerNullView = false;
      }
      if (imageView != null && (imageView.getVisible() == false))
      {
         screenBlankerInvisibleView = true;
      }
      else
      {
         screenBlankerInvisibleView = false;
      }
      // The plane option falls back to "below" through optionDefaults; only "normal", "above" and
      // "below" match the tests that follow.
      String plane = getOption(OPTION_BACKGROUND_IMAGE_PLANE).trim().toLowerCase();
      //fade in if necessary
      showBackgroundImage();
      
      //hide every plane except the background image plane, which is shown half transparent
      if (!plane.equals("normal"))
      {
          // Example with plane "below": the normal and above planes are hidden and the below plane
          // is shown at 0.5 transparency, so only the background images remain visible.
          getNormal().setVisible(false);
      }
      else
      {
         getNormal().setVisible(true);
         getNormal().setTransparency((float)0.5);
      }
      if (!plane.equals("above"))
      {
          getAbove().setVisible(false);
      }
      else
      {
         getAbove().setVisible(true);
         getAbove().setTransparency((float)0.5);
      }
      if (!plane.equals("below"))
      {
          getBelow().setVisible(false);
      }
      else
      {
         getBelow().setVisible(true);
         getBelow().setTransparency((float)0.5);
      }
   }
   
   /**
    * Reverses blank using the flags it recorded, then puts all three planes back to fully visible
    * and opaque.
    */
   private void unblank()
   {
      //undo blank fadein
      if (screenBlankerInvisibleView)
      {
         // The view was hidden before idling, so it is hidden again (and paused) rather than left
         // showing.
         hideBackgroundImage();
      }
      if (screenBlankerNullView)
      {
         // The view was created only for blanking, so it is removed and the field cleared;
         // imageTask keeps its plugin instance for a later showBackgroundImage.
         imageView.remove();
         imageView = null;
      }
      
      //turn on all three planes all the time
      getAbove().setVisible(true);
      // Transparency 0.0 is fully opaque, undoing the 0.5 set by blank.
      getAbove().setTransparency((float)0.0);
      //turn on all three planes all the time
      getNormal().setVisible(true);
      getNormal().setTransparency((float)0.0);
      //turn on all three planes all the time
      getBelow().setVisible(true);
      getBelow().setTransparency((float)0.0);
      screenBlankerOn = false;
   }

   // key codes and action 1 (press) as sent by the receiver
   private boolean handleControls(HmeEvent.Key event)
   {
      // CLEAR toggles the ticker, brand and audio views together but does not return, so after the
      // checks below handleControls returns false for it and the event reaches super.handleEvent.
      if (event.getCode() == KEY_CLEAR && event.getAction() == 1  && getBooleanOption(OPTION_HANDLE_CONTROLS_CLEAR,Boolean.FALSE))
      {   
         toggleTickerTape();
         toggleBrand();
         toggleAudio();
      }
      
      // Each feature block needs an existing view, its handleControls switch and a press; the
      // feature with the first matching block takes the key.
      if (audioView!=null && getBooleanOption(OPTION_AUDIO_HANDLE_CONTROLS,Boolean.FALSE) && event.getAction() == 1)
      {
         // Audio is checked first, so with the defaults (Audio.handleControls.Next true) ADVANCE
         // goes to the audio view and the ticker's ADVANCE branch is only reached when audio does
         // not take it.
         if (event.getCode() == KEY_ADVANCE && getBooleanOption(OPTION_AUDIO_HANDLE_CONTROLS_NEXT,Boolean.FALSE))
         {
            play("pagedown.snd"); 
            audioView.next();
            return true;
         }
         else if (event.getCode() == KEY_PAUSE && getBooleanOption(OPTION_AUDIO_HANDLE_CONTROLS_PAUSE,Boolean.FALSE))
         {
            play("deselect.snd");
            audioView.pause();
            return true;
         }  
      }
      // PAUSE falls through audio by default (Audio.handleControls.Pause is false) and is taken
      // here by the ticker, since TickerTape.handleControlsPause defaults to true.
      if (tickerView != null && getBooleanOption(OPTION_TICKER_TAPE_HANDLE_CONTROLS,Boolean.FALSE) && event.getAction() == 1)
      {
         if (event.getCode() == KEY_FORWARD && getBooleanOption(OPTION_TICKER_TAPE_HANDLE_CONTROLS_RWFF,Boolean.FALSE))
         {
            play("speedup1.snd");
            tickerView.fastForward();
            return true;
         }
        else if (event.getCode() == KEY_REVERSE && getBooleanOption(OPTION_TICKER_TAPE_HANDLE_CONTROLS_RWFF,Boolean.FALSE))
        {
           play("slowdown1.snd"); 
           tickerView.rewind();
           return true;
        }         
        else if (event.getCode() == KEY_PAUSE && getBooleanOption(OPTION_TICKER_TAPE_HANDLE_CONTROLS_PAUSE,Boolean.FALSE))
        {
           play("deselect.snd");
           tickerView.pause();
           return true;
        }
        else if (event.getCode() == KEY_ADVANCE && getBooleanOption(OPTION_TICKER_TAPE_HANDLE_CONTROLS_NEXT,Boolean.FALSE))
        {
           play("pagedown.snd"); 
           tickerView.next();
           return true;
        }
      }
      // The background image only sees PAUSE when neither audio nor the ticker claimed it;
      // CHANNELUP and CHANNELDOWN step back and forward through images.
      if (imageView != null && getBooleanOption(OPTION_BACKGROUND_IMAGE_HANDLE_CONTROLS,Boolean.FALSE) && event.getAction() == 1)
      {
         if (event.getCode() == KEY_CHANNELUP && getBooleanOption(OPTION_BACKGROUND_IMAGE_HANDLE_CONTROLS_PUPD,Boolean.FALSE))
         {
            play("pageup.snd");
            imageView.previousImage();
            return true;
         }
        else if (event.getCode() == KEY_CHANNELDOWN && getBooleanOption(OPTION_BACKGROUND_IMAGE_HANDLE_CONTROLS_PUPD,Boolean.FALSE))
        {
           play("pagedown.snd"); 
           imageView.nextImage(true);
           return true;
        }         
        else if (event.getCode() == KEY_PAUSE && getBooleanOption(OPTION_BACKGROUND_IMAGE_HANDLE_CONTROLS_PAUSE,Boolean.FALSE))
        {
           play("deselect.snd");
           imageView.pause();
           return true;
        }
      }
      
      return false;
   }
   
   /**
    * Each getter returns null when that feature was never created or after destroy.
    */
   public TickerView getTickerView() 
   {
      return tickerView;
   }
   public BrandView getBrandView() {
      return brandView;
   }
   public BackgroundView getBackgroundView()
   {
      return imageView;
   }
   public AudioView getAudioView()
   {
      return audioView;
   }
   
   /**
    * setting defaults
    */
   private static Map optionSettingsGlobal = null;//map of global options
   /**
    * Per-instance application settings, loaded lazily by getApplicationOptionSettings.
    */
   private Map optionSettingsApplication = null;//map of application options
   /**
    * Built-in defaults read by getLocalOptionDefault; static, so shared by every instance and also
    * written by getAppFactory.
    */
   static Map optionDefaults = new HashMap();//map of internal simple defaults
   static
   {
      optionDefaults.put(OPTION_IDLE, "default");
      optionDefaults.put(OPTION_MEDIA_KEY, "???");
      optionDefaults.put(OPTION_HANDLE_CONTROLS_CLEAR, "true");
      
      optionDefaults.put(OPTION_BACKGROUND_IMAGE_ON,"true");
      // A ".class" value naming one class is instantiated and cached; a comma-separated list makes
      // the matching instantiate method build a Multi wrapper instead.
      optionDefaults.put(OPTION_BACKGROUND_IMAGE_CLASS, "com.valrotia.david.tivo.multitasker.plugins.LocalStreamedBackgroundImage");
      optionDefaults.put(OPTION_BACKGROUND_IMAGE_PLANE, "below");//normal,above,below
      optionDefaults.put(OPTION_BACKGROUND_IMAGE_TRANSITION, "random");
      optionDefaults.put(OPTION_BACKGROUND_IMAGE_TRANSITION_DELAY, "500");
      optionDefaults.put(OPTION_BACKGROUND_IMAGE_DELAY, "20000");
      optionDefaults.put(OPTION_BACKGROUND_IMAGE_SIZE, "normal"); // small, medium, safe or normal
      optionDefaults.put(OPTION_BACKGROUND_IMAGE_HISTORY,"20");

      optionDefaults.put(OPTION_BACKGROUND_IMAGE_RANDOM, "true");
      
      optionDefaults.put(OPTION_AUDIO_ON,"true");
      optionDefaults.put(OPTION_AUDIO_CLASS, "com.valrotia.david.tivo.multitasker.plugins.LocalAudio");
      optionDefaults.put(OPTION_AUDIO_STATUS_SHOW, "false");
      optionDefaults.put(OPTION_AUDIO_HANDLE_CONTROLS,"true");
      optionDefaults.put(OPTION_AUDIO_HANDLE_CONTROLS_NEXT,"true");
      optionDefaults.put(OPTION_AUDIO_HANDLE_CONTROLS_PAUSE,"false");
      optionDefaults.put(OPTION_AUDIO_RANDOM, "true");
      
      optionDefaults.put(OPTION_BRAND_ON,"false");
      optionDefaults.put(OPTION_BRAND_CLASS, "com.valrotia.david.tivo.multitasker.plugins.ClockBrand");
      optionDefaults.put(OPTION_BRAND_TRANSPARENCY, "0.3");
      optionDefaults.put(OPTION_BRAND_TIME, "10000");
      optionDefaults.put(OPTION_BRAND_TRANSITION_TIME, "500");//500 ms transition
      optionDefaults.put(OPTION_BRAND_WIDTH,"75");
      optionDefaults.put(OPTION_BRAND_HEIGHT,"75");
      
      optionDefaults.put(OPTION_TICKER_TAPE_ON,"true");
      // The ticker default lists three classes, so instantiateTicker returns a MultiTicker unless
      // a setting replaces the value.
      optionDefaults.put(OPTION_TICKER_TAPE_CLASS,
            "com.valrotia.david.tivo.multitasker.plugins.TivoTicker"+","+
            "com.valrotia.david.tivo.multitasker.AudioCaptionTicker"+","+
            "com.valrotia.david.tivo.multitasker.BackgroundImageCaptionTicker");
      optionDefaults.put(OPTION_TICKER_TAPE_TIME, "5000");
      // No ticker background by default; getColorOption then returns null and callers fall back to
      // their own colour.
      optionDefaults.put(OPTION_TICKER_TAPE_BACKGROUND, null);
      optionDefaults.put(OPTION_TICKER_TAPE_FOREGROUND, "FFFFFF");
      optionDefaults.put(OPTION_TICKER_TAPE_TRANSPARENCY, "0.0");
      optionDefaults.put(OPTION_TICKER_TAPE_FONT_FAMILY, "default.ttf");
      optionDefaults.put(OPTION_TICKER_TAPE_HEIGHT, "50");
      optionDefaults.put(OPTION_TICKER_TAPE_HEADING, "23");
      
      optionDefaults.put(OPTION_TICKER_TAPE_HANDLE_CONTROLS,"true");  
      optionDefaults.put(OPTION_TICKER_TAPE_HANDLE_CONTROLS_RWFF,"true");
      optionDefaults.put(OPTION_TICKER_TAPE_HANDLE_CONTROLS_NEXT,"true");
      optionDefaults.put(OPTION_TICKER_TAPE_HANDLE_CONTROLS_PAUSE,"true");
      optionDefaults.put(OPTION_TICKER_TAPE_RANDOM, "false");
      
   }
   
   /***
    * get the option described by the option name
    * @param key
    * @return
    */
   public final String getOption(String key)
   {
      // Resolution order: subclass override, then the application setting, then the global
      // setting, then the default cascade.
      String override = getOptionOverride(key);
      if (override != null)
      {
         return override;
      }
      
      // user settings first, then the defaults
      
      String option = getOptionSetting(key);
      
      if (option == null)
      {
         return getOptionDefault(key);
      }
      else
      {
         // Example: default "A,B,C" and setting "+D" give "A,B,C,D", while a setting "D" replaces
         // the default entirely.
         if (option.startsWith("+")) // a leading + appends the setting to the default
         {
            return getOptionDefault(key) + "," + option.substring(1);
         }
         return option;
      }
      
   }
   
   /**
    * Loaded on first use from the local root; an "ERROR" entry in the loaded map is logged.
    */
   Map getApplicationOptionSettings()
   {
      if (this.optionSettingsApplication == null)
      {
         this.optionSettingsApplication = MultiTaskerPreferences.loadApplicationPreferences(getLocalRoot(), this);
         if (this.optionSettingsApplication.get("ERROR") != null)
         {
            getFactory().log(3,"loading Application Preferences: "+this.optionSettingsApplication.get("ERROR"));
         }
      }
      return optionSettingsApplication;
   }
   
   Map getGlobalOptionSettings()
   {
      if (this.optionSettingsGlobal == null)
      {
         // optionSettingsGlobal is static, so the first instance to get here loads the global
         // preferences for every instance in the JVM.
         this.optionSettingsGlobal = MultiTaskerPreferences.loadGlobalPreferences(getLocalRoot(), this);
         if (this.optionSettingsGlobal.get("ERROR") != null)
         {
            getFactory().log(3,"loading Global Preferences: "+this.optionSettingsGlobal.get("ERROR"));
         }
      }
      return this.optionSettingsGlobal;
   }

   /**
    * Application settings win over global ones for the same key; null means neither layer has the
    * key.
    */
   public String getOptionSetting(String key)
   {
      String option = getApplicationOptionSetting(key);
      
      if (option == null)
      {
         option = getGlobalOptionSetting(key);
      }
      return option;
   }
   String getGlobalOptionSetting(String key)
   {
      Map optSettings = getGlobalOptionSettings();
      
      String option;
      // Reads lock on the map itself, the same lock setGlobalOption and setApplicationOption take
      // while changing it.
      synchronized(optSettings)
      {
         option = (String)optSettings.get(key);
      }
      return option;
   }
   String getApplicationOptionSetting(String key)
   {
      Map optSettings = getApplicationOptionSettings();
      
      String option;
      synchronized(optSettings)
      {
         option = (String)optSettings.get(key);
      }
      return option;
   }


   /**
    * Goes straight to the provider cascade in getLocalOptionDefault.
    */
   public String getOptionDefault(String key)
   {
      return getLocalOptionDefault(key);
   }
   
   /**
    * may be overriden in subclass - this allows a way to force a property in a subclass
    * @param key sthe key to search
    * @return whenever not null overrides the default action
    */
   public String getOptionOverride(String key)
   {
      // Non-null results win over every setting and default in getOption.
      return null;
   }

   /**
    * def is used only when the whole option chain yields null.
    */
   public final String getOption(String key, String def)
   {
      String option = getOption(key);
      
      if (option == null)
      {
         return def;
      }
      
      return option;
   }
   public final Integer getIntegerOption(String key)
   {
      String option = getOption(key);
      if (option == null)
      {
         return null;
      }
      // Integer.valueOf throws NumberFormatException for non-numeric text; the def overload below
      // replaces only a missing value, not a malformed one.
      return Integer.valueOf(option);
   }
   public final Integer getIntegerOption(String key, Integer def)
   {
      Integer option = getIntegerOption(key);
      if (option == null)
      {
         return def;
      }
      return option;
   }
   public final Float getFloatOption(String key)
   {
      String option = getOption(key);
      if (option == null)
      {
         return null;
      }
      // Same rule as getIntegerOption: a malformed number throws rather than falling back to def.
      return Float.valueOf(option);
   }
   
   public final Float getFloatOption(String key, Float def)
   {
      Float option = getFloatOption(key);
      if (option == null)
      {
         return def;
      }
      return option;
   }
   public final Boolean getBooleanOption(String key)
   {
      String option = getOption(key);
      if (option == null)
      {
         return null;
      }
      // Boolean.valueOf gives true only for "true" in any case; any other present text is false,
      // so def applies only when the option is missing.
      return Boolean.valueOf(option);
   }
   public final Boolean getBooleanOption(String key, Boolean def)
   {
      Boolean option = getBooleanOption(key);
      if (option == null)
      {
         return def;
      }
      return option;
   }
   /**
    * Accepts exactly six characters after trimming; other lengths give null.
    */
   public final Color getColorOption(String key)
   {
      String option = getOption(key);
      if (option == null)
      {
         return null;
      }
      if (option.trim().length() != 6)
      {
         return null;
      }
      // Example: "FFFFFF" becomes "0xFFFFFF" and decodes to white; a six-character value already
      // starting with "0x", such as "0xFFFF", is decoded as it is.
      if (!option.toLowerCase().startsWith("0x"))
      {
         option = "0x"+option;
      }
      return Color.decode(option);
   }
   public final Color getColorOption(String key, Color def)
   {
      Color option = getColorOption(key);
      if (option == null)
      {
         return def;
      }
      return option;
   }
   
   protected boolean openMultiTaskerMenu()
   {
      // The menu is pushed with transition 2 and the key always counts as handled.
      push(new MultiTaskerMenu(this), 2);
      return true;
   }


   /**
    * Guards destroy against running its teardown twice.
    */
   private boolean destroyedAlready=false;
   
   /**
    * Each feature has a plugin (the task) and a view built around it; both are null when the
    * feature is off.
    */
   private TickerTape tickerTape;
   private TickerView tickerView;
   private Brand brand;
   private BrandView brandView;
   private Audio audioTask;
   private AudioView audioView;
   private BackgroundImage imageTask;
   private BackgroundView imageView;

   
   /**
    * for the appserver to report that the application is being destroyed
    */
   public void destroy()
   {
      //make it ready for garbage collection
      
      if (destroyedAlready == true)
      {
         return;
      }
      
      
      // Set before any teardown, so a re-entrant call during the removals below returns at once.
      destroyedAlready = true;
      
      
      brand = null;
      // Each view removal catches HmeException separately, so one failure still lets the other
      // views be removed and super.destroy run.
      try { if (brandView!=null) { brandView.remove(); } } catch (HmeException e){ System.err.println("error during brandView remove, cause:"+e.getCause()); e.printStackTrace(); }
      brandView = null;

      tickerTape = null;
      try { if (tickerView!=null) { tickerView.remove(); } } catch (HmeException e){ System.err.println("error during tickerView remove, cause:"+e.getCause()); e.printStackTrace(); }
      tickerView = null;
      
      audioTask = null;
      try { if (audioView!=null) { audioView.remove(); } } catch (HmeException e){ System.err.println("error during audioView remove, cause:"+e.getCause()); e.printStackTrace(); }
      audioView = null;
      
      imageTask = null;
      try { if (imageView!=null) { imageView.remove(); } } catch (HmeException e){ System.err.println("error during imageView remove, cause:"+e.getCause()); e.printStackTrace(); }
      imageView = null;
      
      
      // Runs after the plugin views are gone, so the base teardown happens last.
      super.destroy();
      

   }
   
   /**
    * super.init must run first, since the options read next can use the factory for logging and
    * the views built afterwards need the app's planes.
    */
   public void init(IContext context) throws Exception
   {
      super.init(context);
      
      // Boolean.TRUE.equals treats a missing option as off; only the text "true" enables a
      // feature.
      if (Boolean.TRUE.equals(getBooleanOption(OPTION_TICKER_TAPE_ON)))
      {
         tickerTape = instantiateTicker();
         tickerTape.init(this);
      }
      
      if (Boolean.TRUE.equals(getBooleanOption(OPTION_BRAND_ON)))
      {
         brand = instantiateBrand();
         brand.init(this);
      }
      
      if (Boolean.TRUE.equals(getBooleanOption(OPTION_AUDIO_ON)))
      {
         audioTask = instantiateAudio();
         audioTask.init(this);
      }

      if (Boolean.TRUE.equals(getBooleanOption(OPTION_BACKGROUND_IMAGE_ON)))
      {
         imageTask = instantiateBackgroundImage();
         imageTask.init(this);
      }

      // Plugins are created and initialised first; their views are built in one pass afterwards.
      initScreen();
   }
   /**
    * Cache of plugin instances keyed by class name, shared by every instantiate call in this
    * application.
    */
   private HashMap classInstances = new HashMap();
   /***
    * instantiate or get the reference to the plugin class of this name - instances are reused if the same name, so if you change from one in one field to another instance, then, back, it will be the same object
    */
   Object instantiateClass(String className)
   {
      // Lookup and insertion happen under one lock, so two callers asking for the same class name
      // get the same object.
      synchronized(classInstances)
      {
         Object instance = classInstances.get(className);
         if (instance == null)
         {
            try
            {
               Class clazz = Class.forName(className);
               // newInstance needs an accessible no-argument constructor.
               instance = clazz.newInstance();
            }
            catch (java.lang.InstantiationException e)
            {
               // Failures return null and cache nothing, so a later call with the same name tries
               // again.
               return null;
            }
            catch (IllegalAccessException e)
            {
               return null;
            }
            catch (ClassNotFoundException e)
            {
               return null;
            }
            // Example: if two option fields both name one class, both features receive this one
            // cached object.
            classInstances.put(className, instance);
         }
         return instance;
      }
   }
   
   
   private BackgroundImage instantiateBackgroundImage()
   {
      String option = getOption(OPTION_BACKGROUND_IMAGE_CLASS);
      // Any comma means a class list; a fresh MultiBackgroundImage is returned in that case and is
      // not cached.
      if (option.indexOf(",")>-1)
      {
         return new MultiBackgroundImage();
      }
      return (BackgroundImage)instantiateClass(option);
   }
   
   
   private Audio instantiateAudio()
   {
      String option = getOption(OPTION_AUDIO_CLASS);
      if (option.indexOf(",")>-1)
      {
         return new MultiAudio();
      }
      return (Audio)instantiateClass(option);
   }
   private TickerTape instantiateTicker()
   {
      String option = getOption(OPTION_TICKER_TAPE_CLASS);
      if (option.indexOf(",")>-1)
      {
            return new MultiTicker();
      }
      return (TickerTape)instantiateClass(option);
   }
   private Brand instantiateBrand()
   {
      String option = getOption(OPTION_BRAND_CLASS);
      if (option.indexOf(",")>-1)
      {
         return new MultiBrand();
      }
      return (Brand)instantiateClass(option);
   }

   /**
    * create the views for the plugins that were instantiated
    */
   private void initScreen()
   {
      // Each init method returns without a view when its plugin is null, so features that are off
      // are skipped.
      initTicker(this.tickerTape);
      initBrand(this.brand);
      initAudio(this.audioTask);
      initBackground(this.imageTask);
   }
   
   public void postEvent(HmeEvent event)
   {
      if (event instanceof HmeEvent.ResourceInfo)
      {
         String str = event.toString();//test toString of event
      }
      super.postEvent(event);
   }
   
   
   private void initAudio(Audio audio)
   {
      if (audio == null)
      {
         return;
      }
      // Audio is placed on the root view, not on one of the three planes.
      this.audioView = new AudioView(getRoot(),audio);
   }
   private void initTicker(TickerTape ticker)
   {
      if (ticker == null)
      {
         return;
      }
      // Ticker and brand views both sit on the above plane, so blank hides them unless that plane
      // was chosen for the background.
      BView aboveView = getAbove();
      this.tickerView = new TickerView(aboveView,ticker);
   }
   private void initBrand(Brand brandTask)
   {
      if (brandTask == null)
      {
         return;
      }
      BView aboveView = getAbove();
      this.brandView = new BrandView(aboveView,brandTask);
   }
   private void initBackground(BackgroundImage backgroundTask)
   {
      if (backgroundTask == null)
      {
         return;
      }
      // Any value besides "above" and "normal" (after trimming and lower-casing) places the view
      // on the below plane.
      String plane = getOption(OPTION_BACKGROUND_IMAGE_PLANE,"below").trim().toLowerCase();
      
      BView imageParent;
      if (plane.equals("above"))
      {
         imageParent = getAbove();
      }
      else if (plane.equals("normal"))
      {
         imageParent=getNormal();
      }
      else //default
      {
         imageParent = getBelow();
      }
      // backgroundView - normal size is 32,24,w-2*32,h-2*24, safe is 64,48,w-4*32,h-4*24
      // medium takes away a third of the size, small takes away half, both centered
      String size = getOption(OPTION_BACKGROUND_IMAGE_SIZE,"normal").trim().toLowerCase();
      // Starts from the parent's bounds; sizes not listed below keep them unchanged.
      int width = imageParent.getWidth();
      int height = imageParent.getHeight();
      int left = imageParent.getX();
      int top = imageParent.getY();
      // "normal" and "safe" set absolute offsets; with a 640x480 parent, normal gives 32,24 at
      // 576x432 and safe gives 64,48 at 512x384.
      if (size.equals("normal"))
      {
         left=32;
         top=24;
         width=width-2*32;
         height=height-2*24;
      }
      else if (size.equals("safe"))
      {
         left=64;
         top=48;
         width=width-4*32;
         height=height-4*24;
      }
      else if (size.equals("medium"))
      {
         // Medium and small offset from the parent's own x and y; for 640x480 at 0,0, medium gives
         // 106,80 at 427x320 and small gives 160,120 at 320x240.
         int widthReduction = (width * (1))/3;
         int heightReduction = (height * (1))/3;

         left += widthReduction / 2;
         top += heightReduction / 2;
         width -= widthReduction;
         height -= heightReduction;
      }
      else if (size.equals("small"))
      {
         int widthReduction = (width * (1))/2;
         int heightReduction = (height * (1))/2;

         left += widthReduction / 2;
         top += heightReduction / 2;
         width -= widthReduction;
         height -= heightReduction;
      }
            
      
      this.imageView = new BackgroundView(imageParent,left,top,width,height,backgroundTask);
   }
   
   
   /**
    * local root is the user home folder, or a fixed default folder when there is none or it is a galleon folder
    */
   public File getLocalRoot()
   {
      // Fallback used when user.home is blank or contains the marker tested below.
      String defaultRoot = "C:\\Documents and Settings\\Owner";
      
      String localRootString = System.getProperty("user.home", "");
      // The marker test is case-insensitive, since the home path is lower-cased first.
      if (localRootString.trim().length() == 0 || localRootString.toLowerCase().indexOf("galleon") > -1)
      {
         localRootString = defaultRoot;
      }
      // Backslashes become forward slashes, so a path like a\b becomes a/b before the File is
      // built.
      localRootString = localRootString.replace('\\', '/');
      return new File(localRootString);
   }

   
   /**
    * A null value removes the key, so lookups fall through to the global setting and then the
    * defaults; only the in-memory map is changed here.
    */
   void setApplicationOption(String key, String newValue)
   {
      Map optSettings = getApplicationOptionSettings();
      
      synchronized(optSettings)
      {
         if (newValue == null)
         {
            optSettings.remove(key);
         }
         else
         {
            optSettings.put(key, newValue);            
         }
      }
   }
   /**
    * The global map is static, so a change here is seen by every application instance.
    */
   void setGlobalOption(String key, String newValue)
   {
      Map optSettings = getGlobalOptionSettings();
      
      synchronized(optSettings)
      {
         if (newValue == null)
         {
            optSettings.remove(key);
         }
         else
         {
            optSettings.put(key, newValue);            
         }
      }
   }
   /**
    * resourceId is not used here; the result comes from the two-argument overload alone.
    */
   public boolean handleApplicationError(int errorCode, String errorText, Integer resourceId)
   {
      if (handleApplicationError(errorCode,errorText))
      {
         return true;
      }
      
      return false;
   }
   /**
    * overridden to map uris longer than 1024 characters to short uri mappings from MultiTaskerApplicationFactory.getShortMappedUri()
    */
   public StreamResource createStream(String uri, String contentType, boolean play)
   {
      // Only URIs longer than 1024 characters are touched; null and shorter URIs pass straight to
      // super.createStream.
      if (uri != null && uri.length() > 1024)
      {
         Factory factory = getFactory();
         // A short mapped URI is available only through MultiTaskerApplicationFactory; with any
         // other factory the long URI is logged and passed on unchanged.
         if (factory instanceof MultiTaskerApplicationFactory)
         {
            String olduri = uri;
            uri = ((MultiTaskerApplicationFactory)factory).getShortMappedUri(olduri);
            factory.log(3,"uri is longer than 1024 - proxying "+olduri+" with mapped uri:"+uri);
         }
         else
         {
            getFactory().log(3,"uri is longer than 1024 - will likely fail:"+uri);
         }
      }
      return super.createStream(uri, contentType, play);
   }
   /** 
    * return a map of keys and values from a query string
    * we handle simple query with multiple & and = characters
    * key and values are UTF-8 decoded, keys are lower cased
    */
   public Map parseQuery(String query)
   {
      // LinkedHashMap keeps keys in query order; a repeated key keeps its first position but ends
      // with the last value.
      Map map = new LinkedHashMap();
      // Null input and text with no '=' give an empty map instead of an exception.
      if (query == null || query.indexOf('=') == -1)
      {
         return map;
      }
      int at = 0, len = query.length();
      if (query.startsWith("?"))
      {
         at++;
      }

      do
      {
         // A segment after '&' with no '=' anywhere later throws, as in "a=1&b".
         int equal = query.indexOf('=', at);
         if (equal < 0)
         {
            throw new IllegalArgumentException("invalid query (trailing key, = not found)");
         }

         // The value ends at the first '&' after the '=', or at the end of the string.
         int amp = query.indexOf('&', equal);
         if (amp == -1)
         {
            amp = query.length();
         }

         try
         {
            String key = URLDecoder.decode(query.substring(at, equal), "UTF-8");
            String value = URLDecoder.decode(query.substring(equal+1, amp), "UTF-8");
            // Example: "?A=1&b=x%20y" yields {a=1, b=x y}; keys are lower-cased after decoding and
            // values keep their case.
            map.put(key.toLowerCase(), value);
         }
         catch (UnsupportedEncodingException e)
         {
            // UTF-8 is a charset every JVM must support, so this branch does not run in practice;
            // such a pair would just be skipped.
            e.printStackTrace();
         }

         // A trailing '&' moves at to the length, which ends the loop without error.
         at= amp+1;
      }
      while (at < len);

      return map;
   } 
   /**
    * This and the next static methods only forward to Utility, keeping these helpers reachable
    * through the application class.
    */
   public static String handleRedirect(String url)
   {
      return Utility.handleRedirect(url);
   }

   public static String fixPoorUrl(String newUrl)
   {
      return Utility.fixPoorUrl(newUrl);
   }
   
   public static List handleMultiStreamSource(String originalUrl)
   {
      return Utility.handleMultiStreamSource(originalUrl);
   }
   /**
    * utility to return the content of the url as a string
    */
   public static String getUrlContent(URL contentUrl, String contentTypeSubstring) throws IOException
   {
      return Utility.getUrlContent(contentUrl,contentTypeSubstring);
   }
   public static boolean validUrl(String newUrl)
   {
      return Utility.validUrl(newUrl);
   }
   
   /**
    * Returns the address of the peer the connection socket talks to, or null when the socket
    * cannot be obtained by reflection.
    */
   public String getHostAddress()
   {
      Socket socket;
      try
      {
         // getSocket is found by reflection on the context's runtime class, because the IContext
         // interface does not declare it.
         socket = (Socket)getMethodResult(getApp().getContext(),"getSocket");
      }
      catch (IllegalArgumentException e)
      {
         e.printStackTrace();
         return null;
      }
      catch (SecurityException e)
      {
         e.printStackTrace();
         return null;
      }
      catch (IllegalAccessException e)
      {
         e.printStackTrace();
         return null;
      }
      catch (NoSuchMethodException e)
      {
         e.printStackTrace();
         return null;
      }
      catch (InvocationTargetException e)
      {
         e.printStackTrace();
         return null;
      }

      return socket.getInetAddress().getHostAddress();
   }
   
   /**
    * Calls a public no-argument method by name; the null arguments to getMethod and invoke stand
    * for empty parameter and argument arrays.
    */
   private Object getMethodResult(Object object, String methodName) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
   {
      Method method = object.getClass().getMethod(methodName, null);
      return method.invoke(object, null);
   }
   public StreamResource createImageStream(String nextImageStream)
   {
      if (nextImageStream == null)
      {
         return null;
      }
      
      int queryidx = nextImageStream.indexOf('?');
      if (queryidx < 0)
      {
         queryidx = nextImageStream.length();
      }
      nextImageStream.substring(0,queryidx);
      // Invalid URLs and URLs with no image content type both give null rather than a stream.
      if (!validUrl(nextImageStream))
      {
         return null;
      }
      String contentType = Utility.getImageContentType(nextImageStream);  
      if (contentType == null)
      {
         return null;
      }
      // The stream is created with play set to true.
      return createStream(nextImageStream,contentType,true);
   }
   
   /**
    * This application always comes first; plugins follow in the order audio, background image,
    * ticker, brand, each only if it implements LocalOptionProvider.
    */
   List getOptionProviders()
   {
      List result = new ArrayList();
      result.add(this);
      if (audioTask != null && audioTask instanceof LocalOptionProvider)
      {
         result.add(audioTask);
      }
      if (imageTask != null && imageTask instanceof LocalOptionProvider)
      {
         result.add(imageTask);
      }
      if (tickerTape != null && tickerTape instanceof LocalOptionProvider)
      {
         result.add(tickerTape);
      }
      if (brand != null && brand instanceof LocalOptionProvider)
      {
         result.add(brand);
      }
      return result;
   }
   // added for LocalOptionProvider
   public Collection getLocalOptionNames()
   {
      // The base getLocalOptionPreferences returns null, so the names are null unless a subclass
      // supplies preferences.
      Map prefs = getLocalOptionPreferences();
      if (prefs == null)
      {
         return null;
      }
      return prefs.keySet();
   }
   
   /**
    * Subclasses return a map whose keys become their local option names.
    */
   public Map getLocalOptionPreferences()
   {
      return null;// to override
   }
   
   /**
    * Provider defaults come first; a plain value returns at once, a "+"-prefixed one is stripped
    * and, if still held when the loop ends, appended to the built-in default.
    */
   public String getLocalOptionDefault(String key)
   {
      String localdef = null;
      List providers = getOptionProviders();
      Iterator iter = providers.iterator();
      while(iter.hasNext())
      {
         LocalOptionProvider provider = (LocalOptionProvider)iter.next();
         // Calling getLocalOptionDefault on this would re-enter this same method, so the
         // application itself is skipped.
         if (provider == this)
         {
            continue; // we do the default last after other overrides
         }
         localdef = provider.getLocalOptionDefault(key);
         if (localdef!=null)
         {
            if (localdef.startsWith("+")) // the use of + to append the default means - you can append to this default or replace the default - the default is built using the default cascade - most specific last
            {
               localdef = localdef.substring(1);
            }
            else
            {
               return localdef;
            }
         }
      }
      String internalDef = (String)optionDefaults.get(key);
      if (localdef != null)
      {
         if (internalDef != null)
         {
            // Example: built-in "A,B,C" and a held provider value "+D" give "A,B,C,D"; with no
            // built-in default the provider value alone is returned.
            return internalDef+","+localdef; // the most specific default at the end
         }
         else
         {
            return localdef;
         }
      }
      return internalDef;
   }
}
