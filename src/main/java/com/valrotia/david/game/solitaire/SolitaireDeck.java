package com.valrotia.david.game.solitaire;

public class SolitaireDeck extends CardDeck
{
	// Constructors
	public SolitaireDeck ()
	{
		super ();
	}

	public SolitaireDeck (CardStack stack)
	{
		super (stack);
	}

	// Methods
	public CardStack draw ()
	{
		// draws three cards, or the rest of the deck if fewer remain
		return super.draw (3);
	}
}
