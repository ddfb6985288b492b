package com.valrotia.david.game.solitaire;

public class CardDeck
{
	// card deck
	CardStack deck;

	// suits in the order the deck is built
	private static final int[] suits =
	{ Card.CLUB, Card.HEART, Card.DIAMOND, Card.SPADE };

	public CardDeck (CardStack cards)
	{
		// Uses the given stack itself as the deck, so later draws remove cards from it.
		deck = cards;
	}

	public CardDeck ()
	{
		deck = new CardStack ();

		// add all our cards
		for (int j = 0; j < suits.length; j++)
		{
			for (int i = Card.getMinValue (); i <= Card.getMaxValue (); i++)
			{
				// Builds 4 suits times values 1..13, i.e. 52 face-down cards, before shuffling.
				deck.add (new Card (suits[j], i, false));
			}
		}

		// Rearrage the deck
		shuffle ();
	}

	public void shuffle ()
	{
		// split stacks in half and riffle them together, a fixed number of times
		int shuffleRepetitions = 3;

		for (int i = 0; i < shuffleRepetitions; i++)
		{

			CardStack oldStack = deck;

			//  new stack to go into
			deck = new CardStack ();

			int leftIndex = 0;
			// For 52 cards the halves are 0..25 and 26..51; with an odd size the right half holds
			// the extra card.
			int rightIndex = oldStack.size () / 2;
			int leftMax = rightIndex;
			int rightMax = oldStack.size ();

			// Every card of both halves is taken exactly once, so each pass keeps the deck size.
			while (leftIndex < leftMax || rightIndex < rightMax)
			{
				boolean half1 = (Math.random () >= 0.5);

				int choice;
				// left empty or right and right not empty
				if (rightIndex < rightMax && (!half1 || leftIndex >= leftMax))
				{
					choice = rightIndex;
					rightIndex++;
				}
				else
				{
					choice = leftIndex;
					leftIndex++;
				}

				deck.add (oldStack.get (choice));
			}

			// for loop continues will throw the old deck away
		}
	}

	public int size ()
	{
		return deck.size ();
	}

	public CardStack draw ()
	{
		return draw (1);
	}

	public CardStack draw (int num)
	{
		// is num is greater than cards left in decl, just take all the cards
		int i = num - 1;
		if (deck.size () <= i)
			i = deck.size () - 1;
		
		// An empty deck makes the offset -1; CardStack.pickUp returns null on an empty stack.
		CardStack pickUp = deck.pickUp (i);
		if (pickUp == null)
			return null;
		else
			return pickUp;
	}

	public Card get (int i)
	{
		// null if exceeds bounds
		if (deck.size () <= i)
			return null;

		return (Card) deck.get (i);
	}

	public Card peek ()
	{
		// draw next card without removing

		// null if empty deck
		if (deck.size () == 0)
			return null;

		return deck.topCard ();
	}



}
