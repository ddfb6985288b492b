/*
 * Draws one playing card as a button: a face child shows the card value as text in its suit
 * colour, with the suit image below it, and is hidden while the card lies face down. The back
 * image and the plain white front are static resources shared by cards of the same application and
 * rebuilt when a card of another application is created. Each card keeps its own references to
 * them, so a rebuild leaves existing cards unchanged.
 */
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

class CardView extends BButton {
  static final String CARD_FONT = "default-30-bold.font";
  private static final int SUIT_TOP = 30;
  /**
   * cardBack and cardFront are static and built by the first CardView of each application, so
   * later instances of that application reuse that first size and back image.
   */
  static Resource cardBack = null;
  static Resource cardFront;
  private static Object cardResourcesApp;
  private Resource backResource;
  private Resource frontResource;
  /**
   * Indexed by card.getSuit() and card.getSuitColor(), so those must return 0 to 3 and 0 to 1
   * respectively.
   */
  static final String[] suits = { "H", "C", "D", "S" };
  static final Color[] colors = { Color.RED, Color.BLACK };
  private String suit;
  private String value;
  private Resource faceUpResource;
  private BView cardFace;
  private BView faceSuit;
  // images
  private Resource club;
  private Resource heart;
  private Resource diamond;
  private Resource spade;
  private int cardWidth;
  private float cardHeight;

  /**
   * suitColor and value must be assigned before getCardResource runs, because it builds the text
   * from them.
   */
  CardView(Card card, BView parent, int cardWidth, int cardHeight) {
	super(parent, 0, 0, cardWidth, cardHeight, true);
    this.cardWidth = cardWidth;
    this.cardHeight = cardHeight;
    suit = suits[card.getSuit()];
    value = card.getValueString();
    suitColor = colors[card.getSuitColor()];
    
    // determine resource for card
    faceUpResource = getCardResource(card);

    // The button is placed at 0,0, so the face sits 5 pixels in from each side: a 62-wide card
    // gets a 52-wide face at x 5.
    cardFace = new BView(this, getX() + 5, getY(), getWidth()-10, getHeight());
    cardFace.setResource(this.faceUpResource, 17);
    heart = createImage(((TivoSolitaire)getApp()).getOption("TivoSolitaire.cardHeart"));
    spade = createImage(((TivoSolitaire)getApp()).getOption("TivoSolitaire.cardSpade"));
    diamond = createImage(((TivoSolitaire)getApp()).getOption("TivoSolitaire.cardDiamond"));
    club = createImage(((TivoSolitaire)getApp()).getOption("TivoSolitaire.cardClub"));

    // The suit image starts SUIT_TOP (30) pixels down and fills the rest, so a 102-high card
    // leaves it 72 pixels high.
    faceSuit = new BView(cardFace, 0, SUIT_TOP, cardFace.getWidth(), cardFace.getHeight()-SUIT_TOP);
    int imgflags = 16404;
	if (suit.equals("C")) {
        faceSuit.setResource(club, imgflags);
	} else if (suit.equals("H")) {
		faceSuit.setResource(heart, imgflags);
	} else if (suit.equals("S")) {
		faceSuit.setResource(spade, imgflags);
	} else if (suit.equals("D")) {
		faceSuit.setResource(diamond, imgflags);
	}
	
	// Applications are compared by identity; clearing cardFront makes the next step recreate it
	// for the new application too.
	if (cardBack==null || cardResourcesApp != getApp()) {
		cardBack = cardBackResource(((TivoSolitaire) getApp()).getOption("TivoSolitaire.cardBack"));
		cardFront = null;
		cardResourcesApp = getApp();
	}
    if (cardFront==null){
    	cardFront = createColor(Color.white);
    }
    backResource = cardBack;
    frontResource = cardFront;
    setFaceUp(false);
  }

  /**
   * Scales by height only and keeps the aspect ratio, so the width can differ from the card width:
   * a 100x150 image at height 102 gives scale 0.68 and a 68x102 image. A read failure yields a
   * magenta colour resource instead.
   */
  private Resource cardBackResource(String fileName) {
	Resource r=null;
	try {
		InputStream file = getApp().getStream(fileName);
		BufferedImage bimage = ImageIO.read(file);
		
		float imgHeight = bimage.getHeight();
		int imgWidth = bimage.getWidth();
		int desiredWidth = cardWidth;
		float desiredHeight = cardHeight;
		float scale = desiredHeight / imgHeight;
		int scaleWidth = (int) (imgWidth * scale);
		Image image = bimage.getScaledInstance(scaleWidth, (int) desiredHeight, Image.SCALE_SMOOTH);
		r = createImage(image);
	} catch (IOException e) {
		r = createColor(Color.magenta);
	}
	
	return r;
}

Resource getCardResource(Card card) {
    return createText(CARD_FONT, suitColor, value);
  }

  void setFaceUp(boolean b) {
    if (b) {
      setResource(frontResource);
      cardFace.setVisible(true);
    } else {
      setResource(backResource, 16);
      cardFace.setVisible(false);
    }
  }

  private Color suitColor;
  /**
   * Small mode halves the suit image and moves it to the top of the right half of the face;
   * otherwise it returns to full size at SUIT_TOP.
   */
  void setSmallSuit(boolean small) {
	  if (small) {
		  faceSuit.setScale(.5f,.5f);
          faceSuit.setLocation(faceSuit.getParent().getWidth()/2,0);	  
	  } else {
		  faceSuit.setScale(1.0f,1.0f);
          faceSuit.setLocation(0,SUIT_TOP);	  
	  }
  }
}
