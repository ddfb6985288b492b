/*
 * Follows the loading of one inline image resource through HME events and records the result for
 * layout. Once the resource reports its size, the size goes into the image chunk and into the
 * breakdown's resource detail cache. On an error it first tries, once, a URL taken from a redirect
 * error message. Next it tries, once per source, an http replacement for an https source, moving
 * itself onto the new resource each time. If both fail, an error image or error text is recorded.
 * Rendering resumes through finishedWithResource only when the image settles; during a retry it
 * waits for the new resource's events.
 */
package com.valrotia.david.html.hme;

import com.valrotia.david.html.HTMLImageChunk;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.IHmeEventHandler;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.StreamResource;

import java.awt.Dimension;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;

class BlockingInlineImageResourceHandler implements IHmeEventHandler {
	
	protected final HTMLBreakdown _htmlBreakdown;
	protected final HTMLImageChunk _chunk;
	protected final BView _view;
	protected final URL _urlBase;
	
	/**
	 * Built from the application's base URI; used when an error arrives without text.
	 */
	protected Object IMAGE_ERROR_RESOURCE;
	
	/**
	 * redirectedOnce and triedHTTP cap the retries so a failing image cannot loop forever.
	 */
	private boolean redirectedOnce = false;
	private String triedHTTP;
	
	BlockingInlineImageResourceHandler(HTMLBreakdown container, HTMLImageChunk c, BView view, URL urlBase) {
		_htmlBreakdown = container;
		_chunk = c;
		_view = view;
		_urlBase = urlBase;
		
    	IMAGE_ERROR_RESOURCE = _view.getBApp().getContext().getBaseURI().toString() + "image-error.png";
	}
	
	public void postEvent(HmeEvent event) {
		// Op code 2 events are read as application info and only logged; they neither finish the
		// resource nor continue rendering.
		if (event.getOpCode() == 2) {
			HmeEvent.ApplicationInfo appInfo = (HmeEvent.ApplicationInfo) event;
			Map m = appInfo.getMap();
			if (m.get("error.code") != null) {
				String text = (String) appInfo.getMap().get("error.text");
				
				WebBrowserApp.debugOut(event + " -- app error on resource - " + text);
				((WebBrowserApp)_view.getBApp()).logAppError(-1, "ABANDONING IMAGE REPLACEMENT " + _urlBase + " on APP_INFO error: " + appInfo.getMap().get("error.code")+" "+text, -1);
			}
			
		} else if (event.getOpCode() == 3) {
			HmeEvent.ResourceInfo rInfo = (HmeEvent.ResourceInfo) event;
			Map m = rInfo.getMap();
			
			WebBrowserApp.debugOut(event);
			
			// A missing key turns into the string "null", which fails parsing and leaves -1.
			int w = -1, h = -1;
			
			try {
				w = Integer.parseInt(String.valueOf(m.get("width")));
				h = Integer.parseInt(String.valueOf(m.get("height")));
			} catch (NumberFormatException nfe) {
			}
			
			// Both sizes parsed means the image loaded, e.g. width "320" and height "240" give a
			// 320x240 chunk.
			if (w >= 0 && h >= 0) {
				_chunk.width = w;
				_chunk.height = h;
	    		
				Resource r = rInfo.getResource();
				if (r != null && r instanceof StreamResource && ((StreamResource)r).getURI() != null) {
					// The chunk source becomes the stream's URI, so the cached detail is keyed by
					// that URI.
					_chunk.src = ((StreamResource)r).getURI();  // kind of a hack that should be behind the scenes...
				}
	    		_htmlBreakdown.putResourceDetail(_chunk.src, new Dimension(_chunk.width, _chunk.height));
	    		
				finishedWithResource(event);
				
	    	} else if (m.get("error.code") != null) {
				String text = (String) m.get("error.text");
				
				// The order is redirect first, then the http replacement, then the error fallback.
				// A successful retry returns without finishing, because later events come from the
				// new resource.
				if (!handleRedirectError(_view, event, text, _urlBase)) {
					if (!tryHTTPInstead(_view, event, text, _urlBase, _chunk)) {
						Resource resource;
						if (text == null) {
							// With no error text the error image is used and cached. With text, a
							// text resource is made and the text itself is cached.
							resource = _view.getResource(IMAGE_ERROR_RESOURCE);
							_htmlBreakdown.putResourceDetail(_chunk.src,  resource);
						} else {
							if (_view != null && _view.getResource() != null &&
									_view.getResource() instanceof StreamResource) {
								WebBrowserApp.debugOut("ERROR SRC final: " + ((StreamResource)_view.getResource()).getURI());
							} else {
								WebBrowserApp.debugOut("ERROR SRC orig:" + _chunk.src);
							}
							
							resource = _htmlBreakdown.createErrorTextResource(_view,text);
							_htmlBreakdown.putResourceDetail(_chunk.src, text);
						}
						
						applyNewResource(resource);
						
						finishedWithResource(event);
					}
				}
	    		
			} else {
				// Events with neither size nor error code are ignored below this status. At or
				// above it, a 50x50 size is assumed and the image is finished.
				if (rInfo.getStatus() >= 9) {
					int w2 = 50; // TODO what's appropriate here?...
					int h2 = 50;
					_chunk.width = w2;
		    		_chunk.height = h2;
		    		
		    		finishedWithResource(event);
				}
			}
		}
	}
	
