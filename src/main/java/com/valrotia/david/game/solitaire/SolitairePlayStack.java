/*
 * Play column: an empty column takes only a king, otherwise a card of the other color and one
 * lower, such as a black 6 on a red 7.
 */
package com.valrotia.david.game.solitaire;

import java.util.Collection;

public class SolitairePlayStack extends CardStack {


	public SolitairePlayStack()
	{
		super();
	}
	
	public SolitairePlayStack(Collection c)
	{
		super(c);
	}


	public boolean canStack(Card card)
	{
		if(size() == 0)
		{
			if(card.getValue() == Card.KING)
				return true;
			else
				return false;
		} else
		{
			Card top = topCard();
			if(top.getSuitColor() != card.getSuitColor() && top.getValue() - 1 == card.getValue())
				return true;
		}
		
		return false;
	}
	
	public boolean canPickUp(int position)
	{	
		// Position counts from the top; only face-up cards may be picked up.
		Card card = (Card) get(size()-1-position);
		if(card.isFaceUp()) return true;
		
		return false;
	}
}
