/*
 * Builds the browser's settings menu as an HME Bananas screen with two panels that slide into each
 * other's place: a main panel and an advanced panel. Each option button carries a check or radio
 * marker view, and updateOptionDisplays makes those markers match WebBrowserApp state on every
 * entry and after every change. Button actions reach handleAction, which passes "menu_" keys to
 * WebBrowserApp.handleMenuAction and records in _popAction whether the page must reload when the
 * screen pops. Video-app and image-proxy URLs are typed on a TyPo keyboard screen, whose confirm
 * or cancel action name comes back through handleEnter into handleReturnArg. The WebScreen
 * constructor first runs the BApplication constructor, because it needs buttonArea, and then adds
 * the brightness and link buttons.
 */
package com.valrotia.david.html.hme;

import com.valrotia.david.tivo.V49IHmeProtocol;
import com.valrotia.david.tivo.widgets.ActionButton;
import com.valrotia.david.tivo.widgets.typo.TyPo;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BSkin;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.StreamResource;
import com.tivo.hme.sdk.View;

import java.awt.Color;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Menu screen that also paints and removes the layer below itself through the
 * VideoBackgroundScreen methods showBackground and disposeBackground.
 */
public class WebMenuScreen extends BScreen implements VideoBackgroundScreen {
	/**
	 * handleAction passes any action string that starts with this prefix to
	 * WebBrowserApp.handleMenuAction.
	 */
	public static final String MENU_PREFIX = "menu_";
	/**
	 * Stored in _popAction and passed to pop() after a layout-changing option (tables, mobile,
	 * maximize, font, style or mode) is chosen.
	 */
	public static final String MENU_REQUIRES_RELOAD = MENU_PREFIX + "requires_reload";
	/**
	 * Followed by the scale number 1 to 9, for example "menu_font3".
	 */
	public static final String MENU_FONT_PREFIX = MENU_PREFIX + "font";
	/**
	 * Used alone as the style selector's action, and with a lowercase MEDIA name appended as a
	 * menu key.
	 */
	public static final String MENU_STYLE_PREFIX = MENU_PREFIX + "style_";
	/**
	 * Used alone as the mode selector's action, and with a lowercase MOBILE name appended as a
	 * menu key.
	 */
	public static final String MENU_MODE_PREFIX = MENU_PREFIX + "mode_";
	public static final String MENU_PIP = MENU_PREFIX + "pip";
	public static final String MENU_NO_PIP = MENU_PREFIX + "no_pip";
	public static final String MENU_PIP_MEDIA = MENU_PREFIX + "pip_media";
	public static final String MENU_TABLES = MENU_PREFIX + "tables";
	public static final String MENU_MOBILE = MENU_PREFIX + "mobile";
	public static final String MENU_MAXIMIZE = MENU_PREFIX + "maximize";
	public static final String MENU_LEFT_BACK = MENU_PREFIX + "left_back";
	public static final String MENU_LINK_THUMBTACK = MENU_PREFIX + "link_thumbtack";
    public static final String MENU_BRIGHTNESS = MENU_PREFIX + "brightness";
	/**
	 * handleEnter creates the edit-link button only when there is no WebScreen and an argument was
	 * passed; handleAction pops with this action.
	 */
	public static final String MENU_EDIT_LINK = MENU_PREFIX + "edit_bookmark";

	/**
	 * Null when the screen is built through the BApplication constructor; handleEnter then treats
	 * its argument as a link to edit.
	 */
	private WebScreen webScreen;

	private BView brightnessCheck;
	private BView mobileCheck;
	private BView tableCheck;
	/**
	 * Radio markers for font scales 1 to 9; index i belongs to scale key i + 1.
	 */
	private BView[] fontCheck = new BView[9];
	private FormSelect style_select;
	private ActionButton linkButton;

	private BView pipNoneCheck;
	private BView pipCheck;
	private BView pipCustomCheck;

	/**
	 * Running vertical layout cursor shared by both constructors.
	 */
	private int y;

	private BView buttonArea;
	/**
	 * Starts at x = screen width, off the right edge and invisible; the ADVANCED action swaps it
	 * with buttonArea.
	 */
	private BView advancedArea;
	/**
	 * advButton1 sits in buttonArea and advButton2 in advancedArea at the same coordinates, so the
	 * focus lands in the same spot after a swap.
	 */
	private ActionButton advButton1;
	private ActionButton advButton2;
	private BView header;
	private BView icon;

	private BView maximizeCheck;
	private BView leftBackCheck;

	private static final int CLEAR_COOKIES_CLICKS = 3;
	/**
	 * Thumbs-down presses counted over the life of this screen instance; on the third press the
	 * cookies are cleared.
	 */
	private int clearClicked = 0;

	private String media;
	/**
	 * Stays null unless a reload-requiring option is chosen; it is passed to every pop() that
	 * leaves the menu.
	 */
	private String _popAction = null;
	private LinkedHashMap<String, String> style_select_list;
	private FormSelect mode_select;
	private LinkedHashMap<String, String> mode_select_list;
	private String buttonFont;
	private BView videoCheck;
	private BView imageProxyCheck;
	private TyPo typo;
    /**
     * True only while showTyPo runs, so handleExit keeps this screen's views for the return from
     * the keyboard.
     */
    private boolean isPushingSubscreen;

