package com.valrotia.david.game.solitaire;

import java.util.Stack;

public class FreeCellGame
{
	// we pull the public vars from this
	public CardDeck deck;
	/**
	 * Eight play stacks, four free cells and four goals are rebuilt by newGame and replaced again
	 * on undo.
	 */
	public FreeCellPlayStack[] playStack;
	public FreeCellSingleStack[] singleStack;
	public FreeCellGoalStack[] goalStack;

	// Stack in hand
	public CardStack handStack;
	/**
	 * Compared by identity to decide whether a click returns the hand to where it came from.
	 */
	CardStack handFromStack;

	// Operations stack
	private Stack undoStack = new Stack ();

	public FreeCellGame ()
	{
		// new game on fist game creation
		newGame ();
	}

	public void newGame ()
	{
		// empty game incase overriding the undo stack
		handStack = null;
		handFromStack = null;

		deck = new CardDeck ();

		// 8 stacks of face up
		playStack = new FreeCellPlayStack[] { new FreeCellPlayStack (), new FreeCellPlayStack (), new FreeCellPlayStack (),
				new FreeCellPlayStack (), new FreeCellPlayStack (), new FreeCellPlayStack (),
				new FreeCellPlayStack (), new FreeCellPlayStack (), // add them

		};

		// 4 single cells
		singleStack = new FreeCellSingleStack[] { new FreeCellSingleStack (), new FreeCellSingleStack (), new FreeCellSingleStack (),
				new FreeCellSingleStack () };

		// 4 goal cells
		goalStack = new FreeCellGoalStack[] { new FreeCellGoalStack (), new FreeCellGoalStack (), new FreeCellGoalStack (),
				new FreeCellGoalStack () };

		// Distribute the cards accross the stacks
		while (deck.size () > 0)
			for (int j = 0; deck.size () > 0 && j < playStack.length; j++)
			{
				// draw a single card
				CardStack drew = deck.draw (1);

				// bottom card in stack, card furtherest away
				Card card = drew.bottomCard ();

				// face up all of them
				card.setFaceUp (true);

				// add card, should always work
				playStack[j].add (card);
			}

		// Reset after dealing so a fresh game cannot be undone into the previous one.
		undoStack = new Stack ();
	}

	public boolean undo ()
	{
		if (undoStack.isEmpty ())
			return false;

		setState ((FreeCellMemento) undoStack.pop ());
		return true;
	}

	private void setState (FreeCellMemento memento)
	{
		memento.restore (this);
	}

	public boolean actionGoalStack (int i)
	{
		// The snapshot is taken before any change so undo returns to this point.
		FreeCellMemento beforeState = new FreeCellMemento (this);

		// Clicking the stack the hand came from drops the hand back and removes that pick-up's
		// undo entry.
		if (handFromStack == goalStack[i])
		{
			// put down. Will remove undo.

			// if previous action on this stack, remove it from the undo
			// this cancels out the user building on this
			putDownHand ();
			return true;
		}

		// Cards never leave a goal, so with an empty hand nothing happens.
		if (handStack == null)
		{
			// dont allow pick ups
			return false;
		}
		else
		{
			// put down

			// check for put down of 1 card only
			// cant move multi onto this anyway so dont need to check
			if (goalStack[i].canStack (handStack))
			{
				// add hand
				putHandOnStack (goalStack[i]);

				// need to add to undo, lovely linked list
				undoStack.add (beforeState);
				return true;
			}
			else
				return false;
		}

	}

	public boolean actionSingleStack (int i)
	{
		FreeCellMemento beforeState = new FreeCellMemento (this);

		if (handFromStack == singleStack[i])
		{
			// put down one card.
			// remove previous action which comes from this one, if any
			putDownHand ();
			return true;
		}

		if (handStack != null)
		{
			// put down

			// that we can stack this one
			if (singleStack[i].canStack (handStack))
			{
				// stack it
				putHandOnStack (singleStack[i]);

				// no undos for stacking cards ever
				return true;
			}

				// cant stack it
			return false;
		}
		else if (handStack == null && singleStack[i].size () > 0)
		{
			// pick up from stack
			grabFrom (singleStack[i], 0);

			// add to our undo stack
			undoStack.add (beforeState);

			return true;
		}

		return false;
	}

	public boolean actionPlayStack (int stackNum, int stackPosition)
	{
		FreeCellMemento beforeState = new FreeCellMemento (this);

		FreeCellPlayStack gamePlayStack = playStack[stackNum];

		if (handFromStack == gamePlayStack)
		{
			// put down. remove last operation
			putDownHand ();
			return true;
		}

		// pick up from stack, if stack exists, if stack has cards
		if (handStack == null && gamePlayStack.size () > 0 && gamePlayStack.size () > stackPosition)
		{
			// number of full free cells.
			// free cells available to pick up less the one we are taking

			// only allow pick up if there are enough free cells for the extra cards
			if (getFreeCount () >= stackPosition)
			{
				grabFrom (gamePlayStack, stackPosition);
				undoStack.add (beforeState);
				return true;
			}
			else
				return false;
		}
		else if (handStack != null && gamePlayStack.canStack (handStack) && enoughFreeCells (handStack))
		{
			// put down

			// check for number of cards and freecells avaiable
			putHandOnStack (gamePlayStack);

			// not added to the undo stack
			return true;
		}

		return false;
	}

