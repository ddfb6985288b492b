package com.valrotia.david.game.solitaire;

import java.util.Collection;

/**
 * Place from hand or from a singlestack
 */
public class FreeCellGoalStack extends CardStack
{
	public FreeCellGoalStack ()
	{
		super ();
	}

	public FreeCellGoalStack (Collection list)
	{
		super (list);
	}

	public boolean canStack (CardStack handStack)
	{
		// Goals accept exactly one card at a time.
		if (handStack.size () == 1)
		{
			// only put one card on, but get it from hand (singleStack)

			Card bottomCard = handStack.bottomCard ();
			return canStack (bottomCard);
		}
		else
			return false;
	}

	public boolean canStack (Card card)
	{
		if (size () == 0)
		{
			// Can only put the 1 on it
			if (card.getValue () == Card.ACE)
				return true;
		}
		else
		{
			//test if valid, same suit but values up the order
			Card goalTop = topCard ();

			// Builds upward in one suit, e.g. 5 of hearts onto 4 of hearts.
			if (goalTop.getValue () + 1 == card.getValue () && goalTop.getSuit () == card.getSuit ())
				return true;
		}

		// was not valid put
		return false;
	}

	public boolean canPickUp (int i)
	{
		// Cards placed on a goal never leave it.
		return false;
	}
}
