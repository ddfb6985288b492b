/*
 * Runs FreeCell on top of TivoSolitaire by answering its hooks with a FreeCellGame and fixed card
 * geometry. Every x position comes from a slot width of twice the cursor border plus the card
 * width (4*2+62 = 70). The first row holds single stacks from x 0, then goal stacks after four
 * slots plus 24 pixels, and play stacks sit 12 pixels in; each viewXTo method inverts its matching
 * ...ToX method. layoutCards moves card views to match the game, and afterLayout then keeps
 * auto-playing, laying out again after each move, until the game finds none.
 */
package com.valrotia.david.tivo.solitaire;

import com.valrotia.david.game.solitaire.Card;
import com.valrotia.david.game.solitaire.CardDeck;
import com.valrotia.david.game.solitaire.CardStack;
import com.valrotia.david.game.solitaire.FreeCellGame;
import com.valrotia.david.tivo.gadgets.HelpScreen;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.View;

import java.awt.Color;
import java.awt.Point;

public class TivoFreeCell extends
		com.valrotia.david.tivo.solitaire.TivoSolitaire {
	public static final String TITLE = ">FreeCell<";
	
	private static final int FREECELL_PLAY_X_OFFSET = 12;
	private static final int FREECELL_GOAL_X_OFFSET = FREECELL_PLAY_X_OFFSET*2;
	private FreeCellGame game = new FreeCellGame();
	private BView[] singlePlaceHolder;

	/**
	 * An x left of goal stack 0 (70*4+24 = 304) counts as a single stack, anything else as a goal
	 * stack; false means the game refused the action.
	 */
	protected boolean bestFitGetACardFirstRow(BView view) {
		
		if (view.getX()<goalStackNumToX(0)) { // Single stack?
			int singleStackNum = viewXToSingleStackNum(view.getX());
			if (!game.actionSingleStack(singleStackNum)) {				
				return false;
			}
		} else { // must be goal stack
			int goalStackNum = viewXToGoalStackNum(view.getX());
			if (!gameActionGoalStack(goalStackNum)) {
				return false;
			}
		}
		return true;
	}

	private int viewXToSingleStackNum(int x) {
		return x/(getCursorBorder()*2+getCardWidth());
	}

	private int singleStackNumToX(int j) {
		return (getCursorBorder()*2+getCardWidth())*j;
	}
	
	/**
	 * Same split as bestFitGetACardFirstRow, but the game's result is ignored.
	 */
	protected void firstRowSelectAction(BView view) {
		if (view.getX()<goalStackNumToX(0)) { // Single stack?
			int singleStack = viewXToSingleStackNum(view.getX());
			game.actionSingleStack(singleStack);
		} else { // must be goal stack
			int goalStackNum = viewXToGoalStackNum(view.getX());
			gameActionGoalStack(goalStackNum);
		}
	}

	protected boolean gameActionGoalStack(int goalStackNum) {
		return game.actionGoalStack(goalStackNum);
	}

	protected boolean gameActionPlayStack(int i, int j) {
		return game.actionPlayStack(i,j);
	}

	protected CardStack gameHandStack() {
		return game.handStack;
	}

	protected void gameNewGame() {
		game.newGame();
	}

	protected void gameInitNewGame() {
		game.newGame();
		// Needs play stack 0 to hold a card that has a view in cardViews once the new game is
		// dealt.
		CardView deckTop = (CardView) cardViews.get((Card) game.playStack[0]
				.get(0));
		deckTop.setFocus();
	}

	protected boolean afterLayout() {
		return autoPlay();
	}

	protected boolean gamePlayHand() {
		return game.playHand();
	}

	protected CardStack[] gamePlayStack() {
		return game.playStack;
	}

	protected boolean gameWonInternal() {
		return game.won();
	}

	protected int goalStackNumToX(int j) {
		// Goal j starts at 70*4 + 70*j + 24, so goal 1 is at 374, and viewXToGoalStackNum maps 374
		// back to (374-24-280)/70 = 1.
		return (getCursorBorder()*2+getCardWidth())*4 + (getCursorBorder()*2+getCardWidth())*j + FREECELL_GOAL_X_OFFSET;
	}

	protected int viewXToGoalStackNum(int x) {
		return (x-FREECELL_GOAL_X_OFFSET-(getCursorBorder()*2+getCardWidth())*4)/(getCursorBorder()*2+getCardWidth());
	}

	protected void setUpPlaceholders() {
		// Every placeholder and guide is added to the first child of the current screen's normal
		// layer.
		BView cardParent = (BView) getCurrentScreen().getNormal().getChild(0);
		goalPlaceHolder = new BView[game.goalStack.length];
		for (int j=0;j<game.goalStack.length;j++) {
			goalPlaceHolder[j] = makeGoalPlaceHolder(cardParent,goalStackNumToX(j), 0);
			goalPlaceHolder[j].setFocusable(true);
		}

		singlePlaceHolder = new BView[game.singleStack.length];
		for (int j=0;j<game.singleStack.length;j++) {
			singlePlaceHolder[j] = makePlaceHolder(cardParent,singleStackNumToX(j), 0);
			singlePlaceHolder[j].setFocusable(true);
		}

		playPlaceHolder = new BView[gamePlayStack().length];
		int playStackPositionToY = playStackPositionToY(cardParent, 0);
		for (int j = 0; j < gamePlayStack().length; j++) {
			int playStackNumToX = playStackNumToX(j);
			// Each play stack gets a number label 20 pixels above it, counting from 1 where the
			// stack index counts from 0.
			View shortCutGuide = new BView(cardParent, playStackNumToX, playStackPositionToY-20, getCardWidth(), 20);
		    Resource guideText=createText("default-20-bold.font", Color.yellow,""+(j+1));
		    shortCutGuide.setResource(guideText);
			playPlaceHolder[j] = makePlaceHolder(cardParent,playStackNumToX, playStackPositionToY);
		}

		View shortCutGuide = new BView(cardParent, getCursorWidth()*4, 0, 24, getCardHeight());
	    Resource guideText=createText("default-20-bold.font", Color.yellow,
	    		"info\n=\nhelp");
	    shortCutGuide.setResource(guideText,2);	
	}

	protected int playStackNumToX(int j) {
		// Play stack 3 starts at 70*3+12 = 222, and (222-12)/70 maps it back to 3.
		return (getCursorBorder()*2+getCardWidth())*j+FREECELL_PLAY_X_OFFSET;
	}
	
	protected int viewXToPlayStackNum(int x) {
		return (x-FREECELL_PLAY_X_OFFSET)/(getCursorBorder()*2+getCardWidth());
	}

	protected CardDeck newGameDeck() {
		return new CardDeck();
	}

	protected void layoutCards() {
		// Painting stays off while all three kinds of stack move, and it is turned back on in
		// finally even if a layout step throws; the cursor update and flush follow once every card
		// is placed.
		getCurrentScreen().setPainting(false);
		try {
			Resource cardMoveAnimation = createAnimation(300, 0.2f);
			layoutSingleStacks(cardMoveAnimation, game.singleStack);
			layoutGoalStacks(cardMoveAnimation, game.goalStack);
			layoutPlayStacks(cardMoveAnimation, gamePlayStack());
		} finally {
			getCurrentScreen().setPainting(true);
		}
		updateCursor();
		getApp().flush();
	}

	private void layoutSingleStacks(Resource cardMoveAnimation,
			CardStack[] singleStacks) {
		for (int j=0;j<singleStacks.length;j++) {
			CardStack currentStack = singleStacks[j];
			int singleStackNumToX = singleStackNumToX(j);
			for (int i=0;i<currentStack.size();i++) {
				Card card = (Card) currentStack.get(i);
				CardView view = (CardView)cardViews.get(card);
				boolean topCard = i==currentStack.size()-1;
	
				// Animate card only if the animation can be seen!
				Point location = view.getLocation();
				if (location.x == singleStackNumToX && location.y == 0) {
					// Card already where you want it
				} else if (topCard && !cardsInCursorView.contains(card)) {
					// move card
					view.setLocation(singleStackNumToX, 0, cardMoveAnimation);
				} else {
					// place card
					view.setLocation(singleStackNumToX, 0);
				}
	
				// Only the top card of a single stack is shown, focusable and resized; cards below
				// it stay hidden at the same spot.
				view.setFaceUp(card.isFaceUp());
				view.setVisible(topCard);
				view.setFocusable(topCard);
				if (topCard)
					view.setSize(getCardWidth(), getCardHeight());
	
				view.setSmallSuit(false);
			}
		}		
	}

	protected BView getCursorViewAndFocus(BView cardParent) {
		// Focus starts on the card at index 0 of play stack 0, with the cursor drawn one border
		// width to its left.
		CardView deckTop = (CardView) cardViews.get((Card) game.playStack[0].get(0));
		deckTop.setFocus();
		return new BView(cardParent, deckTop.getX()-getCursorBorder(), deckTop.getY(),getCursorWidth(), getCardHeight());
	}

	protected int getCursorBorder() {
		return 4;
	}

	protected int getCardWidth() {
		return 62;
	}

	protected int getCardHeight() {
		return 102;
	}

	public boolean handleKeyPress(int code, long rawcode) {
		switch (code) {
		case 7: {
			// attempt to play the held or focused card
			BView view = (BView)getFocus();
			if (!bestFit(view)) play("bonk.snd");
			checkWon();
			return true;
		}
		// These codes return false here instead of reaching TivoSolitaire's handler.
		case 13:
			return false;
		case 40:
			return false;
		default:
			return super.handleKeyPress(code, rawcode);
		}
	}

	/**
	 * When gameHandStack() is non-null and the stack has more than one card, focus walks down from
	 * the top while each card below is the other colour and exactly one higher. With 10, 9, 8 in
	 * alternating colours from bottom to top, it moves from 8 to 9 to 10 and stops at index 0.
	 */
	protected BView getViewOfPlayStackToFocus(CardStack[] gameStack, CardStack playStack) {
		// by default find card that will follow
		Card topCard = playStack.topCard();
		if (gameHandStack() != null && playStack.size()>1) {
			Card currentCard = topCard;
			int lastCardIndex = playStack.size()-1;
			int lastSuitColor = currentCard.getSuitColor();
			int lastNumber = currentCard.getValue();
			currentCard = (Card)playStack.get(lastCardIndex-1);
			while ((lastSuitColor != currentCard.getSuitColor()) 
					&& lastNumber == currentCard.getValue()-1) {
				topCard = currentCard;
				lastCardIndex--;
				if (lastCardIndex==0) break;
				lastSuitColor = currentCard.getSuitColor();
				lastNumber = currentCard.getValue();
				currentCard = (Card)playStack.get(lastCardIndex-1);
			}
		}
		return ((CardView) cardViews.get(topCard));
	}

	protected boolean gameUndo() {
		return game.undo();
	}
	
	protected boolean canAutoWin() {
		return false;
	}

	protected void helpScreen() {
		push(new HelpScreen(this,
				  "up/down/left/right: move to another stack/card\n"
				+ "ch up/down: move to top/bottom of stack or next stack\n"
				+ "select: pick up/put down card or stack of cards\n"
				+ "info: this help screen\n"
				+ "play: attempt to play the held or focused card\n"
				+ "replay: undo\n"
				+ "1-8: focus on play area stacks\n"
				+ "clear: press twice to start a new game\n\n"
				), 1);		
	}

	protected String getGameTitle() {
		return "FreeCell";
	}	
	
	/**
	 * Returns false when no automatic move is available at first. Otherwise it repeats layout,
	 * sound and a 400 ms pause until game.autoPlay reports none, ignoring interruptions of the
	 * pause.
	 */
	private boolean autoPlay() {
		boolean result = game.autoPlay();
		if (!result) return false;
		while (result) {
			layoutCards();
			play("tivo.snd");
			try {
				Thread.sleep(400L);
			} catch (InterruptedException e) {
			}			
			result = game.autoPlay();
		}
		return true;
	}

}
