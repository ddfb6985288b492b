package com.valrotia.david.tivo;

import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.sdk.Application;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.Version;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BApplication with support for HME protocol version 49 features, dynamic text resources and resolution handling
 */
public abstract class V49BApplication extends BApplication implements V49IHmeProtocol {

    public static final String TTF_SERIES4FONT3BOLD = "series4font3bold.ttf";
    public static final String TTF_SERIES4FONTITALIC = "series4fontitalic.ttf";
    public static final String TTF_SERIES4FONT = "series4font.ttf";
    public static final String TTF_DEFAULT = "default.ttf";
    public static final String TTF_SYSTEM = "system.ttf";

    public static final String SOUND_BONK = "bonk.snd";
    public static final String SOUND_UPDOWN = "updown.snd";
    public static final String SOUND_THUMBSUP = "thumbsup.snd";
    public static final String SOUND_THUMBSDOWN = "thumbsdown.snd";
    public static final String SOUND_SELECT = "select.snd";
    public static final String SOUND_TIVO = "tivo.snd";
    public static final String SOUND_LEFT = "left.snd";
    public static final String SOUND_RIGHT = "right.snd";
    public static final String SOUND_PAGEUP = "pageup.snd";
    public static final String SOUND_PAGEDOWN = "pagedown.snd";
    public static final String SOUND_ALERT = "alert.snd";
    public static final String SOUND_DESELECT = "deselect.snd";
    public static final String SOUND_ERROR = "error.snd";
    public static final String SOUND_SLOWDOWN1 = "slowdown1.snd";
    public static final String SOUND_SPEEDUP1 = "speedup1.snd";
    public static final String SOUND_SPEEDUP2 = "speedup2.snd";
    public static final String SOUND_SPEEDUP3 = "speedup3.snd";

    public static final String STREAM_LIVETV = "livetv:";
    public static final String STREAM_LOOP_RED_CENTRAL = "loopset:Central";
    public static final String STREAM_LOOP_PURPLE_SHOWCASES = "loopset:Showcases";
    public static final String STREAM_LOOP_BLUE_SETUP = "loopset:Setup";
    public static final String STREAM_LOOP_GREEN_NOWPLAYING = "loopset:NowPlaying";
    public static final String STREAM_RECORDING_PREFIX = "recording:";

    /**
     * Set from the version the receiver sent back during the factory handshake; feature checks
     * below compare against it.
     */
    public int protocolVersion;
    public String tivoVersion;
    public String tivoID;
    public Map deviceInfo;
    public TimeZone deviceZone;
    /**
     * Guards destroy() so that cleanup runs once even when destroy is reached more than once.
     */
    private boolean destroyedAlready = false;
    // text descriptor: [color]font:text, with color and font optional
    private Pattern createTextPattern = Pattern.compile("(?:java.awt.Color)?\\[([^\\]]*)(?:\\]([^:]*)(?::(.*))?)?", Pattern.DOTALL);
    /**
     * Parses the r=..,g=..,b=.. part of Color.toString(), so a descriptor may embed a
     * java.awt.Color printed as text.
     */
    private Pattern colorToStringPattern = Pattern.compile("r=(\\d+),g=(\\d+),b=(\\d+)");

    /**
     * does nothing by default; override to log debug messages
     *
     * @param msg
     */
    public void debug(String msg) {

    }

    /**
     * override this to do any work required before the resolution is set
     * and before showFirstPage is invoked
     *
     * @param context
     */
    protected void initBeforeResolutionSet(IContext context) {

    }

    /**
     * override this to do any work required between rootBoundsChanged & showFirstPage
     *
     * @param bounds
     */
    protected void rootBoundsChangedBeforeFirstPage(Rectangle bounds) {

    }

    protected abstract void showFirstPage();

    protected void destroyCleanup() {

    }

    @Override
    public void destroy() {
        // A second call returns here, so destroyCleanup and super.destroy each run at most once.
        if (destroyedAlready) {
            return;
        }
        destroyedAlready = true;

        destroyCleanup();
        super.destroy();
    }

    /**
     * handles an APP_INFO error; rsrc is the id of the resource the error refers to, or null
     */
    public boolean handleApplicationError(int errorCode, String errorText, Integer rsrc) {
        // Falls back to the two-argument handler; a subclass can override either overload.
        if (handleApplicationError(errorCode, errorText)) {
            return true;
        }

        return false;
    }

