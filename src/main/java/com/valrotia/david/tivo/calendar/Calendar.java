/*
 * Shows one day of events from iCalendar feeds as a scrollable timeline on a TiVo HME screen,
 * using ical4j to parse and expand the feeds. The factory parses the launch argument into the
 * shared urls and titles lists, and init then loads the feed at urlindex and draws the day at
 * referenceDate. Every redraw goes through displayCalendar, which rebuilds the view tree, collects
 * the day's plain, recurring and exception events, sets the fixed 7–21 hour scale and lays out the
 * boxes. Remote keys change the day, switch or merge feeds, or slide the timeline, and parsed
 * feeds are cached per URL so switching back does not fetch again.
 */
package com.valrotia.david.tivo.calendar;

import com.valrotia.david.tivo.widgets.PleaseWaitView;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BText;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.interfaces.IArgumentList;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.interfaces.IFactory;

import java.awt.Color;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.RecurrenceId;
import net.fortuna.ical4j.util.CompatibilityHints;

public class Calendar extends BApplication {
	/**
	 * Static, so shared by every application instance in the JVM; loadCalendar sets it and
	 * mergeCalendars overwrites it with a joined name.
	 */
	private static URL url = null;
	private static String title = null;
	// urls and titles for available calendars
	private static ArrayList urls = new ArrayList();
	/**
	 * Parallel to urls: index i of both lists describes one feed, and the factory adds a title
	 * only after its URL has parsed, so the two sizes stay equal.
	 */
	private static ArrayList titles = new ArrayList();
	
	//vcalendar stuff
	private net.fortuna.ical4j.model.Calendar ical;

	//calendar display data
	private Date latestDisplayed;
	/**
	 * Only the hour fields of these two are used for layout, and displayTimeScale forces them to 7
	 * and 21.
	 */
	private Date earliestDisplayed;
	/**
	 * Day being shown; only its year, month and day of month are used, and the key handlers move
	 * it by whole days.
	 */
	private Date referenceDate;
	
	/**
	 * Scrollable container for the event boxes, replaced on each redraw.
	 */
	private BView calendarParent = null;
	// number of all-day events shown at the top of the day
	private int numAllDays = 0;

	//FACTORY (arguments)
	public static IFactory getAppFactory(String appClassName, ClassLoader loader, IArgumentList args) {
		// pass URLs to your Calendar(s) comma separated, separate with | to name them
		// first arg is URL...
		String sourceUrl = args.shift (); //URL
		// name|url,name2|url2 ---> name|url name2|url2
		if (sourceUrl!=null&&sourceUrl.trim().length()!=0){
		    // Each comma-separated entry is "name|url" or a bare URL; the split limit of 2 makes
		    // only the first bar divide name from URL. For "Work|U1,U2" the lists get (U1, "Work")
		    // and (U2, "").
		    String[] sources=sourceUrl.split("\\,");
		    for (int i=0;i<sources.length;i++){		    	
			    String[] titleAndUrl=sources[i].split("\\|",2);
			    String titleString="";
			    String sourcesUrl=titleAndUrl[0];
			    if (titleAndUrl.length > 1){
			    	titleString=titleAndUrl[0];
				    sourcesUrl=titleAndUrl[1];		    	
			    }
			    // Blank entries, such as one left by a trailing comma, are skipped; a malformed
			    // URL is reported and dropped, and no title is added for it.
			    if (sourcesUrl.trim().length()>0){
			    	try {
						urls.add(new URL(sourcesUrl));
						titles.add(titleString);
					} catch (MalformedURLException e) {
						System.err.println("Calendar URL Not Valid! pass as first argument to the application!");
					}
			   	}
		    }
		} else {
			System.err.println("Calendar URL Required! pass as first argument to the application!");
		}
		

		// The remaining arguments go to the standard factory, since the URL argument has already
		// been shifted off.
		return BApplication.getAppFactory(appClassName, loader, args);
	}
	
	// INITIALIZATION
	public void init(IContext context) throws Exception {
		super.init(context);

		// The screen must be pushed before initInterface and clearCalendar run, because both
		// attach views to getCurrentScreen().
		push(new BScreen(this), 1);
		
		referenceDate = new Date();
		
		// Relaxed parsing is switched on before loadCalendar, so that lenient feeds can still be
		// parsed.
		loadSettings();
		
		// initInterface sets parentOffset, which clearCalendar reads inside displayCalendar, so
		// this order matters.
		initInterface();
		// The overlay covers the fetch and parse and is removed once the first day is drawn.
		PleaseWaitView wait = new PleaseWaitView(getCurrentScreen().getAbove());
		
		// At least one URL must have come through the factory, because urls.get(urlindex) is read
		// with index 0.
		loadCalendar();
		
		displayCalendar();
		
		wait.remove();
	}

