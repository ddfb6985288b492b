/*
 * Snapshots a FreeCellGame for undo: the constructor copies every card of the deck and of the
 * play, single and goal stacks into plain Vectors of new Card objects, so later moves do not
 * change the snapshot. The stack the hand came from is stored as a kind code and index, because
 * restore replaces every stack object. restore builds fresh stacks from these copies and points
 * the game's hand source at the rebuilt stack of that kind and index.
 */
package com.valrotia.david.game.solitaire;

import java.util.Vector;

public class FreeCellMemento
{
	Vector deck;
	Vector deckStack = new Vector ();
	Vector[] playStack;
	Vector[] singleStack;
	Vector[] goalStack;
	Vector handStack = null;
	/**
	 * Kind code PLAY, SINGLE or GOAL; it stays -1 when nothing is held.
	 */
	int handFromStack = -1;
	int handFromStackIndex = -1;

	private static final int PLAY = 2;
	private static final int GOAL = 3;
	private static final int SINGLE = 4;

	public FreeCellMemento (FreeCellGame game)
	{
		deck = new Vector ();
		playStack = new Vector[game.playStack.length];
		singleStack = new Vector[game.singleStack.length];
		goalStack = new Vector[game.goalStack.length];

		for (int i = 0; i < game.deck.size (); i++)
		{
			deck.add (cardMemento (game.deck.get (i)));
		}

		for (int i = 0; i < game.playStack.length; i++)
		{
			playStack[i] = new Vector ();
			copyStack (game.playStack[i], playStack[i]);
		}
		for (int i = 0; i < game.singleStack.length; i++)
		{
			singleStack[i] = new Vector ();
			copyStack (game.singleStack[i], singleStack[i]);
		}
		for (int i = 0; i < game.goalStack.length; i++)
		{
			goalStack[i] = new Vector ();
			copyStack (game.goalStack[i], goalStack[i]);
		}

		// copy the hand states
		if (game.handStack != null && game.handFromStack != null)
		{
			// must be we have a card in our hand
			handStack = new Vector ();
			copyStack (game.handStack, handStack);

			for (int i = 0; i < game.playStack.length; i++)
			{
				// The match uses identity rather than equals, because Vector equality would match
				// any stack holding equal cards, such as two empty stacks.
				if (game.playStack[i] == game.handFromStack)
				{
					handFromStack = PLAY;
					handFromStackIndex = i;

					// only find the first one we come accross. there may be more than one same type allowed
					break;
				}
			}

			// Play stacks are searched first, then single, then goal; each later search runs only
			// if the earlier ones found nothing.
			if (handFromStack == -1)
			{
				// still didnt find - so next round
				for (int i = 0; i < game.singleStack.length; i++)
				{
					if (game.singleStack[i] == game.handFromStack)
					{
						handFromStack = SINGLE;
						handFromStackIndex = i;
						break;
					}
				}
			}

			if (handFromStack == -1)
			{
				// how hard can it be
				for (int i = 0; i < game.goalStack.length; i++)
				{
					if (game.goalStack[i] == game.handFromStack)
					{
						handFromStack = GOAL;
						handFromStackIndex = i;
						break;
					}
				}
			}

		}

	}

	private void copyStack (CardStack stack, Vector holder)
	{
		for (int i = 0; i < stack.size (); i++)
		{
			holder.add (cardMemento ((Card) stack.get (i)));
		}
	}

	private Object cardMemento (Card card)
	{
		// copy the card
		return new Card (card.getSuit (), card.getValue (), card.isFaceUp ());
	}

	public void restore (FreeCellGame game)
	{
		// The saved Vectors are wrapped in new stacks, and the Card objects stored here are passed
		// to the game without another copy.
		game.deck = new CardDeck (new CardStack (deck));
		for (int i = 0; i < game.playStack.length; i++)
			game.playStack[i] = new FreeCellPlayStack (playStack[i]);
		for (int i = 0; i < game.singleStack.length; i++)
			game.singleStack[i] = new FreeCellSingleStack (singleStack[i]);
		for (int i = 0; i < game.goalStack.length; i++)
			game.goalStack[i] = new FreeCellGoalStack (goalStack[i]);

		// anything in hand
		if (handStack == null)
		{
			// make sure empty
			game.handStack = null;
			game.handFromStack = null;
		}
		else
		{
			// copy the old stack back in
			game.handStack = new CardStack (handStack);

			// The rebuilt stack of the saved kind and index becomes the source, so putting the
			// hand back targets the restored object.
			switch (handFromStack)
			{
				case PLAY:
					game.handFromStack = game.playStack[handFromStackIndex];
					break;
				case GOAL:
					game.handFromStack = game.goalStack[handFromStackIndex];
					break;
				case SINGLE:
					game.handFromStack = game.singleStack[handFromStackIndex];
					break;
			}
		}
	}
}