	public WebMenuScreen(WebScreen webScreen, String media) {
		this(webScreen.getBApp(), media);
		this.webScreen = webScreen;
		BView nothing = null;
		int safeFontVertical = 15;
		int offsetX = 0;
		BSkin.Element bar = webScreen.getBApp().getSkin().get("bar");
		// The second column is at least two paddings plus the cap; for example padh 10 and cap 30
		// give 50, unless a third of the panel is wider.
		int widthStartColumn2 = Math.max(bar.getInt("padh", 10) * 2 + bar.getInt("cap", 30), buttonArea.getWidth() / 3);
		int offset = 24;
		int buttonHeight = webScreen.getBApp().getSkin().get("bar").getHeight();
		buttonFont = "default-" + safeFontVertical + ".font";
		// The font size is a third of the bar height, for example a 60 px bar gives
		// "default-20.font".
		buttonFont = "default-" + bar.getHeight() / 3 + ".font";
		y += offsetX;
		ActionButton brightnessButton = new ActionButton(buttonArea, 0, y, widthStartColumn2, buttonHeight, MENU_BRIGHTNESS);
		// A left press sends "cancel", which handleAction turns into a pop.
		brightnessButton.setBarAndArrows(0, 0, "cancel", "right", "up", "down", false);
		brightnessCheck = newCheckView(brightnessButton);
		brightnessButton.setResource(createText(buttonFont, Color.white, Messages.getString("WebMenuScreen.Dimmer")));
		y += brightnessButton.getHeight();
		y += offsetX;
		// Resetting y places the link button on the top row of buttonArea, which the other
		// constructor leaves empty with one bar height of space.
		y = 0;
		ActionButton linkButton = new ActionButton(buttonArea, 0, y, buttonArea.getWidth(), buttonHeight, MENU_LINK_THUMBTACK);
		// There is no up arrow and no right action; left cancels and down moves to the rows below.
		linkButton.setBarAndArrows(0, Integer.MAX_VALUE, "cancel", null, null, "down", false);
		linkButton.setTranslation(bar.getInt("padh", 10), 0);
		this.linkButton = linkButton;
		this.linkButton.setResource(createText("default-12.font", Color.white, BookmarkScreen.BOOKMARK_NAME + " link:"));
		y += linkButton.getHeight();
		y += offsetX;
		// Replaces the maximize button that the delegated constructor made the default focus.
		setFocusDefault(brightnessButton);
	}

