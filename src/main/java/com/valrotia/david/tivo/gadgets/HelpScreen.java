/*
 * Shows a long help text in a tall text view that the channel keys scroll by a page and the
 * forward and reverse keys resize, while a guide line outside the safe title area lists those
 * keys. Most other keys pop the screen; the TiVo, live TV and guide keys fall to the default
 * handling.
 */
package com.valrotia.david.tivo.gadgets;

import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BText;
import com.tivo.hme.bananas.BView;

import java.awt.Color;
import java.awt.Point;

/**
 * Show largish help.
 * 
 */
public class HelpScreen extends BScreen {
	private int viewHeight;
	private BText text;
	private int fontSize = 30;

	public HelpScreen(BApplication app, String helpTextBig) {
		super(app);
		// this is the area outside of safe title
		BView below = getBelow();
		BText guide = new BText(below, 32, 24, below.getWidth() - 64, 24);
		guide.setVisible(true);
		guide.setValue(">> & << - text size; ch up & down - scroll; other - back");
		guide.setShadow(true);

		// this is the area within safe title
		BView helpView = getNormal();
		// The screen height less the 48-pixel top and bottom margins; one page step is this minus
		// 20, so consecutive pages overlap by 20 pixels.
		viewHeight = getHeight() - 96;
		// The near-unbounded height keeps long text from being clipped, and scrolling moves this
		// view by translation rather than resizing it.
		helpView.setBounds(64, 48, getWidth() - 128, 1000000);
		helpView.setVisible(true);

		text = new BText(helpView, 0, 0, helpView.getWidth(), helpView.getHeight());
		text.setFlags(273);
		text.setValue(helpTextBig);
		// Must follow creation of text, which setFontColor dereferences.
		setFontColor(Color.black);
		setBgColor(Color.white);
		text.setFont(getFontString());
		text.setVisible(true);
	}

	public boolean handleEnter(Object arg, boolean isReturn) {
		getBApp().play("speedup2.snd");

		setVisible(true);
		return true;
	}

	public boolean handleExit() {
		getBApp().play("slowdown1.snd");

		return true;
	}

	/**
	 * Set the font color
	 * 
	 * @param color
	 */
	public void setFontColor(Color color) {
		this.text.setColor(color);
	}

	/**
	 * Set the background color
	 * 
	 * @param color
	 */
	public void setBgColor(Color color) {
		BView below = getBelow();
		below.setResource(color);
	}

	/**
	 * The font.
	 * 
	 * @return the font to use.
	 */
	private String getFontString() {
		return "default-" + fontSize + "-bold.font";
	}

	public boolean handleKeyPress(int code, long rawcode) {
		if (code == KEY_CHANNELDOWN) {
			// Scroll down
			BView helpView = getNormal();
			Point translation = helpView.getTranslate();
			// No lower limit: with a screen height of 480, viewHeight is 384 and each press moves
			// the text up 364 pixels.
			translation.y -= viewHeight - 20;
			helpView.setTranslation(translation.x, translation.y);
			getBApp().play("pagedown.snd");
		} else if (code == KEY_CHANNELUP) {
			// Scroll up
			BView helpView = getNormal();
			Point translation = helpView.getTranslate();
			// Clamps at the top so scrolling up never goes past the start.
			if (translation.y >= 0) {
				translation.y = 0;
			} else {
				translation.y += viewHeight - 20;
			}
			helpView.setTranslation(translation.x, translation.y);
			getBApp().play("pageup.snd");
		} else if (code == KEY_FORWARD) {
			// Bigger text
			if (fontSize < 120) {
				// Size stays within 10 to 120 in steps of 5, starting from 30.
				fontSize += 5;
				text.setFont(getFontString());
			}
		} else if (code == KEY_REVERSE) {
			// Smaller text
			if (fontSize > 10) {
				fontSize -= 5;
				text.setFont(getFontString());
			}
		} else if ((code == KEY_TIVO) || (code == KEY_LIVETV) || (code == KEY_GUIDE)) {
			// Left to the default handling
			return super.handleKeyPress(code, rawcode);
		} else {
			// Back to menu
			getBApp().pop();
		}
		return true;
	}

	/**
	 * Holding a key repeats its press action, so held channel keys keep scrolling.
	 */
	public boolean handleKeyRepeat(int code, long rawcode) {
		return handleKeyPress(code, rawcode);
	}
}
