/*
 * Plays a queue of media streams inside a view, showing status text over the picture and moving
 * through a playlist as each stream ends or fails. Callers fill the queue with setM3U or setPLS,
 * which build three parallel lists of links, titles and lengths. startNextStream takes the head of
 * all three, and startStream expands nested playlist links, builds the stream resource and
 * registers this view as its handler. handleEvent reacts to resource status and error events by
 * updating the overlay through setText and handing the next stream to the resource owner view.
 * handleKeyPress drives play, pause, speed stepping and aspect cycling on the active resource, and
 * optional start, next and end action names are posted as action events at the matching points.
 */
package com.valrotia.david.html.hme;

import com.tivo.core.ds.TeDict;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.IHmeEventHandler;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.StreamResource;
import com.tivo.hme.sdk.View;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;

public class VideoWatcher extends BView implements IHmeEventHandler {
    
    /**
     * Keys into the map carried by resource info events; getError reads both, and handleRedirects
     * reads the text key.
     */
    private final static String
        RES_MAP_KEY_ERROR_TEXT = "error.text",
        RES_MAP_KEY_ERROR_CODE = "error.code";
    private final static int
        HEIGHT = 100;
    /**
     * Stream that the key handlers act on. It is set from each resource info event that carries a
     * StreamResource, and it is closed, removed and cleared when this view loses focus or is
     * removed. While it is null, every key press is swallowed.
     */
    private StreamResource
        videoResource;
    private BView
        resourceParent;
    private String
        contentType; // e.g. audio/mpeg, video/mpeg2
    
    /**
     * Playback rates. handleKeyPress compares them after casting to int, so slow motion (0.25) and
     * paused (0) both read as 0.
     */
    protected final static float
        speed_forward3 = 60f,
        speed_forward2 = 18f,
        speed_forward1 = 3f,
        speed_slow = 0.25f,
        speed_normal = 1f,
        speed_paused = 0f,
        speed_reverse1 = -3f,
        speed_reverse2 = -18f,
        speed_reverse3 = -60f;
    /**
     * Scale pairs used by toggleAspect: letterbox keeps full width at three quarters height, and
     * pillarbox keeps full height at three quarters width.
     */
    private final static float
        SCALE_NORMAL_Y = 1f,
        SCALE_NORMAL_X = 1f,
        SCALE_LETTERBOX_X = 1f,
        SCALE_LETTERBOX_Y = 0.750f,
        SCALE_PILLARBOX_X = 0.750f,
        SCALE_PILLARBOX_Y = 1f;
    /**
     * Stream most recently created by startStream. Its being null marks the next start as the
     * first, which posts start_action rather than next_action.
     */
    private StreamResource
        currentStream;
    /**
     * Parallel queues: index i of each list describes the same entry, so every removal or
     * insertion must touch all three together. A length may be null when the playlist gives none.
     */
    protected ArrayList<String>
        streamLinks,
        streamTitles;
    protected ArrayList<Long>
        streamLengths;
    /**
     * Title shown after the status text. currentLength is reused when a redirect restarts the same
     * entry.
     */
    private String
        currentTitle;
    private Long
        currentLength;
    
    private String start_action;
    private String next_action;
    private String end_action; // if specified, posts BEvent.Action(this,end_action) when no further stream can be started
    /**
     * Given defaults by setTextFont; they are used for each text resource that setText creates.
     */
    private Object
        font,color;
    // current hosting webpage; allows relative links in playlists.
    private URL referer; 
    /**
     * Last composed overlay text, used to skip recreating identical text. startStream resets it so
     * the first status of a new stream always redraws.
     */
    private String lastText = null;
    
    /**
     * Any of the three may be null, which disables posting that action.
     */
    public void setActions(String start_action,String next_action, String end_action){
        this.start_action=start_action;
        this.next_action=next_action;
        this.end_action=end_action;
    }
    
