/*
 * Builds a screen that plays a remote MPEG stream on the root view, with a grey band 60 pixels
 * high across the top holding a text view. Init shows "LOADING..." in that text view. Each
 * resource-info event with status 5 or above that carries a position then replaces the text with
 * the position and duration in minutes.
 */
package com.valrotia.david.tivo;

import java.util.Map;

import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.sdk.Application;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.StreamResource;
import com.tivo.hme.sdk.View;

public class VidTest extends Application {

	/**
	 * Set in init and used again by handleEvent, so that status updates redraw in the same font
	 * and colour.
	 */
	private String font;
	private View text;

	public void init(IContext context) throws Exception
	{
		super.init(context);

		View bg = new View(getRoot(), 0, 0, getRoot().getWidth(), 60);
		bg.setResource("0x7f7f7f");

		font = "default-16.font";

		text = new View(bg, 0, 0, bg.getWidth(), bg.getHeight());
		text.setResource(text.createText(font, "0x0000ff", "LOADING..."));

		StreamResource res;
		res = createStream("http://ia600504.us.archive.org/19/items/CC517_commodore_64/CC517_commodore_64.mpeg");
		getRoot().setResource(res);
	}

	public boolean handleIdle(boolean idle)
	{
		// Accepts every idle notice and reports it as handled.
		acknowledgeIdle(true);
		return true;
	}

	public boolean handleEvent(HmeEvent event)
	{
		switch (event.getOpCode()) {
		case 3: // resource info

			/*
			 * get the resource info event.
			 */
			HmeEvent.ResourceInfo ri = (HmeEvent.ResourceInfo)event;

			/*
			 * looking for "playing" or later states.
			 */
			if (ri.getStatus() >= 5) {
				/*
				 * print out position and duration if present.
				 */
				Map map = ri.getMap();
				if (map.containsKey("position")) {
					// Assumes "duration" comes with "position", since only "position" is checked.
					float position = Float.parseFloat(String.valueOf(map.get("position")));
					float duration = Float.parseFloat(String.valueOf(map.get("duration")));

					// Dividing by 60000 turns the values into minutes, so a position of 90000
					// prints as "1.5".
					position /= 1000 * 60;
					duration /= 1000 * 60;

					String x = String.format("%.1f", position);
					String y = String.format("%.1f", duration);

					text.setResource(text.createText(font, "0x0000ff",  "INFO (minutes): position=" + x + " duration=" + y));
				}
				// Any event at status 5 or above is consumed here, even when it has no position;
				// other events and opcodes go to the superclass.
				return true;
			}

		}
		return super.handleEvent(event);
	}
}
