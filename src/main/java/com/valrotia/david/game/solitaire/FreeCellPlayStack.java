package com.valrotia.david.game.solitaire;

import java.util.Collection;

/**
 * may be place by hand or by picked up from single or playstack
 */
public class FreeCellPlayStack extends CardStack
{
	public FreeCellPlayStack ()
	{
		super ();
	}

	public FreeCellPlayStack (Collection list)
	{
		super (list);
	}

	// can put card on top
	public boolean canStack (Card card)
	{
		// Any card, of any value, may go onto an empty play stack.
		if (size () == 0)
		{
			// null stack
			return true;
		}
		else
		{

			// put 'card' on top of this stack

			// top card
			Card top = topCard ();

			// Builds downward in alternating colors, e.g. a red 7 onto a black 8.
			if (top.getSuitColor () != card.getSuitColor () // not same color
					&& top.getValue () - 1 == card.getValue () // one value lower
			)
				return true;
		}

		// was not valid put
		return false;
	}

	// pick up card
	public boolean canPickUp (int i)
	{
		// Offset i counts from the top; an i beyond the stack size throws here.
		Card card = (Card) get (size () - 1 - i);

		if (card.isFaceUp ())
			return true;

		// card is face down
		return false;
	}
}