    /**
     * aResourceOwner receives each new stream through setResource. aContentType decides whether
     * the speed keys apply, since only types starting with "video/" get them.
     * setTextFont(null,null) installs the default font and white.
     */
    public VideoWatcher(BView aContainer,BView aResourceOwner,String aContentType) {
            // size this so recursive child scale fills screen
            super(aContainer,0,0,aContainer.getWidth(),aContainer.getHeight());
            resourceParent=aResourceOwner;
            contentType=aContentType;
            setTextFont(null,null);
    }

    /**
     * Returns true for every key except FORWARD on non-video content, so handled keys, and all
     * keys while no resource is active, are not passed on.
     */
    public boolean handleKeyPress(int code, long rawcode) {
        if (videoResource!=null) {
            switch (code) {
                case KEY_LEFT: {
                    // Removes this view and pops the current screen off the app.
                    remove(); getBApp().pop();
                    return true;
                }
                case KEY_PLAY: {
                    videoResource.play();
                    return true;
                }
                case KEY_PAUSE: {
                    videoResource.pause();
                    return true;
                }
                case KEY_REVERSE: {
                    // On non-video content REVERSE acts like LEFT and leaves the player.
                    if (contentType==null || !contentType.startsWith("video/")) {
                        remove(); getBApp().pop();
                        return true;
                    }
                    // Steps one notch toward faster rewind, or one notch back from fast forward: 1
                    // goes to -3, then -18, then -60, and 60 goes to 18, then 3. Rates with no
                    // case, such as -60 or 3, fall to default and return to normal speed.
                    switch((int)videoResource.getSpeed()) {
                        case (int)speed_reverse2: {
                                play("speedup3.snd");
                                videoResource.setSpeed(speed_reverse3);
                                break;
                            }
                        case (int)speed_reverse1: {
                                play("speedup2.snd");
                                videoResource.setSpeed(speed_reverse2);
                                break;
                            }
                        // Paused and slow motion both cast to 0, so REVERSE leaves them unchanged.
                        case (int)speed_paused: { // also slow motion
                            break;
                        }
                        case (int)speed_normal: {
                            play("speedup1.snd");
                            videoResource.setSpeed(speed_reverse1);
                            break;
                        }
                        case (int)speed_forward2: {
                            play("speedup1.snd");
                            videoResource.setSpeed(speed_forward1);
                            break;
                        }
                        case (int)speed_forward3: {
                            play("speedup2.snd");
                            videoResource.setSpeed(speed_forward2);
                            break;
                        }
                        default: {
                            play("slowdown1.snd");
                            videoResource.setSpeed(speed_normal);
                            break;
                        }
                    }
                    return true;
                }
                case KEY_FORWARD: {
                    if (contentType==null || !contentType.startsWith("video/")) return false;
                        // Mirrors REVERSE: -60 goes to -18, then -3, and 1 goes to 3, 18, 60.
                        // Rates with no case, such as -3 or 60, go back to normal speed.
                        switch((int)videoResource.getSpeed()) {
                            case (int)speed_reverse3: {
                                    play("speedup2.snd");
                                    videoResource.setSpeed(speed_reverse2);
                                    break;
                            }
                            case (int)speed_reverse2: {
                                    play("speedup1.snd");
                                    videoResource.setSpeed(speed_reverse1);
                                    break;
                            }
                            case (int)speed_paused: { // also slow motion
                                    break;
                            }
                            case (int)speed_normal: {
                                    play("speedup1.snd");
                                    videoResource.setSpeed(speed_forward1);
                                    break;
                            }
                            case (int)speed_forward1: {
                                    play("speedup2.snd");
                                    videoResource.setSpeed(speed_forward2);
                                    break;
                            }
                            case (int)speed_forward2: {
                                    play("speedup3.snd");
                                    videoResource.setSpeed(speed_forward3);
                                    break;
                            }
                            default: {
                                    play("slowdown1.snd");
                                    videoResource.setSpeed(speed_normal);
                                    break;
                            }
                        }
                        return true;
                    }
                case KEY_WINDOW: { // aspect toggle
                    toggleAspect();
                    return true;
                }
                // Unlisted keys are swallowed rather than passed on.
                default: {
                    // do nothing... just don't ignore this key event
                    return true;
                }
            }
        } else return true;
    }
    
