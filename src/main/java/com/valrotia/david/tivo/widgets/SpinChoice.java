package com.valrotia.david.tivo.widgets;

import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;

import java.awt.Color;
import java.util.List;

/**
 * A BView that displays objects in a spinner style. The objects will be
 * rendered with their toString value.
 * 
 */
public class SpinChoice extends BView {

	/**
	 * Five slots centered on index 2 (getEdge), so two neighbours show on each side of the current
	 * choice.
	 */
	private static final int	NUM_COPIES	= 5;

	private List				choices;

	private BView[]				views		= new BView[NUM_COPIES];

	private int					currentIndex	= 0;
	private Object				action;
	private final boolean               horizontal;
	private final int                        choiceHeight;
	private final int                        choiceWidth;
	private final int                        centerX;
	private final int                        centerY;

	public SpinChoice(BView parent, 
			int x, 
			int y, int width, int height, boolean horizontal) {
		// The view extends two cells before the given x or y so the centre slot lands at the given
		// position; with width 50 horizontal, x 200 gives a view from 100 to 350.
		super(
				parent,
				((horizontal) ?((x-(width*(getEdge())))):(x )),
				((horizontal) ?(y):(y-(height*getEdge()))),
				((horizontal) ?(width*NUM_COPIES):(width)),
				((horizontal) ?(height):((height*NUM_COPIES)))

		);


		centerX = x;
		centerY = y;
		choiceWidth = width;
		choiceHeight = height;
		this.horizontal = horizontal;

		int edge = getEdge();
		for (int i = 0; i < views.length; i++) {
			views[i] = new BView(this,
				((horizontal) ?(i*width):(0)),
				((horizontal) ?(0):(i*height)),

				width, height);
			if (i == edge) {
				views[i].setResource(getResource("0xFFFFAA"));
			} else {
				views[i].setResource(getResource("0xAAFFAA"));
			}
			// integer division: only the outermost views get the higher transparency
			views[i].setTransparency(0.15f + (Math.abs(i - edge) / edge)
					* 0.5f);
		}

		int BORDER_WIDTH = 3;

		// Four thin bars frame the centre slot, lighter on the top and left and darker on the
		// bottom and right.
		new BView(
			this,
				((horizontal) ?((2*width)):(0))-BORDER_WIDTH,
				((horizontal) ?(0):((2*height)))-BORDER_WIDTH,
				width + BORDER_WIDTH * 2, BORDER_WIDTH)
				.setResource(getResource("0x666666"));
		new BView(this,
				((horizontal) ?((2*width)):(0))+width,
				((horizontal) ?(0):((2*height))),

				BORDER_WIDTH, height).setResource(getResource("0x222222"));
		new BView(
			this,
				((horizontal) ?((2*width)):(0))-BORDER_WIDTH,
				((horizontal) ?(0):((2*height))) + height,
				width + BORDER_WIDTH * 2, BORDER_WIDTH)
				.setResource(getResource("0x222222"));
		new BView(this,
				((horizontal) ?((2*width)):(0))-BORDER_WIDTH,
				((horizontal) ?(0):((2*height))),

				BORDER_WIDTH, height)
				.setResource(getResource("0x666666"));
	}

	private static int getEdge() {
		return 2;
	}

	public void setChoices(List list) {
		this.choices = list;
		setChoice( 0);
	}