	/**
	 * Lays out the title, icon, the two hint columns on the left, and both option panels with
	 * every row of buttons.
	 */
	public WebMenuScreen(BApplication app, String media) {
		super(app, app.getReceiverResolutionInfo().getPreferredRenderingResolution());
		WebBrowserApp wba = (WebBrowserApp) app;
		this.media = media;
		Rectangle r = wba.getTitleRegion();
		BView titles = new BView(getNormal(), r.x, r.y, r.width, r.height);
		Resource title = titles.createText("default-30.font", Color.yellow, Messages.getString("WebMenuScreen.Title"));
		titles.setResource(title, 18);
		int h = 30;
		// Takes the title region below its first 30 px; handleEnter writes the page title and URL
		// here.
		header = new BView(titles, 0, h, titles.getWidth(), titles.getHeight() - h);
		icon = new BView(getNormal(), getSafeActionHorizontal(), getSafeTitleVertical(), wba.getSafeLogoToScrollTitle() + getSafeTitleHorizontal()
				- getSafeActionHorizontal(), wba.getSafeTitleToScrollTop());
		Resource text = null;
		int maxMarqueeHeight = 25;
		BView hintView = new BView(getNormal(), getSafeActionHorizontal(), getSafeTitleVertical() + wba.getSafeTitleToScrollTop(), 180, getNormal().getHeight()
				- getSafeTitleVertical() * 2 - wba.getSafeTitleToScrollTop() - wba.getSafeTitleToScrollBottom() - maxMarqueeHeight);
		// The saved font key is only shown in the zoom label here; KEY_NUM0 reapplies it later.
		int zoom = wba.getSavedFontKey();

		wba.hints.setMainHints(hintView, Color.yellow);
		// The keyboard-hint column starts one hint width left of the hint view, moved right by the
		// x of the hint view's last child.
		int startPosition = hintView.getX() - hintView.getWidth();
		try {
			// With no children this calls getChild(-1), which throws, so startPosition stays at x
			// minus width.
			startPosition = startPosition + hintView.getChild(hintView.getChildCount() - 1).getX();
		} catch (Exception e) {
			//don't care
		}
		BView keyboardView = new BView((BView) hintView.getParent(), startPosition, hintView.getY(), hintView.getWidth(), hintView.getHeight());
		wba.hints.setKeyboardHints(keyboardView, Color.white);
		// The caption sits at a negative y above the hint area; the growth and translation below
		// bring it into view.
		BView titleTextView = new BView(hintView, 0, -maxMarqueeHeight, hintView.getWidth(), maxMarqueeHeight);
		titleTextView.setResource(hintView.createText("system-10-italic.font", Color.yellow, Messages.getString("WebMenuScreen.CONTROL_HINT_TITLE")),
				276);
		// Grows the view by the caption height (25) and shifts its contents down by the same
		// amount, so the hints keep their place under the caption.
		hintView.setBounds(hintView.getX(), hintView.getY(), hintView.getWidth(), hintView.getHeight() + maxMarqueeHeight);
		hintView.setTranslation(0, maxMarqueeHeight);
		titleTextView = new BView(keyboardView, 0, -maxMarqueeHeight, keyboardView.getWidth(), maxMarqueeHeight);
		titleTextView.setResource(keyboardView.createText("system-10-italic.font", Color.white, Messages.getString("WebScreen.CONTROL_HINT_TITLE_TEXT")),
				276);
		keyboardView.setBounds(keyboardView.getX(), keyboardView.getY(), keyboardView.getWidth(), keyboardView.getHeight() + maxMarqueeHeight);
		keyboardView.setTranslation(0, maxMarqueeHeight);
		Rectangle viewableArea = wba.getScrollRegion();
		int heightAdjust = 40;
		// The panel sits right of the hints and is 40 px wider and taller than the scroll region
		// minus the hint width.
		buttonArea = new BView(getNormal(), hintView.getX() + hintView.getWidth(), viewableArea.y, viewableArea.width - hintView.getWidth() + heightAdjust,
				viewableArea.height + heightAdjust);
		// The last argument creates the panel invisible; its x of the full screen width keeps it
		// off screen until a swap.
		advancedArea = new BView(getNormal(), getNormal().getWidth(), buttonArea.getY(), buttonArea.getWidth(), buttonArea.getHeight(), false);

		y = 0;
		int fontSelectMarginVertical = 10;
		int safeFontVertical2 = 15;
		int titleBottomMargin = 2;
		int offsetX = 0;
		int widthStartColumn2 = buttonArea.getWidth() / 3;
		BSkin.Element bar = wba.getSkin().get("bar");
		widthStartColumn2 = Math.max(bar.getInt("padh", 10) * 2 + bar.getInt("cap", 30), widthStartColumn2);
		int offset = 24;
		int buttonHeight = wba.getSkin().get("bar").getHeight();
		buttonFont = "default-" + safeFontVertical2 + ".font";
		buttonFont = "default-" + bar.getHeight() / 3 + ".font";
		// Selectors are half a bar tall.
		int fontSelectHeight = bar.getHeight() * 1 / 2;
		// Leaves one bar height free at the top for the link button.
		y = offsetX + buttonHeight;
		BView zoomLabel = makeLabel(buttonArea, offsetX, y, MessageFormat.format(Messages.getString("WebMenuScreen.text_zoom_label"), zoom));
		// Font buttons are at least 45 px wide.
		int fontButtonWidth = Math.max(bar.getInt("padh", 10) * 2 + bar.getInt("cap", 30), 45);
		y += zoomLabel.getHeight();
		y += titleBottomMargin;
		int xPos = offsetX;
		ActionButton fontButton = null;
		// Lays out nine buttons in one row, sending "menu_font1" to "menu_font9"; the first sends
		// cancel on left, the last has no right arrow, and xPos moves right by each width.
		for (int i = 0; i <= 8; i++) {
			fontButton = new ActionButton(buttonArea, xPos, y, fontButtonWidth, buttonHeight, MENU_FONT_PREFIX + ( i + 1));
			fontButton.setBarAndArrows(0, 0, (i == 0 ? "cancel" : "left"), i == 8 ? null : "right", "up", "down", false);
			text = createText(buttonFont, Color.white, Messages.getString("WebMenuScreen." + ( i + 1)));
			fontButton.setResource(text);
			xPos += fontButton.getWidth();
			fontCheck[i] = newRadioView(fontButton);
		}
		xPos = 0;
		y += fontButton.getHeight();
		y += offsetX;
		ActionButton button = new ActionButton(buttonArea, xPos, y, widthStartColumn2, buttonHeight, MENU_MAXIMIZE);
		text = createText(buttonFont, Color.white, Messages.getString("WebMenuScreen.Maximize_Mode"));
		button.setResource(text);
		ActionButton maximizeButton = button;
		maximizeCheck = newCheckView(button);
		button.setBarAndArrows(0, 0, "cancel", "right", "up", "down", false);
		// The second row starts again at x = 0.
		int column2startX = xPos + 0;
		y += button.getHeight();
		y += offsetX;
		button = new ActionButton(buttonArea, column2startX, y, widthStartColumn2, buttonHeight, MENU_NO_PIP);
		text = createText(buttonFont, Color.white, Messages.getString("WebMenuScreen.No_PIP_Mode"));
		button.setResource(text);
		pipNoneCheck = newRadioView(button);
		button.setBarAndArrows(0, 0, "cancel", "right", "up", "down", false);
		column2startX += button.getWidth();
		button = new ActionButton(buttonArea, column2startX, y, widthStartColumn2, buttonHeight, MENU_PIP);
		text = createText(buttonFont, Color.white, Messages.getString("WebMenuScreen.Live_TV_PIP_Mode"));
		button.setResource(text);
		pipCheck = newRadioView(button);
		// A right arrow is offered only when a custom media button follows.
		button.setBarAndArrows(0, 0, "left", media == null ? null : "right", "up", "down", false);
		column2startX += button.getWidth();
		WebBrowserApp wba2 = (WebBrowserApp) getBApp();
		// The custom-stream radio exists only when the screen was opened with media; its label
		// names the stream as Audio, Video or Media.
		if (media != null) {
			String type = "Media";
			if(wba2.isStreamTypeAudio()) type = "Audio";
			else
				if(wba2.isStreamTypeVideo()) type = "Video";
			button = new ActionButton(buttonArea, column2startX, y, widthStartColumn2, buttonHeight, MENU_PIP_MEDIA);
			text = createText(buttonFont, Color.white, MessageFormat.format(Messages.getString("WebMenuScreen.Custom_PIP_Mode"), type, media));
			button.setResource(text, 33);
			pipCustomCheck = newRadioView(button);
			button.setBarAndArrows(0, 0, "left", null, "up", "down", false);
		}
		y += offsetX;
		// Advances by the height of the last button made in the row.
		y += button.getHeight();
		xPos = 0;
		// Shows the saved custom stream URL only when it is not the media offered by this screen.
		if (wba2.getStartupStreamCustomURL() != null && !wba2.getStartupStreamCustomURL().equals(media)) {
			String urlText = MessageFormat.format(Messages.getString("WebMenuScreen.Custom_PIP"), ( wba2.getStartupStreamCustomURL()));
			BView urlTextView = makeLabel(buttonArea, xPos, y, urlText);
			y += urlTextView.getHeight();
		}
		// Places the ADVANCED button one button width right and one extra row lower.
		xPos += button.getWidth();
		y += button.getHeight() + offsetX;
		advButton1 = new ActionButton(buttonArea, xPos, y, widthStartColumn2, buttonHeight, "ADVANCED");
		text = createText(buttonFont, Color.white, MessageFormat.format(Messages.getString("WebMenuScreen.Advanced"), ( wba2.getRemote().getName())));
		advButton1.setResource(text);
		advButton1.setBarAndArrows(0, 0, "left", "right", "up", "down", false);

		// The WebScreen constructor later replaces this with the brightness button.
		setFocusDefault(maximizeButton);
		int remoteOffset = 2;
		// Restarts the layout cursor for the advanced panel.
		y = 0;
		String labelText = MessageFormat.format(Messages.getString("WebMenuScreen.clear_cookies_label"), CLEAR_COOKIES_CLICKS);
		y += offsetX + buttonHeight;
		y += makeLabel(advancedArea,  0, y,  labelText).getHeight() + remoteOffset;
		int column1startX = 0;
		button = new ActionButton(advancedArea, column1startX, y, widthStartColumn2, buttonHeight, MENU_MOBILE);
		button.setBarAndArrows(0, 0, "cancel", "right", "up", "down", false);
		text = createText(buttonFont, Color.white, Messages.getString("WebMenuScreen.Mobile_Mode"));
		button.setResource(text);
		mobileCheck = newCheckView(button);

		column1startX += button.getWidth();
		// Mode selector at least 90 px wide; its choices are applied through the MENU_MODE_PREFIX
		// action.
		mode_select = new FormSelect(null, "mode", advancedArea, column1startX, y, Math.max(bar.getInt("padh", 10) * 2 + bar.getInt("cap", 30), 90), fontSelectHeight, true);
		mode_select.setAction(MENU_MODE_PREFIX);
		mode_select_list = new LinkedHashMap<String, String>();
		// LinkedHashMap keeps MOBILE's declaration order, so list position i matches
		// MOBILE.values()[i] in updateOptionDisplays and in handleAction's keySet lookup.
		for (WebBrowserApp.MOBILE ww : WebBrowserApp.MOBILE.values()) {
			mode_select_list.put(MENU_MODE_PREFIX + ww.name().toLowerCase(), "" + ww.name());
		}
		// Starts with no selection; updateOptionDisplays fills it on entry.
		ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
		mode_select.updateSelect(mode_select_list, selectedIndices, Color.white, buttonFont);

		column1startX += mode_select.getWidth();
		style_select = new FormSelect(null, "style", advancedArea, column1startX, y, Math.max(bar.getInt("padh", 10) * 2 + bar.getInt("cap", 30), 90), fontSelectHeight, true);
		style_select.setAction(MENU_STYLE_PREFIX);
		style_select_list = new LinkedHashMap<String, String>();
		// The key is the style prefix plus the lowercase MEDIA name, and the label is that
		// lowercase name; the order matches MEDIA.values().
		for (WebBrowserApp.MEDIA ww : WebBrowserApp.MEDIA.values()) {
			style_select_list.put(MENU_STYLE_PREFIX + ww.name().toLowerCase(), "" + ww.name().toLowerCase());
		}
		selectedIndices = new ArrayList<Integer>();
		style_select.updateSelect(style_select_list, selectedIndices, Color.white, buttonFont);

		column1startX += style_select.getWidth();
		// Back to the first column for the next row.
		column1startX = 0 + 0;
		y += button.getHeight();
		y += offsetX;
		button = new ActionButton(advancedArea, column1startX, y, widthStartColumn2, buttonHeight, "REMOTE");
		button.setBarAndArrows(0, 0, "cancel", "right", "up", "down", false);
		text = createText(buttonFont, Color.white, MessageFormat.format(Messages.getString("WebMenuScreen.Remote"), ( wba2.getRemote().getName())));
		button.setResource(text);

		// column1startX is 0 here, so this adds nothing and the VIDEOAPP button also starts at x =
		// 0.
		column1startX += 0 + column1startX;
		y += button.getHeight();
		y += offsetX;
		button = new ActionButton(advancedArea, column1startX, y, widthStartColumn2, buttonHeight, "VIDEOAPP");
		text = createText(buttonFont, Color.white, MessageFormat.format(Messages.getString("WebMenuScreen.Video_App"), ( wba2.getRemote().getName())));
		button.setResource(text);
		videoCheck = newCheckView(button);
		button.setBarAndArrows(0, 0, "cancel", "right", "up", "down", false);
		column1startX += button.getWidth();
		button = new ActionButton(advancedArea, column1startX, y, widthStartColumn2, buttonHeight, "IMAGEPROXY");
		text = createText(buttonFont, Color.white, MessageFormat.format(Messages.getString("WebMenuScreen.Image_Proxy"), ( wba2.getRemote().getName())));
		button.setResource(text);
		imageProxyCheck = newCheckView(button);
		button.setBarAndArrows(0, 0, "left", "right", "up", "down", false);

		column1startX = 0 + 0;
		y += button.getHeight();
		y += offsetX;
		button = new ActionButton(advancedArea, column1startX, y, widthStartColumn2, buttonHeight, MENU_TABLES);
		text = createText(buttonFont, Color.white, Messages.getString("WebMenuScreen.Table_Layout_Mode"));
		button.setResource(text);
		tableCheck = newCheckView(button);
		button.setBarAndArrows(0, 0, "cancel", "right", "up", "down", false);
		column1startX += button.getWidth();
		button = new ActionButton(advancedArea, column1startX, y, widthStartColumn2, buttonHeight, MENU_LEFT_BACK);
		text = createText(buttonFont, Color.white, Messages.getString("WebMenuScreen.Left_Is_Back"));
		button.setResource(text);
		leftBackCheck = newCheckView(button);
		button.setBarAndArrows(0, 0, "left", null, "up", "down", false);
		y += button.getHeight();
		// Same coordinates as advButton1, so the swap shows a button with the same action in the
		// same spot.
		advButton2 = new ActionButton(advancedArea, advButton1.getX(), advButton1.getY(), widthStartColumn2, buttonHeight, "ADVANCED");
		text = createText(buttonFont, Color.white, MessageFormat.format(Messages.getString("WebMenuScreen.Advanced"), ( wba2.getRemote().getName())));
		advButton2.setResource(text);
		// This button's checked marker is always shown.
		newCheckView(advButton2).setVisible(true);
		advButton2.setBarAndArrows(0, 0, "left", "right", "up", "down", false);
	}

