package com.valrotia.david.game;

import java.util.Collection;
import java.util.Vector;

/**
 * Raw Vector holding Cards; the last index is the top of the stack.
 */
public class CardStack extends Vector {

	public CardStack() {
		super();
	}

	public CardStack(Collection c) {
		super(c);
	}

	/**
	 * Adds <code>Card</code>s or <code>CardStack</code>s.
	 */
	@Override
	public boolean add(Object item) {
		if (item instanceof Card) {
			return super.add(item);
		} else if (item instanceof CardStack) {
			return super.addAll((CardStack)item);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * To be overridden by subclasses.
	 */
	public boolean canStack(Card card) {
		return true;
	}

	public boolean canStack(CardStack cards) {
		// An empty argument throws from bottomCard.
		return canStack(cards.bottomCard());
	}

	/**
	 * To be overridden by subclasses.
	 */
	public boolean canPickUp(int numCards) {
		return true;	
	}

	/**
	 * Takes a number of cards from the top of the stack
	 * 
	 * @param numCards The number of cards to remove from the stack
	 */
	public CardStack pickUp(int numCards) {
		if (!canPickUp(numCards) || size() == 0) return null;
		
		final int start = size() - 1;
		int end = start;
		
		if (numCards >= size()) {
			// pick up the whole stack
			end = 0;
		} else {
			// pick up a number of cards from the top
			end -= numCards;
		}		

		CardStack cardStack = new CardStack();
		for (int i = start; i >= end; i--) {
			Card card = (Card)get(i);
			card.setFaceUp(true);
			cardStack.add(card);
		}
		
		// Removes from the highest index down so earlier removals do not shift the indexes still
		// to remove.
		for (int i = start; i >= end; i--) {
			remove(i);
		}
		
		return cardStack;
	}

	public Card bottomCard() {
		return (Card)get(0);
	}

	public Card topCard() {
		return (Card)get(size() - 1);
	}

	public CardStack getReverse() {
		CardStack stack = new CardStack();
		for (int i = size() - 1; i >= 0; i--) {
			stack.add(get(i));
		}
		return stack;
	}

}