	private void clearCalendar(){		
		// Scroll position is reset on every redraw; with parentOffset at half the screen height,
		// the parent starts that far above the top.
		yOffset = -parentOffset;
		if (calendarParent != null){
			calendarParent.remove();
		}
		// The parent is taller than the screen by parentOffset on each side; children are placed
		// at y+parentOffset so that, at the reset offset, a child at y 0 lands at the screen top.
		calendarParent = new BView(getCurrentScreen().getNormal(), 0, yOffset, 
								getCurrentScreen().getNormal().getWidth(),
								getCurrentScreen().getNormal().getHeight() + 2*parentOffset);	

		if (titleParent != null){
			titleParent.remove();
		}
		// Day title bar on the layer above the events, inset 32 pixels on each side.
		titleParent = new BView(getCurrentScreen().getAbove(), 32, 24, getCurrentScreen().getAbove().getWidth()-64, 50);	
	}
	
	private void displayCalendar(){
		clearCalendar();
		//compute date range been displayed
		Date start = referenceDate;
		// A failed load leaves ical null; an empty calendar then draws a blank day instead of
		// failing.
		net.fortuna.ical4j.model.Calendar cal = (ical != null) ? ical : new net.fortuna.ical4j.model.Calendar();
		ArrayList displayedEvents = getEventsVisibleOnDate(cal, start);
		displayTimeScale(displayedEvents);
		displayEvents(displayedEvents);		
	}
	