    public boolean handleEvent(HmeEvent event) {

        /*
         * record the software version, time zone and device info
         */
        if (event.getOpCode() == 1) {
            // Opcode 1 events are cast to DeviceInfo; every value is read out of its map.
            HmeEvent.DeviceInfo info = (HmeEvent.DeviceInfo) event;
            this.tivoVersion = (String) (info.getMap().get("version"));//software version


            try {
                // An unknown zone id makes getTimeZone return GMT, so GMT is treated as "not
                // recognised" and the server default is used.
                this.deviceZone = TimeZone.getTimeZone((String) (info.getMap().get("zoneinfo")));
                if (deviceZone == null || deviceZone.getID().equals("GMT")) {
                    debug("TimeZone object: revert from GMT");
                    this.deviceZone = TimeZone.getDefault();
                }
            } catch (Exception e) {
                // A missing zoneinfo entry (null id) throws here, and the server default is used.
                this.deviceZone = TimeZone.getDefault();
            }

            debug("TimeZone object: " + this.deviceZone.getID());


            // Stored only after the time zone has been resolved, so deviceZone is never null once
            // deviceInfo is set.
            this.deviceInfo = info.getMap();
        }


        /*
         * report APP_INFO errors, forwarding resource errors to the resource
         */
        if (event.getOpCode() == 2) {
            HmeEvent.ApplicationInfo info = (HmeEvent.ApplicationInfo) event;
            if (info.getMap().get("error.code") != null) {
                // A non-numeric error.code throws NumberFormatException out of handleEvent; only
                // error.rsrc is guarded.
                int errorCode = Integer.parseInt((String) info.getMap().get("error.code"));
                Integer rsrc = null;
                if (info.getMap().get("error.rsrc") != null) {
                    try {
                        rsrc = new Integer((String) info.getMap().get("error.rsrc"));
                    } catch (NumberFormatException e) {
                        // An unparsable resource id is reported as a plain application error.
                        rsrc = null;
                    }
                }
                String errorText = (String) info.getMap().get("error.text");

                if (rsrc != null) {
                    // Resources are held through WeakReference, so the entry may exist while its
                    // resource has been collected.
                    WeakReference hmeRef = (WeakReference) getResources().get(rsrc);

                    if (hmeRef != null && hmeRef.get() != null) {
                        // Simulate the RSRC_STATUS event
                        Resource resource = (Resource) hmeRef.get();
                        Map map = info.getMap();
                        // 10 is the error status
                        if (resource.status == 10) {
                            debug("NOTE: had to send ResourceStatus event for error even though resource's status was already error.");
                        }
                        debug("Posting APP_INFO resource error to resource " + rsrc + ": " + map);
                        // Routes the error to the resource's own listeners as if the receiver had
                        // sent a status event, carrying the APP_INFO map.
                        resource.postEvent(new MockResourceStatus(rsrc.intValue(), resource, 10, map));
                    }
                } else {
                    debug("APP_INFO error " + errorCode + ": " + errorText);
                }

                // The event is not passed to super when an error code is present; the handler's
                // result is returned instead.
                return handleApplicationError(errorCode, errorText, rsrc);
            }
        }

        // Events without an error code, including device info, still reach the normal dispatch.
        return super.handleEvent(event);
    }

