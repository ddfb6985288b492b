/*
 * Models a playing card by a suit constant and a value from ACE (1) to KING (13), with a face-up
 * flag as its only mutable field. Equality and hashing use suit and value only, so the same card
 * face up or face down compares equal. Ordering compares value alone.
 */
package com.valrotia.david.game;

public class Card implements Comparable<Card> {
	
	/**
	 * Indexed by value minus one, so value 1 gives A and 13 gives K.
	 */
	private static final String[] letters = { "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K" };
	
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
	
	private final int suit;
	private final int value;
	private boolean faceUp;
	
	@Override
	public String toString() {
		// Indexed by the suit constant, so this order must match HEART, CLUB, DIAMOND, SPADE; a
		// face-down card prints in parentheses, e.g. (Qd).
		String[] suits = { "h", "c", "d", "s" };
		String s = getValueString() + suits[getSuit()];
		if (!faceUp) s = "(" + s + ")";
		return s;
	}
	
	public Card(int suit, int value, boolean faceUp) {
		this.suit = suit;
		this.value = value;
		this.faceUp = faceUp;
	}
	@Override
	public boolean equals(Object o) {
		if (o instanceof Card) {
			Card c = (Card)o;
			return (c.getSuit() == this.getSuit() && c.getValue() == this.getValue());
		}
		return false;
	}
	@Override
	public int hashCode() {
		return (getSuit()+"\n"+getValue()).hashCode();
	}
	
	public static int getMinValue() {
		return ACE;
	}
	public static int getMaxValue() {
		return KING;
	}
	
	/**
	 * @return See constants <code>HEART, CLUB, DIAMOND</code> and <code>SPADE</code>.
	 */
	public int getSuit() {
		return suit;
	}
	/**
	 * @return The value of this card, between <code>ACE</code> and <code>KING</code>.
	 * @see #ACE
	 * @see #KING
	 */
	public int getValue() {
		return value;
	}
	public String getValueString() {
		return letters[value - 1];
	}
	
	public int getSuitColor() {
		if (getSuit() == Card.HEART || getSuit() == Card.DIAMOND) {
			return RED;
		}
		return BLACK;
	}
	
	public boolean isFaceUp() {
		return faceUp;
	}	
	public void setFaceUp(boolean isFaceUp) {
		this.faceUp = isFaceUp;
	}
	/**
	 * Flips the flag and returns the new state.
	 */
	public boolean turnOver() {
		faceUp = !faceUp;
		return faceUp;	
	}


	/**
	 * Returns the difference in value, so the sign gives the order; a null argument counts as
	 * equal.
	 */
	public int compareTo(Card card) {
		if (card != null) {
			return this.getValue()-card.getValue();
		}
		return 0;
	}
}