	/**
	 * Adds a 15 px high, full-width label in cyan bold italic text to the given parent.
	 */
	private BView makeLabel(BView parent, int xPos, int y, String label) {
		BView buttonTextView = new BView(parent, xPos, y, parent.getWidth(), 15);
		Resource text = createText("default-15-bolditalic.font", Color.cyan, label);
		buttonTextView.setResource(text, 65);
		return buttonTextView;
	}

	/**
	 * Theme checkbox images; the unchecked image is drawn fully opaque.
	 */
	private BView newCheckView(ActionButton button) {
		return newCheckRadioView(button, ((WebBrowserApp) getBApp()).getTheme().getPrefUnchecked(), ((WebBrowserApp) getBApp()).getTheme().getPrefChecked(), 0f);
	}

	/**
	 * The box is half the button height (a 40 px button gives 20), centred vertically at the right
	 * edge and shifted left by half the bar padding. The unchecked image stays visible underneath;
	 * callers toggle only the returned checked view. With no checked image, a green "*" is used
	 * instead.
	 */
	private BView newCheckRadioView(ActionButton button, String unsel, String sel, float alpha) {
		int boxSize = button.getHeight() / 2;
		int width = boxSize;
		int padh = getBApp().getSkin().get("bar").getInt("padh", 10) / 2;
		BView uncheck = null;
		if (unsel != null) {
			uncheck = new BView(button, button.getWidth() - width - padh, button.getHeight() / 2 - boxSize / 2, width + padh, boxSize);
			uncheck.setTranslation(-padh, 0);
			uncheck.setTransparency(alpha);
		}
		BView check = new BView(button, button.getWidth() - width - padh, button.getHeight() / 2 - boxSize / 2, width + padh, boxSize);
		check.setTranslation(-padh, 0);
		if (sel == null) {
			sel = "*";
			Resource text = null;
			text = createText("system-30-bold.font", Color.green, sel);
			check.setResource(text, 36);
		} else check.setResource(sel, 16420);
		if (unsel != null && uncheck != null) uncheck.setResource(unsel, 16420);
		return check;
	}

