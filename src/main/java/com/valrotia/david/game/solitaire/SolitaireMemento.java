/*
 * Captures and restores the whole game state for undo. The constructor copies every card of each
 * stack into new Card objects and records the hand's source as a kind code plus index instead of a
 * reference. restore builds fresh stacks from those copies and maps the code to the matching new
 * stack, so identity checks in the game still work.
 */
package com.valrotia.david.game.solitaire;

import java.util.Vector;

public class SolitaireMemento {
	Vector	deck = new Vector();
	Vector	deckStack = new Vector();
	Vector[] playStack;
	Vector[] goalStack;
	Vector	handStack = null;
	/**
	 * Kind of stack the hand came from, DECK, PLAY or GOAL, or -1 when there is no hand.
	 */
	int		handFromStack = -1;
	int		handFromStackIndex = -1;

	private static final int DECK = 1;
	private static final int PLAY = 2;
	private static final int GOAL = 3;
	
	public SolitaireMemento(SolitaireGame game)
	{
		playStack = new Vector[game.playStack.length];
		goalStack = new Vector[game.goalStack.length];
		
		for(int i=0; i < game.deck.size(); i++)
			deck.add(cardMemento(game.deck.get(i)));

		copyStack(game.deckStack, deckStack);
		
		for(int i=0; i < game.playStack.length; i++)
		{
			playStack[i] = new Vector();
			copyStack(game.playStack[i], playStack[i]);
		}

		for(int i=0; i < game.goalStack.length; i++)
		{
			goalStack[i] = new Vector();
			copyStack(game.goalStack[i], goalStack[i]);
		}
		
		if(game.handStack != null && game.handFromStack != null)
		{
			handStack = new Vector();
			copyStack(game.handStack, handStack);
			// The draw pile needs no index; play stacks are searched before goal stacks.
			if(game.handFromStack != game.deckStack)
			{	
				for(int i=0; i< game.playStack.length; i++)
					if(game.playStack[i] == game.handFromStack)
					{
						handFromStack = PLAY;
						handFromStackIndex = i;
						break;
					}
				if(handFromStack == -1)
				{
					for(int i=0; i < game.goalStack.length; i++)
						if(game.goalStack[i] == game.handFromStack)
						{
							handFromStack = GOAL;
							handFromStackIndex = i;
							break;
						}
				}	
			} else
				handFromStack = DECK;
		}
	}
	
	private void copyStack(CardStack stack, Vector holder)
	{
		for(int i=0; i < stack.size(); i++)
			holder.add(cardMemento((Card) stack.get(i)));
	}
	
	private Object cardMemento(Card card)
	{
		// A separate Card per snapshot keeps later face changes in the live game from altering the
		// saved state.
		return new Card(card.getSuit(), card.getValue(), card.isFaceUp());
	}
	
	public void restore(SolitaireGame game)
	{
		game.deck = new SolitaireDeck(new CardStack(deck));
		game.deckStack = new DeckStack(deckStack);
		// Replaces stacks inside the game's existing arrays, whose lengths the snapshot also took.
		for(int i = 0; i < game.playStack.length; i++)
			game.playStack[i] = new SolitairePlayStack(playStack[i]);
		for(int i = 0; i < game.goalStack.length; i++)
			game.goalStack[i] = new SolitaireGoalStack(goalStack[i]);

		if(handStack == null)
		{
			game.handStack = null;
			game.handFromStack = null;
		} else
		{
				game.handStack = new CardStack(handStack);
				switch(handFromStack)
				{
					case DECK:
							game.handFromStack = game.deckStack;
						break;
					case PLAY:
						game.handFromStack = game.playStack[handFromStackIndex];
						break; 
					case GOAL:
						game.handFromStack = game.goalStack[handFromStackIndex];
						break;
				}
		}
	}	
}
