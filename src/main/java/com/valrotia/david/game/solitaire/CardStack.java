package com.valrotia.david.game.solitaire;

import java.util.Collection;
import java.util.Vector;

/**
 * Position 0 is the bottom card and the last element is the top.
 */
public class CardStack extends Vector
{
	public CardStack ()
	{
		super ();
	}

	public CardStack (Collection list)
	{
		super (list);
	}

	/**
	 * Adding a CardStack appends all its cards in their order; anything other than a Card or
	 * CardStack is rejected.
	 */
	public boolean add (Object o)
	{
		if (o instanceof Card)
			return super.add (o);
		else if (o instanceof CardStack)
			return super.addAll ((CardStack) o);
		else
			throw new IllegalArgumentException ();
	}

	public boolean canStack (Card card)
	{
		// Can still stack from stack to card
		return true;
	}

	public boolean canStack (CardStack stack)
	{
		return canStack (stack.bottomCard ());
	}

	public boolean canPickUp (int i)
	{
		return true;
	}

	public CardStack pickUp (int i)
	{

		// prevent from invalid pickups
		if (!canPickUp (i))
			return null;
		if (size () == 0)
			return null;

		// The offset i counts down from the top, so i = 0 takes only the top card.
		int endOffset = size () - 1;
		if (i >= size ())
			i = endOffset;

		CardStack result = new CardStack ();
		//empty array

		// put into the result stack in reverse order - not same order
		for (int index = endOffset; index >= endOffset - i; index--)
		{
			Card card = (Card)get (index);
			card.setFaceUp (true);
			result.add (card);
		}

		// now remove from record
		for (int index = endOffset; index >= endOffset - i; index--)
		{
			remove (index);
		}

		return result;
	}

	public Card bottomCard ()
	{
		return (Card) get (0);
	}

	public Card topCard ()
	{
		return (Card) get (size () - 1);
	}

	public CardStack getReverse ()
	{
		CardStack result = new CardStack ();
		//empty array

		// put into the result stack in reverse order
		for (int j = size () - 1; j >= 0; j--)
		{
			result.add (get (j));
		}

		return result;
	}
}