	/**
	 * Theme radio images, with the unchecked image 70% transparent.
	 */
	private BView newRadioView(ActionButton button) {
		return newCheckRadioView(button, ((WebBrowserApp) getBApp()).getTheme().getPrefUncheckedRadio(), ((WebBrowserApp) getBApp()).getTheme().getPrefCheckedRadio(), .7f);
	}

	@Override
	public boolean handleKeyPress(int code, long rawcode) {
		switch (code) {
			case KEY_REVERSE:
			case KEY_REPLAY:
			case KEY_WINDOW:
			case KEY_INFO:
			case V49IHmeProtocol.KEY_OPT_ACTION_B:
				getBApp().pop(_popAction);
				return true;
			case KEY_THUMBSDOWN:
                clearClicked++;
                // On reaching three presses, clears the cookies, plays an alert and leaves;
                // earlier presses only play a sound.
                if (clearClicked >= CLEAR_COOKIES_CLICKS) {
                    ((WebBrowserApp)getBApp()).getBookmarks().clearCookies();
					getBApp().play("alert.snd");
                    getBApp().pop(_popAction);
                } else {
                    getBApp().play("thumbsdown.snd");
                }
				return true;
			case KEY_NUM0: {
				// Posts the saved font key's action from the middle font button, for example a
				// saved key 5 posts "menu_font5".
				int zoom = ((WebBrowserApp) getBApp()).getSavedFontKey();
				BEvent.Action act = new BEvent.Action(fontCheck[4], MENU_FONT_PREFIX + zoom);
				this.postEvent(act);
				// After the action is posted, the number keys still go on to super.handleKeyPress.
				break;
			}
			case KEY_NUM1:
			case KEY_NUM2:
			case KEY_NUM3:
			case KEY_NUM4:
			case KEY_NUM5:
			case KEY_NUM6:
			case KEY_NUM7:
			case KEY_NUM8:
			case KEY_NUM9: {
				// KEY_NUM1 to KEY_NUM9 select font scale 1 to 9; e.g. KEY_NUM3 posts "menu_font3" from
				// fontCheck[2].
				final int action = code - KEY_NUM0;
				BEvent.Action act = new BEvent.Action(fontCheck[action - 1], MENU_FONT_PREFIX + action);
				this.postEvent(act);
				break;
			}
		}

		return super.handleKeyPress(code, rawcode);
	}

	@Override
	public boolean handleKeyRepeat(int code, long rawcode) {
		if (getFocus() != null) {
			switch (code) {
				case KEY_UP:
				case KEY_DOWN:
				case KEY_LEFT:
				case KEY_RIGHT:
					return getFocus().handleKeyPress(code, rawcode);
			}
		}

		return super.handleKeyRepeat(code, rawcode);
	}

	/* (non-Javadoc)
	 * @see com.valrotia.david.html.hme.VideoBackgroundScreen#showBackground()
	 */
	public void showBackground() {
		Object background = new Color(0,0,80);
		try {
			background = getBApp().getSkin().get("setup").getResource();
		} catch (Exception e) {
			//don't care - use default color
		}
		getBelow().setResource(background, 16384);
	}