    /**
     * Keys are lower-cased and a later duplicate key replaces the earlier value; insertion order
     * is kept. For "?A=1&b=2" the result is {a=1, b=2}.
     */
    public Map parseQuery(String query) {
        Map map = new LinkedHashMap<>();
        // A null query or one with no '=' gives an empty map rather than an error.
        if (query != null && query.indexOf('=') != -1) {
            int start = 0;
            int end = query.length();

            if (query.startsWith("?"))
                start++;
            while (true) {
                int eq = query.indexOf('=', start);
                // Thrown when text after the last '&' has no '=', as in "a=1&b".
                if (eq < 0)
                    throw new IllegalArgumentException("invalid query (trailing key, = not found)");

                // The search starts at '=' so an '&' inside the value position ends it; "a=1&&b=2"
                // gives key "&b" for the second pair.
                int amp = query.indexOf('&', eq);
                if (amp == -1)
                    amp = query.length();

                try {
                    String key = URLDecoder.decode(query.substring(start, eq), "UTF-8");
                    String value = URLDecoder.decode(query.substring(eq + 1, amp), "UTF-8");
                    map.put(key.toLowerCase(), value);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // next key/value
                start = amp + 1;
                // A trailing '&' ends the loop instead of requiring another pair.
                if (start >= end)
                    break;
            }
        }
        return map;
    }

    /**
     * this basically expands the options for BApplication.getResource
     */
    public Resource getResource(Object id) {


        if (id instanceof String) {

            // Stream names are checked before the text pattern so they are never taken as text
            // descriptors.
            if (id.toString().equals(STREAM_LOOP_BLUE_SETUP)) return createStream(id.toString());
            if (id.toString().equals(STREAM_LOOP_GREEN_NOWPLAYING)) return createStream(id.toString());
            if (id.toString().equals(STREAM_LOOP_PURPLE_SHOWCASES)) return createStream(id.toString());
            if (id.toString().equals(STREAM_LOOP_RED_CENTRAL)) return createStream(id.toString());
            if (id.toString().equals(STREAM_LIVETV)) return createStream(id.toString());
            if (id.toString().startsWith(STREAM_RECORDING_PREFIX)) return createStream(id.toString());
            // Any string shaped like "[...]" is handled as a text descriptor, including
            // "java.awt.Color[r=..]" from Color.toString().
            if (createTextPattern.matcher(id.toString()).matches()) {
                return createText(id.toString());
            }


            if (id.toString().indexOf(".font:") > 0) System.out.println("NOPE:" + id);

        }

        // Anything not matched above, including non-String ids, uses the standard lookup.
        return super.getResource(id);
    }

    /**
     * create a text resource from a descriptor of the form [color]font:text,
     * where color and font are optional; defaults are white and default-15.font
     */
    public Resource createText(String text) {
        // Defaults used when the descriptor omits color or font, or does not match the pattern at
        // all.
        Object color = Color.white;
        String style = "default-15.font";
        Matcher m = createTextPattern.matcher(text);
        if (m.matches() && m.groupCount() == 3) {
            String _style = null;
            Object _color = null;
            // Group 2 is null for "[text", with no closing bracket, so the bracket content is the text and not a color.
            if (m.group(2) == null) {
                //only the text (dont change color)
                text = m.group(1);
            } else if (m.group(3) == null) {
                //color and text
                _color = parseColor(m.group(1).trim());
                // For "[color]text" with no colon, everything after the bracket is the text.
                text = m.group(2);
            } else {
                //color, font and text
                _color = parseColor(m.group(1).trim());
                _style = m.group(2).trim();
                text = m.group(3);

            }

            if (_color != null) color = _color;

            // A font part not ending in ".font" is ignored and the default style kept, so
            // "[red]Hello: world" keeps default-15.font while its text is " world".
            if (_style != null && _style.length() > 0 && _style.endsWith(".font")) {
                style = _style;
            }
        }


        // The unmatched string itself is rendered as text when the pattern fails.
        return createText(style, color, text);
    }

    /**
     * parse the color required for the text
     * - a value starting with 0x is returned as is
     * - r=255,g=255,b=255 style values are returned as a java.awt.Color
     * - a blank value returns null, which means use the default
     * - anything else is returned as is
     *
     * @param _color
     * @return the color object, or null for the default
     */
    private Object parseColor(String _color) {
        //already a 0x3EB724 or similar
        if (_color.startsWith("0x")) return _color;


        // "r=0,g=128,b=255" becomes new Color(0,128,255).
        Matcher m = colorToStringPattern.matcher(_color);
        if (m.matches()) {
            try {

                if (m.groupCount() == 3) {
                    int r = Integer.parseInt(m.group(1));
                    int g = Integer.parseInt(m.group(2));
                    int b = Integer.parseInt(m.group(3));
                    // Components above 255 make Color throw IllegalArgumentException, caught
                    // below.
                    return new Color(r, g, b);
                }
            } catch (Exception e) {
                //invalid components, so just throw it back
                return _color;
            }
        }

        //blank means use the default
        if (_color.trim().length() == 0) return null;

        // Named or other color strings pass through unchanged for the text call to interpret.
        return _color;


    }


    public Resource createTrueType(String name) {

        // Purely numeric names such as "15.ttf" are taken as a point size.
        if (name != null && name.matches("\\d+\\.ttf")) {
            try {
                int size = Integer.parseInt(name.substring(0, name.length() - 4));
                // Sizes 10 to 19 become a resource whose id equals the size, so "12.ttf" gets id
                // 12; sizes of 20 or more go through getResource with an Integer id; sizes below
                // 10 fall through.
                if (size < 20 && size >= 10) {
                    return new TrueTypeFalseResource(this, name, size);
                } else if (size >= 20) {
                    return getResource(new Integer(size));
                }
            } catch (Exception ignore) {
            }
        }
        // A null name that skipped the numeric branch throws NullPointerException here.
        if (name.equals("series4font.ttf")) return new TrueTypeFalseResource(this, name, ID_FONT3_TTF);
        if (name.equals("series4fontitalic.ttf")) return new TrueTypeFalseResource(this, name, ID_FONT3ITALIC_TTF);
        if (name.equals("series4font3bold.ttf")) return new TrueTypeFalseResource(this, name, ID_FONT3BOLD_TTF);
        else return super.createTrueType(name);
    }

    /**
     * Wraps a fixed resource id with the file name it stands for; nothing new is created on the
     * receiver.
     */
    private static class TrueTypeFalseResource extends Resource {
        String name;

        TrueTypeFalseResource(Application app, String name, int id) {
            super(app, id);
            this.name = name;
            ((V49BApplication) app).debug("Created font " + name + " with id " + id);
        }

        /**
         * toString override so you can tell the name of a font resource easily
         */
        protected void toString(StringBuffer buf) {
            // Holds the resource lock while appending, as other resource state is read under it.
            synchronized (lock) {
                buf.append(",ttf=" + name);
            }
        }
    }

    protected void setContext(IContext context, int version) {
        // Super runs first so the base class is set up before the version and attributes are read.
        super.setContext(context, version);


        this.protocolVersion = version;
        debug("Protocol Version per TiVo DVR: " + this.protocolVersion);

        Map ctx = context.getConnectionAttributes();
        debug("attributes: " + ctx);

        // The "tsn" connection attribute identifies the receiver.
        this.tivoID = context.getConnectionAttribute("tsn");

    }

    public void init(IContext context) throws Exception {
        super.init(context);

        // Set before initBeforeResolutionSet so subclass setup can send commands.
        setActive(true);
        initBeforeResolutionSet(context);

        // Set before requesting the resolution so a rootBoundsChanged arriving meanwhile still
        // shows the first page.
        waitingToInit = true;
        boolean resolutionSetIllBeWaitingForRootBoundsChangedMethodToBeCalled = setPreferredResolution();
        setActive(true);
        // When no resolution change is pending, or resolutions are unsupported, no
        // rootBoundsChanged is awaited and the first page shows now.
        if (!resolutionSetIllBeWaitingForRootBoundsChangedMethodToBeCalled || !isResolutionSupported()) {
            waitingToInit = false;
            showFirstPage();
        }
    }

    private boolean waitingToInit;

    /**
     * override BApplication.rootBoundsChanged
     */
    public void rootBoundsChanged(Rectangle bounds) {
        // Super updates the root bounds before subclasses or showFirstPage read them.
        super.rootBoundsChanged(bounds);

        rootBoundsChangedBeforeFirstPage(bounds);

        // Clearing the flag first makes showFirstPage run once, even if the bounds change again
        // later.
        if (isResolutionSupported() && waitingToInit) {
            waitingToInit = false;
            showFirstPage();
        }
    }

    /**
     * decides if the resolution is supported based on the SDK and protocolVersion
     */
    public boolean isResolutionSupported() {
        // Resolution control needs protocol 43 or higher and SDK 1.4.1.
        return (this.protocolVersion >= 43) && isSDK141();
    }

    /**
     * decides if the stream map is supported based on the SDK and protocolVersion
     */
    public boolean isStreamMapSupported() {
        return (this.protocolVersion >= 45) && isSDK141();
    }

    /**
     * decides if the slide remote is supported based on protocolVersion
     */
    public boolean isSlideRemoteSupported() {
        return this.protocolVersion >= 49;
    }

    /**
     * @return the HME SDK version, or null if it is not available
     */
    public static String getSDKVersion() {
        try {
            Class cls = Class.forName("com.tivo.hme.sdk.Version");
            // forName never returns null; a missing class throws and null is returned below.
            if (cls == null) return null;

            return Version.getVersion();
        } catch (ClassNotFoundException e) {
        }
        return null;
    }

    public static boolean isSDK141() {


        if (getSDKVersion() != null) {
            return getSDKVersion().startsWith("1.4.1");
        }


        return false;
    }


    public int getSafeActionHorizontal() {
        // Fixed 640x480 margins are used when the SDK is not 1.4.1.
        if (!isSDK141()) return 32;
        return super.getSafeActionHorizontal();
    }

    public int getSafeTitleVertical() {
        if (!isSDK141()) return 48;
        return super.getSafeTitleVertical();
    }

    public int getSafeActionVertical() {
        if (!isSDK141()) return 24;
        return super.getSafeActionVertical();
    }

    public int getSafeTitleHorizontal() {
        if (!isSDK141()) return 64;
        return super.getSafeTitleHorizontal();
    }

    public Rectangle getTitleRegion() {
        // At 480 lines without 1.4.1: top 48, height 80, left 64+45=109, width 640-109-64=467.
        int top = getSafeTitleVertical();//top
        int height = getSafeTitleToScrollTop() - 15;//height
        int left = getSafeTitleHorizontal() + getSafeLogoToScrollTitle();//left
        int rightMargin = getSafeTitleHorizontal();//right margin

        return new Rectangle(left, top, getWidth() - left - rightMargin, height);
    }

    public Rectangle getLogoRegion() {
        // At 480 lines without 1.4.1: left 44, top 48, width 55, height 80.
        int top = getSafeTitleVertical();//top
        int height = getSafeTitleToScrollTop() - 15;//height
        int left = getSafeTitleHorizontal() - 20;//left
        int width = getSafeLogoToScrollTitle() + 10;//width

        return new Rectangle(left, top, width, height);
    }

    public Rectangle getScrollRegion() {
        // At 640x480 without 1.4.1: top 143, bottom margin 63, left 81, giving 495 by 274.
        int bottomMargin = getSafeTitleVertical() + getSafeTitleToScrollBottom();//bottom margin
        int top = getSafeTitleVertical() + getSafeTitleToScrollTop();//top
        int left = getSafeTitleHorizontal() + 17;//left
        int rightMargin = getSafeTitleHorizontal();//right margin

        return new Rectangle(left, top, getWidth() - left - rightMargin, getHeight() - top - bottomMargin);
    }

    public Rectangle getSafeTitleRegion() {
        int x = getSafeTitleHorizontal();
        int y = getSafeTitleVertical();
        // Margins are applied on both sides, so 640 wide with margin 64 gives 512.
        int w = getWidth() - 2 * x;
        int h = getHeight() - 2 * y;

        return new Rectangle(x, y, w, h);
    }

    public Rectangle getSafeActionRegion() {
        int x = getSafeActionHorizontal();
        int y = getSafeActionVertical();
        int w = getWidth() - 2 * x;
        int h = getHeight() - 2 * y;

        return new Rectangle(x, y, w, h);
    }

    /**
     * gap between the bottom of the scroll region and the bottom of the safe title area
     */
    public int getSafeTitleToScrollBottom() {
        // Taller layouts only apply when resolution control is supported and the current height
        // exceeds 480.
        if (isResolutionSupported() && getCurrentResolution().getHeight() > 480) {
            return 20;
        } else {
            return 15;
        }

    }

    /**
     * offset from the top of the safe title area to the top of the scroll region
     */
    public int getSafeTitleToScrollTop() {
        if (isResolutionSupported() && getCurrentResolution().getHeight() > 480) {
            return 145;
        } else {
            return 95;
        }

    }

    /**
     * how far to push back the left side of the title header on a page from the logo
     */
    public int getSafeLogoToScrollTitle() {
        if (isResolutionSupported() && getCurrentResolution().getHeight() > 480) {
            return 100;
        } else {
            return 45;
        }

    }

    /**
     * only passed on when running on SDK 1.4.1
     *
     * @param max
     */
    protected void setMaxStackDepth(int max) {
        if (isSDK141()) {
            // Not forwarded to super on other SDK versions.
            super.setMaxStackDepth(max);
        }
    }

    /**
     * @return true if a change to the preferred resolution was requested
     */
    protected boolean setPreferredResolution() {
        if (isResolutionSupported()) {
            // When current equals preferred no change is sent and no rootBoundsChanged is awaited,
            // so init shows the first page directly.
            if (this.getReceiverResolutionInfo().getPreferredRenderingResolution().equals(this.getReceiverResolutionInfo().getRenderingResolution())) {
                //nothing to do, current == preferred
                return false;
            } else {
                this.setReceiverResolution(this.getReceiverResolutionInfo().getPreferredRenderingResolution());
                // True tells init to wait for rootBoundsChanged before showing the first page.
                return true;

            }
        } else return false;
    }


    public double getHeightMultiplier() {
        // 720 lines gives 1.5; 1080 gives 2.25.
        return getCurrentResolution().getHeight() / 480.0;//relative to a height of 480
    }

    public double getWidthMultiplier() {
        return getCurrentResolution().getWidth() / 640.0;//relative to a width of 640
    }


    /**
     * A status event built on the server, used to pass APP_INFO errors to resource listeners.
     */
    protected static class MockResourceStatus extends HmeEvent.ResourceInfo {
        MockResourceStatus(int id, Resource rsrc, int status, Map map) {
            // 2048 is the RSRC_STATUS opcode
            super(2048, id, rsrc, status, map);

        }

        public String toString() {
            // Prints as "<id>.RSRC_STATUS(<status>)".
            return getID() + ".RSRC_STATUS" + "(" + statusToString(getStatus()) + ")";
        }

    }

}