	public ArrayList getEventsVisibleOnDate(
			net.fortuna.ical4j.model.Calendar cal, Date start) {
		
		// Drops the time of day so the window runs from midnight to 23:59:59 of the reference day.
		start = new Date(start.getYear(), start.getMonth(), start.getDate());
		
		// last second of the day
		Date end = new Date(start.getYear(), start.getMonth(), start.getDate(),23,59,59);
		ArrayList displayedEvents = new ArrayList();
		
		// Keyed by UID; a second RRULE event with the same UID replaces the first.
		HashMap recurring = new HashMap();
		// Maps each UID to its list of RECURRENCE-ID overrides, which handleRecurring matches
		// against the expanded series.
		HashMap exceptions = new HashMap();
		
		Iterator iter = cal.getComponents("VEVENT").iterator();
		while (iter.hasNext()){
			Object obj = iter.next();
			VEvent event = (VEvent) obj;
			
			RRule rrule = (RRule) event.getProperty("RRULE");
			if (rrule != null){		
				//recurrence set, handle later
				recurring.put(event.getUid().getValue(), event);
			} else {
				// test for exceptions
				RecurrenceId rid = (RecurrenceId)event.getProperty("RECURRENCE-ID");
				if (rid != null){
					// exception we'll see if it trumps any recurrent date
					ArrayList exceptionList = (ArrayList)exceptions.get(event.getUid().getValue());
					if (exceptionList == null){
						exceptionList = new ArrayList();
						exceptions.put(event.getUid().getValue(), exceptionList);
					}
					exceptionList.add(event);
				} else {
					try {
						// Asks ical4j for an occurrence of this event on the shown day at the
						// event's own start hour and minute; a non-null result is shown and the
						// range test below is skipped.
						VEvent recurEvent = event.getOccurrence(new DateTime(
								new Date(start.getYear(), start.getMonth(), start.getDate(),
								event.getStartDate().getDate().getHours(),
								event.getStartDate().getDate().getMinutes())));
						if (recurEvent != null){
							displayedEvents.add(recurEvent);
							continue;
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (URISyntaxException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}

					
					//if visible between start and end set
					if ((event.getStartDate().getDate().compareTo(start)>=0 &&
							event.getStartDate().getDate().compareTo(end)<=0) ||
						(event.getEndDate(true).getDate().compareTo(start)>0 &&
							event.getEndDate(true).getDate().compareTo(end)<=0) ||
						(event.getStartDate().getDate().compareTo(start)<=0 &&
							event.getEndDate(true).getDate().compareTo(end)>0)
					){
						displayedEvents.add(event);
					}				
				}
			}

		}
		// Recurring series are handled after the loop so that every exception for a UID has been
		// gathered first.
		handleRecurring(recurring, exceptions, displayedEvents, start, end);
		
		// Sorted by start, so all-day rows, which start at midnight, usually come before timed
		// events in displayEvents.
		Collections.sort(displayedEvents, displayedEventsComparator);

		return displayedEvents;
	}

	/**
	 * Orders by start, then by end; any pair that is not two VEvents compares equal.
	 */
	private Comparator displayedEventsComparator = new Comparator(){
		
		public int compare(Object o1, Object o2) {
			if (o1 instanceof VEvent && o2 instanceof VEvent){
				VEvent v1 = (VEvent)o1;
				VEvent v2 = (VEvent)o2;
				int result = v1.getStartDate().getDate().compareTo(v2.getStartDate().getDate());
				if (result ==0 ){
					result = v1.getEndDate().getDate().compareTo(v2.getEndDate().getDate());
				}
				return result;
			}
			return 0;
		}
		
	};
	
	private void handleRecurring(HashMap recurring, HashMap exceptions,
			ArrayList displayedEvents, Date start, Date end) {

		Iterator iter = recurring.keySet().iterator();
		while (iter.hasNext()) {
			String uid=(String)(iter.next());
			VEvent recur = (VEvent)recurring.get(uid);
			// At most one instance comes back per series: the first one inside the day.
			ArrayList recurList=getRecurrenceInstancesInRange(recur, start, end);
			// handle any exceptions
			ArrayList exceptionList = (ArrayList)exceptions.get(uid);
			if (exceptionList != null){
				// has exceptions; look for things to throw out or ones we already have
				for (Iterator iterator = exceptionList.iterator(); iterator.hasNext();) {
					VEvent exceptionEvent = (VEvent) iterator.next();
					net.fortuna.ical4j.model.Date exceptionFor = exceptionEvent.getRecurrenceId().getDate();
					// now, check for it in the recurlist
					for (Iterator recurIter = recurList.iterator(); recurIter.hasNext();) {
						VEvent recurInst = (VEvent) recurIter.next();
						if (recurInst.getStartDate().getDate().equals(exceptionFor)){
							// this recurrence is superseded by the exception, reject it.
							recurIter.remove();
						}
					}
				}
			}
			displayedEvents.addAll(recurList);
		}
		
		// now add the exception events themselves
		for (Iterator iter1 = exceptions.values().iterator(); iter1.hasNext();) {
			ArrayList exceptionsForUID = (ArrayList) iter1.next();
			for (Iterator iter2 = exceptionsForUID.iterator(); iter2.hasNext();) {
				VEvent exceptionEvent = (VEvent) iter2.next();
				try {
					net.fortuna.ical4j.model.Date exceptionStart = exceptionEvent.getStartDate().getDate();
					net.fortuna.ical4j.model.Date exceptionEnd = exceptionEvent.getEndDate().getDate();
					net.fortuna.ical4j.model.component.VEvent recurEvent = null;
	
					// visible between start and end set
					if ((exceptionStart.before(start) && exceptionEnd.before(end)) ||
						(exceptionStart.after(end) && exceptionEnd.after(end))){
						// not visible
	
					} else {
						// add to visible
						recurEvent = (VEvent)exceptionEvent.copy();
					}
					if (recurEvent != null){
						recurEvent.getSummary().setValue("<E> "+recurEvent.getSummary().getValue());
						displayedEvents.add(recurEvent);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		
		
	}

	private ArrayList getRecurrenceInstancesInRange(VEvent event, Date start, Date end){
		ArrayList recurEvents = new ArrayList();
		
		RRule rrule = (RRule) event.getProperty("RRULE");
		Recur recur = rrule.getRecur();
		
		// Seeds the rule with the master's start and asks for the first date ical4j reports after
		// midnight of the shown day; that date counts only if it falls before the day's last
		// second.
		net.fortuna.ical4j.model.Date next = recur.getNextDate(event.getStartDate().getDate(), new net.fortuna.ical4j.model.Date(start));
		if (next != null && next.before(new DateTime(end))){
			net.fortuna.ical4j.model.Date endnext=null;
			// The instance keeps the master's length: a master running from 10:00 to 11:30 gives a
			// 90-minute Dur applied at the new date.
			if (event!=null && event.getEndDate() != null){
				endnext=event.getEndDate().getDate();
			} 
			Dur dur_=null;
			if (endnext != null){
				dur_=new Dur(event.getStartDate().getDate(),endnext);
			} 
			String sum="<R> ";
			if (event!=null && event.getSummary() != null){
				sum+=event.getSummary().getValue();				
			}
			// A master without an end date yields no instance.
			if (sum!=null && endnext != null){
				// Built from the date, the duration and a "<R> "-prefixed summary, which marks
				// recurring instances on screen.
				recurEvents.add(new VEvent (next, dur_, sum ));
			}
		}
		
		// Any EXDATE value inside the day removes an instance whose start matches it exactly.
		PropertyList exdates = event.getProperties("EXDATE");
		for (Iterator iter = exdates.iterator(); iter.hasNext();) {
			ExDate exdate = (ExDate) iter.next();
			DateList exdatelist = exdate.getDates();
			for (Iterator iterator = exdatelist.iterator(); iterator.hasNext();) {
				net.fortuna.ical4j.model.Date exdateitem = (net.fortuna.ical4j.model.Date) iterator.next();
				if (start.compareTo(exdateitem)<=0 && end.compareTo(exdateitem)>=0){
					for (Iterator recuriter = recurEvents.iterator(); recuriter.hasNext();) {
						VEvent recurEv = (VEvent) recuriter.next();
						if (recurEv.getStartDate().getDate().equals(exdateitem)){
							recuriter.remove();
						}
						
					}
				}
			}
			
		}
		
		return recurEvents;
	}
	
	/**
	 * Indexed by java.util.Date.getDay(), where 0 is Sunday.
	 */
	private String[] dow = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
	
	private void displayEvents(ArrayList displayedEvents){
		// Reset on each draw; each all-day row pushes every later box down 30 pixels.
		numAllDays=0;
		BText daytitle=new BText(titleParent, 0, 0, titleParent.getWidth(),15);
		// In java.util.Date the month is zero-based and the year counts from 1900, hence the +1
		// and +1900.
		String titleText = title + "  << < "+dow[referenceDate.getDay()]+" "+(1+referenceDate.getMonth())+"/"+(referenceDate.getDate())+"/"+(1900+referenceDate.getYear())+" > >>";
		daytitle.setValue(titleText);		
		daytitle.setColor(Color.yellow);	
		daytitle.setShadow(true);
		daytitle.setFlags(4);
		
		if (displayedEvents.size()>0){
			// After displayTimeScale this is always 21-7 = 14 hours, so the integer division gives
			// 384/14 = 27 pixels per hour.
			int hourrange = latestDisplayed.getHours()-earliestDisplayed.getHours();
			
			int screenheight = 384;
			double pixelsPerHour = screenheight/hourrange;
			
			// items on the stack
			ArrayList eventStack = new ArrayList();
			
			for (int i = 0; i < displayedEvents.size() ; i++){
				VEvent ev = (VEvent)displayedEvents.get(i);
	
				// Only whole hours count and minutes are ignored, so a 10:45 start lands on the
				// 10:00 row.
				int timePastEarliest = ev.getStartDate().getDate().getHours()-earliestDisplayed.getHours();
				
				net.fortuna.ical4j.model.Date timedate = ev.getStartDate().getDate();
				String time = dateRangeString(timedate, ev.getEndDate().getDate());
				
				// Example: a 10:30 start gives (10-7)*27+48 = 129.
				int ypos = (int)(timePastEarliest*pixelsPerHour)+48;
				int xpos = 32;
				Color bgcolor=Color.blue;
				
				// The hour difference times 27: an event from 10:30 to 12:00 gives 2*27 = 54, then
				// 53 after the one-pixel gap below.
				int height = (int)((ev.getEndDate(true).getDate().getHours() - ev.getStartDate().getDate().getHours()) * pixelsPerHour);
				
				float transparency=0f;
	
				int textFlags;
				// A box with no height that starts at hour 0 is treated as all-day.
				if (height <=0 && ev.getStartDate().getDate().getHours() == 0) {
					// will show an all-day event, we think
					if (ev.getEndDate(true).getDate().getDate() - ev.getStartDate().getDate().getDate() > 1){
						int throughday = ev.getEndDate(true).getDate().getDay()-1;
						if (throughday < 0){
							throughday=dow.length-1;
						}
						time = "[through "+dow[throughday]+"] ";
					} else {
						time="";
					}
					numAllDays++;
					// All-day rows are 30 pixels high, have no background and sit at y 2; the
					// all-day count added below puts the first at 32 and the second at 62.
					height = 30;
					ypos=2;
					bgcolor=null;
					textFlags = 274;
				} else {
					// reduce height by one pixel
					height--;
					// if height is not >=1, then assume the time given is same as end time..
					//  ----> probably a marker without reminder
					if (height < 1) {
						time=dateRangeString(timedate,null);
						height=25;
						bgcolor=Color.gray;
					}
					textFlags = 273;
					
					//see if it's on our stack
					Iterator iter = eventStack.iterator();
					// Keeps only the earlier boxes that still overlap this one; an entry ending
					// above this box's top or starting below its bottom is removed.
					while (iter.hasNext()){
						int[] stackitem = (int[])((int[]) iter.next());
						//if existing item overlaps indent.
						if (!(stackitem[1]<ypos || stackitem[0]>ypos+height)){
							continue;
						} else {
							//okay to remove	
							iter.remove();
						}
					}
					// Each overlapping box halves the remaining width: in a 640-wide app the first
					// indent moves xpos from 32 to 32+(640-64)/2 = 320, and the box is darkened
					// and made 25% transparent.
					int times = eventStack.size();
					for (int t = 0; t < times; t++){
						xpos += (getWidth()-xpos-32)/2;
						bgcolor = bgcolor.darker();
						transparency=.25f;
					}
					// Stores the vertical span before the all-day shift, so overlap tests compare
					// unshifted positions.
					eventStack.add(new int[]{ypos, ypos+height});
				} // end if: not all day event
				ypos += numAllDays*30;
					
				int width = getWidth() - xpos - 32;
				// Adding parentOffset here cancels the parent's starting offset of -parentOffset.
				BView bg = new BView(calendarParent, xpos, ypos+parentOffset, width, height);
				bg.setResource(bgcolor);
				bg.setTransparency(transparency);
				
				
				BText text = new BText(bg, 0, 0,width, height);
				text.setFlags(textFlags);
				if (time.length() > 0){
					time+=" - ";
				}
				text.setValue(time+ev.getSummary().getValue());
					
			}// end for each event to display loop		
		}
	}
	
	private String dateRangeString(net.fortuna.ical4j.model.Date timedate, net.fortuna.ical4j.model.Date endtimedate) {
		String time=getTimeString(timedate);
		if (endtimedate!=null){
			String endtime=getTimeString(endtimedate);
			// Drops the start's am/pm when it matches the end's: 9am and 11am give "9-11am", while
			// 11am and 1pm give "11am-1pm".
			if (endtime.substring(endtime.length()-2).equals(time.substring(time.length()-2))){
				time=time.substring(0,time.length()-2);
			}
			time+="-"+endtime;
		}
		return time;
	}

	private String getTimeString(net.fortuna.ical4j.model.Date timedate) {
		int hrs = timedate.getHours();
		String pm = "am";
		// Hour 12 stays 12 with pm, 13 becomes 1pm, and hour 0 stays "0am".
		if (hrs >= 12){
			if (hrs > 12){
				hrs -= 12;
			}
			pm="pm";
		} 
		String hours = ""+hrs;
		String time;
		// Minutes are shown only when non-zero and are padded to two digits: 13:05 gives "1:05pm",
		// and 14:00 gives "2pm".
		if (timedate.getMinutes() != 0){
			String minutes = ""+timedate.getMinutes();
			if (minutes.length() == 1){
				minutes = "0" + minutes;
			}
			time = hours + ":" + minutes + pm;
		} else {
			time = hours + pm;
		}
		return time;
	}

	/**
	 * Current y of calendarParent; the slide methods clamp it between -1000 and 1000.
	 */
	private int yOffset = 0;
	/**
	 * Moves the timeline up 50 pixels per press; at the lower bound it stops and plays a bump
	 * sound.
	 */
	private void slideUp(){
		yOffset -= 50;
		int ymin = getParentOffsetMin();
		if (yOffset <= ymin){
			yOffset = ymin;
			play("bonk.snd");
		}
		calendarParent.setLocation(calendarParent.getX(), yOffset);
	}

	private int getParentOffsetMin() {
		return -1000;
	}

	@SuppressWarnings("unused")
	private int getYMax(BView parent) {
		int ymax = Integer.MIN_VALUE;
		for (int i = 0; i < parent.getChildCount();i++){
			int max = parent.getChild(i).getY() + parent.getChild(i).getHeight();
			if (max > ymax){
				max = ymax;
			}
		}		
		return ymax;
	}

	private int getYMin(BView parent) {
		int ymin = Integer.MAX_VALUE;
		for (int i = 0; i < parent.getChildCount();i++){
			int min = parent.getChild(i).getY();
			if (min < ymin){
				min = ymin;
			}
		}		
		return -ymin;
	}
	
	/**
	 * Moves the timeline down 50 pixels; at the upper bound it stops and plays a bump sound.
	 */
	private void slideDown(){
		yOffset += 50;
		int ymax = getParentOffsetMax();
		if (yOffset >= ymax){
			yOffset = ymax;
			play("bonk.snd");
		}
		calendarParent.setLocation(calendarParent.getX(), yOffset);
	}
	
	/**
	 * Jumps to the upper bound without a sound, since the key handler plays its own.
	 */
	private void slideBottom(){
		yOffset = getParentOffsetMax();
		calendarParent.setLocation(calendarParent.getX(), yOffset);
	}

	private void slideTop(){
		yOffset = getParentOffsetMin();
		calendarParent.setLocation(calendarParent.getX(), yOffset);
	}

	private int getParentOffsetMax() {
		return 1000;
	}
	
	private void displayTimeScale(ArrayList displayedEvents){
		latestDisplayed=null;
		earliestDisplayed=null;

		// Finds the earliest start and the latest end among the day's events; only their dates are
		// kept once the fixed hours are applied below.
		for (int i = 0; i < displayedEvents.size() ; i++){
			VEvent ev = (VEvent)displayedEvents.get(i);
			
			if (latestDisplayed == null){
				latestDisplayed = ev.getEndDate(true).getDate();
				earliestDisplayed = ev.getStartDate().getDate();
			} else {
				if (latestDisplayed.before(ev.getEndDate(true).getDate())){
					latestDisplayed = ev.getEndDate(true).getDate();
				}
				if (earliestDisplayed.after(ev.getStartDate().getDate())){
					earliestDisplayed = ev.getStartDate().getDate();
				} 
			}
		}
		
		if (earliestDisplayed==null){
			//IF NO EVENTS TO DISPLAY
			latestDisplayed = new Date();
			earliestDisplayed = new Date();
		} else {
			// New Date objects, so setHours below does not change the events' own start and end
			// dates.
			latestDisplayed = new Date(latestDisplayed.getTime());
			earliestDisplayed = new Date(earliestDisplayed.getTime());
		}
		
		// always use a fixed display range
		earliestDisplayed.setHours(7);
		latestDisplayed.setHours(21);
		
	}
	/**
	 * Index in urls of the feed being shown; the key handler wraps it with a modulo.
	 */
	int urlindex = 0;
	/**
	 * Parsed calendars keyed by URL, so revisiting a feed skips the download; mergeCalendars reads
	 * every entry.
	 */
	private HashMap icals = new HashMap();
	private BView titleParent;
	
	private void loadCalendar(){
	    url = (URL) urls.get(urlindex);
		title = (String)titles.get(urlindex);
		try {
			// A cache hit skips the fetch and parse; on an I/O or parse error nothing is cached
			// and ical stays null, so the next visit tries again.
			ical = (net.fortuna.ical4j.model.Calendar)icals.get(url);
			if (ical == null){
				ical = new CalendarBuilder().build(url.openStream());
				icals.put(url,ical);
			}
		} catch (IOException e) {
			// error caught while loading
			e.printStackTrace();
		} catch (ParserException e) {
			// error while parsing the calendar from the inputstream
			e.printStackTrace();
		}
	}
	
	/**
	 * extra room above and below the visible area for scrolling (half the screen height)
	 */
	private int parentOffset;

	/**
	 * Set up static interface content
	 */
	private void initInterface(){
		// Half the screen height, giving room to slide above and below.
		parentOffset = getCurrentScreen().getNormal().getHeight()/2;

		BView guidelevel = getCurrentScreen().getBelow();
		// Key-guide strip 48 pixels from the bottom, on the layer below the events.
		BView guideParent = new BView(guidelevel, 32, guidelevel.getHeight()-48, guidelevel.getWidth()-64, 24);
		guideParent.setResource(Color.black.brighter());
		
		guideParent.setResource(Color.black.brighter());
		BText guide1=new BText(guideParent, 0, 0, guideParent.getWidth(), guideParent.getHeight());
		guide1.setValue("(ch)up/dn: scroll ; advance: next cal ; play: merge cal ; replay: today ; pause: quit");
		guide1.setFont("default-19.font");
	}
	
	/**
	 * Enable relaxed calendar parsing
	 */
	private void loadSettings(){
		CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_PARSING, true);
	}
	
	/**
	 * Holding an arrow, reverse or forward key repeats its press action; other keys go to the
	 * default handling.
	 */
	public boolean handleKeyRepeat(int code, long rawcode){
		switch (code) {
		case KEY_UP:
		case KEY_DOWN:
		case KEY_LEFT:
		case KEY_RIGHT:
		case KEY_REVERSE:
		case KEY_FORWARD:
			return handleKeyPress(code, rawcode);
		default:
			break;
		}
		return super.handleKeyRepeat(code, rawcode);
	}
	
	public boolean handleKeyPress(int code, long rawcode) {
	    switch (code) {
        case KEY_PAUSE:
            // Deactivating the application ends the session.
            setActive(false);
            return true;
        case KEY_PLAY:
        	// merge calendars from urls
	    	play("speedup3.snd");        	
			// Moves to the next feed, wrapping to 0, loads it or takes it from the cache, and then
			// merges every cached calendar.
			urlindex++;
			urlindex%=urls.size();
	        PleaseWaitView wait2 = new PleaseWaitView(getCurrentScreen().getAbove());

	        loadCalendar();
	        mergeCalendars();
	        displayCalendar();
			
			wait2.remove();

			return true;
	    case KEY_ADVANCE:
	    	play("speedup3.snd");        	
			urlindex++;
			urlindex%=urls.size();
	        PleaseWaitView wait = new PleaseWaitView(getCurrentScreen().getAbove());

	        loadCalendar();
	        displayCalendar();
			
			wait.remove();
			return true;
        case KEY_REVERSE:
        	play("pageup.snd");        	
        	// java.util.Date.setDate normalizes overflow, so stepping back 7 days from day 3 lands
        	// in the previous month.
        	referenceDate.setDate(referenceDate.getDate()-7);
			displayCalendar();
            return true;
        case KEY_FORWARD:
        	play("pagedown.snd");        	
        	referenceDate.setDate(referenceDate.getDate()+7);
			displayCalendar();
            return true;
        case KEY_REPLAY:
	    	play("slowdown1.snd");        	
        	// A fresh Date, so later setDate calls act on today.
        	referenceDate = new Date();
			displayCalendar();
            return true;
        case KEY_LEFT:
        	play("pageup.snd");        	
        	// Single-day steps rely on the same normalization.
        	referenceDate.setDate(referenceDate.getDate()-1);
			displayCalendar();
            return true;
        case KEY_RIGHT:
        	play("pagedown.snd");        	
        	referenceDate.setDate(referenceDate.getDate()+1);
			displayCalendar();
            return true;
        case KEY_DOWN:
        	// The down arrow moves the content up to reveal later hours.
        	slideUp();
        	play("updown.snd");
            return true;
        case KEY_UP:
        	slideDown();
        	play("updown.snd");
            return true;
        case KEY_CHANNELUP:
        	// The channel keys jump straight to the scroll bounds.
        	slideBottom();
        	play("pagedown.snd");
            return true;
        case KEY_CHANNELDOWN:
        	slideTop();
        	play("pageup.snd");
            return true;
	    }
	    return super.handleKeyPress(code, rawcode);
	}

	private void mergeCalendars() {
		// Rebuilt from scratch: HashMap order decides which cached calendar becomes the base, and
		// the components of every other one are appended to it.
		ical=null;
		Iterator iter = icals.values().iterator();
		while(iter.hasNext()){
			net.fortuna.ical4j.model.Calendar cal = (net.fortuna.ical4j.model.Calendar) iter.next();
			if (ical ==null ){
				try {
					// If building the base fails, ical stays null and the next calendar is tried
					// as the base.
					ical=new net.fortuna.ical4j.model.Calendar(cal);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			} else {
				ical.getComponents().addAll(cal.getComponents());
			}			
		}
		// The title joins the names of feeds 0 through urlindex with "+", for example "A+B+C" at
		// index 2.
		title=(String)titles.get(0);
		for (int i = 1; i <= urlindex; i++){
			title=title+"+"+titles.get(i);
		}
	}

}
