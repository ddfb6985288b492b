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

/**
 * 
 * FreeCell as a sub-class of {@link TivoSolitaireMulti}.
 * 
 */
public class TivoFreeCellMulti extends TivoSolitaireMulti {
	public static final String URI = "freecell";
	public static final String TITLE = ">FreeCell<";

	private static final int FREECELL_GOAL_X_OFFSET = 24;
	private static final int FREECELL_PLAY_X_OFFSET = 12;

	/**
	 * All game state lives here; this class only maps it to views and screen coordinates.
	 */
	private FreeCellGame game = new FreeCellGame();

	/** the places to put the cards of the free cells */
	private BView[] singlePlaceHolder;

	@Override
	protected boolean bestFitGetACardFirstRow(BView view) {

		// The first row holds the free cells on the left and the goal stacks starting at
		// goalStackNumToX(0) = 304. Any x below that is a free cell.
		if (view.getX() < goalStackNumToX(0)) {
			int singleStackNum = viewXToSingleStackNum(view.getX());
			if (!game.actionSingleStack(singleStackNum)) {
				return false;
			}
		} else {
			int goalStackNum = viewXToGoalStackNum(view.getX());
			if (!gameActionGoalStack(goalStackNum)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each slot is 4*2+62 = 70 pixels wide, so x=140 maps to free cell 2.
	 */
	private int viewXToSingleStackNum(int x) {
		return x / (getCursorBorder() * 2 + getCardWidth());
	}

	private int singleStackNumToX(int singleStackNum) {
		return (getCursorBorder() * 2 + getCardWidth()) * singleStackNum;
	}

	/**
	 * The action's result is ignored here; only bestFitGetACardFirstRow reports failure.
	 */
	@Override
	protected void firstRowSelectAction(BView view) {
		if (view.getX() < goalStackNumToX(0)) {

			int singleStack = viewXToSingleStackNum(view.getX());
			if (game.actionSingleStack(singleStack)) {
				// do nothing
			}
		} else {
			int goalStackNum = viewXToGoalStackNum(view.getX());
			if (gameActionGoalStack(goalStackNum)) {
				// do nothing
			}
		}
	}

	@Override
	protected boolean gameActionGoalStack(int goalStackNum) {
		return game.actionGoalStack(goalStackNum);
	}

	@Override
	protected boolean gameActionPlayStack(int playStackNum, int cardNum) {
		return game.actionPlayStack(playStackNum, cardNum);
	}

	@Override
	protected CardStack gameHandStack() {
		return game.handStack;
	}

	@Override
	protected void gameNewGame() {
		game.newGame();
	}

	@Override
	protected void gameInitNewGame() {
		game.newGame();

		// set the cursor focus on the first card of the first play stack
		CardView deckTop = cardViews.get(game.playStack[0].get(0));
		deckTop.setFocus();

	}

	@Override
	protected boolean afterLayout() {
		// Runs after each layout, so cards that can go to the goal stacks are moved automatically.
		return autoPlay();
	}

	/** try to play the held cards */
	@Override
	protected boolean gamePlayHand() {
		return game.playHand();
	}

	@Override
	protected boolean gamePutDownHand() {
		return game.putDownHand();
	}

	/** for drawing the cards on the screen */
	@Override
	protected CardStack[] gamePlayStack() {
		return game.playStack;
	}

	@Override
	protected boolean gameWonInternal() {
		return game.won();
	}

	@Override
	protected int goalStackNumToX(int goalStackNum) {
		// Four free cell slots of 70 pixels, plus the 24 pixel gap, then 70 per goal stack. Goal 1
		// is at 4*70+70+24 = 374.
		return 4
				* (getCursorBorder() * 2 + getCardWidth())
				+ (getCursorBorder() * 2 + getCardWidth()) * goalStackNum
				+ FREECELL_GOAL_X_OFFSET;
	}

	@Override
	protected int viewXToGoalStackNum(int x) {
		// This is the inverse of goalStackNumToX: (374-24-280)/70 = 1. It is only valid for x at
		// or above goalStackNumToX(0).
		return (x - FREECELL_GOAL_X_OFFSET - 4
				* (getCursorBorder() * 2 + getCardWidth()))
				/ (getCursorBorder() * 2 + getCardWidth());
	}

	/**
	 * set up placeholders for goal, single and play stacks
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected void setUpPlaceholders() {
		// Assumes the card container is the first child of the screen's normal view.
		BView cardParent = (BView) getCurrentScreen().getNormal().getChild(0);

		goalPlaceHolder = new BView[game.goalStack.length];
		for (int j = 0; j < game.goalStack.length; j++) {
			goalPlaceHolder[j] = makeGoalPlaceHolder(cardParent,
					goalStackNumToX(j), 0);
			goalPlaceHolder[j].setFocusable(true);
		}

		singlePlaceHolder = new BView[game.singleStack.length];
		for (int j = 0; j < game.singleStack.length; j++) {
			singlePlaceHolder[j] = makePlaceHolder(cardParent,
					singleStackNumToX(j), 0);
			singlePlaceHolder[j].setFocusable(true);
		}

		playPlaceHolder = new BView[gamePlayStack().length];
		int playStackPositionToY = playStackPositionToY(cardParent, 0);
		for (int j = 0; j < gamePlayStack().length; j++) {
			int playStackNumToX = playStackNumToX(j);
			// Draws a 20 pixel number label above each play stack, matching the 1-8 shortcut keys.
			View shortCutGuide = new BView(cardParent, playStackNumToX,
					playStackPositionToY - 20, getCardWidth(), 20);
			Resource guideText = createText("default-20-bold.font",
					Color.yellow, "" + (j + 1));
			shortCutGuide.setResource(guideText);
			playPlaceHolder[j] = makePlaceHolder(cardParent, playStackNumToX,
					playStackPositionToY);
		}

		// show that info and help screen are mapped to the same key on the main
		// screen
		View shortCutGuide = new BView(cardParent, getCursorWidth() * 4, 0, 24,
				getCardHeight());
		Resource guideText = createText("default-20-bold.font", Color.yellow,
				"info\n=\nhelp");
		shortCutGuide.setResource(guideText, 2);
	}

	@Override
	protected int playStackNumToX(int playStackNum) {
		// extra offset for play stacks
		return (getCursorBorder() * 2 + getCardWidth()) * playStackNum
				+ FREECELL_PLAY_X_OFFSET;
	}

	@Override
	protected int viewXToPlayStackNum(int x) {
		// This is the inverse of playStackNumToX: (222-12)/70 = 3.
		return (x - FREECELL_PLAY_X_OFFSET)
				/ (getCursorBorder() * 2 + getCardWidth());
	}

	@Override
	protected CardDeck newGameDeck() {
		return new CardDeck();
	}

	@Override
	protected void layoutCards() {
		// turn off painting to avoid flickering
		getCurrentScreen().setPainting(false);
		try {
			Resource cardMoveAnimation = createAnimation(300, 0.2f);
			// Free cells are laid out first, then the goal stacks, then the play stacks, all with
			// the same 300 ms animation.
			layoutSingleStacks(cardMoveAnimation, game.singleStack);
			layoutGoalStacks(cardMoveAnimation, game.goalStack);

			layoutPlayStacks(cardMoveAnimation, gamePlayStack());
		} finally {
			// painting is turned back on even if layout fails
			getCurrentScreen().setPainting(true);
		}

		// updateCursor and flush run after painting is turned back on, so the final positions are
		// sent in one update.
		updateCursor();
		getApp().flush();
	}

	/**
	 * TODO move this and goal stack to super
	 */
	private void layoutSingleStacks(Resource cardMoveAnimation,
			CardStack[] singleStacks) {

		for (int j = 0; j < singleStacks.length; j++) {
			CardStack currentStack = singleStacks[j];
			int singleStackNumToX = singleStackNumToX(j);

			for (int i = 0; i < currentStack.size(); i++) {
				Card card = (Card) currentStack.get(i);
				CardView view = cardViews.get(card);
				// Only the last card in a free cell is shown and can take focus; cards under it
				// are hidden.
				boolean topCard = i == currentStack.size() - 1;

				// must do this before setLocation which might change it
				Point location = view.getLocation();
				if (location.x != singleStackNumToX || location.y != 0) {
					// Cards carried in the cursor view are moved instantly and not animated.
					if (topCard && !cardsInCursorView.contains(card)) {
						view.setLocation(singleStackNumToX, 0,
								cardMoveAnimation);
					} else {
						view.setLocation(singleStackNumToX, 0);
					}
				}

				view.setFaceUp(card.isFaceUp());

				// only the top card is shown
				view.setVisible(topCard);
				view.setFocusable(topCard);
				if (topCard) {
					// TODO only updating last one seems like a kludge
					view.setSize(getCardWidth(), getCardHeight());
				}

				view.setSmallSuit(false);
			}
		}
	}

	@Override
	protected BView getCursorViewAndFocus(BView cardParent) {
		// Like gameInitNewGame, this expects play stack 0 to hold at least one card.
		CardView deckTop = cardViews.get(game.playStack[0].get(0));
		deckTop.setFocus();

		return new BView(cardParent, deckTop.getX() - getCursorBorder(),
				deckTop.getY(), getCursorWidth(), getCardHeight());
	}

	@Override
	protected int getCursorBorder() {
		return 4;
	}

	@Override
	protected int getCardWidth() {
		return 62;
	}

	@Override
	protected int getCardHeight() {
		return 102;
	}

	/**
	 *
	 * @see com.valrotia.david.tivo.solitaire.TivoSolitaireMulti#handleKeyPress(int,
	 *      long)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean handleKeyPress(int code, long rawcode) {
		switch (code) {
			// The focused card or stack is sent to its best target, and a sound plays if nothing
			// could move. The key is always consumed.
			case KEY_PLAY: {
				BView view = getFocus();
				if (!bestFit(view)) {
					play("bonk.snd");
				}
				checkWon();
			}
			return true;

			// This key and the next are not handled here and are not passed to the superclass.
			case KEY_ADVANCE:
				return false;
			case KEY_NUM0:
				return false;
			default:
				return super.handleKeyPress(code, rawcode);
		}
	}

	@Override
	protected BView getViewOfPlayStackToFocus(CardStack[] gameStacks,
			CardStack playStack) {

		Card newFocus = playStack.topCard();

		// This walk happens only when no cards are held and the stack has at least two cards.
		if (gameHandStack() == null && playStack.size() > 1) {
			Card bottomCard = newFocus;

			int i = playStack.size() - 1;
			int bottomSuitColor = bottomCard.getSuitColor();

			int bottomValue = bottomCard.getValue();

			// walk down from the top while the cards form a sequence of
			// alternating colors
			bottomCard = (Card) playStack.get(i - 1);
			// Walks down while each lower card has the other color and a value one higher. For
			// example, black 9, red 8, black 7 on top moves focus to the 9.
			while (bottomSuitColor != bottomCard.getSuitColor()
					&& bottomValue == bottomCard.getValue() - 1) {
				newFocus = bottomCard;
				i--;
				// At index 0 the whole stack forms a sequence; the loop stops so it never reads
				// index -1.
				if (i == 0)
					break;

				bottomSuitColor = bottomCard.getSuitColor();
				bottomValue = bottomCard.getValue();

				bottomCard = (Card) playStack.get(i - 1);

			}
		}
		// returns the card view that should get focus when the cursor
		// is on a play stack
		return cardViews.get(newFocus);
	}

	@Override
	protected boolean gameUndo() {
		return game.undo();
	}

	@Override
	protected boolean canAutoWin() {
		return false;
	}

	@Override
	protected void helpScreen() {
		push(new HelpScreen(
				this,
				"up/down/left/right: move to another stack/card\n"
						+ "ch up/down: move to top/bottom of stack or next stack\n"
						+ "select: pick up/put down card or stack of cards\n"
						+ "info: this help screen\n"
						+ "play: attempt to play the held or focused card\n"
						+ "replay: undo\n"
						+ "1-8: focus on play area stacks\n"
						+ "clear: press twice to start a new game\n\n"),
				1);
	}

	@Override
	protected String getGameTitle() {
		return "FreeCell";
	}

	/**
	 * check any cards available to go on the goal stack and play them to speed
	 * up finishing.
	 * 
	 */
	private boolean autoPlay() {
		// Returns true if at least one card was auto-played.
		boolean result = game.autoPlay();

		if (!result) {
			return false;
		}

		while (result) {

			// Each card played is drawn, a sound plays, and there is a 400 ms pause. This blocks
			// the calling thread until no more moves remain.
			layoutCards();

			play("tivo.snd");
			try {
				// TODO this is not good practice for an event driven app
				Thread.sleep(400L);
			} catch (InterruptedException ie) {
				// do nothing
			}

			result = game.autoPlay();
		}

		return true;
	}
}