	/* (non-Javadoc)
	 * @see com.valrotia.david.html.hme.VideoBackgroundScreen#disposeBackground()
	 */
	public void disposeBackground() {
		if (getBelow().getResource() != null && getBelow().getResource() instanceof StreamResource && ( (StreamResource) getBelow().getResource()).getURI().equals("loopset:Setup")) {
			getBelow().getResource().remove();
			getBelow().clearResource();
			flush();
		}
	}

	@Override
	public boolean handleEnter(Object arg, boolean isReturn) {
 		if (isReturn && arg != null) {
			handleReturnArg(arg);
 		}
		showBackground();
 		((WebBrowserApp)getBApp()).hints.showDecorations(false);
		String title = WebBrowserApp.BROWSER_NAME;
		if (webScreen != null) {
			title = webScreen.getTitle() + "\n" + webScreen.getURL();
			icon.setResource(webScreen.getIconURL(), 16452);
		}
		Resource text = header.createText("system-15-italic.font", Color.white, title);
		header.setResource(text, 17);
		updateOptionDisplays();
		// With no WebScreen, the argument is shown as a link to edit, and the button is created on
		// the first such entry.
		if (webScreen == null && arg != null) {
			ActionButton linkButton = this.linkButton;
			if (linkButton == null) {
				BSkin.Element bar = getBApp().getSkin().get("bar");
				int buttonHeight = bar.getHeight();
				linkButton = new ActionButton(buttonArea, 0, 0, buttonArea.getWidth(), buttonHeight, MENU_EDIT_LINK);
				linkButton.setBarAndArrows(0, Integer.MAX_VALUE, "cancel", MENU_EDIT_LINK, null, "down", false);
				linkButton.setTranslation(bar.getInt("padh", 10), 0);
				this.linkButton = linkButton;
			}
			String link = String.valueOf(arg);
			setLinkButtonText(link, Messages.getString("WebMenuScreen.Edit_Link"), Color.yellow);
			// On a fresh entry with a link, the link button takes the focus instead of the
			// default.
			if (!isReturn && link != null) {
				setFocus(linkButton);
				return true;
			}
		}
		// Hides the link row when there is nothing to show.
		if (webScreen == null && linkButton != null && arg == null) {
			linkButton.setVisible(false);
			linkButton.getHighlights().setVisible("bar", 2);
		}
		if (webScreen != null && linkButton != null) {
			String link = webScreen.getFocusedLinkText();
			setLinkButtonText(link, Messages.getString("WebMenuScreen.Save_Link"), Color.white);
			if (!isReturn && link != null) {
				setFocus(linkButton);
				return true;
			}
		}
		return super.handleEnter(arg, isReturn);
	}

	/**
	 * Makes every marker match WebBrowserApp state; the null checks cover views only some
	 * constructors or media create.
	 */
	private void updateOptionDisplays() {
		WebBrowserApp wba = (WebBrowserApp) getBApp();
		if (tableCheck != null) {
			tableCheck.setVisible(wba.isLayingOutTables());
		}
		if (maximizeCheck != null) {
			maximizeCheck.setVisible(wba.isMaximized());
		}
		if (mobileCheck != null) {
			mobileCheck.setVisible(wba.isAppearingMobile());
		}
		if (style_select != null) {
			style_select.selectedIndices.clear();
			// Rebuilds the selected positions from MEDIA order, matching the order of
			// style_select_list.
			for (int i = 0; i < WebBrowserApp.MEDIA.values().length; i++) {
				if (wba.isMediaStyleActive(WebBrowserApp.MEDIA.values()[i])) {
					style_select.selectedIndices.add(new Integer(i));
				}
				else
					style_select.selectedIndices.remove(new Integer(i));
			}
			style_select.updateSelect(style_select_list, style_select.selectedIndices, Color.white, buttonFont);
		}
		if (mode_select != null) {
			mode_select.selectedIndices.clear();
			for (int i = 0; i < WebBrowserApp.MOBILE.values().length; i++) {
				if (wba.isMobileTypeActive(WebBrowserApp.MOBILE.values()[i])) {
					mode_select.selectedIndices.add(new Integer(i));
				}
				else
					mode_select.selectedIndices.remove(new Integer(i));
			}
			mode_select.updateSelect(mode_select_list, mode_select.selectedIndices, Color.white, buttonFont);
			// Mode choices are dimmed to 70% and cannot take focus unless mobile mode is on.
			if (!wba.isAppearingMobile()) {
				mode_select.setTransparency(.7f);
				mode_select.setFocusable(false);
			} else {
				mode_select.setTransparency(0f);
				mode_select.setFocusable(true);
			}
		}
		if (pipNoneCheck != null) {
			// "None" is marked only when neither live TV nor a custom stream is set.
			pipNoneCheck.setVisible(!wba.isStartupStreamLiveTV() && wba.getStartupStreamCustomURL() == null);
		}
		if (pipCheck != null) {
			pipCheck.setVisible(wba.isStartupStreamLiveTV());
		}
		if (pipCustomCheck != null) {
			// "Custom" is marked only when the saved custom URL is this screen's media.
			pipCustomCheck.setVisible(wba.getStartupStreamCustomURL() != null && wba.getStartupStreamCustomURL().equals(media));
		}
		if (leftBackCheck != null) {
			leftBackCheck.setVisible(wba.isLeftSameAsBack());
		}
		if (brightnessCheck != null) {
			brightnessCheck.setVisible(wba.isShaded());
		}
		for (int i = 0; i < fontCheck.length; i++) {
			if (fontCheck[i] != null) {
				fontCheck[i].setVisible(false);
			}
		}
		// Scale keys 1 to 9 map to indices 0 to 8, for example key 3 shows fontCheck[2]; a key out
		// of range marks none.
		int i = wba.getFontScaleKey() - 1;
		if (i < fontCheck.length && i >= 0 && fontCheck[i] != null) {
			fontCheck[i].setVisible(true);
		}
		if (videoCheck != null) {
			// Marked when a non-blank URL is stored.
			videoCheck.setVisible(wba.getVideoAppURL() != null && wba.getVideoAppURL().trim().length() > 0);
		}
		if (imageProxyCheck != null) {
			imageProxyCheck.setVisible(wba.getImageProxyURL() != null && wba.getImageProxyURL().trim().length() > 0);
		}
	}

