/*
 * Shows one web page as a screen on the application's stack. prepare fetches and parses a URL
 * before the screen is pushed, following immediate refreshes, redirects, video handlers and media
 * types. handleEnter then caches the font metrics the page needs, and continueEnter draws the
 * first rows once both that cache and a delayed screen-transition event are done. Rows are
 * rendered lazily into pageArea as the user scrolls, and a paused row is resumed through
 * continueRender. Remote keys and widget actions drive scrolling, focus, form editing and
 * submission, bookmarks and reloads, and each navigation prepares a new WebScreen and pushes it.
 */
package com.valrotia.david.html.hme;

import com.valrotia.david.html.HTMLChunk;
import com.valrotia.david.html.HTMLFormField;
import com.valrotia.david.html.HTMLFormInput;
import com.valrotia.david.html.HTMLFormSelect;
import com.valrotia.david.html.HTMLFormTextarea;
import com.valrotia.david.html.HTMLImageChunk;
import com.valrotia.david.html.HTMLRow;
import com.valrotia.david.html.HTMLStyleChunk;
import com.valrotia.david.html.HTMLTableCell;
import com.valrotia.david.html.HTMLTextChunk;
import com.valrotia.david.tivo.V49IHmeProtocol;
import com.valrotia.david.tivo.widgets.typo.TyPo;
import com.tivo.core.ds.TeDict;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BFocusMgr;
import com.tivo.hme.bananas.BPoint;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.StreamResource;
import com.tivo.hme.sdk.View;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.UnsupportedMimeTypeException;
import org.jsoup.nodes.Document;

/**
 * Main screen for web browsing.
 */

public class WebScreen extends BScreen {
    /**
     * Synthetic key codes this screen sends to itself through delayed events. handleKeyPress turns
     * 27 into a refresh check and 26 into the end of the screen transition, so neither may collide
     * with a remote key handled there.
     */
    static final int REFRESH_CALLBACK_KEY_CODE = 27;
    static final int SCREEN_TRANSITION_CALLBACK_KEY_CODE = 26;

    /**
     * Parsed page model. A fragment-only screen built by prepare(WebScreen, URL) shares it, so
     * both screens read the same rows.
     */
    private HTMLBreakdown html;
    /**
     * Top-level rows of the page. Table cells hold nested row lists, which the recursive walkers
     * below descend into.
     */
    private List<HTMLRow> pageRows;
    /**
     * Non-null only while a row render is paused because it is incomplete. The next scrollDown,
     * scrollUp or continueRender resumes exactly that row instead of starting a new one.
     */
    private HTMLBreakdown.RenderProgress incompleteRenderProgress;


    private enum RenderAction {NO_ACTION, SCROLL_DOWN, SCROLL_UP}

    /**
     * Records which scroll direction was paused, so continueRender resumes in the same direction.
     */
    private RenderAction incompleteAction = RenderAction.NO_ACTION;

    /**
     * Font names still waiting for metrics. The head is the font currently requested from the
     * receiver, and handleEvent removes it when its FontInfo arrives.
     */
    private List<String> fontCacheQueue = new ArrayList<String>();

    /**
     * Base for resolving relative links. It starts as the requested URL, becomes the final URL
     * after redirects, and is replaced by the document's declared base URL if there is one.
     */
    private URL urlBase;
    /**
     * The URL actually fetched, kept apart because urlBase may be overwritten by a declared base.
     */
    private URL requestURL;
    /**
     * Sent as the referer on fetches, streams and cookie lookups, and passed on when this page is
     * reloaded.
     */
    private URL referer;
    private String titleString;
    private URL pageIcon;
    private BView titleArea;
    private BView titleIcon;
    private BView titleBookmark;
    private BView titleText;
    private BView pageArea;
    private BView statusArea;
    private BView modeHint;
    private BView statusText;
    private BView shade;
    private TyPo typo;
    /**
     * Model field and view of the text input being edited, held while the keyboard screen is open
     * and cleared in handleReturnArg.
     */
    private HTMLFormField textDestination;
    private FormInput textHolder;
    /**
     * Shared animation resource for row, placeholder and focus-frame moves, created in
     * setUpPageArea.
     */
    private Resource scrollAnim;
    private BScrollBar scrollbar;
    private boolean isMediaContent = false; // page showing audio/video
    /**
     * Matches refresh values: group 1 is the delay in seconds and group 3 the optional target URL,
     * with surrounding quotes stripped. For example "5; url='next.html'" gives 5 and next.html,
     * while "0" gives 0 with no URL.
     */
    private Pattern refreshRegex = Pattern.compile("\\s*(\\d+)\\s*(;\\s*[uU][rR][lL]\\s*=\\s*['\"]?([^'\"]+)['\"]?\\s*)?");
    /**
     * Target of a pending delayed refresh. Clearing it cancels the refresh, because the delayed
     * event is still delivered but is ignored when this is null.
     */
    private URL refreshCallback;
    /**
     * Created on first need and reused for every paused row.
     */
    private BView loadingRowPlaceholder;
    private String media;

    /**
     * Frame pieces drawn around the focused view inside pageArea's parent. They stay null until
     * something other than the page area first takes focus.
     */
    private BView _focusLeft;
    private BView _focusRight;
    private BView _focusBottom;
    /**
     * Assigned only in newWebScreen; handleAction uses it for arrow navigation.
     */
    private BFocusMgr focusMgr;

    /**
     * True only while handleKeyRepeat re-dispatches a held key, so holding left at the left edge
     * never triggers back.
     */
    private boolean isRepeating = false;
    /**
     * Set when the delayed transition event arrives; together with the font cache it gates
     * continueEnter.
     */
    private boolean screenTransitionComplete = false;
    /**
     * Set when fonts were ready before the transition ended, so the transition event calls
     * continueEnter instead.
     */
    private boolean continueEnterOnScreenTransitionComplete = false;

    private static void debugOut(String s) {
        WebBrowserApp.debugOut(s);
    }

    /**
     * Factory used for every new screen. It uses the receiver's preferred rendering resolution
     * when the app supports it, and it attaches the custom focus manager, which the constructors
     * leave unset.
     */
    public static WebScreen newWebScreen(BApplication app) {
        WebScreen ws;
        if (((WebBrowserApp) app).isResolutionSupported()) {
            ws = new WebScreen(app, true);
        } else {
            ws = new WebScreen(app);
        }
        ws.focusMgr = new WebFocusManager(app);
        return ws;
    }

    private WebScreen(BApplication app, boolean usePreferredResolution) {
        super(app, app.getReceiverResolutionInfo().getPreferredRenderingResolution());
    }

    private WebScreen(BApplication app) {
        super(app);
    }

    /**
     * Darkens the page with a 75%-transparent black layer that covers pageArea's parent; unshade
     * hides the layer and makes it fully transparent again.
     */
    public void shade() {
        shade.setTransparency(0.75f);
        shade.setVisible(true);
    }

    public void unshade() {
        shade.setVisible(false);
        shade.setTransparency(1f);
    }

    /**
     * Flips the app-wide shaded setting, so later screens pick it up in handleEnter. Media pages
     * are always left unshaded.
     */
    public void toggleShade() {
        WebBrowserApp app = (WebBrowserApp) getBApp();
        app.setShaded(!app.isShaded());
        if (app.isShaded() && !isMediaContent) {
            shade();
        } else {
            unshade();
        }
    }

    /**
     * Runs on push and on return. Media screens skip page setup, and returning screens only act on
     * the result argument. New page screens record the visit, paint the title and background
     * colour, and start font caching, which later leads to continueEnter. The please-wait
     * indicator is hidden on every path.
     */
    public boolean handleEnter(Object arg, boolean returning) {
        WebBrowserApp app = (WebBrowserApp) getBApp();
        app.hints.setupLeftHints(this);

        if (app.isShaded() && !isMediaContent) {
            shade();
        } else {
            unshade();
        }

        // prepare has already set up the media stream, so only the transition event still needs
        // scheduling.
        if (isMediaContent && !returning) {
            app.hidePleaseWait();
            boolean b = super.handleEnter(arg, returning);
            handleEnterFinal(arg, returning);
            return b;
        }

        // Focus starts on the page area so that cleanupRow moves it to the first focusable item as
        // rows arrive.
        if (!returning) {
            setFocusDefault(pageArea);
        }

        boolean b = super.handleEnter(arg, returning);

        // The screen is coming back from a pushed screen such as the menu or the keyboard, and
        // that screen's result argument decides what happens.
        if (returning) {
            handleReturnArg(arg);
            app.hidePleaseWait();
            handleEnterFinal(arg, returning);
            return b;
        }

        try {
            if (html != null) {
                app.setLastVisited(urlBase, html.title);
                // The bottom layer takes the page's body colour so areas outside the rows match
                // the page.
                getBelow().setResource(html.bodyColor);
                setTitle(html.title, urlBase, html.icon);
                setStatus(null);
                // The method returns before any rows are drawn. Drawing starts from handleEvent or
                // from the transition event once every needed font has been measured.
                cacheFonts(pageRows);
                handleEnterFinal(arg, returning);
                return true;
            }
            // else call failed
            handleEnterFinal(arg, returning);
            return false;
        } finally {
            app.hidePleaseWait();
        }
    }

    /**
     * Schedules the transition-complete key event only on a fresh entry, because a return must not
     * run continueEnter again.
     */
    private void handleEnterFinal(Object arg, boolean returning) {
        if (!returning) {
            // signal the end of the screen transition after a 0.4 sec delay
            getApp().sendEvent(new HmeEvent.Key(0, 1, SCREEN_TRANSITION_CALLBACK_KEY_CODE, 0L), getResource("*400,1"));
        }
    }

    /**
     * While the app is popping this screen, every view it created is torn down explicitly,
     * children first, and the exit is reported as handled. Otherwise the default exit applies.
     */
    public boolean handleExit() {
        if (((WebBrowserApp) getBApp()).isPopping) {
            removeAllChildren(shade);
            shade.remove();

            removeAllChildren(titleArea);
            titleArea.remove();

            removeAllChildren(statusArea);
            statusArea.remove();

            removeAllChildren(scrollbar);
            scrollbar.remove();

            removeAllChildren(pageArea);
            pageArea.remove();

            removeAllChildren(getAbove());
            removeAllChildren(getNormal());
            removeAllChildren(getBelow());
            return true;
        } else {
            return super.handleExit();
        }
    }


    /**
     * Builds the fixed layout from the app's title, page and status rectangles. It must run before
     * anything touches titleText, statusText, pageArea or scrollbar, which is why both prepare
     * variants that do work call it first.
     */
    private void setUpPageArea() {
        scrollAnim = getResource("*250");
        WebBrowserApp app = (WebBrowserApp) getApp();
        Rectangle titleRect = app.getWebTitleArea();
        Rectangle pageRect = app.getWebRenderArea();
        Rectangle statusRect = app.getWebStatusArea();

        // The shade, the focus frame and the scrollbar are all attached to this row container's
        // parent.
        BView pa = BRowViewParent.newInstance(getNormal(), (int) pageRect.getX(), (int) pageRect.getY(), (int) pageRect.getWidth(),
                (int) pageRect.getHeight());
        shade = new BView((BView) pa.getParent(), pa.getParent().getX(), pa.getParent().getY(), pa.getParent().getWidth(),
                pa.getParent().getHeight());
        shade.setResource(Color.black);
        unshade();

        titleArea = new BView(getNormal(), (int) titleRect.getX(), (int) titleRect.getY(), (int) titleRect.getWidth(),
                (int) titleRect.getHeight());
        titleArea.setResource(Color.LIGHT_GRAY);

        // The icon and the bookmark mark are squares as tall as the title bar, with the text
        // between them. A 640-wide, 30-high bar gives the icon 0 to 30, the text 30 to 610 and the
        // bookmark 610 to 640.
        int checkSize = titleArea.getHeight();
        titleText = new BView(titleArea, checkSize, 0, titleArea.getWidth() - checkSize * 2, titleArea.getHeight());
        titleIcon = new BView(titleArea, 0, 0, titleArea.getHeight(), titleArea.getHeight());
        // Created hidden, so nothing shows in that square when bookmarks are disabled.
        titleBookmark = new BView(titleArea, checkSize + titleText.getWidth(), 0, checkSize, titleArea.getHeight(), false);
        if (!app.isBookmarksDisabled()) {
            titleBookmark.setVisible(true);
            titleBookmark.setResource(app.getTheme().getPageNotSaved(), 16418);
        }
        statusArea = new BView(getNormal(), (int) statusRect.getX(), (int) statusRect.getY(), (int) statusRect.getWidth(), (int) statusRect.getHeight());
        statusArea.setResource(Color.LIGHT_GRAY);
        statusArea.setTransparency(.5f);
        // The first 80 pixels of the status bar hold the mode hint, and the status text fills the
        // rest.
        modeHint = new BView(statusArea, 0, 0, 80, statusArea.getHeight());
        statusText = new BView(statusArea, modeHint.getWidth(), 0, statusArea.getWidth() - modeHint.getWidth(), statusArea.getHeight());
        setModeHints();
        pageArea = pa;
        int scrollWid = app.getWebScrollbarWidth();
        scrollbar = createScrollBar(pageArea, scrollWid);
    }

    /**
     * Falls back to guessing the type from urlBase when there is no response or it has no content
     * type. It prefers the response's final URL over urlBase.
     */
    private boolean handleMediaContent(Connection.Response connection) {
        // in this case, there is no valid content to read.  The browser
        // must render the content type or else ignore stuff
        String contentType = null;
        if (connection != null) {
            contentType = connection.contentType();
        }
        if (contentType == null) {
            contentType = URLConnectionHandler.guessContentType(urlBase);
        }

        return handleMediaContent(contentType, connection != null ? connection.url() : urlBase, referer);
    }

    /**
     * Marks the screen as media, follows redirects, replaces a missing or generic application/
     * type with one guessed from the URL, and asks setUpStream to play it. A null stream returns
     * false. Otherwise the screen gets an empty row list, a media status line and a URL-based
     * title, then waits for the transition like a page would.
     */
    private boolean handleMediaContent(String contentType, URL url, URL referer1) {
        isMediaContent = true;
        // Redirects are resolved first, so both the type guess and the stream use the final URL.
        URL redirectURL = ((WebBrowserApp) getBApp()).connect.resolveRedirects(url, referer1);
        if (redirectURL != null) {
            debugOut("redirected from " + url + " to " + redirectURL);
            url = redirectURL;
        }
        // For example, a server reporting application/octet-stream for a file whose name implies
        // audio is treated as that audio type, and the substitution is logged.
        if ((contentType == null || contentType.trim().toLowerCase().startsWith("application/"))) {
            String guess = URLConnectionHandler.guessContentType(url);
            if (guess != null) {
                ((WebBrowserApp) getApp()).log("replaceMediaType", new String[]{String.valueOf(contentType), guess, String.valueOf(url)});
                contentType = guess;
            }
        }
        debugOut("show content " + ((contentType != null) ? contentType : url) + " " + url);

        String[] keyFlds = new String[]{String.valueOf(url), String.valueOf(referer1), contentType, String.valueOf(urlBase)};

        StreamResource sr = setUpStream(url, referer1, getBelow(), contentType);

        if (sr == null) {
            return false;
        }

        ((WebBrowserApp) getApp()).log("handleMediaContent", keyFlds);

        // An empty synchronized list keeps the row walkers and scroll code working on a page with
        // no rows.
        pageRows = Collections.synchronizedList(new ArrayList<HTMLRow>());
        if (contentType != null) {
            setStatus(MessageFormat.format(Messages.getString("WebScreen.displaying_contenttype"), contentType));
        } else {
            setStatus(Messages.getString("WebScreen.displaying_unknown_contenttype"));
        }
        unshade();
        setTitle(null, url, html.icon);
        ((WebBrowserApp) getBApp()).setLoadingStatus(WebBrowserApp.STATUS.COMPLETE);
        readyToContinueEnter();
        return true;
    }

