/*
 * Holds a game board as a width-by-height grid of integers stored column by column, and converts
 * between cards and those integers so that a row can be read or written as a CardStack. Each card
 * is packed as its value plus its suit times one hundred, negated when face down.
 */
package com.valrotia.david.game;

import java.util.ArrayList;
import java.util.List;

public class BoardState {

	public final int width;
	public final int height;
	
	/**
	 * List<Column>
	 */
	public List<List<Integer>> state;

	
	/**
	 * Every cell starts at -1; state.get(x).get(y) addresses column x, row y.
	 */
	public BoardState(int width, int height) {
		this.width = width;
		this.height = height;
		state = new ArrayList<List<Integer>>(this.width);
		for (int x = 0; x < this.width; x++) {
			state.add(x, new ArrayList<Integer>(height));
			for (int y = 0; y < this.height; y++) {
				state.get(x).add(y, Integer.valueOf(-1));
			}
		}
	}
	
	public BoardState(BoardState other) {
		this.width = other.width;
		this.height = other.height;
		state = new ArrayList<List<Integer>>(this.width);
		for (int x = 0; x < this.width; x++) {
			state.add(x, new ArrayList<Integer>(height));
			for (int y = 0; y < this.height; y++) {
				state.get(x).add(y, other.state.get(x).get(y));
			}
		}
	}
	
	public int get(int x, int y) {
		return state.get(x).get(y).intValue();
	}
	
	/**
	 * Returns the value the cell held before the write.
	 */
	public int set(int x, int y, int value) {
		return state.get(x).set(y, value).intValue();
	}
	
	public CardStack getCards(int row) {
		CardStack stack = new CardStack();
		
		// Reads the row left to right and stops at the first 0 cell, which marks the end of the
		// row's cards.
		for (int i = 0; i < width; i++) {
			Integer cardRef = get(i, row);
			if (cardRef == 0) {
				break;
			} else {
				Card card = getCard(cardRef);
				if (card == null) break;
				stack.add(card);
			}
		}
		
		return stack;
	}
	
	public void setCards(int row, CardStack stack) {
		for (int i = 0; i < stack.size(); i++) {
			set(i, row, getCardRef((Card)stack.get(i)));
		}
		for (int i = stack.size(); i < width; i++) {
			set(i, row, 0);
		}
	}
	
	public static Card getCard(Integer cardref) {
		boolean isCardUp = true;
		if (cardref < 0) {
			// card is turned down
			cardref = -cardref;
			isCardUp = false;
		}
		// Example: -212 becomes 212 and face down, so value 12 and suit 2 give a face-down queen
		// of diamonds.
		int value = cardref % 100;
		int suit = (cardref - value) / 100;
		return new Card(suit, value, isCardUp);
	}
	
	public static Integer getCardRef(Card card) {
		int cardref = card.getValue() + (card.getSuit() * 100);
		if (!card.isFaceUp()) {
			cardref = -cardref;
		}
		return cardref;
	}
	
}