	/**
	 * A null link hides the button and sets its bar highlight to 2. Otherwise the old text is
	 * freed and resourceText is formatted with the bookmark name as {0} and the link as {1}.
	 */
	private void setLinkButtonText(String link, String resourceText, Color color) {
		BSkin.Element bar = getBApp().getSkin().get("bar");
		linkButton.setVisible(link != null);
		linkButton.getHighlights().setVisible("bar", (link != null ? 1 : 2));
		if (link != null) {
			if (linkButton.getResource() != null) { linkButton.getResource().remove(); }
			String linkFont = "default-" + bar.getHeight() / 3 + ".font";
			Resource text = createText(linkFont, color, MessageFormat.format(resourceText, BookmarkScreen.BOOKMARK_NAME, link));
			linkButton.setResource(text, 33);
		}
	}

	@Override
	public boolean handleExit() {
		disposeBackground();
		if (!isPushingSubscreen) {
			removeTextResources(this);
		}
		return super.handleExit();
	}
	private void removeTextResources(WebMenuScreen screen) {
		removeAllChildren(screen.getNormal());
	}
	/**
	 * Works depth first over a copy of the child list, because removing children while indexing
	 * them would shift the indices. Only resources whose class name contains "Text" are freed, and
	 * the focus is cleared before a focused child is removed.
	 */
	private void removeAllChildren(View view) {
		ArrayList<View> children = new ArrayList<View>();
		for (int i = 0; i < view.getChildCount(); i++) {
			children.add( view.getChild(i));
		}
		for (View child : children) {
			removeAllChildren(child);
			if (child.getResource() != null) {
				if (child.getResource().getClass().getName().contains("Text")) {
					child.getResource().remove();
				}
			}
			child.clearResource();
			if (child.hasFocus()) {
				setFocus(null);
			}
			child.remove();
		}
	}

	@Override
	public boolean handleAction(BView view, Object arg) {
		WebBrowserApp wba = (WebBrowserApp) getBApp();
		if (super.handleAction(view, arg))
			return true;

		// Returning false leaves arrow actions unhandled.
		if (arg.equals("up") || arg.equals("down") || arg.equals("left") || arg.equals("right")) {
			return false;
		} else if (arg.equals("cancel")) {
			getBApp().pop(_popAction);
			return true;
		} else if (arg.equals("ADVANCED")) {
			// "*500" asks the HME SDK for a 500 ms animation, so the moves and fades below run
			// over half a second.
			Resource fade = getResource("*500");
			boolean on = getPainting();
			try {
				// The focus jumps to the ADVANCED button of the panel that is coming in.
				if( advButton1.hasFocus()) {
					setFocus( advButton2);
				} else {
					setFocus( advButton1);
				}
				// The visible panel slides off to the parent's right edge while the hidden one
				// slides into its old place.
				if( buttonArea.getVisible()) {
					int x = buttonArea.getX();
					int y = buttonArea.getY();
					buttonArea.setLocation( buttonArea.getParent().getWidth(), y, fade);
					advancedArea.setLocation(x, y, fade);
				} else {
					int x = advancedArea.getX();
					int y = advancedArea.getY();
					advancedArea.setLocation( advancedArea.getParent().getWidth(), y, fade);
					buttonArea.setLocation(x, y, fade);
				}
				buttonArea.setVisible(!buttonArea.getVisible(), fade);
				advancedArea.setVisible(!advancedArea.getVisible(), fade);
				// refresh the highlights of both areas after sliding them
				for( int h = 0; h < buttonArea.getChildCount(); h++) {
					View next = buttonArea.getChild( h);
					if( next instanceof BView && ((BView) next).getHighlights() != null) {
						((BView) next).getHighlights().refresh(fade);
					}
				}
				for( int h = 0; h < advancedArea.getChildCount(); h++) {
					View next = advancedArea.getChild( h);
					if( next instanceof BView && ((BView) next).getHighlights() != null) {
						((BView) next).getHighlights().refresh(fade);
					}
				}
			}
			finally {
				setPainting( on);
			}
			getBApp().play("speedup3.snd");
			return true;
		} else if (arg.equals(MENU_STYLE_PREFIX)) {
			// Applied only when exactly one entry is selected; the key is taken by that position
			// from the insertion-ordered map.
			if (style_select.selectedIndices.size() == 1) {
				String sel_key = (String) style_select_list.keySet().toArray()[style_select.selectedIndices.get(0).intValue()];
				wba.handleMenuAction(sel_key);
				updateOptionDisplays();
				getBApp().play("select.snd");
				_popAction = MENU_REQUIRES_RELOAD;
				return true;
			}
			return false;
		} else if (arg.equals(MENU_MODE_PREFIX)) {
			if (mode_select.selectedIndices.size() == 1) {
				String sel_key = (String) mode_select_list.keySet().toArray()[mode_select.selectedIndices.get(0).intValue()];
				wba.handleMenuAction(sel_key);
				updateOptionDisplays();
				getBApp().play("select.snd");
				_popAction = MENU_REQUIRES_RELOAD;
				return true;
			}
			return false;
		} else if (arg.equals("VIDEOAPP")) {
			setVideoApp();
			getBApp().play("select.snd");
			return true;
		} else if (arg.equals("IMAGEPROXY")) {
			setImageProxy();
			getBApp().play("select.snd");
			return true;
		} else if (arg.equals("REMOTE")) {
			try {
				URL url = new URL(getBApp().getContext().getBaseURI(), "/remote/?REMOTE=" + ((WebBrowserApp) getBApp()).getRemote().getID());
				((WebBrowserApp) getBApp()).loadApp(url);
			} catch (MalformedURLException e) {
				getBApp().play("bonk.snd");
			}
			return true;
		} else if (arg != null && String.valueOf(arg).startsWith(MENU_PREFIX)) {
			wba.handleMenuAction((String) arg);
			// These options change the page layout, so leaving the menu will ask for a reload.
			if (arg.equals(MENU_TABLES) || arg.equals(MENU_MOBILE) || arg.equals(MENU_MAXIMIZE) || String.valueOf(arg).startsWith(MENU_FONT_PREFIX)) {
				_popAction = MENU_REQUIRES_RELOAD;
			} else if (arg.equals(MENU_BRIGHTNESS)) {
                // Brightness is toggled here after the generic menu action runs.
                wba.setShaded(!wba.isShaded());
            } else if (arg.equals(MENU_PIP)) {
				wba.setStartupStreamLiveTV();
			} else if (arg.equals(MENU_NO_PIP)) {
				wba.clearStartupStream();
			} else if (arg.equals(MENU_PIP_MEDIA)) {
				wba.setStartupStreamCustom(media);
			} else if (arg.equals(MENU_LINK_THUMBTACK)) {
				webScreen.bookmarkFocusedLink();
			}
			updateOptionDisplays();
			getBApp().play("select.snd");
			// The edit-link action also leaves the menu, returning the action as the result.
			if (arg.equals(MENU_EDIT_LINK)) {
				getBApp().pop(arg);
			}
			return true;
		} else {
			// Any other action leaves the menu with that action as the result.
			getBApp().pop(arg);
			return true;
		}
	}