    /**
     * Finds the view showing videoResource by searching from this view's grandparent, then moves
     * it to the next of six scale pairs: normal, normal inset to the safe action area, letterbox,
     * letterbox inset, pillarbox, pillarbox inset, wrapping back to normal. The inset ratio is the
     * safe width over the full width; for example, a width of 640 with a horizontal safe margin of
     * 32 gives 576/640 = 0.9. If the current scale matches no pair exactly, nothing changes.
     */
    private void toggleAspect(){
        View v=getOwner(getParent().getParent(),videoResource);
        if (v!=null){
            float sx=v.getScaleX(); float sy=v.getScaleY();
            float width=getBApp().getNormal().getWidth(), height=getBApp().getNormal().getHeight();
            float width_with_overscan = width-2*getBApp().getSafeActionHorizontal();
            float height_with_overscan = height-2*getBApp().getSafeActionVertical();
            float hratio = width_with_overscan / width;
            float vratio = height_with_overscan / height;
            
            float scalesx[]={
                SCALE_NORMAL_X,
                SCALE_NORMAL_X*hratio,
                SCALE_LETTERBOX_X,
                SCALE_LETTERBOX_X*hratio,
                SCALE_PILLARBOX_X,
                SCALE_PILLARBOX_X*hratio,
            };
            float scalesy[]={
                SCALE_NORMAL_Y,
                SCALE_NORMAL_Y*vratio,
                SCALE_LETTERBOX_Y,
                SCALE_LETTERBOX_Y*vratio,
                SCALE_PILLARBOX_Y,
                SCALE_PILLARBOX_Y*vratio,
            };
            
            for (int i=0;i<scalesx.length;i++){
                if (sx==scalesx[i] && sy==scalesy[i]){
                    if (i+1 < scalesx.length) scale(v,scalesx[i+1],scalesy[i+1]);
                    else scale(v,scalesx[0],scalesy[0]);
                    break;
                }
            }
        } 
    }

    /**
     * After scaling, shifts the parent by half the lost width and height so the picture stays
     * centred. For example, a height of 480 at sy 0.75 leaves 360, a loss of 120, so the vertical
     * translation is 60.
     */
    private void scale(View v,float sx, float sy){
        v.setScale(sx,sy);
        double height=v.getHeight();
        double adjheight=sy*height;
        double v_deltay=height-adjheight;
        double width=v.getWidth();
        double adjwidth=sx*width;
        double v_deltax=width-adjwidth;

        v.setLocation(v.getX(),v.getY());
        v.setSize(v.getWidth(),v.getHeight());
        
        v.getParent().setTranslation((int)(v_deltax/2),(int)(v_deltay/2));
    }
    
    /**
     * Depth-first, pre-order search that returns the first descendant of v at any depth whose
     * resource is r, or null. v itself is not checked.
     */
    private View getOwner(View v, Resource r){
        // traverse tree, see if any View owner is the resource specified
        for (int i=0;i<v.getChildCount();i++){
            View v2=v.getChild(i);
            if (v2.getResource()==r) return v2;
            else {
                v2=getOwner(v2,r);
                if (v2!=null) return v2;
            }
        }
        return null;
    }
    
    /**
     * Releases the active stream before the view itself is removed.
     */
    public void remove(Resource r){
        if (videoResource!=null){
            videoResource.close();
            videoResource.remove();
            videoResource = null;
        }
        super.remove(r);
    }
    
