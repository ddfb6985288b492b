/*
 * Goal pile that takes cards one at a time, built up by suit from the ace, and gives back only its
 * top card.
 */
package com.valrotia.david.game.solitaire;

import java.util.Collection;

public class SolitaireGoalStack extends CardStack {

	public SolitaireGoalStack()
	{
		super();
	}
	
	public SolitaireGoalStack(Collection c)
	{
		super(c);
	}

	public boolean canStack(CardStack handStack)
	{
		if(handStack.size() == 1)
		{
			Card bottomCard = handStack.bottomCard();
		
			return canStack(bottomCard);
		}

		return false;
	}
	
	public boolean canStack(Card card)
	{
		// Example: on a goal topped by the 4 of a suit, only the 5 of that suit fits.
		if(size() == 0)
		{
			if(card.getValue() == Card.ACE)
				return true;
		} else
		{
			Card goalTop = topCard();
			if(goalTop.getValue()+1 == card.getValue() && goalTop.getSuit() == card.getSuit())
				return true;
		}
		return false;
	}
	
	public boolean canPickUp(int position)
	{
		if(size() == 0) return false;
		if(position == 0) return true;
		
		return false; 
	}
}