	private boolean tryHTTPInstead(BView view, HmeEvent event, String errorText, URL urlBase, HTMLImageChunk chunk) {
		// Only one http attempt per source; triedHTTP remembers which source was tried.
		if (triedHTTP != null && triedHTTP.equals(chunk.src)) return false;
		
		if (chunk.src.startsWith("https://")) {
			triedHTTP = chunk.src;
			
			WebBrowserApp app = (WebBrowserApp) view.getBApp();
			String fixedSRC = app.connect.getFixedImageResourceSrc(chunk.src, urlBase);
			
			WebBrowserApp.debugOut("TRYING HTTP: " + fixedSRC);
			
			try {
				// No replacement source means giving up on this path.
				if (fixedSRC == null) return false;
				
				URL httpUrl = new URL(fixedSRC.trim());
				URL resolvedUrl = app.connect.resolveRedirects(httpUrl, urlBase);
				if (!resolvedUrl.toString().equals(fixedSRC)) {
					WebBrowserApp.debugOut("TRYING redirected HTTP: " + resolvedUrl);
				}
				
				Resource newResource = _htmlBreakdown.getImageResource(app, resolvedUrl.toString(),_urlBase);
				if (newResource == null) return false;
				
				// The handler moves to the new resource and leaves the old one, so only the new
				// resource's events are handled.
				newResource.addHandler(this);
				applyNewResource(newResource);
				
				Resource oldResource = view.getBApp().getResource(event.getID());
				if (oldResource != null) oldResource.removeHandler(this);
				
				return true;
				
			} catch (MalformedURLException mfe) {
				return false;
			}
		}
		
		return false;
	}

	/**
	 * Apply new resource possibly to replace image error with found resource by redirects
	 * @param nr
	 */
	protected void applyNewResource(Resource nr) {
	}

	/**
	 * Try to fix redirect error
	 */
	private boolean handleRedirectError(BView view, HmeEvent event, String errorText,
			URL urlBase) {
		// Set only after a successful redirect, so a failed attempt does not use up the single
		// retry.
		if (redirectedOnce) return false;
		
		if (redirectToResolvedUrl(view, event, errorText, urlBase)) {
			WebBrowserApp.debugOut("Redirect Error handled");
			redirectedOnce = true;
			return true;
		}
		return false;
	}

	public boolean redirectToResolvedUrl(BView view, HmeEvent event, String errorText,
			URL urlBase) {
		if (errorText != null) {
			// The pattern must match the whole error text; its first group is taken as the target
			// URL.
			Matcher m = ((WebBrowserApp)view.getBApp()).connect.redirectErrorPattern.matcher(errorText);
			if (m.matches()) {
				WebBrowserApp.debugOut("Matched redirect error... " + m.group(1));
				try {
					String errorURL = m.group(1);
					if (errorURL == null) return false;
					URL redirectUrl = new URL(errorURL.trim());
					URL resolvedUrl = ((WebBrowserApp)view.getBApp()).connect.resolveRedirects(redirectUrl, urlBase);
					
					WebBrowserApp.debugOut("REDIRECT result: " + resolvedUrl);
					
					// If resolution returns the same URL, reloading it would just repeat the
					// error.
					if (redirectUrl.equals(resolvedUrl)) return false; // prevent endless loop
					
					Resource newResource = _htmlBreakdown.getImageResource(view.getBApp(), resolvedUrl.toString(),urlBase);
					if (newResource == null) return false;
					
					newResource.addHandler(this);
					applyNewResource(newResource);
					
					Resource oldResource = view.getBApp().getResource(event.getID());
					if (oldResource != null) oldResource.removeHandler(this);
					
					return true;
					
				} catch (MalformedURLException mfe) {
					return false;
				}
				
			}
		}
		
		return false;
	}
	
	/**
	 * Must run once per settled image, since it detaches this handler and lets rendering proceed.
	 */
	protected void finishedWithResource(HmeEvent event) {
		WebBrowserApp.debugOut("finished with resource, removing handler of " + event.getID());
		Resource oldResource = _view.getBApp().getResource(event.getID());
		if (oldResource != null) 
			oldResource.removeHandler(this);
		
		// let rendering continue now that this image is settled
		_htmlBreakdown.continueRender();
	}

}
