/*
 * Wraps a CardStack as a deck whose top is the end of the stack; the no-argument constructor
 * builds 52 face-down cards, four suits by thirteen values, and shuffles them.
 */
package com.valrotia.david.game;

public class CardDeck {
	
	CardStack deck;
	
	private static final int[] suits = { Card.CLUB, Card.HEART, Card.DIAMOND, Card.SPADE };
	
	public CardDeck(CardStack deck) {
		this.deck = deck;
	}
	
	public CardDeck() {
		deck = new CardStack();
		for (int s = 0; s < suits.length; s++) {
			for (int v = Card.getMinValue(); v <= Card.getMaxValue(); v++) {
				Card card = new Card(suits[s], v, false);
				deck.add(card);
			}
		}
		
		shuffle();
	}
	
	/**
	 * Riffles three times: each pass splits the order at size/2 and takes each next card from a
	 * randomly chosen half, falling back to the other half once one half runs out.
	 */
	public void shuffle() {
		int loops = 3;	// shuffle the deck three times
		int firsthalf, secondhalf;

		for (int x = 0; x < loops; x++) {	
			CardStack tempDeck = deck;
			deck = new CardStack();
		
			firsthalf = 0;
			secondhalf = tempDeck.size() / 2;
			int middle = secondhalf;
			int end = tempDeck.size();
			
			// riffle the two halves together, picking each next card from a random half
			while (firsthalf < middle || secondhalf < end) {
				boolean takeFirst = Math.random() >= 0.5d;
				int fromcard;
				
				if (secondhalf < end && (!takeFirst || firsthalf >= middle)) {
					fromcard = secondhalf++;
				} else {
					fromcard = firsthalf++;
				}
				
				Card card = (Card)tempDeck.get(fromcard);
				deck.add(card);
			}
		}
	}
	

	public int size() {
		return deck.size();
	}

	public CardStack draw() {
		return draw(1);
	}
	
	/**
	 * pickUp(n) removes n + 1 cards, so the count is lowered by one, and size - 1 takes the whole
	 * deck. Example: draw(3) on 10 cards calls pickUp(2) and returns 3 face-up cards, top card
	 * first.
	 */
	public CardStack draw(int numCards) {
		if (deck.size() > (numCards - 1)) {
			numCards -= 1;
		} else {
			numCards = deck.size() - 1;
		}
		
		CardStack cardStack = deck.pickUp(numCards);
		
		if (cardStack == null) return null;
		
		return cardStack;
	}

	public Card get(int index) {
		if (deck.size() <= index) return null;
		
		return (Card)deck.get(index);
	}
	
	public Card peek() {
		if (deck.size() == 0) return null;
		
		return deck.topCard();
	}
	
	public CardStack toStack() {
		return deck;
	}
	
	
	
}