	/**
	 * Sets the action for when a selection is made
	 * 
	 * @param action
	 *            the action for when a selection is made
	 */
	public void setAction(Object action) {
		this.action = action;
	}
	/**
	 * Gets the action for when a selection is made
	 * 
	 * @return the action for when a selection is made
	 */
	public Object getAction() {
		return action;
	}
	/**
	 * Sets the current choice
	 * 
	 * @param i
	 *            index of the choice to set it to
	 */
	public void setChoice(int i) {
		// Indexes wrap both ways, so with 4 choices -1 becomes 3 and 5 becomes 1; an empty list
		// changes nothing.
		if (choices.size() > 0) {
			while (i < 0) {
				i += choices.size();
			}
			i = i % choices.size();
			currentIndex = i;

			// Font size follows the smaller cell side, e.g. 40x30 cells use "default-30.font".
			int size = Math.min(choiceWidth, choiceHeight);
			String font = "default-" + size + ".font";
			Color color = Color.black;
			int edge = getEdge();
			for (int j = 0; j < NUM_COPIES; j++) {
				BView view = views[j];
				int listIndex = i - edge + j;
				while (listIndex < 0) {
					listIndex += choices.size();
				}
				listIndex = listIndex % choices.size();
				// Each slot gets one text child on first use; its old text resource is released
				// before the new one is set, so repeated spins do not pile up resources.
				if (view.getChildCount() == 0) {
					new BView(view, 0, 0, view.getWidth(), view
							.getHeight());
				}
				Resource res = view.getChild(0).getResource();
				if (res != null) {
					res.remove();
				}
				view.getChild(0).setResource(
						createText(font, color, String.valueOf(choices
								.get(listIndex))));
			}
		}
	}

	/**
	 * Returns the current choice
	 * 
	 * @return the current choice.
	 */
	public Object getChoice() {
		// Throws if no choices were set or the list is empty.
		return choices.get(currentIndex);
	}
	public Object get(int i) {
		return choices.get(i);
	}

	public int getChoiceIndex() {
		return currentIndex;
	}

	/**
	 * 
	 * @see com.tivo.hme.bananas.BView#handleKeyRepeat(int, long)
	 */
	public boolean handleKeyRepeat(int code, long rawcode) {
		// Held keys repeat only for the navigation codes handled by handleKeyPress.
		switch (code) {
		case KEY_LEFT:
		case KEY_RIGHT:
		case KEY_REVERSE:
		case KEY_CHANNELUP:
		case KEY_FORWARD:
		case KEY_CHANNELDOWN:
		case KEY_UP:
		case KEY_DOWN:
			if (handleKeyPress(code, rawcode)) {
				return true;
			}
		}
		return super.handleKeyRepeat(code, rawcode);
	}

	/**
	 * 
	 * @see com.tivo.hme.bananas.BView#handleKeyPress(int, long)
	 */
	public boolean handleKeyPress(int code, long rawcode) {
		switch (code) {
		case KEY_SELECT:
			postEvent(new BEvent.Action(this, action));
			return true;
		case KEY_LEFT:
		case KEY_UP:
			// left/right only spin a horizontal spinner, up/down only a vertical one
			if((code==KEY_LEFT) != horizontal)
			{
				break;
			}
			setChoice( currentIndex - 1);
			getBApp().play("left.snd");
			return true;
		case KEY_RIGHT:
		case KEY_DOWN:
			if((code==KEY_RIGHT) != horizontal)
			{
				break;
			}
			setChoice( currentIndex + 1);
			getBApp().play("right.snd");
			return true;
		// KEY_REVERSE/KEY_CHANNELUP move two back and KEY_FORWARD/KEY_CHANNELDOWN move two forward, wrapping like single steps.
		case KEY_REVERSE:
		case KEY_CHANNELUP:
			setChoice( currentIndex - 2);
			getBApp().play("pagedown.snd");
			return true;
		case KEY_FORWARD:
		case KEY_CHANNELDOWN:
			setChoice( currentIndex + 2);
			getBApp().play("pagedown.snd");
			return true;
		// CLEAR resets to the first choice and also posts the action, like SELECT.
		case KEY_CLEAR:

			setChoice( 0);
			getBApp().play("deselect.snd");
			postEvent(new BEvent.Action(this, action));
			return true;
		}
		return super.handleKeyPress(code, rawcode);
	}
	/**
	 * Sets the current choice
	 * 
	 * @param selectedChoice
	 *            object of the choice to set it to
	 */
	public void setChoice(Object selectedChoice) {
		// Objects not in the list leave the current choice unchanged.
		int choiceIndex = choices.indexOf(selectedChoice);
		if(choiceIndex>=0)
		{
			setChoice(choiceIndex);
		}
	}
}