    public boolean handleEvent(HmeEvent anEvent) {
        if (anEvent instanceof BEvent.Focus) {
            BEvent.Focus f = (BEvent.Focus) anEvent;
            // Losing focus closes and drops the active stream, so later key presses see a null
            // resource and are swallowed.
            if (f.getLost()==this) {
                if (videoResource!=null){
                    videoResource.close();
                    videoResource.remove();
                    videoResource = null;
                }
            }
        }
        
        if (anEvent instanceof HmeEvent.ResourceInfo){
            
            HmeEvent.ResourceInfo info = (HmeEvent.ResourceInfo) anEvent;
            // Tracks the resource of each info event, so the keys act on whichever stream last
            // reported.
            if (info.getResource()!=null && info.getResource() instanceof StreamResource)
                videoResource=(StreamResource)info.getResource();           
            
            // Each status number selects a message. A non-null second argument to setText names an
            // animation that fades the text to fully transparent, while null leaves the text
            // showing.
            if (info.getOpCode()==2048) { // status
                switch (info.getStatus()) {
                    case 1:{
                            setText(Messages.getString("VideoWatcher.status_connecting"),null);
                            break;
                    }
                    case 2: {
                            setText(Messages.getString("VideoWatcher.status_connected"),null);
                            break;
                    }
                    case 3: {
                            setText(Messages.getString("VideoWatcher.status_loading"),null);
                            break;
                    }
                    case 4: {
                            setText(Messages.getString("VideoWatcher.status_ready"),"*1000,-1.0");
                            break;
                    }
                    case 5: {
                            setText(Messages.getString("VideoWatcher.status_playing"),"*1000");
                            break;
                    }
                    case 6: {
                            setText(Messages.getString("VideoWatcher.status_paused"),"*5000,0.5");
                            break;
                    }
                    case 7: {
                            setText(Messages.getString("VideoWatcher.status_seeking"),null);
                            break;
                    }
                    case 8: {
                            setText(Messages.getString("VideoWatcher.status_closed"),null);
                            break;
                    }
                    // Only AudioWatcher instances advance to the next entry on completion; other
                    // instances hide the overlay. When nothing follows, freeTimeout lets the app
                    // idle out again.
                    case 9: { // complete
                            if (this instanceof AudioWatcher){
                                setText(Messages.getString("VideoWatcher.status_complete"),null);
                                StreamResource next=startNextStream();
                                if (next==null) freeTimeout();
                                else resourceParent.setResource(next);
                                break;
                            } else {
                                setText(null,null);
                            }
                            break;
                    }
                    case 10: { // error
                        // The handler is detached before moving on so that events from the failed
                        // stream no longer reach this view.
                        setText(getError(info),null);

                        info.getResource().removeHandler(this); // stop further unintended events
                        StreamResource next=startNextStream();
                        if (next==null) {
                            freeTimeout();
                            if (end_action!=null) postEvent(new BEvent.Action(this,end_action));
                        }
                        else resourceParent.setResource(next);

                        break;
                    }
                    // End of stream advances the queue for every instance, not only for audio.
                    case RSRC_STATUS_END: {
                            setText(Messages.getString("VideoWatcher.status_end"),null);
                            StreamResource next=startNextStream();
                            if (next==null) freeTimeout();
                            else resourceParent.setResource(next);
                            break;
                    }
                    case RSRC_STATUS_BUFFER_OVERFLOW: {
                            setText(Messages.getString("VideoWatcher.status_buffer_end"),null);
                            break;
                    }
                    default:
                        break;
                }
                // Status events are not passed on to the superclass.
                return false;
            } else if (info.getOpCode()==3){ // error
                // Runs only when the status is not 10 and the map holds an error code. It first
                // tries a redirect named in the error text: a new URL restarts the same title,
                // length and content type there, and otherwise the error is shown and the queue
                // advances.
                if (info.getStatus()!=10 && info.getMap()!=null && info.getMap().get(RES_MAP_KEY_ERROR_CODE)!=null){
                        info.getResource().removeHandler(this);
                        URL u=handleRedirects(info);
			if (u!=null){
			    StreamResource next=startStream(u.toString(),currentTitle,currentLength,contentType);
                            resourceParent.setResource(next);
			} else { 
				setText(getError(info),null);
				StreamResource next=startNextStream();
				if (next==null) {
                                    freeTimeout();
                                    if (end_action!=null) postEvent(new BEvent.Action(this,end_action));
                                }
				else resourceParent.setResource(next);
				
			}
                }
                return false;
            }
        }
        return super.handleEvent(anEvent);
    }
    
