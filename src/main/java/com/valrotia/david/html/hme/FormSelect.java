/*
 * Shows an HTML select field as a themed box whose label holds the current choice, and opens a
 * list of the option texts when SELECT is pressed. updateSelect supplies the option texts and
 * selected indices and draws the label, so it must run before the list is first opened. The list
 * is hosted on the ancestor just below the screen, placed beside the control and given focus.
 * Committing or cancelling calls closeSelect, which hides the list and gives focus back. Only a
 * commit stores the new index and text and posts an Action carrying the object given to setAction.
 */
package com.valrotia.david.html.hme;

import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BList;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.View;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public class FormSelect extends BView
{
	private Object form;
	private String name;
	private Object action;
	private BView label;
	private BSelectList selectList;
	/**
	 * Option texts in map order; setDisplayValues shares this list with the select list.
	 */
	private ArrayList<String> displayValues;
	/**
	 * Text shown on the label. When no index is selected, it decides where focus starts in the
	 * list.
	 */
	String currentDisplay;
	ArrayList<Integer> selectedIndices;

	public FormSelect(Object form, String name, BView parent, int x, int y, int lx, int ly)
	{
		this(form, name, parent, x, y, lx, ly, false);
	}

	public FormSelect(Object form, String name, BView parent, int x, int y, int lx, int ly, boolean showHighlight)
	{
		super(parent, x, y, getWidth(lx, ((WebBrowserApp) parent.getBApp()).getTheme()), getHeight(ly,
			((WebBrowserApp) parent.getBApp()).getTheme()));
		this.name = name;
		init(form, showHighlight);
	}

	public static int getHeight(int ly, WebBrowserTheme theme)
	{
		return ly + theme.getFormOffsets(WebBrowserTheme.FORM.SELECT)[1];
	}

	public static int getWidth(int lx, WebBrowserTheme theme)
	{
		return lx + theme.getFormOffsets(WebBrowserTheme.FORM.SELECT)[0];
	}

	/**
	 * A null display means the list was cancelled: the previous selection stays and no Action is
	 * posted. Transparency 0 undoes the dimming set when the list opened.
	 */
	public void closeSelect(String display, ArrayList<Integer> indicies) {
		setTransparency(0);
		selectList.setVisible(false);
		getScreen().setFocus(this);
		label.setVisible(true);
		WebBrowserApp.debugOut("Closed Select with "+indicies+":"+display);
		if (display != null) {
			this.selectedIndices = indicies;
			this.currentDisplay = display;
			postEvent(new BEvent.Action(this, getAction()));
		}
	}

	/**
	 * Builds the list on first use only, then works out its position again on every open from the
	 * control's current offsets, and dims the control while the list has focus.
	 */
	private boolean showSelectList() {
		if (selectList == null) {
			selectList = buildSelectList();
		}
		if (selectList != null) {
			label.setVisible(false);
			setSelectLocation(selectList);
			selectList.setVisible(true);
			getScreen().setFocus(selectList);
			updateSelectList();
			setTransparency(0.80F);
			return true;
		} else {
			return false;
		}
	}

	private void updateSelectList() {
		// With no selected index, the index of the label text is added, and that is -1 when the
		// text is not among the options; the add changes the list object that updateSelect stored.
		if (selectedIndices.size() == 0) {
			int index = displayValues.indexOf(currentDisplay);
			selectedIndices.add(index);
		}
		if (selectedIndices.size() == 0) {
			selectList.setFocus(-1, false);
		} else {
			selectList.setFocus(selectedIndices.get(0), false);
		}
	}

	private void createLabel()
	{

		if (label == null)
		{
			int[] labelOffsets = ((WebBrowserApp) getBApp()).getTheme().getFormLabelOffsets(WebBrowserTheme.FORM.SELECT);

			label = new BView(this, labelOffsets[0], labelOffsets[1], getWidth() + labelOffsets[2], getHeight()
				+ labelOffsets[3]);
		}

	}

	private void init(Object form, boolean showHighlight)
	{
		this.form = form;

		WebBrowserTheme theme = ((WebBrowserApp) getBApp()).getTheme();
		BView left = new BView(this, 0, 0, getWidth() / 2, getHeight());
		BView right = new BView(this, getWidth() / 2, 0, getWidth() - getWidth() / 2, getHeight());
		left.setResource(theme.getFormResource(WebBrowserTheme.FORM.SELECT), 8225);
		right.setResource(theme.getFormResource(WebBrowserTheme.FORM.SELECT), 8228);

		int[] offsets = theme.getFormDetailOffsets(WebBrowserTheme.FORM.SELECT);
		BView detail = new BView(this, offsets[0], offsets[1], getWidth() + offsets[2], getHeight() + offsets[3]);
		detail.setResource(theme.getFormDetailResource(WebBrowserTheme.FORM.SELECT), offsets[4] | 0x2000);

		offsets = theme.getFormOffsets(WebBrowserTheme.FORM.SELECT);

		setFocusable(true);
		// arrow positions are anchor-encoded values shifted by the theme offsets
		getHighlights().setWhisperingArrow("right", 83886080 + offsets[2], 16777216, "right");
		getHighlights().setWhisperingArrow("left", 50331648 + offsets[3], 16777216, "left");
		getHighlights().setWhisperingArrow("up", 16777216, 50331648 + offsets[4], "up");
		getHighlights().setWhisperingArrow("down", 16777216, 83886080 + offsets[5], "down");

		if (!showHighlight)
		{
			getHighlights().setVisible("right", 2);
			getHighlights().setVisible("left", 2);
			getHighlights().setVisible("up", 2);
			getHighlights().setVisible("down", 2);
		}

	}

	public Object getForm()
	{
		return form;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public boolean handleKeyPress(int code, long rawcode)
	{
		// SELECT opens the list; every other key goes to the superclass.
		if (code == KEY_SELECT) {
			return showSelectList();
		} else {
			return super.handleKeyPress(code, rawcode);
		}
	}

	private BSelectList buildSelectList()
	{
		// find the ancestor directly below the screen to host the list
		View r;
		for (r = getParent(); r != null && !(r.getParent() instanceof BScreen); r = r.getParent())
			;

		// When no ancestor sits directly under a BScreen, the loop ends at null and the
		// grandparent hosts the list instead.
		if (r == null)
			r = getParent().getParent();

		// The list is five and a half rows tall, with rows as tall as the control: a 40-pixel
		// control gives a 220-pixel list of 40-pixel rows.
		int h = (int)(getHeight()*5.5);

		BSelectList sl = new BSelectList((BView)r,  0,0, getWidth(), h, getHeight());
		setSelectLocation(sl);
		sl.listDisplayValues = displayValues;
		// Items are added to the list only here, from displayValues at first open;
		// setDisplayValues later swaps the texts that createRow reads but adds no rows.
		sl.add(displayValues.toArray());
		return sl;
	}

	private void setSelectLocation(BSelectList sl)
	{
		View p = sl.getParent();
		int sh = sl.getHeight();
		Point thisPoint = getViewPositionRelativeToAncestor(this, p);

		int offset = getSelectOffset(p, thisPoint, sh);

		int top = (int) thisPoint.getY() + offset;
		int left = (int) thisPoint.getX();

		// Moves the list only when its position has actually changed.
		if (sl.getY() != top || sl.getX() != left)
			sl.setLocation(left, top);
	}

	/**
	 * Opens the list half a control height below the control's top unless it would run past the
	 * host's bottom, in which case it is pulled up to end exactly there. With a host of 480, a
	 * list of 220 and a control at y 300 that is 40 high, 300+20+220 = 540, so the offset becomes
	 * 480-220-300 = -40 and the top is 260.
	 */
	private int getSelectOffset(View p, Point thisPoint, int sh)
	{

		int offset = getHeight() / 2;

		if (thisPoint.getY() + offset + sh > p.getHeight())
			offset = (int) (p.getHeight() - sh - thisPoint.getY());
		return offset;
	}

	/**
	 * Adds up each view's position, plus the translation of each parent on the way up, until p is
	 * reached. p must be obj or one of its ancestors, and obj itself gives (0, 0).
	 */
	private Point getViewPositionRelativeToAncestor(View obj, View p)
	{
		// gets Point relative to this origin and a particular parent
		int x = 0, y = 0;
		View root = obj;
		boolean matchFound = false;
		do
		{

			if (root == p)
			{
				matchFound = true;
				break;
			}

			x += root.getX();
			y += root.getY();

			root = root.getParent();

			if (root != null)
			{
				x += root.getTranslationX();
				y += root.getTranslationY();
			}

		}
		while (!matchFound);

		return new Point(x, y);
	}

	private Object getAction()
	{
		return action;
	}

	public void setAction(Object action)
	{
		this.action = action;
	}

	@Override
	public boolean handleAction(BView source, Object action)
	{
		// swallow actions while the list is open
		if (selectList != null && selectList.getVisible())
			return true;
		return super.handleAction(source, action);
	}

	public class BSelectList extends BList {

		/**
		 * Option texts read by createRow and the key handling; set by buildSelectList and kept
		 * current by setDisplayValues.
		 */
		public ArrayList<String> listDisplayValues;

		public BSelectList(BView p, int x, int y, int lx, int ly, int lh) {
			super(p,x,y,lx,ly,lh);

			// The row bar's left and right actions are named cancel and select, and handleAction
			// maps them to cancelling and committing.
			getRowHighlights().setBarAndArrows(0,0, "cancel", "select", false);

			getHighlights().setPageHint("pageup", 83886080, 50331648);
			getHighlights().setPageHint("pagedown", 83886080, 83886080);

		}

		@Override
		protected void createRow(BView row, int index) {
			// Rows past the known option texts are left empty.
			if (listDisplayValues != null && index < listDisplayValues.size()) {
				BView bgz = new BView(row, 0, 0, getWidth(), getRowHeight());
				bgz.setResource(Color.blue);
				bgz.setTransparency(0.5F);

				String item = (String) listDisplayValues.toArray()[index];

				BView label = new BView(row, 0, 0, getWidth(), getRowHeight());
				label.setResource(label.createText("default-15.font", Color.white, item), 33);

			}
		}

		@Override
		public boolean handleKeyPress(int code, long rawcode) {

			switch (code)
			{
				// Up at the first row and down at the last row are consumed without moving, so
				// focus never wraps or leaves the list.
				case KEY_UP:
				case KEY_CHANNELUP:
					if (getFocus() > 0) {
						return super.handleKeyPress(code, rawcode);
					} else {
						return true;
					}
				case KEY_DOWN:
				case KEY_CHANNELDOWN:
					if (getFocus() < listDisplayValues.size()-1) {
						return super.handleKeyPress(code, rawcode);
					} else {
						return true;
					}
					case KEY_SELECT:
					case KEY_RIGHT:
						selectCommit();
						return true;
				// Any other key, including LEFT, closes the list without changing the selection.
				default:
					cancelSelect();
					return true;
			}
		}

		@Override
		public void setVisible(boolean b, Resource r) {
			super.setVisible(b,r);
		}

		private void selectCommit() {
			// Only the focused row is committed, so the selection always becomes a single index; a
			// negative focus cancels instead.
			int index = getFocus();
			if (index >= 0) {
				ArrayList<Integer> indexes = new ArrayList<Integer>();
				indexes.add(index);
				closeSelect(listDisplayValues.get(index), indexes);
			} else {
				cancelSelect();
			}
		}

		private void cancelSelect() {
			closeSelect(null, null);
		}

		@Override
		public boolean handleAction(BView source, Object action) {
			// Actions from the row bar: select commits the focused row, any other action cancels,
			// and both are always consumed.
			if (action.equals("select")) {
				selectCommit();
			} else {
				cancelSelect();
			}
			return true;
		}

	}

	/**
	 * Shows the first option unless an index in indices matches, in which case the last matching
	 * option wins. Options a, b, c with indices [0, 2] show c; with no indices they show a; with
	 * no options the label is empty.
	 */
	public void updateSelect(LinkedHashMap<String,String> options, ArrayList<Integer> indices, Color color, String font)
	{
		createLabel();

		if (color == null)
			color = Color.white;

		setDisplayValues(options.values());

		// Determine what the user should see as the current selected value
		int index = 0;
		String newSelect = "";
		for (String s : options.values()) {
			if (index == 0) {
				newSelect = s;
			}
			if (indices.contains(index)) {
				newSelect = s;
			}
			index++;
		}
		WebBrowserApp.debugOut("set " +name+"="+indices +" ~ "+newSelect );
		// The indices list is stored as given, not copied, so updateSelectList may add to it.
		selectedIndices = indices;
		currentDisplay = newSelect;

		if (label.getResource() != null) {
			label.getResource().remove();
		}

		label.setResource(label.createText(font, color, newSelect));
	}

	/**
	 * Copies the texts into a new list and points an existing select list at it, so rows built
	 * later show the current options.
	 */
	private void setDisplayValues(Collection<String> values) {
		displayValues = new ArrayList<String>(values);
		if (selectList != null) {
			selectList.listDisplayValues = displayValues;
		}
	}
}
