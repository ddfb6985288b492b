package com.valrotia.david.tivo.solitaire;

import com.valrotia.david.game.solitaire.Card;
import com.tivo.hme.bananas.BButton;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * A BView that has a card on it with view and hide states
 * 
 */
class CardView extends BButton {
	/** font used for the card's value */
	final static String CARD_FONT = "default-30-bold.font";

	/**
	 * Vertical offset of the suit image below the value text; setSmallSuit(false) puts the suit
	 * back at this offset.
	 */
	private final static int SUIT_TOP = 30;

	/** default cardFront for all cards */
	static Resource cardFront;

	/** default back for all cards */
	static Resource cardBack = null;
	static Resource club;
	static Resource heart;
	static Resource diamond;
	static Resource spade;

	private float cardHeight;
	private int cardWidth;

	/**
	 * Must be set before the first CardView is built, because the first constructor reads it to
	 * load the shared back image.
	 */
	static String cardBackFilename;

	/**
	 * Indexed by card.getSuit(), so the suit numbers must be 0 to 3 in this order; the letters are
	 * matched in the constructor.
	 */
	static final String suits[] = { "H", "C", "D", "S" };

	/**
	 * Indexed by card.getSuitColor(), so the color value must be 0 or 1.
	 */
	static final Color colors[] = { Color.RED, Color.BLACK };

	/** selects the suit image shown on the card */
	private String suit;
	/** used to display value on screen */
	private String value;
	private Color suitColor;
	private Resource faceUpResource;

	/** BView of the whole card when it is face up */
	private BView cardFace;

	/** BView holding the card's suit which changes scale and location */
	private BView faceSuit;

	/** constructor, top left is 0,0 */
	CardView(Card card, BView parent, int cardWidth, int cardHeight) {
		// x and y will start at 0,0 because parent determines where the
		// card is displayed
		super(parent, 0, 0, cardWidth, cardHeight, true);

		this.cardWidth = cardWidth;
		this.cardHeight = cardHeight;

		suit = suits[card.getSuit()];
		value = card.getValueString();
		suitColor = colors[card.getSuitColor()];
		// suit, value and suitColor must be set before this call, because getCardResource reads
		// the value and suitColor fields.
		faceUpResource = getCardResource(card);

		// card face, inset 5 pixels on each side
		cardFace = new BView(this, getX() + 5, getY(), getWidth() - 10,
				getHeight());
		cardFace.setResource(faceUpResource, 17);

		// draw suit below the value
		faceSuit = new BView(cardFace, 0, SUIT_TOP, cardFace.getWidth(),
				cardFace.getHeight() - SUIT_TOP);

		int imgflags = 16404;
		// Only these four letters come from suits[], so every card gets a suit image.
		if (suit.equals("C")) {
			faceSuit.setResource(club, imgflags);
		} else if (suit.equals("H")) {
			faceSuit.setResource(heart, imgflags);
		} else if (suit.equals("S")) {
			faceSuit.setResource(spade, imgflags);
		} else if (suit.equals("D")) {
			faceSuit.setResource(diamond, imgflags);
		}

		// The back is cached in a static field and loaded only once; later cards reuse it even if
		// their size differs.
		if (cardBack == null) {
			cardBack = cardBackResource(cardBackFilename);
		}

		if (cardFront == null) {
			cardFront = createColor(Color.white);
		}

		// This must run last, because setFaceUp reads cardFace and the shared cardBack and
		// cardFront resources set above.
		setFaceUp(false);
	}

	/**
	 * Scales the image to the card height and keeps its aspect ratio, so the width can differ from
	 * cardWidth. For example, a 200x300 image on a 102 tall card gives scale 0.34 and width 68.
	 */
	private Resource cardBackResource(String fileName) {
		try {
			InputStream imgStream = getApp().getStream(fileName);

			BufferedImage bimage = ImageIO.read(imgStream);

			int imgWidth = bimage.getWidth();
			float imgHeight = bimage.getHeight();

			int desiredWidth = cardWidth;
			float desiredHeight = cardHeight;

			float scale = desiredHeight / imgHeight;

			int scaleWidth = (int) (imgWidth * scale);

			// TODO cropping would improve
			// try to preserve aspect ratio
			Image image = bimage.getScaledInstance(scaleWidth,
					(int) desiredHeight, Image.SCALE_SMOOTH);
			return createImage(image);
		} catch (IOException ioe) {
			return createColor(Color.magenta);
		}
	}

	/**
	 * The card argument is not used; the text comes from the value and suitColor fields set in the
	 * constructor.
	 */
	Resource getCardResource(Card rc) {
		return createText(CARD_FONT, suitColor, value);
	}

	void setFaceUp(boolean b) {
		if (b) {
			setResource(cardFront);
			cardFace.setVisible(true);
		} else {
			setResource(cardBack, 16);
			cardFace.setVisible(false);
		}
	}

	/**
	 * using scale to prevent horizontal smearing, which would happen
	 * if I tried to resize cardFace from setSize
	 */
	void setSmallSuit(boolean small) {
		// At half scale the suit moves to the top right half of the face, next to the value.
		if (small) {
			faceSuit.setScale(.5f, .5f);
			faceSuit.setLocation(faceSuit.getParent().getWidth() / 2, 0);
		} else {
			faceSuit.setScale(1, 1);
			faceSuit.setLocation(0, SUIT_TOP);
		}

	}
}