    /**
     * Pops the head of each queue together and passes a null type, so startStream picks the
     * default type. An empty or unset queue posts end_action and returns null.
     */
    public StreamResource startNextStream() {
        if (streamLinks==null || streamLinks.size()==0) {
            if (end_action!=null) postEvent(new BEvent.Action(this,end_action));
            return null;
        } else {
            return startStream(streamLinks.remove(0),streamTitles.remove(0),streamLengths.remove(0),null);
        }
    }
    
    /**
     * Replaces any current stream with one for mref, updates the title and length shown, posts
     * start_action or next_action, and returns the new stream.
     */
    private StreamResource startStream(String mref, String title,Long length, String type){
        WebBrowserApp bApp= (WebBrowserApp) getBApp();
        lastText = null;
        
        boolean first_stream = (currentStream==null)?true:false;
        if (currentStream!=null) {
            
            // The old stream is detached before removal so that its closing events do not reach
            // handleEvent.
            currentStream.removeHandler(this);
            currentStream.remove();
            currentStream=null;
        }
        // expand playlist links in place until a playable link comes up
        while (mref!=null && (
               mref.toLowerCase().endsWith(".pls") ||
               mref.toLowerCase().endsWith(".m3u") ||
               mref.toLowerCase().endsWith(".m3u8") )) {
            // Relative links resolve against referer. An unparsable link is dropped and the next
            // queued entry is taken. A fetched playlist is inserted at the head of the queue, so
            // its entries play before the rest: with a queue of [a.m3u, b.mp3] where a.m3u lists x
            // and y, this ends with mref x and a queue of [y, b.mp3]. Text starting with
            // "[playlist]" is read as PLS whatever the extension.
            URL u;
            try {
                u = new URL(referer,mref);
            } catch (MalformedURLException e) {
                if (streamLinks.size()>0){
                    mref = streamLinks.remove(0);
                    title = streamTitles.remove(0);
                    length = streamLengths.remove(0);
                } else {
                    mref=null; title=null;length=null;
                }
                continue;
            }
            String page = bApp.connect.getRawText(u,referer);
            // If the playlist cannot be fetched, start is abandoned, end_action is posted, and
            // null is returned.
            if (page==null){
                if (end_action!=null) postEvent(new BEvent.Action(this,end_action));
                    return null;
                }
            else
                if (page.trim().startsWith("[playlist]")) {
                    insertPLS(page);
                } else {
                    insertM3U(page); // handles .m3u8
                }
            if (streamLinks.size()>0){
                mref = streamLinks.remove(0);
                title = streamTitles.remove(0);
                length = streamLengths.remove(0);
            } else {
                mref=null; title=null;length=null;
            }
        }
        debugOut("start stream "+mref);

        // With no type given, video is assumed, except in AudioWatcher. Entries started by
        // startNextStream always take this default, while a redirect restart passes the
        // constructor's contentType.
        if (type==null) {
            type="video/mpeg2";
            if (this instanceof AudioWatcher) type="audio/mpeg";
        }
        
        currentTitle = title;
        if (currentTitle==null) {
            currentTitle = mref;
            if (currentTitle!=null){
                int slash = currentTitle.lastIndexOf('/');
                if (slash > 0) currentTitle = currentTitle.substring(slash);
            }
        }
        this.currentLength = length;
        TeDict dict = null;
        
        // Length in seconds becomes milliseconds under four duration keys; for example, 215
        // becomes 215000. With no length, no dictionary is passed.
        if (currentLength!=null){
            dict=new TeDict();
            long duration = currentLength * 1000;
            dict.add("X-TiVo-Accurate-Duration",duration);
            dict.add("TiVo-Accurate-Duration",duration);
            dict.add("Accurate-Duration",duration);
            dict.add("Duration",duration);
            debugOut("dict setting X-TiVo-Accurate-Duration: "+duration);
        }
        
        if (first_stream) {
            if (start_action != null) postEvent(new BEvent.Action(this,start_action));
        } else if (next_action != null) postEvent(new BEvent.Action(this,next_action));
        
        String src;
        // Audio and video sources are built by different helpers on the app's connection object,
        // both resolving mref against referer.
        if (type!=null && type.startsWith("audio/")) {
            src=
            bApp.connect.getFixedAudioResourceSrc(mref,referer);
        } else {
            src=
            bApp.connect.getFixedVideoResourceSrc(mref,referer);
        }
        currentStream =
        createStream(
                src,
                type,
                true,
                dict
                );
        currentStream.addHandler(this);
        
        if (currentStream==null && end_action!=null) postEvent(new BEvent.Action(this,end_action));
	return currentStream;
    }
    
