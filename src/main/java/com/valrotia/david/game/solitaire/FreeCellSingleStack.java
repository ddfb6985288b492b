package com.valrotia.david.game.solitaire;

import java.util.Collection;

/**
 * Place only 1 card from hand only
 */
public class FreeCellSingleStack extends CardStack
{
	public FreeCellSingleStack ()
	{
		super ();
	}

	public FreeCellSingleStack (Collection list)
	{
		super (list);
	}

	public boolean canStack (CardStack stack)
	{
		// Only single cards get past; the inherited check then tests that card against this stack.
		if (stack.size () == 1)
			return super.canStack (stack);
		else
			return false;
	}

	public boolean canStack (Card card)
	{
		// A free cell holds at most one card.
		if (size () == 0)
		{
			// we're putting on there if there is nothing!
			return true;
		}
		else
		{
			// only one card may be kept here
			return false;
		}
	}

	public boolean canPickUp (int i)
	{
		// only the top card can be picked up
		if (i == 0)
			return true;
		else
			return false;
	}
}