    /**
     * Picks a playback path by media type. It returns the stream attached to target, or null when
     * nothing is streamed in this screen or the stream failed. Every stream it returns also
     * disables the idle timeout.
     */
    private StreamResource setUpStream(URL url, URL referer1, BView target, String contentType) {
        WebBrowserApp app = (WebBrowserApp) getBApp();
        // Parameters after the first ';' are dropped, so the prefix and list comparisons see only
        // the bare type. For example "audio/mpeg; charset=x" becomes "audio/mpeg".
        if (contentType != null) {
            int pos = contentType.indexOf(";");
            if (pos > 0) {
                contentType = contentType.substring(0, pos);
            }
        }

        // Cookie and header data for the stream request, looked up with the screen's own referer.
        TeDict user_data = getHTTPTeDict(url, referer);

        // The app may play the video itself; in that case null is returned and no stream is
        // created here.
        if (contentType != null && contentType.toLowerCase().startsWith("video/")) {
            boolean pip = false;
            if (app.playStreamVideo(url, contentType, pip)) {
                return null;
            }
            StreamResource sr = createStream(getSafeImageStreamURL(url.toString(), referer1), contentType, true, user_data);
            final VideoWatcher vw = new VideoWatcher(getNormal(), target, contentType);
            sr.addHandler(vw);
            setFocusDefault(vw);
            setFocus(vw);
            // Full-screen video: the scrollbar and hints are hidden, and the title and status bars
            // are animated off the top and bottom edges.
            scrollbar.setVisible(false);
            app.hints.showDecorations(false);
            // remove titleArea and statusArea from screen
            Resource animation = getResource("*10000,-1");
            titleArea.setLocation(titleArea.getX(), -(titleArea.getHeight() + 20), animation);
            statusArea.setLocation(statusArea.getX(), statusArea.getY() + statusArea.getHeight() + 20, animation);
            target.setResource(sr);
            app.setAllowIdleTimeout(false);
            return sr;
        }
        if (contentType != null && contentType.toLowerCase().startsWith("audio/")) {

            if (app.playStreamAudio(url, referer1, contentType)) {
                app.setAllowIdleTimeout(false);
                return null;
            }
            debugOut("setUpStream: " + contentType);
            // These lists only select the playlist branches; the body then decides the format. In
            // the M3U branch a body starting with "[playlist]" is read as PLS, and in the PLS
            // branch a body starting with "#EXTM3U" is read as M3U.
            List<String> m3u = Arrays.asList(new String[]{"audio/x-mpegurl", "audio/mpeg-url", "application/x-winamp-playlist", "audio/scm3u", "audio/x-scm3u"});
            List<String> pls = Arrays.asList(new String[]{"audio/scpls", "audio/x-scpls"});
            if (m3u.contains(contentType.toLowerCase())) {
                // this may replicate the setUpStream text switch
                StreamResource sr = null;
                String body = app.connect.getRawText(url, referer1);
                if (body != null) {
                    if (body.startsWith("[playlist]")) {
                        sr = setUpPLSStream(target, body, referer1, user_data);
                    } else {
                        sr = setUpM3UStream(target, body, referer1, user_data);
                    }
                }
                if (sr == null) {
                    getBApp().play("bonk.snd");
                    String[] keyFlds = new String[]{String.valueOf(url), String.valueOf(referer1), contentType, String.valueOf(urlBase)};
                    ((WebBrowserApp) getApp()).log("handleMediaContentFailed", keyFlds);
                } else {
                    app.setAllowIdleTimeout(false);
                }
                return sr;
            } else if (pls.contains(contentType.toLowerCase())) {
                // see m3u...

                StreamResource sr = null;
                String body = app.connect.getRawText(url, referer1);
                if (body != null) {
                    if (body.startsWith("#EXTM3U")) {
                        sr = setUpM3UStream(target, body, referer1, user_data);
                    } else {
                        sr = setUpPLSStream(target, body, referer1, user_data);
                    }
                }

                if (sr == null) {
                    getBApp().play("bonk.snd");
                    String[] keyFlds = new String[]{String.valueOf(url), String.valueOf(referer1), contentType, String.valueOf(urlBase)};
                    ((WebBrowserApp) getApp()).log("handleMediaContentFailed", keyFlds);
                } else {
                    app.setAllowIdleTimeout(false);
                }
                return sr;
            }
            // Any other audio type is streamed directly, with an AudioWatcher handling its events
            // and holding focus.
            StreamResource sr = createStream(getSafeAudioStreamURL(url.toString(), referer1), contentType, true, user_data);
            final AudioWatcher vw = new AudioWatcher(getNormal(), target, contentType);
            sr.addHandler(vw);
            setFocusDefault(vw);
            setFocus(vw);
            target.setResource(sr);
            app.setAllowIdleTimeout(false);
            return sr;
        }
        StreamResource sr = null;
        // Text types are fetched and read as playlists, judged by the body as above. Any other
        // remaining type is tried as a plain stream.
        if (contentType != null && contentType.startsWith("text/")) {
            debugOut(contentType);

            String body = app.connect.getRawText(url, referer1);
            if (body != null) {
                if (body.startsWith("[playlist]")) {
                    sr = setUpPLSStream(target, body, referer1, user_data);
                } else {
                    sr = setUpM3UStream(target, body, referer1, user_data);
                }
            }
        } else {
            sr = setUpAudioStream(url, target, contentType, user_data);
        }
        // A failure plays the error sound and logs the URL, referer, type and base.
        if (sr == null) {
            getBApp().play("bonk.snd");
            String[] keyFlds = new String[]{String.valueOf(url), String.valueOf(referer1), contentType, String.valueOf(urlBase)};
            ((WebBrowserApp) getApp()).log("handleMediaContentFailed", keyFlds);
        } else {
            app.setAllowIdleTimeout(false);
        }
        return sr;
    }

    /**
     * Both helpers replace a missing referer with this screen's referer before asking the
     * connection helper for a playable source URL.
     */
    private String getSafeAudioStreamURL(String url, URL referer1) {
        WebBrowserApp app = (WebBrowserApp) getBApp();
        if (referer1 == null) referer1 = referer;
        return app.connect.getFixedAudioResourceSrc(url, referer1);
    }

    private String getSafeImageStreamURL(String url, URL referer1) {
        WebBrowserApp app = (WebBrowserApp) getBApp();
        if (referer1 == null) referer1 = referer;
        return app.connect.getFixedImageResourceSrc(url, referer1);
    }

    /**
     * Plain stream for types no branch above matched: a VideoWatcher handles its events and
     * receives focus.
     */
    private StreamResource setUpAudioStream(URL url, BView target, String contentType, TeDict user_data) {
        StreamResource sr = createStream(getSafeAudioStreamURL(url.toString(), null), contentType, true, user_data);
        final VideoWatcher vw = new VideoWatcher(getNormal(), target, contentType);
        sr.addHandler(vw);
        setFocusDefault(vw);
        setFocus(vw);
        target.setResource(sr);
        return sr;
    }

    /**
     * The watcher parses the playlist body and starts the next entry in it. setUpStream treats a
     * null result as a failure.
     */
    private StreamResource setUpPLSStream(BView target, String body, URL referer1, TeDict user_data) {
        final AudioWatcher vw = new AudioWatcher(getNormal(), target, null);
        vw.setPLS(body, referer1);
        StreamResource newStream = vw.startNextStream();
        setFocusDefault(vw);
        setFocus(vw);
        target.setResource(newStream);
        return newStream;
    }

    private StreamResource setUpM3UStream(BView target, String body, URL referer1, TeDict user_data) {
        final AudioWatcher vw = new AudioWatcher(getNormal(), target, null);
        vw.setM3U(body, referer1);
        StreamResource newStream = vw.startNextStream();
        setFocusDefault(vw);
        setFocus(vw);
        target.setResource(newStream);
        return newStream;
    }

    private TeDict getHTTPTeDict(URL url, URL referer1) {
        return ((WebBrowserApp) getBApp()).getCookieTeDict(url, referer1);
    }