	private boolean enoughFreeCells (CardStack stack)
	{		
		// only 1 card going on, deffinatly allowed because of check on previous method
		// free cells dont matter, if its a multi move, only one move will occur
		if (stack.size () <= 1)
			return true;

		int lastNum = -1;
		int lastColor = -1;

		for (int i = 0; i < stack.size (); i++)
		{
			Card card = (Card) stack.get (i);

			// check to make sure its a valid stack
			if (lastNum == -1)
			{ // do nothing if first card in stack
			}
			else
			{
				if (card.getValue () + 1 != lastNum || card.getSuitColor () == lastColor)
					return false;
			}

			// reset incremental val
			lastNum = card.getValue ();
			lastColor = card.getSuitColor ();
		}

		// cards must be valid, check the free cells
		int freeCount = getFreeCount ();
		// For example 3 cards need 2 empty cells.
		if (freeCount >= stack.size () - 1)
			return true;
		else
			return false;
	}

	public int getFreeCount ()
	{
		int freeCount = 0;
		for (int i = 0; i < singleStack.length; i++)
				if (singleStack[i].size () == 0)
					freeCount++;

		for (int i = 0; i < playStack.length; i++)
		{
			if (playStack[i].size () == 0)
				freeCount++;
		}
		return freeCount;
	}

	public boolean putDownHand ()
	{
		if (handStack != null)
		{
			// remove one from stack, regardless of move
			undoStack.pop ();

			putHandOnStack (handFromStack);
			return true;
		}
		else
			return false;
	}

	private void putHandOnStack (CardStack target)
	{
		// add to target and null out hand
		target.add (handStack);

		// now setting into cleared hand
		handStack = null;
		handFromStack = null;
	}

	private void grabFrom (CardStack stack, int i)
	{
		// grab in correct order
		handStack = stack.pickUp (i).getReverse ();
		handFromStack = stack;
	}

	public boolean won ()
	{
		// Each goal holds one suit from ace to king, so 13 cards in all four means every card is
		// home.
		if (goalStack[0].size () == 13 && goalStack[1].size () == 13 && goalStack[2].size () == 13 && goalStack[3].size () == 13)
			return true;
		else
			return false;
	}

	/**
	 * Tries goals first, then play stacks, then free cells, taking the first that accepts the
	 * hand.
	 */
	public boolean playHand ()
	{
		for (int i = 0; i < goalStack.length; i++)
		{
			CardStack stack = goalStack[i];
			if (handFromStack != stack && stack.canStack (handStack))
				if (actionGoalStack (i))
					return true;
		}
		for (int i = 0; i < playStack.length; i++)
		{
			CardStack stack = playStack[i];
			if (handFromStack != stack && stack.canStack (handStack))
				if (actionPlayStack (i, 0))
					return true;
		}

		for (int i = 0; i < singleStack.length; i++)
		{
			CardStack stack = singleStack[i];
			if (handFromStack != stack && stack.canStack (handStack))
				if (actionSingleStack (i))
					return true;
		}

		return false;
	}

	/*
	 * Auto complete.
	 * 
	 * Find lowest goalstack restraining.
	 * Moves cards from the free cells, then the play stacks, onto the goals.
	 * Tries cards of value lowest+1, then lowest+2 if nothing was played.
	 */
	public boolean autoPlay ()
	{

		boolean result = false;

		// if holding, stop the autoplay
		if (handStack != null)
			return false;

		int lastLowest = -1;

		//find lowest goalstack
		int lowest = 100;
		for (int i = 0; i < goalStack.length; i++)
		{
			CardStack stack = goalStack[i];
			if (stack.size () <= 0)
			{
				// algorithm will stop here so dont need to check others
				lowest = 0;
				break;
			}
			else
			{
				Card top = stack.topCard ();
				lowest = Math.min (lowest, top.getValue ());
			}
		}

		// if we didnt find anything lowest = 100, so we have to hrad set
		// then zero!
		if (lowest == 100)
			lowest = 0;

		// last lowest holds the last value of lowest
		lastLowest = lowest;

		boolean action = true;

		action = false;
		// Plays only cards one or two above the lowest goal top, and stops after the first pass
		// that moves anything.
		for (int amount = 1; amount <= 2 && !action; amount++)
		{

			// free cell
			for (int i = 0; i < singleStack.length; i++)
			{
				if (singleStack[i].size () > 0)
				{
					if (singleStack[i].topCard ().getValue () == lowest + amount)
					{
						// Each try picks the card up, then drops it on the first goal that takes
						// it or puts it back.
						actionSingleStack (i);

						// find goal that will allow it to be placed
						boolean played = false;
						for (int j = 0; j < goalStack.length && !played; j++)
						{
							played = actionGoalStack (j);
						}

						// if none, put it back
						if (played)
						{
							action = true;
							result = true;
						}
						else
							putDownHand ();
					}
				}
			}

			// play stacks
			for (int i = 0; i < playStack.length; i++)
			{
				if (playStack[i].size () > 0)
				{
					if (playStack[i].topCard ().getValue () == lowest + amount)
					{
						actionPlayStack (i, 0);

						// find goal that will allow it to be placed
						boolean played = false;
						for (int j = 0; j < goalStack.length && !played; j++)
						{
							played = actionGoalStack (j);
						}

						// if none, put it back
						if (played)
						{
							action = true;
							result = true;
						}
						else
							putDownHand ();
					}
				}
			}

		}

		return result;
	}
}