	/**
	 * Dims this screen to half; a keyboard is opened only when none is open.
	 */
	private void setUpKeyboard(String heading) {
		getNormal().setTransparency(.5f);
		if (typo == null) {
            isPushingSubscreen = true;
			typo = ((WebBrowserApp) getBApp()).showTyPo(heading);
            isPushingSubscreen = false;
		}
	}

	/**
	 * Restores the focus to the video-app button, undims the screen and closes the keyboard.
	 */
	private void shutDownKeyboard() {
		setFocus( videoCheck);
		setFocusDefault( videoCheck);
		getNormal().setTransparency(0);
		((WebBrowserApp) getBApp()).closeTyPo();
		typo = null;
	}

	/**
	 * Opens the URL keyboard filled with the current video-app URL, or a built-in default when it
	 * is blank. The confirm or cancel action name comes back through handleEnter to
	 * handleReturnArg.
	 */
	private void setVideoApp() {
		setFocusDefault(videoCheck);
		setUpKeyboard(Messages.getString("WebMenuScreen.Video_App_Heading"));
		String videoApp = ((WebBrowserApp) getBApp()).getVideoAppURL();
		if (videoApp == null || videoApp.trim().length() == 0) {
			videoApp = "192.168.0.10:9043/hmevlc";
		}
		typo.setKeyboard(TyPo.Keyboard.URL);
		typo.setActions("setVideoApp", "setVideoAppCancel");
		typo.setValue(videoApp);
	}

	/**
	 * Same as setVideoApp, for the image proxy URL.
	 */
	private void setImageProxy() {
		setFocusDefault(imageProxyCheck);
		setUpKeyboard(Messages.getString("WebMenuScreen.Image_Proxy_Heading"));
		String imageProxy = ((WebBrowserApp) getBApp()).getImageProxyURL();
		if (imageProxy == null || imageProxy.trim().length() == 0) {
			imageProxy = "http://192.168.0.10:81/p";
		}
		typo.setKeyboard(TyPo.Keyboard.URL);
		typo.setActions("setImageProxy", "setImageProxyCancel");
		typo.setValue(imageProxy);
	}

	/**
	 * Dispatches on the action names passed to setActions. A confirm stores the typed value,
	 * refreshes the markers and closes the keyboard; a cancel only closes it. Returns false for
	 * any other argument.
	 */
	private boolean handleReturnArg(Object arg) {
		if (arg == null)
			return false;
		String method = arg.toString();
		WebBrowserApp wba = (WebBrowserApp) getBApp();
		if (method.equals("setVideoApp")) {
			String value = null;
			if (typo != null) {
				value = typo.getValue();
			}
			wba.setVideoAppURL(value);
			updateOptionDisplays();
			shutDownKeyboard();
			setFocusDefault(videoCheck);
			setFocus(videoCheck);
			videoCheck.setFocus();
			return true;
		} else if (method.equals("setVideoAppCancel")) {
			setFocus( videoCheck);
			getNormal().setTransparency(0);
			((WebBrowserApp) getBApp()).closeTyPo();
			typo = null;
			return true;
		} else if (method.equals("setImageProxy")) {
			String value = null;
			if (typo != null) {
				value = typo.getValue();
			}
			wba.setImageProxyURL(value);
			updateOptionDisplays();
			shutDownKeyboard();
			setFocusDefault(imageProxyCheck);
			setFocus(imageProxyCheck);
			imageProxyCheck.setFocus();
			return true;
		} else if (method.equals("setImageProxyCancel")) {
			setFocus( imageProxyCheck);
			getNormal().setTransparency(0);
			((WebBrowserApp) getBApp()).closeTyPo();
			typo = null;
			return true;
		}
		return false;
	}
}