    /**
     * Replaces the whole queue and the referer, and returns the number of entries. Blank input
     * returns 0 and leaves the existing queue and referer as they were.
     */
    public int setM3U(String m3u,URL ref) {
        if (m3u ==null || m3u.trim().length()==0) return 0;
        referer = ref;
        streamLengths = new ArrayList<Long>();
        streamTitles = new ArrayList<String>();
        streamLinks = getM3ULinks(m3u,streamLengths,streamTitles);
        return streamLinks.size();
    }
    /**
     * Puts the entries before the current queue, keeping their order. The queue must already exist
     * from setM3U or setPLS. Blank input returns the current size unchanged.
     */
    public int insertM3U(String m3u) {
        if (m3u==null || m3u.trim().length()==0) return streamLinks.size();
        ArrayList<String> tmpStreamTitles = new ArrayList<String>();
        ArrayList<Long> tmpStreamLengths = new ArrayList<Long>();
        ArrayList<String> tmp = getM3ULinks(m3u,tmpStreamLengths,tmpStreamTitles);
        streamLinks.addAll(0,tmp);
        streamTitles.addAll(0,tmpStreamTitles);
        streamLengths.addAll(0,tmpStreamLengths);
        return streamLinks.size();
    }
    /**
     * Lines are split on "\n". An #EXTINF line sets a pending length and title that attach to the
     * next non-comment line and are then cleared. Other lines starting with "#" are skipped.
     */
    private ArrayList<String> getM3ULinks(String m3u,ArrayList<Long> lengths,ArrayList<String> titles) {
        // Extended M3U:
        //    #EXTINF - duration in seconds,title of file
        ArrayList<String> links = new ArrayList<String>();
        if (m3u.trim().length()>0) {
            String [] lines= m3u.split("\n");
            String ext=null;
            Long length=null;
            String EXTINF = "#EXTINF";
            int index;
            String tok;
            for (String line : lines){
                if (line.trim().length()>0 && !line.startsWith("#")){
                    links.add(line.trim());
                    lengths.add(length);
                    titles.add(ext);
                    length=null;ext=null;
                }
                if (line.startsWith(EXTINF)){
                    index=line.indexOf(",");
                    if (index<0) index=line.length();
		    // For "#EXTINF:215,Song", index is the comma, tok is ":215", the loop strips the
		    // colon, the length is 215, and the title is "Song". With no comma there is no title
		    // and the whole rest is parsed.
		    tok=line.substring(EXTINF.length(),index).trim();
                    length=null;
                    // skip leading non-numeric characters before parsing the duration
                    while (tok.length()>0 && !Character.isDigit(tok.charAt(0)) && tok.charAt(0)!='-')tok = tok.substring(1).trim();
                    if (tok.length()>0) {
                        try {
                            length = new Long(tok);
                        } catch (Exception e) {
                            length = null;
                        }
                    }
                    ext=null;
                    if (index+1<line.length()) ext=line.substring(index+1).trim();
                }
            }
        }
        debugOut("M3U links:\n"+links);        
        return links;
    }
    

