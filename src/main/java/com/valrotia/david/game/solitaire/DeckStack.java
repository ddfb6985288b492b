/*
 * A card stack that accepts nothing stacked onto it and lets only the top card be picked up, and
 * only when it is not empty.
 */
package com.valrotia.david.game.solitaire;

import java.util.Collection;

public class DeckStack extends CardStack
{
	public DeckStack ()
	{
		super ();
	}

	public DeckStack (Collection list)
	{
		super (list);
	}

	public boolean canStack (Card card)
	{
		return false;
	}

	public boolean canStack (CardStack stack)
	{
		return false;
	}

	public boolean canPickUp (int i)
	{
		if (size () == 0)
			return false;
		if (i == 0)
			return true;
		else
			return false;
	}
}
