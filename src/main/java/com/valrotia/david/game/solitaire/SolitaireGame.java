/*
 * Runs one game of solitaire: a deck, a draw pile, seven play stacks and four goal stacks, with
 * cards moved between them through a held hand. Each action takes a snapshot first; a grab pushes
 * it onto the undo stack and putting the hand back pops it, so a finished move is undone by
 * returning to the state from before the grab.
 */
package com.valrotia.david.game.solitaire;

import java.util.Stack;

public class SolitaireGame
{
	public SolitaireDeck deck;
	public DeckStack deckStack;
	public SolitairePlayStack[] playStack;
	public SolitaireGoalStack[] goalStack;
	public CardStack handStack;
	/**
	 * Stack the held cards came from; compared by identity to decide whether a click returns the
	 * hand, and set and cleared together with handStack.
	 */
	CardStack handFromStack;		
	/**
	 * Snapshots taken before each grab or deck action; undo restores the most recent one.
	 */
	private Stack undoStack = new Stack();
	
	public SolitaireGame()
	{
		newGame();
	}

	public void newGame()
	{
		handStack = null;
		handFromStack = null;

		deck = new SolitaireDeck();
		deckStack = new DeckStack();
		playStack = new SolitairePlayStack[]{new SolitairePlayStack(),new SolitairePlayStack(), new SolitairePlayStack(),
			      							 new SolitairePlayStack(),new SolitairePlayStack(), new SolitairePlayStack(),
			      							 new SolitairePlayStack()};
		
		goalStack = new SolitaireGoalStack[]{new SolitaireGoalStack(),new SolitaireGoalStack(), new SolitaireGoalStack(), new SolitaireGoalStack()};

		// Round i deals one face-down card to each stack from i onward, so stack j ends with j+1
		// cards: stack 0 gets 1, stack 6 gets 7, 28 in all.
		for(int i=0; i< playStack.length; i++)
			for(int j=i; j< playStack.length; j++)
			{
				CardStack drew = deck.draw(1);
				Card card = drew.bottomCard();
				card.setFaceUp(false);
				playStack[j].add(card);
			}
		
		// Only the top card of each play stack starts face up.
		for(int i=0; i < playStack.length; i++)
			playStack[i].topCard().setFaceUp(true);
		
		undoStack = new Stack();
	}
	
	public boolean undo()
	{
		if(undoStack.isEmpty()) return false;
		setState((SolitaireMemento) undoStack.pop());
		return true;
	}
	
	private void setState(SolitaireMemento playerState)
	{
		playerState.restore(this);
	}

	public boolean actionGoalStack(int goalIndex)
	{
		SolitaireMemento beforeState = new SolitaireMemento(this);
		
		// Clicking the source stack cancels the move; placing the hand elsewhere pushes no
		// snapshot, because the one pushed at the grab already leads back to before it.
		if(handFromStack == goalStack[goalIndex])
		{
			putDownHand();
			return true;	
		} else
		{
			if(handStack != null)
			{
				if(goalStack[goalIndex].canStack(handStack))
				{
					putHandOnStack(goalStack[goalIndex]);	
					return true;
				}
				
			} else
			{
				if(handStack == null && goalStack[goalIndex].size() > 0)
				{
					grabFrom(goalStack[goalIndex],0);
					undoStack.add(beforeState);
					return true;
				}
			}
		}
		
		return false;
	}

	public boolean actionPlayStack(int stackNum, int stackPosition)
	{
		SolitaireMemento beforeState = new SolitaireMemento(this);
		SolitairePlayStack solitairePlayStack = playStack[stackNum];
		
		if(handFromStack == solitairePlayStack)
		{
			putDownHand();
			return true;
		} else if (handStack == null && solitairePlayStack.size() > 0 && solitairePlayStack.size() > stackPosition)
		{
			// stackPosition counts down from the top: with 5 cards, position 0 is index 4 and
			// position 2 is index 2.
			Card card = (Card) solitairePlayStack.get(solitairePlayStack.size()-1-stackPosition);
			
			if(card.isFaceUp())
			{
				grabFrom(solitairePlayStack,stackPosition);
				undoStack.add(beforeState);
				return true;
			} else if(stackPosition == 0)
			{
				card.turnOver();
				return (true);
			}
		} else if(handStack != null)
		{
			if(solitairePlayStack.canStack(handStack))
			{
				putHandOnStack(solitairePlayStack);	
				return true;
			}
		}
		
		return false;
	}
	
	public boolean actionDeckStack()
	{
		SolitaireMemento beforeState = new SolitaireMemento(this);
		
		if(handFromStack == deckStack)
		{
			putDownHand();
			return true;
		} else if(handStack == null && deckStack.size() > 0)
		{
			grabFrom(deckStack,0);
			undoStack.add(beforeState);
			return true;
		}
		
		return false;
	}
	
	public boolean actionDeck()
	{
		// The hand goes back first, so the snapshot below never holds a hand.
		putDownHand();
		SolitaireMemento beforeState = new SolitaireMemento(this);
		
		// An empty deck is refilled from the draw pile, reversed and turned face down; otherwise
		// one card is drawn onto the pile.
		if(deck.size() == 0)
		{
			deck = new SolitaireDeck(deckStack.getReverse());
			deckStack = new DeckStack();
			for(int i=0; i < deck.size(); i++)
				deck.get(i).setFaceUp(false);
		} else
			deckStack.add(deck.draw());
		
		undoStack.add(beforeState);
		return true;
	}
	
	public boolean putDownHand()
	{
		if(handStack != null)
		{
			// Drops the snapshot pushed at the grab, since the board returns to that state.
			undoStack.pop();
			
			putHandOnStack(handFromStack);
			
			return true;
		}
		
		return false;
	}
	
	private void putHandOnStack(CardStack stack)
	{
		stack.add(handStack);
		handStack = null;
		
		// Reveals the newly exposed top card of the source, unless the cards went back to it.
		if(handFromStack != stack && handFromStack.size() > 0)
			handFromStack.topCard().setFaceUp(true);
		
		handFromStack = null;
	}
	
	private void grabFrom(CardStack stack, int position)
	{
		handStack = stack.pickUp(position).getReverse();
		handFromStack = stack;
	}
	
	public boolean won()
	{
		if( 
			goalStack[0].size() == 13 &&
			goalStack[1].size() == 13 &&
			goalStack[2].size() == 13 &&
			goalStack[3].size() == 13) return true;
		
		return false;
	}
	
	public boolean playHand()
	{
		// Tries goal stacks before play stacks and skips the source; expects a held hand.
		for(int i=0; i< goalStack.length; i++)
		{
			CardStack stack = goalStack[i];
			
			if(handFromStack != stack)
				if(stack.canStack(handStack))
					if(actionGoalStack(i))
						return true;
		}
		for(int i=0; i< playStack.length; i++)		
		{
			CardStack stack = playStack[i];

			if(handFromStack != stack)
				if(stack.canStack(handStack))
					if(actionPlayStack(i,0))
						return true;
		}
		
		return false;
	}

}