    /**
     * Same contract as setM3U, for PLS text.
     */
    public int setPLS(String pls,URL ref) {
        if (pls==null || pls.trim().length()==0) return 0;
        referer = ref;
        streamLengths = new ArrayList<Long>();
        streamTitles = new ArrayList<String>();
        streamLinks = getPLSLinks(pls,streamLengths,streamTitles);
        return streamLinks.size();
    }
    /**
     * Same contract as insertM3U, for PLS text.
     */
    public int insertPLS(String pls) {
        if (pls==null || pls.trim().length()==0) return streamLinks.size();
        ArrayList<String> tmpStreamTitles = new ArrayList<String>();
        ArrayList<Long> tmpStreamLengths = new ArrayList<Long>();
        ArrayList<String> tmp = getPLSLinks(pls,tmpStreamLengths,tmpStreamTitles);
        streamLinks.addAll(0,tmp);
        streamLengths.addAll(0,tmpStreamLengths);
        streamTitles.addAll(0,tmpStreamTitles);
        return streamLinks.size();
    }
    /**
     * Reads key=value lines into a map, where a later duplicate key overwrites an earlier one.
     * NumberOfEntries defaults to 100 when it is absent or not a number.
     */
    private ArrayList<String> getPLSLinks(String pls, ArrayList<Long> lengths,ArrayList<String> titles) {
        HashMap<String,String> hash = new HashMap<String,String>();
        if (pls.trim().length()>0) {
            String [] pairs = pls.split("\n");
            int i;
            for (String pair : pairs) {
                i = pair.indexOf("=");
                if (i>0) hash.put(pair.substring(0,i),pair.substring(i+1));
            }
        }
        ArrayList<String> links = new ArrayList<String>();
        int numberOfEntries = 100;
        try {
            numberOfEntries=Integer.parseInt(hash.get("NumberOfEntries"));
        } catch (Exception e) {}
        TreeSet<Integer> indices = new TreeSet<Integer>();
        for (String key : hash.keySet()) {
            if (!key.startsWith("File")) continue;
            int index;
            try {
                index = Integer.parseInt(key.substring(4));
            } catch (NumberFormatException e) {
                continue;
            }
            // Accepts only File<n> keys with n from 1 to NumberOfEntries written without padding:
            // "File01" parses to 1, but it does not equal "File1" and is skipped. The TreeSet puts
            // entries in numeric order, so File2 comes before File10.
            if (index>=1 && index<=numberOfEntries && key.equals("File"+index)) indices.add(index);
        }
        String file,title,length;
        Long len;
        for (int i : indices){
            file=hash.get("File"+i);
            title=hash.get("Title"+i);
            if (title!=null) title=title.trim();
            length=hash.get("Length"+i);
            len=null;
            // A Length value that is not a whole number makes new Long throw out of this method.
            if (length!=null && length.trim().length()>0) 
                len=new Long(length.trim());
            
            if (file!=null) {
                links.add(file.trim());
                lengths.add(len);
                titles.add(title);
            }
        }
        debugOut("PLS links:\n"+links);
        return links;
    }
    
    // follows a redirect named in the resource's error text; null if none or unchanged
    private URL handleRedirects(HmeEvent.ResourceInfo info) {
        // The app's redirect pattern must match the whole error text, and its first group is the
        // target. The target is passed through resolveRedirects. An unchanged result, a missing
        // group or any exception gives null.
        String user_referer = "";
        String error_text=(String) info.getMap().get(RES_MAP_KEY_ERROR_TEXT);
        if (error_text!=null && error_text!=null){
            Matcher m=((WebBrowserApp) getBApp()).connect.redirectErrorPattern.matcher(error_text);
            if (m.matches()){
                try {
                    String redirect=m.group(1);
                    if (redirect==null) return null;
                    URL redir=new URL(redirect.trim());
                    URL fixedredir=((WebBrowserApp) getBApp()).connect.resolveRedirects(redir,null);
                    if (redir.equals(fixedredir)) return null; else return fixedredir;
                } catch (Exception e) {
                    debugOut("...redirect attempt had error: "+e);
                    return null;
                }

            }
        }
        return null;
    }
    
