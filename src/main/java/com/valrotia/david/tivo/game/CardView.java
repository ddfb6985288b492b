/*
 * Draws a playing card as a view whose height is 1.4 times its width, with a background image for
 * the back or the suit, value text in two corner views, and a face view showing either a large
 * value or a court-card picture. setState compares the new card with a stored copy of the last one
 * drawn and replaces only the resources that differ, suspending painting while it does so.
 */
package com.valrotia.david.tivo.game;

import com.valrotia.david.game.Card;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;

import java.awt.Color;
import java.awt.Rectangle;

public class CardView extends BView {
	private BView _numberTL, _numberBR, _face;
	private Card _currentState;

	public CardView(BView parent, int x, int y, int width, boolean hFlip, Card card) {
		// Height comes from width, e.g. width 100 gives height 140.
		super(parent, x, y, width, getHeight(width), hFlip);

		// Child views are inset by 3% on each side; for a 100x140 card the rectangle is
		// 3,4,94,131.
		Rectangle r = new Rectangle((int) (getWidth() * 0.03), (int) (getHeight() * 0.03), (int) (getWidth() * 0.94), (int) (getHeight() * 0.94));

		_numberTL = new BView(this, r.x, r.y, r.width, r.height, false);

		_numberBR = new BView(this, r.x, r.y, r.width, r.height, false);

		// The face view covers the left half of that rectangle, 47 wide in the example above.
		_face = new BView(this, r.x, r.y, r.width / 2, r.height, false);

		setState(card);

	}

	public void setState(Card card) {
		// A null card leaves the view as it is.
		if (card == null)
			return;
		// Painting is paused so background and child changes appear together; it resumes near the
		// end.
		setPainting(false);
		boolean changedFlip = false;
		if (_currentState == null || card.isFaceUp() != _currentState.isFaceUp()) {
			// change flip
			changedFlip = true;
			_numberTL.setVisible(card.isFaceUp());
			_numberBR.setVisible(card.isFaceUp());
			_face.setVisible(card.isFaceUp());
			if (card.isFaceUp()) {
				setResource(getCardFaceResource(card.getSuit()), 16384);
			} else {
				setResource(getCardBackResource(), 16384);
			}
		} else {
			// same side up: redraw the face if the suit changed
			if (card.isFaceUp() && (_currentState == null || card.getSuit() != _currentState.getSuit())) {
				setResource(getCardFaceResource(card.getSuit()), 16384);
			}
		}

		// only change the value and picture if required
		if (card.isFaceUp() && (changedFlip || _currentState == null || card.getValue() != _currentState.getValue() || card.getSuitColor() != _currentState
				.getSuitColor())) {
			// change number - start with color
			Color c = Color.black;
			// Suit colour 0 gives red text, any other value black.
			if (card.getSuitColor() == 0) {
				c = Color.red;
			}

			// Corner font size is a quarter of the card width, e.g. 25 for a 100-wide card; one
			// text resource serves both corners with different alignment values.
			Resource r = createText("default-" + (getWidth() * 1 / 4) + "-bold.font", c, card.getValueString());
			_numberTL.setResource(r, 17);
			_numberBR.setResource(r, 68);

			Resource res = null;
			boolean isHat = false;
			// Values 11 to 13 use picture resources; every other value draws its value string at
			// half the card width.
			switch (card.getValue()) {
			case 11: // jack
				res = getResource("com/valrotia/david/tivo/game/JackHat.png");
				isHat = true;
				break;
			case 12: // queen
				res = getResource("com/valrotia/david/tivo/game/QueenHat.png");
				isHat = true;
				break;
			case 13: // king
				res = getResource("com/valrotia/david/tivo/game/KingHat.png");
				isHat = true;
				break;
			default:
				res = createText("default-" + (getWidth() * 1 / 2) + ".font", c, card.getValueString());
			}
			if (isHat) {
				_face.setResource(res, 8225);
			} else {
				_face.setResource(res, 34);
			}
		}
		setPainting(true);
		// A new Card built from the fields is kept rather than the caller's object, so the next
		// comparison sees the values as drawn.
		_currentState = new Card(card.getSuit(), card.getValue(), card.isFaceUp());

	}

	private Object getCardBackResource() {
		return getResource("com/valrotia/david/tivo/game/CardBack.png");
	}

	private Object getCardFaceResource(int suitNumber) {

		switch (suitNumber) {
		case 0:
			return getResource("com/valrotia/david/tivo/game/HeartCard.png");
		case 1:
			return getResource("com/valrotia/david/tivo/game/ClubCard.png");
		case 2:
			return getResource("com/valrotia/david/tivo/game/DiamondCard.png");
		case 3:
			return getResource("com/valrotia/david/tivo/game/SpadeCard.png");
		}

		// A suit outside 0 to 3 gives a light-grey colour instead of an image, so the card gets a
		// plain fill.
		return Color.WHITE.darker();
	}

	public static int getHeight(int width) {
		return (int) (width * 1.4);
	}
}
