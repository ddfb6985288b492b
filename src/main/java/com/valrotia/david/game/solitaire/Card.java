/*
 * Models a playing card with a fixed suit and value and a changeable face-up flag; suits are the
 * ints 0 to 3 and values run from ace 1 to king 13. Equality and hashing look only at suit and
 * value, so a face-up and a face-down card of the same kind are equal.
 */
package com.valrotia.david.game.solitaire;

public class Card
{

	public String toString ()
	{
		String[] suitstring = { "H", "C", "D", "S" };

		// Suit indexes the letter array in HEART, CLUB, DIAMOND, SPADE order, e.g. suit 0 value 12
		// gives "QH", or "(QH)" when face down.
		String result = getValueString () + suitstring[getSuit ()];
		if (!faceUp)
			result = "(" + result + ")";

		return result;
	}

	// Constants
	private static final String[] letters = { "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K" };;

	public static final int HEART = 0;
	public static final int CLUB = 1;
	public static final int DIAMOND = 2;
	public static final int SPADE = 3;

	public static final int RED = 0;
	public static final int BLACK = 1;

	public static final int KING = 13;
	public static final int QUEEN = 12;
	public static final int JACK = 11;
	public static final int ACE = 1;

	// Attributes
	private final int suit;
	private final int value;

	private boolean faceUp;

	// Helpers
	public boolean equals (Object obj)
	{
		if (obj instanceof Card)
		{
			Card card = (Card) obj;

			if (card.getSuit () == getSuit () && card.getValue () == getValue ())
				return true;
			else
				return false;
		}
		else
			return false;
	}

	public int hashCode ()
	{
		// The hash is built from the same two fields that equals compares and leaves faceUp out,
		// so equal cards hash alike.
		String whichCard = getSuit () + "\n" + getValue ();
		return whichCard.hashCode ();
	}

	// Constructors
	public Card (int suit, int value, boolean faceUp)
	{
		this.suit = suit;
		this.value = value;

		this.faceUp = faceUp;
	}

	// Static Methods
	public static int getMinValue ()
	{
		return ACE;
	}

	public static int getMaxValue ()
	{
		return KING;
	}

	// Methods
	public int getSuit ()
	{
		return suit;
	}

	public int getValue ()
	{
		return value;
	}

	public String getValueString ()
	{
		// Will cause problems if value is > 13 or < 1
		return letters[value - 1];
	}

	public int getSuitColor ()
	{
		if (getSuit () == HEART || getSuit () == DIAMOND)
			return RED;
		else
			return BLACK;
	}

	public boolean isFaceUp ()
	{
		return faceUp;
	}

	public void setFaceUp (boolean faceUp)
	{
		this.faceUp = faceUp;
	}

	public boolean turnOver ()
	{
		// toggles those faces which are up or down
		faceUp = !faceUp;
		// Returns the new state, true once the card shows its face.
		return faceUp;
	}
}