    /**
     * Joins the text for the error code and the raw error text on a new line; for example, code
     * "7" with text "x" gives the host-not-found message, a line break, then "x". If both are
     * missing or blank, the unspecified-error message is used.
     */
    private String getError(HmeEvent.ResourceInfo info) {
        String text="";
        Map<?,?> map = info.getMap();
        if (map != null) {
            String temp = (String) map.get(RES_MAP_KEY_ERROR_CODE);
            if (temp != null) text += getResourceErrorCodeText(temp);
            temp = (String) map.get(RES_MAP_KEY_ERROR_TEXT);
            if (temp != null) text += "\n" + temp;
        }
        if (text.trim().length() == 0) {
            text = Messages.getString("VideoWatcher.error_unspecified");
        }
        debugOut(info+": "+text);            
        return text;
    }
    
    private void debugOut(Object o) {
        WebBrowserApp.debugOut(o);
    }
    
    /**
     * Gives the app back its idle timeout once nothing more is playing.
     */
    private void freeTimeout() {
        WebBrowserApp bApp= (WebBrowserApp)getBApp();
        bApp.setAllowIdleTimeout(true);
    }
    
    
    /**
     * A null argument takes the default. The change shows only when setText next creates a text
     * resource.
     */
    public void setTextFont(Object f,Object c){
        font = f; color=c;
        if (font==null) font="default-20.font";
        if (color==null) color=Color.white;
    }
    
    /**
     * Null hides the overlay. Otherwise the queue count and the title are added: "Playing" with 2
     * queued and title "Song" becomes "Playing(2 more): Song". Text equal to the last composed
     * text is not recreated, so repeated statuses do not restart the fade.
     */
    protected void setText(String text, String event) { 
        if (text == null) {
            setVisible(false);
        } else {
            String append="";
            if (streamLinks!=null && streamLinks.size()>0)
                append="("+streamLinks.size()+" more)";
            if (currentTitle != null)
                    text = text.trim()+append+": "+currentTitle.trim();
            else
                    text = text.trim()+append;

            if (!text.equals(lastText)) {
                setVisible(true);
                setTransparency(0f);
                if (getResource()!=null){
                    // The previous text resource is removed before the new one replaces it.
                    getResource().remove();
                }
                setResource(createText(font,color,text),33);
                if (event!=null){
                    setTransparency(1f,getResource(event));
                }
            }
        }
        lastText = text;
    }
    /**
     * Returns the composed text, including count and title, or null while hidden or before a new
     * stream reports.
     */
    public String getCurrentStatusText(){
        return lastText;
    }
    public String getCurrentTitle(){
        return currentTitle;
    }

    /**
     * Extra status numbers handled in handleEvent next to the numbered cases.
     */
    public static final int RSRC_STATUS_END = 11;
    public static final int RSRC_STATUS_BUFFER_OVERFLOW = 12;

    /**
     * A null or non-numeric code is returned as given, and so is any number with no case. The
     * catch-all codes put the number into a shared message; for example, "21" formats that message
     * with 21.
     */
    public static String getResourceErrorCodeText(String code) {
        if (code == null) return code;
        int i;
        try {
            i=Integer.parseInt(code);
        } catch (NumberFormatException nfe){
            return code;
        }
        switch (i) {
            case 0: return Messages.getString("VideoWatcher.error_unknown");
            case 1: case 2: case 3: case 20: case 21:
                return MessageFormat.format(Messages.getString("VideoWatcher.error_catchall"),i);
            case 4: return Messages.getString("VideoWatcher.error_connection_lost");
            case 5: return Messages.getString("VideoWatcher.error_connection_timeout");
            case 6: return Messages.getString("VideoWatcher.error_connect_failed");
            case 7: return Messages.getString("VideoWatcher.error_host_not_found");
            case 8: return Messages.getString("VideoWatcher.error_incompatible");
            case 9: return Messages.getString("VideoWatcher.error_not_supported");
            case 100: return Messages.getString("VideoWatcher.error_other");
            default: return code;
        }
    }
    

} // class VideoWatcher