    /**
     * Parses a refresh value such as "20;URL=...", where the number is the
     * delay in seconds and the URL is the target page.
     */
    private URL scheduleRefresh(String c, boolean earlyLoad) {
        // Returns a URL only for an immediate refresh, meaning a delay of 0. A positive delay
        // returns null and also schedules the delayed event unless earlyLoad is set; prepare sets
        // earlyLoad for the HTTP header, so only the page's own refresh starts a timer. Empty,
        // unmatched or unparsable values yield null.
        URL refreshURL = null;
        if (c != null && c.trim().length() != 0) {

            try {
                c = c.trim();

                Matcher m = refreshRegex.matcher(c);
                if (!m.matches()) {
                    return null;
                }
                debugOut("refresh " + c + " matched " + m.group(1) + ";" + m.group(3));
                Integer timeout = 0; // no timeout
                String tStr = m.group(1);
                if (tStr != null) {
                    // A digit string too large for an int throws here and is caught below, giving
                    // null.
                    timeout = Integer.parseInt(tStr);
                }
                tStr = null;
                String urlStr = m.group(3);
                URL dURL = null;
                // With no URL the same page is reloaded. "0" therefore resolves to urlBase, which
                // prepare detects and skips to avoid a loop.
                if (urlStr != null && urlStr.length() != 0) {
                    dURL = URLConnectionHandler.getURL(urlBase, urlStr);
                } else {
                    dURL = urlBase;
                }

                if (timeout.intValue() <= 0) {
                    refreshURL = dURL;
                    return refreshURL;
                } else {
                    if (!earlyLoad) scheduleRefresh(timeout, dURL);
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else {
            debugOut("empty refresh");
            return null;
        }
    }

    /**
     * The delay in seconds becomes a millisecond animation, so 20 gives 20000. When it ends the
     * refresh key event arrives and handleRefreshCallback acts on refreshCallback. A later call
     * overwrites the target.
     */
    private void scheduleRefresh(Integer timeout, URL dURL) {
        debugOut("will refresh " + timeout + "s " + dURL);
        refreshCallback = dURL;
        getApp().sendEvent(new HmeEvent.Key(0, 1, REFRESH_CALLBACK_KEY_CODE, 0L), createAnimation(timeout.intValue() * 1000));
    }

    /**
     * The scrollbar sits in pageArea's parent at half transparency, wid pixels wide.
     */
    private BScrollBar createScrollBar(BView pa, int wid) {
        BView pp = (BView) pa.getParent();
        BScrollBar bsb = new BScrollBar(pa, pp, wid);
        bsb.setTransparency(.5f);
        return bsb;
    }

    /**
     * Finds the smallest and largest rowIndex among row views that overlap the visible area and
     * passes them on with the total row count. Both stay -1 when there are no rows or none is
     * visible.
     */
    private void updateScroller() {
        int totalRCount = pageRows.size();
        int firstRIdx = -1;
        int lastRIdx = -1;
        if (totalRCount > 0) {
            Rectangle bounds = pageArea.getBounds();
            // Child bounds are relative to pageArea, so the visible rectangle is shifted to
            // pageArea's own origin before testing.
            bounds.translate(-pageArea.getX(), -pageArea.getY());
            for (int i = 0; i < pageArea.getChildCount(); i++) {
                View c = pageArea.getChild(i);
                if (c.getBounds().intersects(bounds)) {
                    if (c instanceof BRowView) {
                        int value = ((BRowView) c).rowIndex;
                        if ((firstRIdx < 0 || firstRIdx > value) && value >= 0)
                            firstRIdx = value;
                        if ((lastRIdx < 0 || lastRIdx < value) && value >= 0)
                            lastRIdx = value;
                    }
                }
            }
        }
        scrollbar.updateScroller(totalRCount, firstRIdx, lastRIdx, scrollAnim);
    }

    /**
     * Shows form-entry hints when a form input gains focus, and puts the focused link's URL in the
     * status bar. Focus on anything else clears the status text.
     */
    public boolean handleFocus(boolean list, BView vw, BView flags) {
        WebBrowserApp app = (WebBrowserApp) getBApp();
        if (vw instanceof FormInput) {
            app.hints.showActiveHints(true, app.isStreamActive());
        } else {
            app.hints.showActiveHints(false, app.isStreamActive());
        }
        if (vw instanceof BLinkView) {
            setStatus(MessageFormat.format(Messages.getString("WebScreen.status_focused_link"), ((BLinkView) vw).getLink()));
        } else {
            setStatus(null);
        }
        return super.handleFocus(list, vw, flags);
    }

    /**
     * Background colour, image, position and repeat come from the parsed body, and the image URL
     * resolves against urlBase.
     */
    private void setBackground() {
        debugOut("SET BACKGROUND " + html.bodyColor + " " + html.bodyImg + " " + html.bodyBgposition + " " + html.bodyBgrepeat);
        ((BRowViewParent) pageArea).setRowParentBG(urlBase, html.bodyColor, html.bodyImg, html.bodyBgposition, html.bodyBgrepeat);
    }

    /**
     * When the page has no title, the URL's authority and path form it instead. The title and icon
     * are stored for bookmarking and for the getters.
     */
    private void setTitle(String title, URL url, URL icon) {
        if (title == null) {
            title = url.getAuthority() + "/" + url.getPath();
        }
        this.pageIcon = icon;
        this.titleString = title;
        titleText.setResource(getBApp().createText("system-15.font", Color.black, title), 65);
    }

    /**
     * The previous text resource is removed before a new one replaces it, so repeated updates do
     * not pile up resources. Null shows only the notice text.
     */
    private void setStatus(String s) {
        if (s == null) {
            s = "";
        }
        if (statusText.getResource() != null) {
            statusText.getResource().remove();
        }

        statusText.setResource(getBApp().createText("system-10.font", Color.black, s + " " + WebBrowserApp.NOTICE), 276
        );
    }

    /**
     * Final entry step, run once after the fonts are cached and the transition has finished. It
     * sets the background, icon and bookmark state, then draws the first page of rows with anchor
     * handling through nextPage(true).
     */
    private void continueEnter() {
        setBackground();
        debugOut("continueEnter: set icon:" + pageIcon);
        titleIcon.setResource(pageIcon, 16420);
        updateBookmarkNote();
        nextPage(true);
    }

    /**
     * The placeholder lives in the top layer and is half the page height. Scrolling down puts its
     * top edge at the paused row's y, and scrolling up puts its bottom edge there.
     */
    private void showLoadingRowPlaceholder(int row, boolean down) {
        if (loadingRowPlaceholder == null) {
            loadingRowPlaceholder = new BView(getAbove(), pageArea.getX(), pageArea.getY(), pageArea.getWidth(), pageArea.getHeight() / 2);
            loadingRowPlaceholder.setResource(Color.LIGHT_GRAY);
            BView loadingText = new BView(loadingRowPlaceholder, 0, 0, loadingRowPlaceholder.getWidth(), loadingRowPlaceholder.getHeight());
            Resource txt = createText("system-40-italic.font", Color.black, Messages.getString("WebScreen.loading_inline_resource"));
            loadingText.setResource(txt, 34);
        }
        if (down) {
            loadingRowPlaceholder.setLocation(loadingRowPlaceholder.getX(), row, scrollAnim);
        } else {
            loadingRowPlaceholder.setLocation(loadingRowPlaceholder.getX(), row - loadingRowPlaceholder.getHeight(), scrollAnim);
        }
        loadingRowPlaceholder.setVisible(true);
    }

    private void hideLoadingRowPlaceholder() {
        if (loadingRowPlaceholder != null) loadingRowPlaceholder.setVisible(false);
    }


    /**
     * Case-insensitive search for a named anchor on image or text chunks. It returns the index of
     * the top-level row containing the anchor; a match inside a table cell reports the row that
     * holds the cell. Returns -1 for null input or no match.
     */
    private int findNamedAnchorIndex(String namedObj, List<HTMLRow> rows) {
        if (namedObj == null || rows == null) return -1;
        int rowIndex = -1;
        for (int i = 0; i < rows.size(); i++) {
            List<HTMLChunk> chunks = rows.get(i).getHTMLChunks();
            for (Iterator<HTMLChunk> iter = chunks.iterator(); iter.hasNext(); ) {
                HTMLChunk obj = iter.next();

                if (obj instanceof HTMLImageChunk) {
                    if (namedObj.equalsIgnoreCase(((HTMLImageChunk) obj).anchor)) {
                        rowIndex = i;
                        debugOut("anchor " + namedObj + " row " + rowIndex);
                        return rowIndex;
                    }
                } else if (obj instanceof HTMLTextChunk) {
                    if (namedObj.equalsIgnoreCase(((HTMLTextChunk) obj).anchor)) {
                        rowIndex = i;
                        debugOut("anchor " + namedObj + " row " + rowIndex);
                        return rowIndex;
                    }
                } else if (obj instanceof HTMLTableCell) {
                    if (findNamedAnchorIndex(namedObj, ((HTMLTableCell) obj).rows) >= 0) {
                        rowIndex = i;
                        debugOut("anchor " + namedObj + " (cell) row " + rowIndex);
                        return rowIndex;
                    }
                }
            }
        }
        return rowIndex;
    }


    /**
     * Called when a paused row can make progress. The saved action is cleared before scrolling so
     * a new pause can record its own, and a zero move resumes rendering without shifting anything.
     */
    void continueRender() {
        debugOut("WebScreen.ContinueRender");
        RenderAction saveaction = incompleteAction;
        incompleteAction = RenderAction.NO_ACTION;
        if (saveaction == RenderAction.SCROLL_DOWN) {
            scrollDown(0, false);
        } else if (saveaction == RenderAction.SCROLL_UP) {
            scrollUp(0);
        }
    }

    /**
     * Discards all row views and renders downward from nextRowIndex, with a negative index treated
     * as 0, until the area is filled or a row pauses. The focus highlight and the scroller are
     * refreshed afterwards.
     */
    private void scrollToRow(int nextRowIndex) {
        synchronized (this) {
            removeAllChildren(pageArea);
            // Starts one row before the target because the loop increments first.
            int rowIndex = Math.max(nextRowIndex, 0) - 1;
            int nextRowY = 0;
            BView saveDComp = getFocus();

            // Turn off painting
            boolean newPainting = !getPainting();
            if (newPainting) {
                setPainting(false);
            }

            try {

                for (rowIndex++; rowIndex < pageRows.size(); rowIndex++) {
                    boolean doNonTextStreams = false;
                    RenderAction action = RenderAction.SCROLL_DOWN;

                    int align = pageRows.get(rowIndex).align;
                    // The false value held in doNonTextStreams fills the renderUpward slot, so
                    // rows are laid out downward.
                    HTMLBreakdown.RenderProgress rp = html.renderRow(urlBase, getFontInfos(), pageArea, pageRows, rowIndex, pageArea.getWidth(), doNonTextStreams, align);
                    BRowView rview = rp.rowView;
                    // cleanupRow places the row 600 pixels below its slot and stores the progress
                    // if the row is incomplete; the animated move below then slides it into place.
                    if (!cleanupRow(nextRowY, 600, action, rp)) {
                        break;
                    }
                    if (newPainting) {
                        setPainting(true);
                    }
                    rview.setLocation(rview.getX(), nextRowY, scrollAnim);
                    nextRowY += rview.getHeight();
                    // Stops once a row reaches past the bottom, so one partly visible row stays
                    // for the next scroll.
                    if (nextRowY > pageArea.getHeight()) {
                        break;
                    }
                }
            } finally {
                if (newPainting) {
                    setPainting(true);
                }
            }

            if (saveDComp != null) {
                saveDComp.getHighlights().refresh(scrollAnim);
            }
            if (getFocus() != null) {
                getFocus().getHighlights().refresh(scrollAnim);
                setFocus(getFocus());
            }
            updateScroller();
        }
    }

    private void scrollToTop() {
        synchronized (this) {
            scrollToRow(0);
            focusToTop();
        }
    }

    /**
     * Renders from twelve rows before the end, for example row 88 of 100 or row 0 on a short page.
     * It then scrolls a full page at a time, at most nine times, until the last row shows, and
     * finally moves focus to the lowest focusable row.
     */
    private void scrollToBottom() {
        synchronized (this) {
            scrollToRow(pageRows.size() - 12);
            int c = 10;
            while (lastRowShowing() == null) {
                if (--c <= 0) {
                    break;
                }
                scrollDown(pageArea.getHeight(), false);
            }
            focusToBottom();
        }
    }

    /**
     * The scroll step is three quarters of the page height, rounded down to a multiple of 30. A
     * height of 400 gives 300, and 450 gives 337, which becomes 330.
     */
    private boolean nextPage(boolean doNonTextStreams) {
        int moveSize = pageArea.getHeight() * 3 / 4;
        // round down to a multiple of 30
        moveSize -= moveSize % 30;
        return scrollDown(moveSize, doNonTextStreams);
    }

    /**
     * Returns false without moving when the last row is already visible. Otherwise it shifts the
     * kept rows up by moveSize, drops rows that fall outside, and renders new rows below the
     * lowest kept row until the area is filled. A paused render resumes at its saved row and y
     * instead.
     */
    private boolean scrollDown(int moveSize, boolean doNonTextStreams) {
        synchronized (this) {
            int rowIndex;
            int nextRowY;

            if (incompleteRenderProgress == null) {
                // don't scroll below end of page.
                if (lastRowShowing() != null) {
                    return false;
                }

                if (!doNonTextStreams) {
                    // The first render, from continueEnter, is silent; user scrolls play a sound.
                    getBApp().play("pagedown.snd");
                }

                // With a negative move this returns the kept row with the highest rowIndex, so
                // rendering continues right after it.
                BRowView lastChild = removeFarChildrenAndScroll(-moveSize, pageArea);

                // find the last row.
                rowIndex = lastChild == null ? -1 : lastChild.rowIndex;
                nextRowY = lastChild == null ? 0 : lastChild.getY() + lastChild.getHeight();

                // Only on the first render: a URL fragment jumps to its anchor row, and otherwise
                // a jumpToRow chosen by the parser is used. Both are reduced by one for the loop's
                // increment.
                if (doNonTextStreams) {
                    String ref = urlBase.getRef();
                    if (ref != null && ref.length() > 0) {
                        int anchorIndex = findNamedAnchorIndex(ref, pageRows);
                        if (anchorIndex >= 0) {
                            rowIndex = anchorIndex - 1;
                        } else {
                            debugOut("anchor " + ref + " NOT FOUND ");
                        }
                    } else if (html.jumpToRow > 0) {
                        rowIndex = html.jumpToRow - 1;
                    }
                }
            } else {
                // One less, so the loop's increment lands on the paused row again.
                rowIndex = incompleteRenderProgress.rowIndex - 1;
                nextRowY = incompleteRenderProgress.nextRowY;
            }


            BView saveDComp = getFocus();
            for (rowIndex++; rowIndex < pageRows.size(); rowIndex++) {
                boolean newPainting = !getPainting();
                if (newPainting) {
                    setPainting(false);
                }

                try {
                    boolean renderUpward = false;
                    RenderAction action = RenderAction.SCROLL_DOWN;
                    HTMLBreakdown.RenderProgress rp = renderRow(rowIndex, renderUpward);
                    BRowView rview = rp.rowView;
                    if (!cleanupRow(nextRowY, 600, action, rp)) {
                        break;
                    }

                    if (newPainting) {
                        setPainting(true);
                    }

                    rview.setLocation(rview.getX(), nextRowY, scrollAnim);
                    nextRowY += rview.getHeight();
                    if (nextRowY > pageArea.getHeight()) {
                        break;
                    }
                } finally {
                    if (newPainting) {
                        setPainting(true);
                    }
                }

            }

            if (saveDComp != null) {
                saveDComp.getHighlights().refresh(scrollAnim);
            }
            if (getFocus() != null) {
                getFocus().getHighlights().refresh(scrollAnim);
                setFocus(getFocus());
            }
            updateScroller();
            return true;
        }
    }

    /**
     * Uses the same step size as nextPage, scrolling toward the top.
     */
    private boolean prevPage() {
        int moveSize = pageArea.getHeight() * 3 / 4;
        // round down to a multiple of 30
        moveSize -= moveSize % 30;
        return scrollUp(moveSize);
    }

    /**
     * Mirror of scrollDown. It returns false when row 0 is visible. Otherwise it shifts rows down,
     * drops far ones and renders earlier rows above the topmost kept row, placing each one by
     * subtracting its height from nextRowY.
     */
    private boolean scrollUp(int moveSize) {
        synchronized (this) {

            int rowIndex;
            int nextRowY;

            if (incompleteRenderProgress == null) {
                // don't scroll above first row
                if (firstRowShowing() != null) {
                    return false;
                }
                getBApp().play("pageup.snd");
                // With a positive move this returns the kept row with the lowest rowIndex, and
                // rendering continues with the row before it.
                BRowView firstChild = removeFarChildrenAndScroll(moveSize, pageArea);
                rowIndex = firstChild == null ? 0 : firstChild.rowIndex;
                nextRowY = firstChild == null ? 0 : firstChild.getY();
            } else {
                // One more, so the loop's decrement lands on the paused row again.
                rowIndex = incompleteRenderProgress.rowIndex + 1;
                nextRowY = incompleteRenderProgress.nextRowY;
            }

            BView saveDComp = getFocus();
            for (rowIndex--; rowIndex >= 0; rowIndex--) {
                boolean newPainting = !getPainting();
                if (newPainting) {
                    setPainting(false);
                }
                try {
                    int priorPageRowCount = pageRows.size();
                    boolean renderUpward = true;
                    RenderAction action = RenderAction.SCROLL_UP;
                    HTMLBreakdown.RenderProgress rp = renderRow(rowIndex, renderUpward);
                    BRowView rview = rp.rowView;
                    // The row starts 600 pixels above its slot and slides down into place.
                    if (!cleanupRow(nextRowY, -600, action, rp)) {
                        break;
                    }

                    if (pageRows.size() != priorPageRowCount) {
                        debugOut((pageRows.size() - priorPageRowCount) + " rows added");
                    }

                    nextRowY -= rview.getHeight();
                    if (newPainting) {
                        setPainting(true);
                    }
                    rview.setLocation(rview.getX(), nextRowY, scrollAnim);
                    if (nextRowY <= 0) {
                        break;
                    }
                } finally {
                    if (newPainting) {
                        setPainting(true);
                    }
                }
            }

            // Once row 0 is shown, all rows are shifted so it sits at the top. If that leaves a
            // gap of more than 20 pixels at the bottom while the last row is not shown, rows are
            // re-rendered from row 0 to fill it.
            Point first = firstRowShowing();
            if (first != null) {
                removeFarChildrenAndScroll(-first.y, pageArea);
                if (getBottomOfDisplayedRows() <= pageArea.getHeight() - 20 && lastRowShowing() == null) {
                    scrollToRow(0);
                }
            }


            if (saveDComp != null) {
                saveDComp.getHighlights().refresh(scrollAnim);
            }
            if (getFocus() != null) {
                getFocus().getHighlights().refresh(scrollAnim);
                setFocus(getFocus());
            }
            updateScroller();
            return true;
        }
    }

    /**
     * The lowest bottom edge among pageArea's children, never below 0, so an empty area gives 0.
     */
    private int getBottomOfDisplayedRows() {
        int maxBottom = -10000;
        for (int i = 0; i < pageArea.getChildCount(); i++) {
            View c = pageArea.getChild(i);
            if (c instanceof BView) {
                int cBottom = c.getY() + c.getHeight();
                if (cBottom > maxBottom) {
                    maxBottom = cBottom;
                }
            }
        }
        return maxBottom > 0 ? maxBottom : 0;
    }

    /**
     * A paused render is always resumed before any new row is started. The field is cleared first
     * so that a further pause can store fresh progress, and the placeholder is hidden.
     */
    private HTMLBreakdown.RenderProgress renderRow(int rowIndex, boolean renderUpward) {
        HTMLBreakdown.RenderProgress rp = null;
        if (incompleteRenderProgress == null) {
            int align = pageRows.get(rowIndex).align;
            rp = html.renderRow(urlBase, getFontInfos(), pageArea, pageRows, rowIndex, pageArea.getWidth(), renderUpward, align);
        } else {
            debugOut("continue " + incompleteRenderProgress);
            hideLoadingRowPlaceholder();
            rp = incompleteRenderProgress;
            incompleteRenderProgress = null;
            rp = html.renderRow(rp);
        }
        return rp;
    }

    /**
     * Puts the row at nextRowY plus moveOffSet so the caller's animated move slides it in. An
     * incomplete row saves its target y and direction, shows the placeholder and returns false to
     * stop the caller's loop. A complete row takes focus when nothing on the page has focus yet.
     */
    private boolean cleanupRow(int nextRowY, int moveOffSet, RenderAction action, HTMLBreakdown.RenderProgress rp) {
        BRowView rview = rp.rowView;
        rview.setLocation(rview.getX(), nextRowY + moveOffSet);
        if (!rp.isComplete) {
            rp.nextRowY = nextRowY;
            showLoadingRowPlaceholder(nextRowY, moveOffSet > 0);
            incompleteRenderProgress = rp;
            debugOut("pause    " + incompleteRenderProgress);
            incompleteAction = action;
        } else if (getFocus() == null || getFocus() == pageArea) {
            attemptFocus(rview);
        }
        return rp.isComplete;
    }

    /**
     * Besides changing focus, draws a three-sided frame around the focused view in the link's
     * colour, blue by default, animated with the scroll resource. Painting is switched off during
     * the update and restored to its previous state in finally. Focus on nothing or on pageArea
     * hides the frame.
     */
    public void setFocus(BView c) {
        super.setFocus(c);

        boolean newPainting = getPainting();
        setPainting(false);
        try {
            if (c != null && c != pageArea) {

                // The side bars are 5 pixels wide and start 34 high. The bottom bar is 4 high,
                // with light and dark one-pixel edges for a bevel.
                int width = 30;
                int focusHeight = 4;
                int leftWidth = 5;
                if (_focusLeft == null) {
                    _focusLeft = new BView((BView) pageArea.getParent(), 0, 0, leftWidth, width + focusHeight);
                    _focusLeft.setResource(Color.blue);
                    _focusLeft.setTransparency(.5f);

                    _focusRight = new BView((BView) pageArea.getParent(), 0, 0, leftWidth, width + focusHeight);
                    _focusRight.setResource(Color.blue);
                    _focusRight.setTransparency(.5f);

                    _focusBottom = new BView((BView) pageArea.getParent(), 0, 0, 100, focusHeight);
                    _focusBottom.setResource(Color.blue);
                    BView _f;
                    _f = new BView(_focusBottom, 0, 0, pageArea.getWidth(), 1);
                    _f.setResource(Color.white);
                    _f.setTransparency(.6f);
                    _f = new BView(_focusBottom, 0, focusHeight - 1, pageArea.getWidth(), 1);
                    _f.setResource(Color.black);
                    _f.setTransparency(.6f);

                    for (BView f : new BView[]{_focusLeft, _focusRight}) {
                        _f = new BView(f, 0, 0, 1, pageArea.getHeight());
                        _f.setResource(Color.white);
                        _f.setTransparency(.6f);
                        _f = new BView(f, f.getWidth() - 1, 0, 1, pageArea.getHeight());
                        _f.setResource(Color.black);
                        _f.setTransparency(.6f);
                    }
                }
                _focusLeft.setVisible(true);
                _focusRight.setVisible(true);
                _focusBottom.setVisible(true);
                // The bounds start relative to c's parent and are converted into the coordinates
                // of pageArea's parent, where the frame views live.
                Rectangle toMove = c.getBounds();

                int hit = -1;
                moveRectangleRelativeToPageAreaParent(c, toMove);

                // A link split over several views is framed as one box. Same-URL link views are
                // unioned; a different link met before c resets the box to c, and one met after c
                // ends the search. So link A, link B, link B (c), link C frames both B pieces.
                if (c instanceof BLinkView) {
                    String url = ((BLinkView) c).getLink();
                    if (url != null && c.getParent() != null && c.getParent().getParent() != null) {
                        for (int i = 0; i < c.getParent().getParent().getChildCount(); i++) {
                            View parentParent = c.getParent().getParent().getChild(i);
                            for (int j = 0; j < parentParent.getChildCount(); j++) {
                                View child = parentParent.getChild(j);
                                if (child instanceof BLinkView) {
                                    if (child.equals(c)) {
                                        hit = j;
                                    }
                                    if (url.equals(((BLinkView) child).getLink())) {
                                        Rectangle toUnion = child.getBounds();
                                        moveRectangleRelativeToPageAreaParent(child, toUnion);
                                        toMove.add(toUnion);
                                    } else {
                                        if (hit >= 0) {
                                            // done looking for link on the same row
                                            i = c.getParent().getParent().getChildCount();
                                            break;
                                        }
                                        toMove = c.getBounds();
                                        moveRectangleRelativeToPageAreaParent(c, toMove);
                                    }
                                }
                            }
                        }
                    }
                }

                int height = toMove.height;
                int wid = toMove.width;
                int x = toMove.x;
                int y = toMove.y;
                Color cl = null;
                if (c instanceof BLinkView) {
                    cl = ((BLinkView) c).getLinkColor();
                }
                if (cl == null) {
                    cl = Color.blue; // default.
                }

                _focusLeft.setResource(cl);
                _focusRight.setResource(cl);
                _focusBottom.setResource(cl);

                Resource animate = scrollAnim;
                _focusLeft.setSize(_focusLeft.getWidth(), height + focusHeight, animate);
                _focusLeft.setLocation(x - _focusLeft.getWidth(), y, animate);
                _focusRight.setSize(_focusRight.getWidth(), height + focusHeight, animate);
                _focusRight.setLocation(x + wid, y, animate);
                _focusBottom.setSize(wid, _focusBottom.getHeight(), animate);
                _focusBottom.setLocation(x, y + height, animate);
            } else {
                if (_focusLeft != null) {
                    _focusLeft.setVisible(false);
                    _focusRight.setVisible(false);
                    _focusBottom.setVisible(false);
                }
            }
        } finally {
            setPainting(newPainting);
        }
    }

    /**
     * Adds each ancestor's position and translation, from c's parent up to but excluding
     * pageArea's parent. pageArea's own translation is included, so the frame follows sideways
     * scrolling.
     */
    private void moveRectangleRelativeToPageAreaParent(View c, Rectangle toMove) {
        View parent = c.getParent();
        while (parent != null && parent != pageArea.getParent()) {
            toMove.x += parent.getX();
            toMove.x += parent.getTranslationX();
            toMove.y += parent.getY();
            toMove.y += parent.getTranslationY();
            parent = parent.getParent();
        }
    }

    /**
     * Tries pageArea's children in order of increasing y, each strictly below the last one tried,
     * until one yields a focusable item. Children that share a y with an earlier candidate are
     * skipped. Returns true only if focus ended on a different view.
     */
    private boolean focusToTop() {
        BView cachedFocus = getFocus();
        BView topView = null;
        int lastY = -100000;
        while (topView == null) {
            BView nextView = null;
            int maxY = 100000;
            for (int i = 0; i < pageArea.getChildCount(); i++) {
                View c = pageArea.getChild(i);
                if (c instanceof BView) {
                    if (c.getY() > lastY) {
                        if (c.getY() < maxY) {
                            maxY = c.getY();
                            nextView = (BView) c;
                        }
                    }
                }
            }
            if (nextView == null) {
                break;
            }
            lastY = nextView.getY();
            if (attemptFocus(nextView)) {
                topView = getFocus();
                break;
            }
        }
        return topView != null && cachedFocus != topView;
    }

    /**
     * The same search from the bottom, in order of decreasing y.
     */
    private boolean focusToBottom() {
        BView cachedFocus = getFocus();
        BView bottomView = null;
        int lastY = 100000;
        while (bottomView == null) {
            BView nextView = null;
            int minY = -100000;
            for (int i = 0; i < pageArea.getChildCount(); i++) {
                View c = pageArea.getChild(i);
                if (c instanceof BView) {
                    if (c.getY() < lastY) {
                        if (c.getY() > minY) {
                            minY = c.getY();
                            nextView = (BView) c;
                        }
                    }
                }
            }
            if (nextView == null) {
                break;
            }
            lastY = nextView.getY();
            if (attemptFocus(nextView)) {
                bottomView = getFocus();
                break;
            }
        }
        return bottomView != null && cachedFocus != bottomView;
    }

    /**
     * Checks the direct children that are visible, not fully transparent and focusable first, then
     * recurses into the children in order. A shallow focusable item therefore wins over a deeper
     * one that comes earlier. Returns false when there is nothing to focus yet.
     */
    private boolean attemptFocus(BView inView) {
        for (int i = 0; i < inView.getChildCount(); i++) {
            View c = inView.getChild(i);
            if (c instanceof BView && c.getVisible() && c.getTransparency() != 1) {
                BView itemView = (BView) c;
                if (itemView.isFocusable()) {
                    setFocus(itemView);
                    return true;
                }
            }
        }
        for (int i = 0; i < inView.getChildCount(); i++) {
            View c = inView.getChild(i);
            if (c instanceof BView && c.getVisible() && c.getTransparency() != 1) {
                if (attemptFocus((BView) c)) {
                    return true;
                }
            }
        }
        return false; // try again when next row is added.
    }

    /**
     * Returns null when nothing has been parsed, or when the last row is not rendered or not
     * visible. The scroll code reads null as more content below.
     */
    private Point lastRowShowing() {
        if (pageRows == null) {
            return null;
        } else return isRowShowing(pageRows.size() - 1);
    }

    private Point firstRowShowing() {
        return isRowShowing(0);
    }

    /**
     * The row's bounds are shifted into pageArea's parent coordinates and tested against
     * pageArea's bounds. Returns the row's location, or null when the row is not rendered or lies
     * outside.
     */
    private Point isRowShowing(int rowIndex) {
        for (int i = 0; i < pageArea.getChildCount(); i++) {
            if (pageArea.getChild(i) instanceof BRowView) {
                BRowView c = (BRowView) pageArea.getChild(i);
                if (c.rowIndex == rowIndex) {
                    Rectangle bounds = c.getBounds();
                    bounds.translate(pageArea.getX(), pageArea.getY());
                    if (pageArea.getBounds().intersects(bounds)) {
                        return c.getLocation();
                    } else return null;
                }
            }
        }
        return null;
    }


    /**
     * Moves every child that overlaps the window after the move by moveSize, with animation, and
     * deletes the rest together with their subviews and text resources. A negative moveSize
     * scrolls the content up.
     */
    private BRowView removeFarChildrenAndScroll(int moveSize, View pAP) {
        // The children are copied first because removing a child changes the indices.
        ArrayList<View> al = new ArrayList<View>();
        for (int i = 0; i < pAP.getChildCount(); i++) {
            al.add(pAP.getChild(i));
        }

        // The part of the current content that will be visible after the move. For example,
        // moveSize -300 keeps children overlapping y 300 to 300 plus the area's height.
        Rectangle intersection = new Rectangle(0, -moveSize, pAP.getWidth(), pAP.getHeight());


        BRowView firstRowView = null;
        BRowView lastRowView = null;

        for (View remove : al) {
            if (remove.getBounds().intersects(intersection)) {
                if (remove instanceof BRowView) {
                    BRowView brv = (BRowView) remove;
                    if (firstRowView == null || firstRowView.rowIndex < brv.rowIndex) {
                        firstRowView = brv;
                    }
                    if (lastRowView == null || lastRowView.rowIndex > brv.rowIndex) {
                        lastRowView = brv;
                    }
                }
                remove.setLocation(remove.getX(), remove.getY() + moveSize, scrollAnim);
            } else {
                boolean doPainting = !getPainting();
                if (doPainting) {
                    setPainting(false);
                }
                try {
                    removeAllChildren(remove);

                    // Text resources are removed explicitly; any other resource is only detached
                    // from the view.
                    if (remove.getResource() != null &&
                            remove.getResource().getClass().getName().contains("Text")) {
                        remove.getResource().remove();
                    }
                    remove.clearResource();
                    // Removing the focused view clears focus, so the screen does not keep pointing
                    // at a removed view.
                    if (remove.hasFocus()) {
                        setFocus(null);
                    }
                    remove.remove();
                } finally {
                    if (doPainting) {
                        setPainting(true);
                    }
                }
            }
        }
        // Scrolling down (negative) returns the kept row with the highest rowIndex, and scrolling
        // up returns the one with the lowest. Returns null when no row view is kept.
        return moveSize < 0 ? firstRowView : lastRowView;
    }

    /**
     * Depth-first: each child's subtree is emptied before the child itself is removed, freeing
     * text resources and clearing focus along the way.
     */
    private void removeAllChildren(View remove) {
        ArrayList<View> al = new ArrayList<View>();
        for (int i = 0; i < remove.getChildCount(); i++) {
            al.add(remove.getChild(i));
        }
        for (View c : al) {
            removeAllChildren(c);

            if (c.getResource() != null &&
                    c.getResource().getClass().getName().contains("Text")) {
                c.getResource().remove();
            }
            c.clearResource();
            if (c.hasFocus()) {
                setFocus(null);
            }
            c.remove();
        }
    }

    /**
     * Joins four parts: the font scale, mobile mode with its type suffix, a tables-off note, and
     * the active media style, checked as TV, then screen, then handheld. Parts that do not apply
     * are empty strings.
     */
    private void setModeHints() {
        WebBrowserApp app = (WebBrowserApp) getBApp();

        String s1 = MessageFormat.format(Messages.getString("WebScreen.MODE_HINT_SIZE"), app.getFontScaleKey());
        String s2 = app.isAppearingMobile() ? Messages.getString("WebScreen.MODE_HINT_MOBILE" + (app.getMobileType() != null ? app.getMobileType() : "")) : "";
        String s3 = app.isLayingOutTables() ? "" : Messages.getString("WebScreen.MODE_HINT_TABLESOFF");
        String s4 = app.isMediaStyleActive(WebBrowserApp.MEDIA.TV) ? Messages.getString("WebScreen.MODE_HINT_STYLE_TV") :
                app.isMediaStyleActive(WebBrowserApp.MEDIA.SCREEN) ? Messages.getString("WebScreen.MODE_HINT_STYLE_SCREEN") :
                        app.isMediaStyleActive(WebBrowserApp.MEDIA.HANDHELD) ? Messages.getString("WebScreen.MODE_HINT_STYLE_HANDHELD") : "";

        String modeHintText = s1 + s2 + s3 + s4;
        if (modeHint.getResource() != null) {
            modeHint.getResource().remove();
        }

        modeHint.setResource(modeHint.createText("system-7-bolditalic.font", Color.green.darker(), modeHintText), 289);
    }

    /**
     * Runs under the application lock. Arrow names go to the focus manager first, and with no
     * target in that direction they fall through to scrolling. Other actions go to the superclass
     * first, then to link, button, text, check and select handling. Returns true when the action
     * was consumed.
     */
    public boolean handleAction(BView src, Object key) {
        synchronized (lock) {
            int lookForDir = Arrays.asList(ARROW_NAMES).indexOf(key);
            if (lookForDir >= 0) {
                BView nextView;
                //special handling for directions...
                lookForDir += 2;
                // The position in ARROW_NAMES, offset by two, is the direction code passed to the
                // focus manager.
                nextView = focusMgr.followArrow(src, lookForDir);
                if (nextView != null) {
                    setFocus(nextView);
                    return true;
                }
            } else if (super.handleAction(src, key)) {
                return true;
            }

            WebBrowserApp app = (WebBrowserApp) getBApp();
            // Unhandled arrows scroll: up and down by 30 pixels, left and right by 100.
            if (key.equals("up")) {
                scrollUp(30);
            } else if (key.equals("down")) {
                scrollDown(30, false);
            } else if (key.equals("right")) {
                // scrollRight has no right-hand limit and always reports success.
                if (scrollRight(100)) {
                    getBApp().play("pagedown.snd");
                    return true;
                } else {
                    getBApp().play("bonk.snd");
                    return false;
                }
            } else if (key.equals("left")) {
                // At the left edge, left acts as back when that setting is on, but never for an
                // auto-repeated key.
                if (scrollLeft(100)) {
                    getBApp().play("pagedown.snd");
                    return true;
                } else if (!isRepeating && app.isLeftSameAsBack()) {
                    back();
                    return true;
                } else {
                    getBApp().play("bonk.snd");
                    return false;
                }
            } else if (key.equals("LINK")) {
                // Following any link cancels a pending timed refresh.
                refreshCallback = null;
                if (src instanceof BLinkView) {
                    // Pseudo-links of the form "BUTTON:buttonName\nformSpec[\nvalue]" submit their form with
                    // just that name and value. When no value follows the name, nothing is added
                    // for the button.
                    if (((BLinkView) src).getLink().startsWith("BUTTON:")) {
                        // For example "BUTTON:go\nSPEC\nyes" yields the button name "go", the form
                        // spec "SPEC" and the value "yes". Without a second newline the spec runs
                        // to the end of the string and the value is null.
                        String s = ((BLinkView) src).getLink();
                        int idx = s.indexOf("\n");
                        if (idx > 0) {
                            try {
                                getBApp().play("select.snd");
                                int idx2 = s.indexOf("\n", idx + 1);
                                if (idx2 < 0) {
                                    idx2 = s.length();
                                }
                                final String formSpec = s.substring(idx + 1, idx2);
                                final String buttonName = s.substring("BUTTON:".length(), idx);
                                String value = null;
                                if (idx2 < s.length()) {
                                    value = s.substring(idx2 + 1);
                                }
                                final String value1 = value;
                                // The anonymous field stands in for the pressed button: it carries
                                // the form spec and the name, and adds name=value only when a
                                // value was given.
                                submitForm(new HTMLFormField(formSpec, buttonName, "submit", null, false, false, -1) {
                                    public List<? extends String[]> getSubmissions() {
                                        if (value1 == null) return null;
                                        ArrayList<String[]> ret = new ArrayList<String[]>();
                                        ret.add(new String[]{name, value1});
                                        return ret;
                                    }
                                });
                            } catch (Exception e) {
                                debugOut("failure for " + ((BLinkView) src).getLink() + "\n" + e);
                                getBApp().play("bonk.snd");
                            }
                        } else {
                            getBApp().play("bonk.snd");
                        }
                        return true;
                    } else {
                        // The please-wait indicator is flushed to the receiver before the blocking
                        // page fetch.
                        app.showPleaseWait();
                        getBApp().flush(); // push UI
                        loadNewScreen(((BLinkView) src).getLink());
                        return true;
                    }
                }
            } else if (src instanceof FormButton || src instanceof FormImage) {
                // Image and plain buttons carry their form field as the action key. Pressing one
                // also cancels a pending refresh.
                refreshCallback = null;
                debugOut("Button with action: " + key);
                if (key instanceof HTMLFormField) {
                    try {
                        getBApp().play("select.snd");
                        submitForm((HTMLFormField) key);
                    } catch (Exception e) {
                        debugOut("failure for image submit\n" + e);
                        getBApp().play("bonk.snd");
                    }
                    return true;
                }
            } else if (src instanceof FormInput) {
                // Opens the on-screen keyboard preloaded with the field's current text; the result
                // comes back through handleReturnArg as "text_set" or "text_cancel". The keyboard
                // layout follows the input type, and completions are off for numeric, date, time
                // and similar types.
                String s = "";
                if (key instanceof HTMLFormInput) {
                    s = ((HTMLFormInput) key).getAttribute("value");
                } else if (key instanceof HTMLFormTextarea) {
                    s = ((HTMLFormTextarea) key).contents;
                }
                if (key instanceof HTMLFormField) {
                    // Remembered so handleReturnArg knows which model field and which view to
                    // update.
                    textDestination = (HTMLFormField) key;
                    textHolder = (FormInput) src;
                    TyPo.Keyboard keyType = TyPo.Keyboard.DEFAULT;
                    String type = ((HTMLFormField) key).type;
                    if (type != null) {
                        if (type.equals("url")) {
                            keyType = TyPo.Keyboard.URL;
                        } else if (type.equals("email")) {
                            keyType = TyPo.Keyboard.EMAIL;
                        } else if (type.equals("password")) {
                            keyType = TyPo.Keyboard.PASSWORD;
                        }
                    }
                    typo = getTypo(src, keyType, type, ((HTMLFormField) key).name);
                    typo.setUseCompletions(true);
                    if (type != null && Arrays.asList(new String[]{"numeric",
                            "number", "date", "time", "datetime", "datetime-local",
                            "month", "week", "range", "color", "tel"}).contains(type)) {
                        typo.setUseCompletions(false);
                    }
                    typo.setActions("text_set", "text_cancel");
                    typo.setValue(s);
                    return true;
                }
            } else if (src instanceof FormCheck) {
                debugOut("Check with action: " + key);
                if (key instanceof HTMLFormInput) {
                    HTMLFormInput hfi = (HTMLFormInput) key;
                    // A checkbox toggles. A radio button always becomes checked, and other radios
                    // with the same name in the same form are cleared.
                    boolean alreadyChecked = hfi.getAttribute("checked") != null;
                    boolean newChecked = false;
                    if (hfi.type.equals("checkbox")) {
                        newChecked = !alreadyChecked;
                    } else {
                        newChecked = true;
                    }
                    if (newChecked) {
                        getBApp().play("select.snd");
                        hfi.putAttribute("checked", String.valueOf(newChecked));
                    } else {
                        getBApp().play("deselect.snd");
                        hfi.removeAttribute("checked");
                    }
                    // This runs before updateCheck below. The view sweep also clears this radio's
                    // own view, because it matches on name and form, and updateCheck then redraws
                    // it checked.
                    if (hfi.type.equals("radio")) {
                        uncheckOtherRadios(hfi);
                    }
                    FormCheck fc = (FormCheck) src;
                    fc.updateCheck(hfi.type, newChecked, hfi.color, app.getFontString(hfi, getTextScalePercent()));
                    return true;
                }
            } else if (src instanceof FormSelect) {
                debugOut("Select with action: " + key);
                if (key instanceof HTMLFormSelect) {
                    HTMLFormSelect hfs = (HTMLFormSelect) key;

                    FormSelect fs = (FormSelect) src;
                    // The view keeps the current selection; a copy goes into the model, so later
                    // changes to the view's list do not alter the model.
                    hfs.selectedIndices = (ArrayList) fs.selectedIndices.clone();
                    fs.updateSelect(hfs.valuesDisplays, hfs.selectedIndices, hfs.color, app.getFontString(hfs, getTextScalePercent()));
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Shifts the page left with animation by changing its translation, then redraws the focus
     * frame at its new position.
     */
    private boolean scrollRight(int moveLeft) {
        int currentTransX = pageArea.getTranslationX();
        pageArea.setTranslation(currentTransX - moveLeft, 0, scrollAnim);
        if (getFocus() != null) {
            getFocus().getHighlights().refresh(scrollAnim);
            setFocus(getFocus());
        }
        return true;
    }

    /**
     * Never scrolls past translation 0. For example, -150 moved by 100 becomes -50 and then 0,
     * after which false is returned.
     */
    private boolean scrollLeft(int moveLeft) {
        int currentTransX = pageArea.getTranslationX();
        if (currentTransX < 0) {
            pageArea.setTranslation(Math.min(0, currentTransX + moveLeft), 0, scrollAnim);
            if (getFocus() != null) {
                getFocus().getHighlights().refresh(scrollAnim);
                setFocus(getFocus());
            }
            return true;
        }
        return false;
    }

    public void notifyStreamChanged() {
        WebBrowserApp app = (WebBrowserApp) getBApp();

        app.hints.showActiveMediaHint(app.isStreamActive());
    }

    /**
     * Pushes the page menu, passing the app's custom stream source URL.
     */
    private void showWebPageMenu() {
        WebBrowserApp app = (WebBrowserApp) getBApp();
        media = app.getStreamSourceCustomURL();
        WebMenuScreen menu = new WebMenuScreen(this, media);
        getBApp().push(menu, 0);
    }

    /**
     * Handles results from pushed screens. "menu_requires_reload" rebuilds this page and other
     * "menu_" results do nothing. The text results either write the keyboard input back or discard
     * it; both close the keyboard, restore focus to the input and clear the pending targets.
     */
    private void handleReturnArg(Object arg) {
        WebBrowserApp app = (WebBrowserApp) getBApp();
        if (arg == null) return;
        String text = arg.toString();
        if (text.startsWith("menu_")) {
            if (text.equals("menu_requires_reload")) {
                replaceWebScreen(new URL[]{urlBase, referer});
            }
        } else if (text.equals("text_set")) {
            // Local copies are taken because the fields are cleared before the model and the view
            // are updated.
            HTMLFormField td = textDestination;
            FormInput th = textHolder;
            String v = typo.getValue();
            app.closeTyPo();
            setFocusDefault(pageArea);
            textHolder.setFocus();
            setFocus(th);
            textDestination = null;
            textHolder = null;
            if (td instanceof HTMLFormTextarea) {
                ((HTMLFormTextarea) td).contents = v;
                th.updateTextarea(v, td.color, app.getFontString(td, getTextScalePercent()));
            } else if (td instanceof HTMLFormInput) {
                ((HTMLFormInput) td).putAttribute("value", v);
                th.updateText(td.type, v, td.color, app.getFontString(td, getTextScalePercent()));
            }
        } else if (text.equals("text_cancel")) {
            app.closeTyPo();
            setFocusDefault(pageArea);
            textHolder.setFocus();
            setFocus(textHolder);
            textDestination = null;
            textHolder = null;
        }
    }

    /**
     * Bookmarks the focused link in the latest folder, titled with its visible text. Any failure,
     * including focus on something that is not a link, plays the error sound.
     */
    void bookmarkFocusedLink() {
        try {
            URL linkURL = getFocusedLinkURL(urlBase);
            if (linkURL != null) {
                String lString = getFocusedLinkText();

                if (lString != null) {
                    WebBrowserApp app = (WebBrowserApp) getBApp();
                    if (app.getBookmarks().saveBookmark(linkURL, lString, app.getLatestFolder(), null)) {
                        ((WebBrowserApp) getBApp()).logBookmark("thumztaklinkadd", linkURL.toString(), null, null, lString);
                        getBApp().play("thumbsup.snd");
                        updateBookmarkNote();
                        return;
                    }
                }
            }
        } catch (MalformedURLException e) {
        }
        getBApp().play("bonk.snd");

    }

    /**
     * Resolves the focused link against url. Button pseudo-links and focus on anything that is not
     * a link give null.
     */
    URL getFocusedLinkURL(URL url) throws MalformedURLException {
        URL toURL = null;
        BView d = getFocus();
        if (d instanceof BLinkView) {
            String linkURL = ((BLinkView) d).getLink();
            if (!linkURL.startsWith("BUTTON:")) {
                return URLConnectionHandler.getURL(url, linkURL);
            }
        }
        return toURL;
    }

    /**
     * The title comes from the string form of the link's parent resource. When it contains "txt="
     * and ends with "]", the text between them is used, so "...txt=Home]" gives "Home". Blank text
     * or any other form falls back to the link URL.
     */
    String getFocusedLinkText() {
        String lString = null;
        BView d = getFocus();
        if (d instanceof BLinkView) {
            String linkURL = ((BLinkView) d).getLink();
            if (!linkURL.startsWith("BUTTON:")) {
                lString = String.valueOf(d.getParent().getResource());
                // there may be a better way
                String textParam = "txt=";
                int pos = lString.indexOf(textParam);
                if (pos >= 0 && lString.endsWith("]")) {
                    lString = lString.substring(pos + textParam.length(), lString.length() - 1);
                    if (lString.trim().length() == 0) {
                        lString = linkURL;
                    }
                } else {
                    lString = linkURL;
                }
            }
        }
        return lString;
    }

    /**
     * Clears other radios of the same name and form in two places: in the parsed rows, so a
     * submission sends one value, and in the rendered views, so the screen matches.
     */
    private void uncheckOtherRadios(HTMLFormInput fieldUs) {
        if (fieldUs == null) {
            return;
        }
        Object thisSpec = fieldUs.getFormActionSpec();

        uncheckRadiosInRows(pageRows, fieldUs, thisSpec);
        uncheckRadioViews(pageArea, fieldUs, thisSpec);
    }

    /**
     * Same form means both specs are null or both are equal. Walks the rendered rows and the row
     * containers nested inside them.
     */
    private void uncheckRadioViews(View parent, HTMLFormInput fieldUs, Object thisSpec) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChild(i);
            if (view instanceof BRowView) {
                BRowView row = (BRowView) view;
                for (int j = 0; j < row.getChildCount(); j++) {
                    View obj = row.getChild(j);
                    if (obj instanceof FormCheck) {
                        FormCheck other = (FormCheck) obj;
                        if (!(fieldUs.name.equals(other.getName()) &&
                                (thisSpec == null && other.getForm() == null ||
                                        thisSpec != null && thisSpec.equals(other.getForm())))) {
                            continue;
                        }
                        other.updateCheck(fieldUs.type, false, fieldUs.color, ((WebBrowserApp) getBApp()).getFontString(fieldUs, getTextScalePercent()));
                    } else if (obj instanceof BRowViewParent) {
                        uncheckRadioViews(obj, fieldUs, thisSpec);
                    }
                }
            }
        }
    }

    /**
     * Model walk: the clicked input itself is skipped and table cells are searched recursively.
     * Each row list is locked while it is iterated.
     */
    private void uncheckRadiosInRows(List<HTMLRow> rows, HTMLFormInput fieldUs, Object thisSpec) {
        synchronized (rows) {
            for (Iterator<HTMLRow> iter1 = rows.iterator(); iter1.hasNext(); ) {
                HTMLRow row = iter1.next();
                List<HTMLChunk> chunks = row.getHTMLChunks();
                for (Iterator<HTMLChunk> iter2 = chunks.iterator(); iter2.hasNext(); ) {
                    HTMLChunk obj = iter2.next();
                    if (obj instanceof HTMLFormInput) {
                        HTMLFormInput other = (HTMLFormInput) obj;
                        if (fieldUs == other) continue;
                        if (!(thisSpec == null && other.getFormActionSpec() == null ||
                                thisSpec != null && thisSpec.equals(other.getFormActionSpec()))) {
                            continue;
                        }
                        if (other.type.equals("radio") && other.name.equals(fieldUs.name)) {
                            other.removeAttribute("checked");
                        }
                    } else if (obj instanceof HTMLTableCell) {
                        uncheckRadiosInRows(((HTMLTableCell) obj).rows, fieldUs, thisSpec);
                    }
                }
            }
        }
    }

    /**
     * The heading names the field type, "text" by default, and the quoted field name, or no name
     * when the field has none.
     */
    private TyPo getTypo(BView parent, TyPo.Keyboard keyType, String type, String name) {
        if (type == null) {
            type = "text";
        }
        if (name == null) {
            name = "";
        } else {
            name = "'" + name + "'";
        }
        WebBrowserApp app = (WebBrowserApp) getBApp();
        TyPo tp = app.showTyPo(MessageFormat.format(Messages.getString("WebScreen.Text_Entry_Heading"), type, name));
        tp.setKeyboard(keyType);
        return tp;
    }


    /**
     * Builds the submission from every field of the same form, sends it as POST or GET, and loads
     * the result as a new screen. Forms without a usable action are ignored.
     */
    private void submitForm(HTMLFormField ff) {
        if (ff != null &&
                ff.getFormActionSpec() != null &&
                !ff.getFormActionSpec().toString().trim().equals("null:null") &&
                !ff.getFormActionSpec().toString().trim().equals("null")) {
            if (!(ff.getFormActionSpec() instanceof String)) {
                System.err.println("Unexpected form action object type " + ff.getFormActionSpec());
                return;
            }
            String action = (String) ff.getFormActionSpec();
            String send = action;
            String method = "GET"; // one of GET, POST, DELETE, HEAD, PUT, OPTIONS, CONNECT, LINK
            // A method prefix is recognised only when a second colon follows the first. "POST:"
            // followed by an absolute URL gives POST, while a plain absolute URL with only its
            // scheme colon keeps GET and is sent whole. Any text up to an '&' in the prefix is
            // dropped.
            int cp = send.indexOf(":");
            if (cp >= 0 && send.indexOf(":", cp + 1) > 0) {
                method = send.substring(0, cp).toUpperCase();
                method = method.substring(method.indexOf("&") + 1);
                send = send.substring(cp + 1);
            } else if (send.endsWith(":null")) {
                return;
            }
            if (method.equals("null")) {
                method = "GET";
            }
            if (send.equals("null")) {
                return;
            }

            // Fields are gathered from the page. The triggering field's own submissions are added
            // only when it is not part of the page, as with the synthetic button field.
            ArrayList<String[]> submission = new ArrayList<String[]>();
            addFormFieldsFromRows(pageRows, ff, action, submission);
            if (!rowsContainField(pageRows, ff)) {
                List<? extends String[]> f = ff.getSubmissions();
                if (f != null) {
                    submission.addAll(f);
                }
            }

            // Pairs without a name are dropped.
            for (Iterator<String[]> iter = submission.iterator(); iter.hasNext(); ) {
                String[] s = iter.next();
                if (s[0] == null) {
                    iter.remove();
                } else {
                    if (s[0] == null) {
                        s[0] = "";
                    }
                }
            }
            WebBrowserApp app = (WebBrowserApp) getBApp();
            app.showPleaseWait();

            if (method.equals("POST")) {
                loadNewScreen(app.connect.doPost(send, "UTF-8", submission, urlBase));
            } else {
                loadNewScreen(app.connect.doGet(send, "UTF-8", submission, urlBase));
            }
        }
    }

    /**
     * Looks for the field by identity, descending into table cells.
     */
    private boolean rowsContainField(List<HTMLRow> rows, HTMLFormField ff) {
        synchronized (rows) {
            for (HTMLRow row : rows) {
                for (HTMLChunk obj : row.getHTMLChunks()) {
                    if (obj == ff || (obj instanceof HTMLTableCell && rowsContainField(((HTMLTableCell) obj).rows, ff))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The triggering input sends its name with its current value attribute. Every other field
     * whose action spec equals action contributes its own submissions, and table cells are
     * searched recursively.
     */
    private void addFormFieldsFromRows(List<HTMLRow> rows, HTMLFormField ff, String action, ArrayList<String[]> submission) {
        synchronized (rows) {
            for (Iterator<HTMLRow> iter1 = rows.iterator(); iter1.hasNext(); ) {
                HTMLRow row = iter1.next();
                List<HTMLChunk> chunks = row.getHTMLChunks();
                for (Iterator<HTMLChunk> iter2 = chunks.iterator(); iter2.hasNext(); ) {
                    HTMLChunk obj = iter2.next();
                    if (obj instanceof HTMLFormField) {
                        HTMLFormField field = (HTMLFormField) obj;
                        if (field == ff && field instanceof HTMLFormInput) {
                            if (field.name != null) {
                                // hack for image and possibly others since value has been set here
                                String value = ((HTMLFormInput) field).getAttribute("value");
                                submission.add(new String[]{field.name, value});
                            }
                        } else if (action.equals(field.getFormActionSpec())) {
                            List<? extends String[]> f = field.getSubmissions();
                            if (f != null) {
                                submission.addAll(f);
                            }
                        }
                    } else if (obj instanceof HTMLTableCell) {
                        addFormFieldsFromRows(((HTMLTableCell) obj).rows, ff, action, submission);
                    }
                }
            }
        }
    }

    /**
     * Builds and prepares the next screen before it is put on the stack, and pushes it only if
     * prepare succeeds, passing the URL, referer and connection as the argument. A null connection
     * plays the error sound.
     */
    private void loadNewScreen(URLConnection connection) {
        WebBrowserApp app = ((WebBrowserApp) getBApp());
        if (connection == null) {
            app.hidePleaseWait();
            app.play("bonk.snd");
            return;
        }
        URL dURL = connection.getURL();
        WebScreen ws = newWebScreen(getBApp());
        // prepare reuses only a jsoup response, so with this connection the page is fetched again
        // from dURL.
        if (!ws.prepare(dURL, urlBase, connection)) {
            app.hidePleaseWait();
            ws.remove();
            return;
        }
        getBApp().push(ws, 1, new Object[]{dURL, urlBase, connection});
    }

    /**
     * Same flow for a jsoup response, which prepare reuses instead of fetching again.
     */
    private void loadNewScreen(Connection.Response connection) {
        WebBrowserApp app = ((WebBrowserApp) getBApp());
        if (connection == null) {
            app.hidePleaseWait();
            app.play("bonk.snd");
            return;
        }
        URL dURL = connection.url();
        WebScreen ws = newWebScreen(getBApp());
        if (!ws.prepare(dURL, urlBase, connection)) {
            app.hidePleaseWait();
            ws.remove();
            return;
        }
        getBApp().push(ws, 1, new Object[]{dURL, urlBase, connection});
    }

    /**
     * A link that matches the current base except for its fragment, such as the current page with
     * "#top" appended, reuses the parsed page in a new screen. hme URLs launch another application
     * instead. A null or invalid URL plays the error sound.
     */
    private void loadNewScreen(String theURL) {
        WebBrowserApp app = ((WebBrowserApp) getBApp());
        URL dURL;
        if (theURL == null) {
            app.hidePleaseWait();
            app.play("bonk.snd");
            return;
        }

        try {
            dURL = new URL(theURL);
        } catch (MalformedURLException e) {
            app.hidePleaseWait();
            app.play("bonk.snd");
            e.printStackTrace();
            return;
        }

        boolean internal = false;
        if (dURL.getRef() != null) {
            try {
                URL subFragmentURL = new URL(urlBase, "#" + dURL.getRef());
                if (subFragmentURL.equals(dURL)) {
                    internal = true;
                }
            } catch (MalformedURLException mee) {
            }
        }
        if (dURL.getProtocol().toLowerCase().startsWith("hme")) {
            app.loadApp(dURL);

        } else if (internal) {
            WebScreen ws = newWebScreen(getBApp());
            if (!ws.prepare(this, dURL)) {
                app.hidePleaseWait();
                app.play("bonk.snd");
                ws.remove();
                return;
            }

            getBApp().push(ws, 1, new URL[]{dURL, urlBase});
        } else {

            WebScreen ws = newWebScreen(getBApp());
            if (!ws.prepare(dURL, urlBase)) {
                app.hidePleaseWait();
                ws.remove();
                return;
            }

            getBApp().push(ws, 1, new URL[]{dURL, urlBase});
        }
    }

    private boolean prepare(URL url, URL referer, Connection.Response connection) {
        return prepare(new Object[]{url, referer, connection});
    }

    private boolean prepare(URL url, URL referer) {
        return prepare(new URL[]{url, referer});
    }

    private boolean prepare(URL url, URL referer, URLConnection connection) {
        return prepare(new Object[]{url, referer, connection});
    }

    /**
     * Fragment-only navigation: shares the parsed page and rows with someScreen, so nothing is
     * fetched and scrollDown jumps to the anchor on entry.
     */
    private boolean prepare(WebScreen someScreen, URL url) {
        setUpPageArea();
        html = someScreen.html;
        this.urlBase = url;
        this.referer = someScreen.urlBase;
        pageRows = someScreen.pageRows;
        requestURL = this.urlBase;
        ((WebBrowserApp) getBApp()).setLoadingStatus(WebBrowserApp.STATUS.COMPLETE);
        return true;
    }

    /**
     * Complete all possible processing before entering so we can back out
     * before the screen might popup
     */
    boolean prepare(Object url) {
        // Must run first, because setStatus below writes into the views it creates.
        setUpPageArea();
        setStatus(Messages.getString("WebScreen.status_loading"));
        Connection.Response connection = null;
        try {
            // Sets urlBase and referer from the argument and may return a response to reuse.
            connection = setupConnectionInformation(url, connection);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            getBApp().play("bonk.snd");
            return false;
        }
        WebBrowserApp app = (WebBrowserApp) getBApp();
        app.setLoadingStatus(WebBrowserApp.STATUS.CONNECTING);

        // Each pass fetches and parses one URL. A pass repeats when an immediate refresh names a
        // different URL, with referer set to the URL being left.
        boolean repeat = true;
        boolean foundPageLinks = false;
        while (repeat) {
            repeat = false;
            // reset
            html = new HTMLBreakdown((WebBrowserApp) getBApp());
            // A video handler can claim the URL; if it also reports that no page goes with the
            // video, the screen is not shown.
            foundPageLinks = launchVideoForPage(urlBase, referer, foundPageLinks);
            if (foundPageLinks && noPageForVideo(urlBase)) {
                return false; // only showing video
            }

            Document html1 = null;
            if (connection == null) {
                try {
                    try {
                        // cache the connection for the enter (decide if text first)
                        connection = app.connect.getResponse(urlBase, referer);
                    } catch (UnsupportedMimeTypeException m) {
                        // XML types under application/: those naming html are fetched again with
                        // the type check ignored, and the rest are converted to HTML from the raw
                        // text. Conversion failures and every other unsupported type go to media
                        // handling.
                        if (m.getMimeType() != null && m.getMimeType().startsWith("application/") && m.getMimeType().indexOf("+xml") > 0) {
                            if (m.getMimeType().indexOf("html") > 0) {
                                // get this document as html
                                connection = app.connect.getResponse(urlBase, referer, true); // ignore type
                            } else {
                                debugOut(m.getMimeType() + " handling manually");
                                String xmlDoc = ((WebBrowserApp) getBApp()).connect.getRawText(urlBase, referer);
                                try {
                                    html1 = html.convertXMLToHTML(urlBase, xmlDoc);
                                    // getRows will happen below using html1
                                } catch (IOException a) {
                                    return launchSpecialMimeType(m);
                                }

                            }
                        } else {
                            return launchSpecialMimeType(m);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    getBApp().play("bonk.snd");
                    return false;
                }
            }
            if (connection != null && connection.url() != null) {
                // so far so good and now go to the actual domain in case of redirects
                urlBase = connection.url();
                foundPageLinks = launchVideoForPage(urlBase, referer, foundPageLinks);
                if (foundPageLinks && noPageForVideo(urlBase)) {
                    return false; // we have a handle on video, and no page to display
                }
            }

            if (connection != null && (connection.contentType() == null || (connection.contentType().toLowerCase().indexOf("text") < 0
                    && connection.contentType().toLowerCase().indexOf("html") < 0)) && html1 != null) {
                return launchSpecialContentType(connection);
            }

            if (connection != null) {
                // HTTP Refresh header. With earlyLoad set only a zero delay acts here, and a
                // target equal to urlBase is ignored to prevent a loop.
                String content = connection.header("Refresh");
                if (content != null) {
                    URL rURL = scheduleRefresh(content, true); // only load first refresh early
                    if (rURL != null) {
                        debugOut("refresh(replace) " + urlBase + " immediately with " + rURL);
                        if (rURL.equals(urlBase)) {
                            // avoid loop...
                            debugOut("immediate refresh skipped since urls are the same");
                        } else {
                            // do again with new URL
                            referer = urlBase;
                            urlBase = rURL;
                            connection = null;
                            repeat = true;
                            app.setLoadingStatus(WebBrowserApp.STATUS.REDIRECTING);
                            continue;
                        }
                    }
                }
            }

            try {

                // Parsing holds the screen lock so rendering and font queueing never see a
                // half-built row list.
                synchronized (this) {
                    app.setLoadingStatus(WebBrowserApp.STATUS.PARSING);

                    if (html1 != null) {
                        pageRows = html.getRows(urlBase, html1, null);
                    } else {
                        pageRows = html.getRows(urlBase, connection);
                    }
                    requestURL = urlBase;
                    if (html.baseURL != null) {
                        urlBase = html.baseURL;
                    }

                }
            } catch (IOException e) {
                debugOut("it blew up (html.getRows) " + e);
                getBApp().play("bonk.snd");
                return false;
            }

            repeat = false;
            // Refresh declared by the page itself: a positive delay schedules the timer here, and
            // a zero delay to a different URL repeats the loop.
            if (html.refresh != null) {
                URL rURL = scheduleRefresh(html.refresh, false); // possible repeat
                if (rURL != null) {
                    debugOut("refresh(replace) " + urlBase + " immediately with " + rURL);
                    if (rURL.equals(urlBase)) {
                        // avoid loop...
                        debugOut("immediate refresh skipped since urls are the same");
                    } else {
                        // do again with new URL
                        referer = urlBase;
                        urlBase = rURL;
                        connection = null;
                        repeat = true;
                        app.setLoadingStatus(WebBrowserApp.STATUS.REDIRECTING);
                    }
                }
            }
        }

        app.setLoadingStatus(WebBrowserApp.STATUS.COMPLETE);
        return true;
    }

    /**
     * The first handler that accepts url decides; when no handler accepts it, the page is shown.
     */
    private boolean noPageForVideo(URL url) {
        WebBrowserApp app = ((WebBrowserApp) getBApp());
        List<VideoSourceHandler> handlers = app.getVideoSourceHandlers();
        for (Iterator<VideoSourceHandler> iter = handlers.iterator(); iter.hasNext(); ) {
            VideoSourceHandler vbh = iter.next();
            if (vbh.canHandle(url)) {
                return !vbh.launchHasPage(urlBase);
            }
        }
        return false;
    }

    private boolean launchSpecialContentType(Connection.Response connection) {
        // show page special way (check mime type) for audio/img/other

        ((WebBrowserApp) getBApp()).setLoadingStatus(WebBrowserApp.STATUS.CONNECTING_STREAM);
        if (!handleMediaContent(connection)) {
            return false;
        }
        return true;
    }

    /**
     * The exception's URL is resolved against urlBase. The referer is the earlier referer when the
     * media URL is the page URL itself, and the page URL otherwise.
     */
    private boolean launchSpecialMimeType(UnsupportedMimeTypeException sc) {
        // show page special way (check mime type) for video/audio/img/other
        WebBrowserApp app = ((WebBrowserApp) getBApp());
        URL mediaURL = URLConnectionHandler.getURL(urlBase, sc.getUrl());
        if (mediaURL == null) {
            mediaURL = urlBase;
        }
        app.setLoadingStatus(WebBrowserApp.STATUS.CONNECTING_STREAM);
        if (!handleMediaContent(sc.getMimeType(), mediaURL, mediaURL.equals(urlBase) ? referer : urlBase)) {
            return false;
        }
        return true;
    }

    /**
     * Each handler that accepts url is asked to launch it. The first success ends the search and
     * marks this screen as a normal page rather than media.
     */
    private boolean launchVideoForPage(URL url, URL ref, boolean foundPageLinks) {
        WebBrowserApp app = ((WebBrowserApp) getBApp());
        List<VideoSourceHandler> handlers = app.getVideoSourceHandlers();
        for (Iterator<VideoSourceHandler> iter = handlers.iterator(); iter.hasNext(); ) {
            VideoSourceHandler vbh = iter.next();
            if (vbh.canHandle(url)) {
                app.setLoadingStatus(WebBrowserApp.STATUS.CONNECTING_STREAM);
                if (vbh.launchVideo(url, ref, false)) {
                    foundPageLinks = true;
                    isMediaContent = false;
                    break;
                }
            }
        }
        return foundPageLinks;
    }

    /**
     * The argument can be a URL, a URL array holding the URL and referer, or an Object array that
     * may carry a jsoup response third; anything else loads a fixed default address. URL[] is
     * tested before Object[] because every URL[] is also an Object[].
     */
    private Connection.Response setupConnectionInformation(Object url, Connection.Response connection) throws MalformedURLException {
        if (url != null && url instanceof URL) {
            urlBase = (URL) url;
            referer = null;
        } else if (url != null && url instanceof URL[]) {
            URL[] from = (URL[]) url;
            if (from.length > 0) {
                urlBase = from[0];
            }
            if (from.length > 1) {
                referer = from[1];
            }
        } else if (url != null && url instanceof Object[]) {
            Object[] from = (Object[]) url;
            if (from.length > 0) {
                urlBase = (URL) from[0];
            }
            if (from.length > 1) {
                referer = (URL) from[1];
            }
            if (from.length > 2 && from[2] instanceof Connection.Response) {
                connection = (Connection.Response) from[2];
            }
        } else {
            urlBase = new URL("http://news.google.com");
            referer = null;
        }
        return connection;
    }

    /**
     * Handles remote keys after the superclass declines them. Arrow keys become actions on the
     * focused view, which handleAction routes, and with no focus they scroll. Returns false for
     * keys not handled here.
     */
    public boolean handleKeyPress(int code, long rawcode) {
        if (super.handleKeyPress(code, rawcode)) {
            return true;
        }
        WebBrowserApp app = (WebBrowserApp) getBApp();
        switch (code) {
            case KEY_SELECT:
            case KEY_FORWARD:
                // KEY_FORWARD advances audio while an audio stream plays. Otherwise both codes activate
                // the focused view as a link.
                if ((code == KEY_FORWARD) && app.isStreamTypeAudio()) {
                    app.advanceAudio();
                } else if (getFocus() != null) {
                    getBApp().play("select.snd");
                    BEvent.Action action = new BEvent.Action(getFocus(), "LINK");
                    postEvent(action);
                } else return false;
                break;

            case KEY_LEFT:
                if (getFocus() != null) {
                    BEvent.Action action = new BEvent.Action(getFocus(), "left");
                    postEvent(action);
                } else {
                    if (scrollLeft(100)) {
                        getBApp().play("pagedown.snd");
                    } else if (!isRepeating && app.isLeftSameAsBack()) {
                        back();
                    } else {
                        getBApp().play("bonk.snd");
                        return false;
                    }
                }
                break;
            case KEY_RIGHT:
                if (getFocus() != null) {
                    BEvent.Action action = new BEvent.Action(getFocus(), "right");
                    postEvent(action);
                } else {
                    if (scrollRight(100)) {
                        getBApp().play("pagedown.snd");
                    } else {
                        getBApp().play("bonk.snd");
                        return false;
                    }
                }
                break;
            case KEY_UP:
                if (getFocus() != null) {
                    BEvent.Action action = new BEvent.Action(getFocus(), "up");
                    postEvent(action);
                } else {
                    scrollUp(30);
                }
                break;
            case KEY_DOWN:
                if (getFocus() != null) {
                    BEvent.Action action = new BEvent.Action(getFocus(), "down");
                    postEvent(action);
                } else {
                    scrollDown(30, false);
                }
                break;
            // Channel keys move focus to the top or bottom first, then page by three quarters of
            // the height.
            case KEY_CHANNELUP:
                focusToTop();
                prevPage();
                break;
            case KEY_CHANNELDOWN:
                focusToBottom();
                nextPage(false);
                break;
            // Jumps to the end when the last row is not visible, otherwise to the start.
            case KEY_ADVANCE:
                if (lastRowShowing() == null) {
                    getBApp().play("speedup3.snd");
                    scrollToBottom();
                } else if (firstRowShowing() == null) {
                    getBApp().play("speedup3.snd");
                    scrollToTop();
                }
                break;
            case KEY_REVERSE:
            case V49IHmeProtocol.KEY_OPT_ACTION_B:
                back();
                break;
            case KEY_REPLAY:
                reloadPage();
                break;
            // Zooms picture-in-picture video when it is showing, otherwise toggles mobile mode and
            // reloads the page.
            case KEY_WINDOW:
                if (app.isStreamDisplayPIP()) {
                    app.zoomPIP();
                } else {
                    toggleMobileReporting();
                }
                break;
            case KEY_INFO:
                showWebPageMenu();
                break;
            // The folder from Bookmarks.getFolder is a prefix of the title; the log receives the
            // folder and the remaining title separately.
            case KEY_THUMBSUP:
                if (app.getBookmarks().saveBookmark(urlBase, titleString, app.getLatestFolder(), html.icon)) {
                    ((WebBrowserApp) getBApp()).logBookmark("thumztakpageadd", urlBase == null ? null : urlBase.toString(), html.icon == null ? null : html.icon.toString(), Bookmarks.getFolder(titleString), (Bookmarks.getFolder(titleString) == null ? titleString : titleString.substring(Bookmarks.getFolder(titleString).length())));
                    getBApp().play("thumbsup.snd");
                    updateBookmarkNote();
                } else {
                    getBApp().play("bonk.snd");
                }
                return false;
            case KEY_THUMBSDOWN:
                if (app.getBookmarks().removeBookmark(urlBase, titleString, html.icon)) {
                    ((WebBrowserApp) getBApp()).logBookmark("thumztakpagedelete", urlBase == null ? null : urlBase.toString(), html.icon == null ? null : html.icon.toString(), Bookmarks.getFolder(titleString), (Bookmarks.getFolder(titleString) == null ? titleString : titleString.substring(Bookmarks.getFolder(titleString).length())));
                    getBApp().play("thumbsdown.snd");
                    updateBookmarkNote();
                } else {
                    getBApp().play("bonk.snd");
                }
                return false;
            case KEY_RECORD:
                bookmarkFocusedLink();
                break;
            case V49IHmeProtocol.KEY_OPT_ACTION_D:
                toggleShade();
                return false;
            // After a short sleep the transition is marked complete, any embedded stream starts,
            // and the page is drawn if the fonts are already cached.
            case SCREEN_TRANSITION_CALLBACK_KEY_CODE:
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // go ahead and continue
                }
                synchronized (this) {
                    screenTransitionComplete = true;
                    if (html.embeddedStream != null) {
                        app.playStream(html.embeddedStream, urlBase, true);
                    }
                    if (continueEnterOnScreenTransitionComplete) {
                        continueEnter();
                    }
                }
                break;
            case REFRESH_CALLBACK_KEY_CODE:
                handleRefreshCallback();
                break;
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                // The digit keys map to the numbers 0 to 9.
                handleKeyNum(code - KEY_NUM0);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * A digit with an access-key link loads that link. Otherwise 0 restores the saved font scale
     * and 1 to 9 pick a font scale, and both reload the page.
     */
    private void handleKeyNum(int nb) {
        if (html.accessNumLinks[nb] != null) {
            refreshCallback = null;
            ((WebBrowserApp) getBApp()).showPleaseWait();
            getBApp().flush(); // push UI
            loadNewScreen(html.accessNumLinks[nb]);
        } else if (nb == 0) {
            setTextToDefault();
        } else {
            setTemporaryTextKey(nb);
        }
    }

    /**
     * The event can arrive after the refresh was cancelled or rescheduled. It acts only if a
     * target remains and this screen is on top, and the target is cleared either way.
     */
    private void handleRefreshCallback() {
        // could be caused by a reschedule!
        if (refreshCallback != null) {
            if (this == getBApp().getCurrentScreen()) {
                replaceWebScreen(new URL[]{refreshCallback, urlBase});
                getBApp().flush();
            }
            refreshCallback = null;
        }
    }

    boolean isRefreshScheduled() {
        return refreshCallback != null;
    }

    /**
     * Pops to the previous screen, or closes the browser when this screen is the only one.
     */
    private void back() {
        if (getBApp().getStackDepth() > 1) {
            getBApp().play("deselect.snd");
            getBApp().pop();
        } else {

            ((WebBrowserApp) getBApp()).logAppEnd("back");
            ((WebBrowserApp) getBApp()).closeBrowser();
        }
    }

    /**
     * Reloads by replacement: the current screen is popped when another screen lies beneath it,
     * then a fresh screen prepared from newURL is pushed. On failure nothing is pushed and the
     * error sound plays.
     */
    private void replaceWebScreen(Object newURL) {
        // replace the current screen
        if (getBApp().getStackDepth() > 1) {
            getBApp().pop();
        }
        ((WebBrowserApp) getBApp()).showPleaseWait();
        WebScreen ws = newWebScreen(getBApp());
        if (ws.prepare(newURL)) {
            getBApp().push(ws, 2, newURL);
        } else {
            ((WebBrowserApp) getBApp()).hidePleaseWait();
            getBApp().play("bonk.snd");
            ws.remove();
        }
    }

    /**
     * Changes the app-wide font scale for digit nb, then reloads so the page is laid out again at
     * that size.
     */
    private void setTemporaryTextKey(int nb) {
        WebBrowserApp app = ((WebBrowserApp) getBApp());
        float fontScale = app.getFontScale(nb);
        app.setFontScale(fontScale);
        replaceWebScreen(new URL[]{urlBase, referer});
    }

    private void setTextToDefault() {
        ((WebBrowserApp) getBApp()).restoreSavedFontScale();
        replaceWebScreen(new URL[]{urlBase, referer});
    }

    /**
     * Flips how the browser presents itself, which takes effect on the reload that follows.
     */
    private void toggleMobileReporting() {
        WebBrowserApp app = ((WebBrowserApp) getBApp());
        app.setAppearingMobile(!app.isAppearingMobile());
        replaceWebScreen(new URL[]{urlBase, referer});
    }

    private void reloadPage() {
        replaceWebScreen(new URL[]{urlBase, referer});
    }

    /**
     * Yellow title bar and the saved mark when urlBase is bookmarked, grey and the unsaved mark
     * otherwise; returns whether a bookmark was found. Matching uses exact URL equality.
     */
    private boolean updateBookmarkNote() {
        WebBrowserApp app = ((WebBrowserApp) getBApp());
        if (app.isBookmarksDisabled()) {
            return false;
        }
        for (URL[] bURL : app.getBookmarks().getBookmarks().values()) {
            if (bURL != null && bURL[0] != null && bURL[0].equals(urlBase)) {
                titleArea.setResource(Color.YELLOW);
                titleBookmark.setResource(app.getTheme().getPageSaved(), 16418);
                return true;
            }
        }
        titleArea.setResource(Color.LIGHT_GRAY);
        titleBookmark.setResource(app.getTheme().getPageNotSaved(), 16418);
        return false;
    }

    /**
     * Held arrows, reverse and channel keys repeat their single-press action; isRepeating is set
     * only for that call.
     */
    public boolean handleKeyRepeat(int keyCode, long rawcode) {

        if (super.handleKeyRepeat(keyCode, rawcode)) {
            return true;
        }
        switch (keyCode) {
            case KEY_UP:
            case KEY_DOWN:
            case KEY_LEFT:
            case KEY_RIGHT:
            case KEY_REVERSE:
            case KEY_CHANNELUP:
            case KEY_CHANNELDOWN:
                try {
                    isRepeating = true;
                    return handleKeyPress(keyCode, rawcode);
                } finally {
                    isRepeating = false;
                }
            default:
                return false;
        }
    }

    /**
     * Queues every font the rows need that the app has not yet measured. With nothing missing the
     * page continues at once; otherwise metrics are requested one at a time and handleEvent drives
     * the rest.
     */
    private boolean cacheFonts(List<HTMLRow> rows) {
        queueFonts(rows);
        if (fontCacheQueue.size() > 0) {
            createNextFontInQueue();
            return false;
        } else {
            readyToContinueEnter();
            return true;
        }
    }

    /**
     * The page is drawn only after both the font cache and the screen transition have finished.
     * Whichever finishes first is recorded here or in the flag, and the other one then calls
     * continueEnter.
     */
    private void readyToContinueEnter() {
        synchronized (this) {
            if (screenTransitionComplete) {
                continueEnter();
            } else {
                continueEnterOnScreenTransitionComplete = true;
            }
        }
    }

    /**
     * The app supplies a font name for each style chunk at the current text scale. Names already
     * measured or already queued are skipped, and table cells are walked recursively.
     */
    private void queueFonts(List<HTMLRow> rows) {
        synchronized (this) {
            if (rows == null) return;
            synchronized (rows) {
                for (Iterator<HTMLRow> iter1 = rows.iterator(); iter1.hasNext(); ) {
                    HTMLRow row = iter1.next();
                    List<HTMLChunk> chunks = row.getHTMLChunks();
                    for (Iterator<HTMLChunk> iter = chunks.iterator(); iter.hasNext(); ) {
                        HTMLChunk obj = iter.next();
                        if (obj instanceof HTMLStyleChunk) {
                            String fontName = ((WebBrowserApp) getBApp()).getFontString((HTMLStyleChunk) obj, getTextScalePercent());
                            if (getFontInfos().get(fontName) == null && !fontCacheQueue.contains(fontName)) {
                                fontCacheQueue.add(fontName);
                            }
                        } else if (obj instanceof HTMLTableCell) {
                            queueFonts(((HTMLTableCell) obj).rows);
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests metrics for the head of the queue. The head stays in place until its FontInfo event
     * removes it.
     */
    private void createNextFontInQueue() {
        if (fontCacheQueue.size() > 0) {
            String fontName = fontCacheQueue.get(0);
            debugOut("cache " + fontName + " " + (fontCacheQueue.size() - 1) + " left");
            Resource.FontResource fn = getFont(fontName);
            fn.addHandler(this);
        } else {
            readyToContinueEnter();
        }
    }

    /**
     * Font names take the form name-size[-style].font. "system-15.font" gives system.ttf at size
     * 15, plain, and "system-7-bolditalic.font" gives size 7, bold and italic. A missing hyphen, a
     * bad size or an unknown style throws IllegalArgumentException.
     */
    private Resource.FontResource getFont(String fontName) {
        String fontNameHeader = fontName.substring(0, fontName.length() - ".font".length());
        int dl = fontNameHeader.indexOf('-');
        if (dl == -1) throw new IllegalArgumentException("'" + fontNameHeader + "' is not a valid font.");
        int sl = fontNameHeader.indexOf('-', dl + 1);
        String typename = fontNameHeader.substring(0, dl) + ".ttf";
        int size = 0;
        int style = Font.PLAIN;
        try {
            if (sl != -1) {
                size = Integer.parseInt(fontNameHeader.substring(dl + 1, sl));
                String types = fontNameHeader.substring(sl + 1).toLowerCase();
                if (types.equals("bold"))
                    style = Font.BOLD;
                else if (types.equals("italic"))
                    style = Font.ITALIC;
                else if (types.equals("bolditalic"))
                    style = Font.BOLD | Font.ITALIC;
                else
                    throw new IllegalArgumentException("'" + fontNameHeader + "' is not a valid font.");
            } else {
                size = Integer.parseInt(fontNameHeader.substring(dl + 1));
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + fontNameHeader + "' is not a valid font.");
        }
        return (Resource.FontResource) createFont(typename, style, size, 3);
    }


    /**
     * Uses the same name format as getFont. A name without a style part is neither bold nor
     * italic, and an unknown style throws.
     */
    public boolean isFontBold(String fontName) {
        String fontNameHeader = fontName.substring(0, fontName.length() - ".font".length());
        int dl = fontNameHeader.indexOf('-');
        if (dl == -1) throw new IllegalArgumentException("'" + fontNameHeader + "' is not a valid font.");
        int sl = fontNameHeader.indexOf('-', dl + 1);
        if (sl != -1) {
            String types = fontNameHeader.substring(sl + 1).toLowerCase();
            if (types.equals("bold"))
                return true;
            else if (types.equals("italic"))
                return false;
            else if (types.equals("bolditalic"))
                return true;
            else
                throw new IllegalArgumentException("'" + fontNameHeader + "' is not a valid font.");
        }
        return false;
    }

    public boolean isFontItalic(String fontName) {
        String fontNameHeader = fontName.substring(0, fontName.length() - ".font".length());
        int dl = fontNameHeader.indexOf('-');
        if (dl == -1) throw new IllegalArgumentException("'" + fontNameHeader + "' is not a valid font.");
        int sl = fontNameHeader.indexOf('-', dl + 1);
        if (sl != -1) {
            String types = fontNameHeader.substring(sl + 1).toLowerCase();
            if (types.equals("bold"))
                return false;
            else if (types.equals("italic"))
                return true;
            else if (types.equals("bolditalic"))
                return true;
            else
                throw new IllegalArgumentException("'" + fontNameHeader + "' is not a valid font.");
        }
        return false;
    }

    /**
     * For example "system-15.font" gives "system.ttf".
     */
    public String getFontFilename(String fontName) {
        String fontNameHeader = fontName.substring(0, fontName.length() - ".font".length());
        int dl = fontNameHeader.indexOf('-');
        if (dl == -1) throw new IllegalArgumentException("'" + fontNameHeader + "' is not a valid font.");
        return fontNameHeader.substring(0, dl) + ".ttf";
    }

    /**
     * Parses the size as a float, so "system-7.5.font" gives 7.5.
     */
    public float getFontSize(String fontName) {
        float size = 0f;
        String fontNameHeader = fontName.substring(0, fontName.length() - ".font".length());
        int dl = fontNameHeader.indexOf('-');
        if (dl == -1) throw new IllegalArgumentException("'" + fontNameHeader + "' is not a valid font.");
        int sl = fontNameHeader.indexOf('-', dl + 1);
        try {
            if (sl != -1) {
                size = Float.parseFloat(fontNameHeader.substring(dl + 1, sl));
            } else {
                size = Float.parseFloat(fontNameHeader.substring(dl + 1));
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + fontNameHeader + "' is not a valid font.");
        }
        return size;

    }

    /**
     * Only font-info events, opcode 6, are handled here: the head of the queue is paired with the
     * metrics, stored in the app's shared map, and the next font is requested. Every event still
     * reaches the superclass.
     */
    public boolean handleEvent(HmeEvent event) {

        switch (event.getOpCode()) {
            case 6: {
                HmeEvent.FontInfo fInfo = (HmeEvent.FontInfo) event;
                if (fontCacheQueue.size() > 0) {
                    String key = fontCacheQueue.remove(0);
                    debugOut(key + "\t h " + fInfo.getHeight() + "\t lg " + fInfo.getLineGap() + "\t asc " + fInfo.getAscent() + "\t desc " + fInfo.getDescent());
                    getFontInfos().put(key, fInfo);
                    createNextFontInQueue();
                }
            }
            break;
        }
        return super.handleEvent(event);


    }


    /**
     * Measures width with an identity transform and with antialiasing and fractional metrics both
     * on.
     */
    public final static float getStringWidth(String str, Font font) {
        return (float) font.getStringBounds(str, 0, str.length(), new FontRenderContext(new AffineTransform(), true, true)).getWidth();
    }

    private float getTextScalePercent() {
        return ((WebBrowserApp) getBApp()).getFontScale();
    }

    /**
     * Font metrics are cached for the whole app, so later screens skip fonts already measured.
     */
    private Map<String, HmeEvent.FontInfo> getFontInfos() {
        return ((WebBrowserApp) getBApp()).getFontInfos();
    }

    public int getFontSizeKey() {
        return ((WebBrowserApp) getBApp()).getFontScaleKey();
    }

    public URL getURL() {
        return urlBase;
    }

    public String getTitle() {
        return titleString;
    }

    public URL getIconURL() {
        return pageIcon;
    }

    /**
     * Arrow-key focus search in screen coordinates. Between calls it keeps the source view's box
     * and centre, the best candidate so far with its horizontal and vertical distances, and the
     * previous source and direction.
     */
    private static class WebFocusManager extends BFocusMgr {
        private int sx1;
        private int sy1;
        private int sx2;
        private int sy2;
        private int scx;
        private int scy;
        private BView bestView;
        private int bestX;
        private int bestY;
        /**
         * Source and direction of the previous search, kept so the opposite arrow can undo a move.
         */
        private BView lastSrc;
        private int lastCode;

        public WebFocusManager(BApplication app) {
            super(app);
        }

        /**
         * Finds the row just before focusView among its parent's rows. For a first row it climbs
         * to the nearest enclosing row container and returns the row before the ancestor holding
         * focusView. Returns null when there is no earlier row.
         */
        private BRowView getPreviousRow(BRowView focusView) {
            BRowView prior = null;
            View parent = focusView.getParent();
            for (int j = parent.getChildCount() - 1; j >= 0; j--) {
                if (!(parent.getChild(j) instanceof BRowView)) {
                    continue; // not myRow
                }
                BRowView c = (BRowView) parent.getChild(j);
                if (prior == focusView) {
                    return c;
                }
                prior = c;
            }
            View myParent = parent;
            parent = myParent.getParent();
            while (true) {
                if (parent == null || (parent instanceof BRowViewParent)) {
                    break;
                }
                parent = parent.getParent();
                myParent = myParent.getParent();
            }
            if (parent == null) {
                return null;
            }

            prior = null;
            for (int j = parent.getChildCount() - 1; j >= 0; j--) {
                {
                    if (!(parent.getChild(j) instanceof BRowView)) {
                        continue; // not myRow
                    }
                    BRowView c = (BRowView) parent.getChild(j);
                    if (prior == myParent) {
                        return c;
                    }
                    prior = c;
                }
            }
            return null;
        }

        /**
         * Same as getPreviousRow, but finds the row after.
         */
        private BRowView getNextRow(BRowView focusView) {
            BRowView prior = null;
            View parent = focusView.getParent();
            for (int j = 0; j < parent.getChildCount(); j++) {
                if (!(parent.getChild(j) instanceof BRowView)) {
                    continue; // not myRow
                }
                BRowView c = (BRowView) parent.getChild(j);
                if (prior == focusView) {
                    return c;
                }
                prior = c;
            }
            View myParent = parent;
            parent = myParent.getParent();
            while (true) {
                if (parent == null || (parent instanceof BRowViewParent)) {
                    break;
                }
                parent = parent.getParent();
                myParent = myParent.getParent();
            }
            if (parent == null) {
                return null;
            }

            prior = null;
            for (int j = 0; j < parent.getChildCount(); j++) {
                {
                    if (!(parent.getChild(j) instanceof BRowView)) {
                        continue; // not myRow
                    }
                    BRowView c = (BRowView) parent.getChild(j);
                    if (prior == myParent) {
                        return c;
                    }
                    prior = c;
                }
            }
            return null;
        }

        /**
         * A move straight back from the previous result returns to the previous source. Up and
         * down search row by row away from the source's row until a row holds a candidate; other
         * directions, and views outside rows, search the whole screen. Returns null when nothing
         * qualifies.
         */
        public BView xfollowArrow(BView src, int code) {
            synchronized (lock) {
                // The expression pairs each even code with the next odd one, so 4 gives 5 and 5
                // gives 4, matching the opposite arrow of the pair. Views whose ID is -1 are
                // excluded from this shortcut.
                if (bestView == src && bestView.getID() != -1 && lastSrc.getID() != -1 && code + 1 - (code % 2) * 2 == lastCode) {
                    // reverse
                    return lastSrc;
                }
                lastSrc = src;
                lastCode = code;

                // Source box in screen coordinates, including the screen's own offset.
                BPoint spt = src.toScreen();
                BScreen thisScreen = src.getScreen();
                sx1 = spt.x + thisScreen.getX();
                sy1 = spt.y + thisScreen.getY();
                sx2 = sx1 + src.getWidth();
                sy2 = sy1 + src.getHeight();
                scx = (sx1 + sx2) / 2;
                scy = (sy1 + sy2) / 2;
                bestView = null;
                bestY = 100000;
                bestX = 100000;
                if (code == KEY_UP) {
                    View parent = src.getParent();
                    while (true) {
                        if (parent == null || (parent instanceof BRowView)) {
                            break;
                        }
                        parent = parent.getParent();
                    }
                    if (parent != null) {
                        BRowView myRow = (BRowView) parent;
                        while (true) {
                            if (bestView != null) {
                                break;
                            }
                            BRowView prior = getPreviousRow(myRow);
                            if (prior == null) {
                                System.out.println("COULD NOT FIND PREVIOUS ROW");
                                break;
                            }
                            int bVx = 0;
                            int bVy = 0;
                            // Offset of the candidate row, summed from its own position and those
                            // of its ancestors below the screen.
                            View paren = prior;
                            while (paren != thisScreen) {
                                bVx += paren.getX() + paren.getTranslationX();
                                bVy += paren.getY() + paren.getTranslationY();
                                paren = paren.getParent();
                            }
                            xwalkTree(prior, bVx, bVy, code);
                            myRow = prior;
                        }
                    } else {
                        xwalkTree(thisScreen, 0, 0, code);
                    }
                } else if (code == KEY_DOWN) {
                    View parent = src.getParent();
                    while (true) {
                        if (parent == null || (parent instanceof BRowView)) {
                            break;
                        }
                        parent = parent.getParent();
                    }
                    if (parent != null) {
                        BRowView myRow = (BRowView) parent;
                        while (true) {
                            if (bestView != null) {
                                break;
                            }
                            BRowView prior = getNextRow(myRow);
                            if (prior == null) {
                                System.out.println("COULD NOT FIND NEXT ROW");
                                break;
                            }
                            int bVx = 0;
                            int bVy = 0;
                            View paren = prior;
                            while (paren != thisScreen) {
                                bVx += paren.getX() + paren.getTranslationX();
                                bVy += paren.getY() + paren.getTranslationY();
                                paren = paren.getParent();
                            }
                            xwalkTree(prior, bVx, bVy, code);
                            myRow = prior;
                        }
                    } else {
                        xwalkTree(thisScreen, 0, 0, code);
                    }
                } else {
                    xwalkTree(thisScreen, 0, 0, code);
                }
                return bestView;
            }
        }

        /**
         * Depth-first walk from the last child to the first. It skips hidden or fully transparent
         * subtrees and children whose origin lies outside the parent's translated visible area. a
         * and b carry the accumulated offset of the view's parent.
         */
        void xwalkTree(BView view, int a, int b, int c) {
            if (!view.getVisible() || view.getTransparency() == 1) {
                return;
            }
            int n;
            if (view.isFocusable()) {
                xcheckForNewBest(view, a, b, c);
            }
            a += view.getX() + view.getTranslationX();
            b += view.getY() + view.getTranslationY();
            if (view.getChildCount() <= 0) {
                return;
            }
            // clip views (kill clipped subtrees)
            int x1 = -view.getTranslationX();
            int y1 = -view.getTranslationY();
            int x2 = -view.getTranslationX() + view.getWidth();
            int y2 = -view.getTranslationY() + view.getHeight();

            for (n = view.getChildCount(); n-- > 0; ) {
                BView child = (BView) view.getChild(n);
                if (child.getX() < x1 || child.getY() < y1 || child.getX() >= x2 || child.getY() >= y2) {
                    continue;
                }
                xwalkTree(child, a, b, c);
            }
        }

        /**
         * For up and down, a candidate must lie wholly beyond the source's edge. Overlapping
         * horizontal spans count as distance 0, and a smaller horizontal distance wins outright.
         * Ties go to the smaller vertical centre distance, then to the candidate that is not right
         * of centre. Left and right mirror this with the axes swapped, and other codes accept
         * every focusable view.
         */
        void xcheckForNewBest(BView v, int a, int b, int code) {
            // compute extent of this instead
            int x1 = v.getX() + a;
            int y1 = v.getY() + b;
            int x2 = v.getWidth() + x1;
            int y2 = v.getHeight() + y1;

            int ccx = (x1 + x2) / 2;
            int ccy = (y1 + y2) / 2;
            int dx = 0;
            int dy = 0;

            if (v.isFocusable()) {
                switch (code) {
                    default:
                        break;
                    case KEY_UP:
                    case KEY_DOWN:
                        if (code == KEY_UP) {
                            if (sy1 < y2) return;
                        } else {
                            if (sy2 > y1) return;
                        }

                        if (!xoverlaps(sx1, sx2, x1, x2)) {
                            dx = Math.abs(scx - ccx);
                            if (dx > bestX) return;
                        }

                        dy = Math.abs(scy - ccy);

                        if (dx == bestX) {
                            if (dy > bestY) return;
                            if (dy == bestY) {
                                if (scx < ccx) {
                                    // prefer dist on left
                                    return;
                                }
                            }
                        }
                        break;
                    case KEY_LEFT:
                    case KEY_RIGHT:
                        if (code == KEY_LEFT) {
                            if (sx1 < x2) return;
                        } else {
                            if (sx2 > x1) return;
                        }
                        if (!xoverlaps(sy1, sy2, y1, y2)) {
                            dy = Math.abs(scy - ccy);

                            if (dy > bestY) return;
                        }
                        dx = Math.abs(scx - ccx);
                        if (dy == bestY) {
                            if (dx > bestX) return;
                            if (dx == bestX) {
                                if (scy < ccy) {
                                    // prefer dist above
                                    return;
                                }
                            }
                        }
                        break;
                }
            }
            bestView = v;

            bestX = dx;
            bestY = dy;
        }

        /**
         * True when both spans are non-empty and overlap by more than a shared edge. For example,
         * 0-10 and 5-20 overlap, but 0-10 and 10-20 do not.
         */
        static boolean xoverlaps(int a1, int a2, int b1, int b2) {
            return (a1 < a2 && b1 < b2 && b2 > a1 && a2 > b1);
        }
    }
}
