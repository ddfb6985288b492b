/*
 * Runs a solitaire game as a TiVo HME Bananas application. A welcome screen offers start, resume,
 * help and about, and a game screen shows one CardView per model Card. Remote keys either move
 * focus between card views and placeholders or call actions on the SolitaireGame model. After an
 * action, layoutCards places every view again from model state, and updateCursor moves the yellow
 * cursor and mirrors any held cards inside it. Model positions are read back from view pixel
 * coordinates: y==0 is the top row, and x and y map to stack numbers and positions. The layout
 * helpers and their viewXTo/viewYTo inverses must therefore stay in step.
 */
package com.valrotia.david.tivo.solitaire;

import com.valrotia.david.game.solitaire.Card;
import com.valrotia.david.game.solitaire.CardDeck;
import com.valrotia.david.game.solitaire.CardStack;
import com.valrotia.david.game.solitaire.SolitaireDeck;
import com.valrotia.david.game.solitaire.SolitaireGame;
import com.valrotia.david.tivo.gadgets.HelpScreen;
import com.valrotia.david.tivo.widgets.ActionButton;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BButton;
import com.tivo.hme.bananas.BFocusMgr;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BText;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.View;

import java.awt.Color;
import java.awt.Point;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Model calls are partly wrapped in overridable protected gameXxx methods (undo, won, hand, play
 * stacks, goal stacks, play hand); deck and deck-stack calls go straight to game.
 */
public class TivoSolitaire extends BApplication {

    public static final String TITLE = ">Solitaire<";

    
    /**
     * Model holding deck, deckStack, goalStack, playStack and the held handStack; card views are
     * positioned from its state.
     */
    private SolitaireGame game = new SolitaireGame();
	
    /**
     * One view per card, created only in initGame and reused for later games; layout looks every
     * model card up here, so each card the model can hold needs an entry.
     */
    protected final HashMap<Card, CardView> cardViews = new HashMap<Card, CardView>();
	/**
	 * Yellow-framed box that follows the focused view; while cards are held it also contains
	 * copies of them.
	 */
	private BView cursorView;
	/**
	 * Copies of held cards parented to cursorView, removed when the hand becomes null.
	 */
	private List  handCardViews = new Vector();
    /**
     * Cards currently mirrored in cursorView; non-empty means the copies are built, and layout
     * uses it to make those cards jump into place instead of animating.
     */
    protected final List cardsInCursorView = new Vector();
	

    
    /**
     * Green placeholders under each play column, focusable only while their column is empty so an
     * empty column can still be selected.
     */
    protected BView []playPlaceHolder;
    private BView deckStackPlaceHolder;


    


    private static final String MOVE_SOUND = "right.snd";
    private static final String UNDO_SOUND = "left.snd";
    private static final String DECK_SOUND = "speedup3.snd";
    private static final String TURN_OVER_SOUND = "slowdown1.snd";
    
    /**
     * Vertical step between fanned cards in a play stack and between held-card copies in the
     * cursor.
     */
    private static final int STACK_SPREAD_OFFSET_V = 23;

    protected static final int FIRST_ROW_Y = 0;

	private static final int DECK_X = 0;

	private static final int DECK_STACK_X = 90;

    protected static final String GUIDE_FONT = "default-20-bold.font";

    private static final float CURSOR_TRANSPARENCY = 0f;

    /**
     * Letter cell size for the win display, 140 wide by 220 tall with the default card size;
     * declared before the letter lists because Java runs field initializers in order and those
     * lists read these values.
     */
    private int LH = getCardHeight()*2, LW = getCardWidth()*2;

    /**
     * Point patterns for the win display, relative to a letter cell; e.g. 1*LH/5 is 44 with the
     * default card height.
     */
    private List letter_y = Arrays.asList( new Point[] {
    	    new Point( 0 ,0)
    	,   new Point( 0 ,1*LH/5)
    	,   new Point( 1*LW/5 ,2*LH/5)
    	,   new Point( LW, 0)
    	,   new Point( LW ,1*LH/5)
    	,   new Point( 4*LW/5, 2*LH/5)
    	,   new Point( 1*LW/2 ,2*LH/5)
    	,   new Point( 1*LW/2 ,3*LH/5)
    	,   new Point( 1*LW/2 ,4*LH/5)
    	}
    );

    private List letter_o = Arrays.asList( new Point[] {
    	    new Point( 0 ,2*LH/5)
    	,   new Point( 1*LW/5, 1*LH/5)
    	,   new Point( 2*LW/5 ,0)
    	,   new Point( 3*LW/5 ,1*LH/5)
    	,   new Point( 4*LW/5 ,2*LH/5)
    	,   new Point( 3*LW/5 ,3*LH/5)
    	,   new Point( 2*LW/5 ,4*LH/5)
    	,   new Point( 1*LW/5 ,3*LH/5)
    	}
    );

    private List letter_u =  Arrays.asList( new Point[] {
    	    new Point( 0 ,0)
    	,   new Point( 0, 1*LH/5)
    	,   new Point( 0 ,2*LH/5)
		,   new Point( 1*LW/5, 3*LH/5)
		,   new Point( 2*LW/5 ,4*LH/5)
		,   new Point( 3*LW/5 ,3*LH/5)
		,   new Point( 4*LW/5 ,2*LH/5)
    	,   new Point( 4*LW/5 ,1*LH/5)
    	,   new Point( 4*LW/5 ,0)
    	}
    );

    private List letter_w =  Arrays.asList( new Point[] {
    	    new Point( 0 ,1*LH/5)
    	,   new Point( 0 ,2*LH/5)
    	,   new Point( 0 ,3*LH/5)
		,   new Point( 1*LW/5 ,4*LH/5)
		,   new Point( 2*LW/5 ,3*LH/5)
		,   new Point( 3*LW/5 ,4*LH/5)
		,   new Point( 4*LW/5 ,3*LH/5)
    	,   new Point( 4*LW/5 ,2*LH/5)
    	,   new Point( 4*LW/5 ,1*LH/5)
    	}
    );
    private List letter_i =  Arrays.asList( new Point[] {
    	    new Point( 0 ,1*LH/5)
    	,   new Point( 1*LW/5 ,1*LH/5)
    	,   new Point( 2*LW/5 ,1*LH/5)
		,   new Point( 1*LW/5 ,2*LH/5)
		,   new Point( 1*LW/5 ,3*LH/5)
		,   new Point( 0 ,4*LH/5)
		,   new Point( 1*LW/5, 4*LH/5)
    	,   new Point( 2*LW/5 ,4*LH/5)
    	}
    );
    private List letter_n =  Arrays.asList( new Point[] {
    	    new Point( 0 ,4*LH/5)
    	,   new Point( 0 ,3*LH/5)
    	,   new Point( 0 ,2*LH/5)
		,   new Point( 1*LW/5 ,1*LH/5)
		,   new Point( 0 ,1*LH/5)
		,   new Point( 2*LW/5, 1*LH/5)
		,   new Point( 3*LW/5 ,2*LH/5)
    	,   new Point( 3*LW/5 ,3*LH/5)
    	,   new Point( 3*LW/5 ,4*LH/5)
    	}
    );

    /**
     * Shapes are paired index by index with letterOffsets; their lists hold 9+8+9+9+8+9 = 52
     * points, which gameWon hands out one per card view.
     */
    private List []letters = new List[] { letter_y, letter_o, letter_u, letter_w, letter_i, letter_n };
	/**
	 * Cell origins: the first three shapes sit on a row at y=20 and the other three on a second
	 * row one letter height lower.
	 */
	private Point[] letterOffsets = new Point[]{new Point(20, 20), new Point(220, 20), new Point(420, 20)
			, new Point(20, LH), new Point(230, LH), new Point(420, LH)};

	/**
	 * Set by a first CLEAR press; a second consecutive CLEAR starts a new game.
	 */
	private boolean confirmingClear = false;

	private BView deckPlaceHolder;

	protected BView[] goalPlaceHolder;

	private Resource buttonFont;

	/**
	 * True once initGame has built the board; start and resume check it so the views are built
	 * only once.
	 */
	private boolean gameStarted = false;


	/**
	 * Y of the i-th card in a play stack, measured from the bottom of cardParent; e.g. a 432-high
	 * parent gives 133 for i=0 and 179 for i=2.
	 */
	protected final int playStackPositionToY(View cardParent, int i) {
    	return cardParent.getHeight() - (FIRST_ROW_Y+299) + STACK_SPREAD_OFFSET_V*i;
	}

	/**
	 * Inverse of playStackPositionToY using integer division, so any y in a 23-pixel band maps to
	 * the same position; y=179 in a 432-high parent gives 2.
	 */
	private int viewYToPlayStackPosition(View cardParent, int y) {
    	return (y-(-FIRST_ROW_Y+cardParent.getHeight()-299))/STACK_SPREAD_OFFSET_V;
	}

	/**
	 * A column is one card plus both cursor borders wide, 80 pixels by default, so stack 3 sits at
	 * x=240.
	 */
	protected int playStackNumToX( int j) {
		return (getCursorBorder()*2+getCardWidth())*j;
	}

	/**
	 * Inverse of playStackNumToX; x=250 gives stack 3.
	 */
	protected int viewXToPlayStackNum(int x) {
		return x / (getCursorBorder()*2+getCardWidth());
	}

	/**
	 * Goal stacks start three columns in, after the deck and deck stack: goal 0 at x=240, goal 1
	 * at x=320 by default.
	 */
	protected int goalStackNumToX(int j) {
    	return 3*(getCursorBorder()*2+getCardWidth()) + (getCursorBorder()*2+getCardWidth())*j;
	}

	/**
	 * Inverse of goalStackNumToX; x=320 gives goal 1.
	 */
	protected int viewXToGoalStackNum(int x) {
    	return (x-3*(getCursorBorder()*2+getCardWidth())) / (getCursorBorder()*2+getCardWidth());
	}

	private BScreen gameScreen;
	
	@Override
	public void init(IContext context) throws Exception {
        // Card images are loaded before any screen is built; the game screen is only created here
        // and gets filled on the first start.
        super.init(context);

        setUpCardViewResources();
        initWelcome();

        gameScreen = new BScreen(this);
	}

	private void setUpCardViewResources() {
		CardView.heart = createImage("heart.png");
		CardView.spade = createImage("spade.png");
		CardView.diamond = createImage("diamond.png");
		CardView.club = createImage("club.png");
		CardView.cardBackFilename = "cardback.png";
	}
	
	private BButton resumeButton;
	
	private BScreen welcomeScreen;

    private void initWelcome() {
    	
    	CardView.cardBack = null;
    	CardView.cardFront = null;
    	
        welcomeScreen = new BScreen(this);

        // Each button below sits 10 pixels under the previous one, all inset 64 pixels from both
        // sides.
        BText title = new BText(welcomeScreen.getNormal(), 64, 24, welcomeScreen.getNormal().getWidth() - 128, 80);
        title.setValue(getGameTitle());
        title.setShadow(Color.black, 10);
        title.setShadow(true);
        title.setFont(createFont("default.ttf", 2, 80 ));
        
        buttonFont = createFont("default.ttf", 1, 30 );
        
        BButton start = new ActionButton(welcomeScreen.getNormal(), 64, title.getY()+title.getHeight()+10, welcomeScreen.getNormal().getWidth() - 128, 40, "start");
        start.setResource(createText( buttonFont , Color.yellow, "Start"));
        // Bar arrows fire actions: left fires quit, right fires start, and down fires "down",
        // which handleAction turns into focus movement; start has no up action because it is
        // first.
        start.setBarAndArrows(0, 0, "quit", "start", null, "down", false);
        
        start.setFocusable(true);
        start.setFocus();
        
        // TODO - Hide resume if no game in progress.
        resumeButton = new ActionButton(welcomeScreen.getNormal(), 64, start.getY()+start.getHeight()+10, welcomeScreen.getNormal().getWidth() - 128, 40, "resume");
        resumeButton.setResource(createText(buttonFont, Color.yellow, "Resume"));
        resumeButton.setBarAndArrows(0, Integer.MAX_VALUE, "quit", "resume", "up", "down", false);
        
        resumeButton.setFocusable(true);
        resumeButton.setFocus();
        
        BButton helpButton = new ActionButton(welcomeScreen.getNormal(), 64, resumeButton.getY()+resumeButton.getHeight()+10, welcomeScreen.getNormal().getWidth() - 128, 40, "help");
        helpButton.setResource(createText(buttonFont, Color.yellow, "Help"));
        helpButton.setBarAndArrows(0, 0, null, "help", "up", "down", false);
        
        helpButton.setFocusable(true);
        helpButton.setFocus();
        
        BButton aboutButton = new ActionButton(welcomeScreen.getNormal(), 64, helpButton.getY()+helpButton.getHeight()+10, welcomeScreen.getNormal().getWidth() - 128, 40, "about");
        aboutButton.setResource(createText(buttonFont, Color.yellow, "About"));
        aboutButton.setBarAndArrows(0, 0, null, "about", "up", null, false);
        
        aboutButton.setFocusable(true);
        aboutButton.setFocus();
        
        // Every button took focus in turn above, so the default focus is set explicitly to start
        // afterwards.
        welcomeScreen.setFocusDefault(start);
        welcomeScreen.setFocus();
        push(welcomeScreen, 1);
    }

    protected String getGameTitle() {
        return "Solitaire";
    }
    
    @Override
    public boolean handleAction(BView view, Object action)
    {
        // Left arrow on start or resume fires quit, which deactivates the application.
        if ("quit".equals(action)) {
            getApp().setActive(false);
            return true;
        } else if ("start".equals(action)) {
        	// After the first start the welcome screen defaults to Resume when the player returns
        	// to it.
        	welcomeScreen.setFocusDefault(resumeButton);
        	setFocus(resumeButton);
        	// The first start builds the board through initGame; later starts reset the model and
        	// reuse the existing views.
        	if (!gameStarted)
        		initGame();
        	else {
        		newGame();
        		push(gameScreen, 1);
        	}
        	return true;
        } else if ("resume".equals(action)) {
        	// Without a started game, resume falls through to the superclass handler.
        	if (gameStarted) {
        		push(gameScreen, 1);
        		return true;
        	}
		} else if ("help".equals(action)) {
        	helpScreen();
        	return true;
		} else if ("about".equals(action)) {
        	aboutScreen();
        	return true;
		} else if ("up".equals(action)) {
			// Up and down actions from the welcome buttons move focus with the focus manager and
			// return false when no view lies that way.
			return focusDir(view, KEY_UP);
		} else if ("down".equals(action)) {
			return focusDir(view, KEY_DOWN);
		}
        return super.handleAction(view, action);
    }


	private boolean focusDir(BView view, int dir) {
		BView nextView = getFocusMgr().followArrow(view, dir);
		if (nextView != null) {
			nextView.setFocus();
			return true;
		} else {
			return false;
		}
	}

	
    /**
     * Order matters. The screen is pushed first so getCurrentScreen returns the game screen, and
     * cardParent becomes the first child that setUpPlaceholders reads. Placeholders are made
     * before card views so cards follow them among cardParent's children, and the cursor is made
     * last.
     */
    private void initGame() {
        gameNewGame();
        push(gameScreen, 1);
        BView normal = getCurrentScreen().getNormal();
        BView cardParent = new BView(normal, 32, 24, normal.getWidth() - 64, normal.getHeight() - 48);
        setUpPlaceholders();
        // A fresh deck is used only to list the cards for view creation, so its cards must match
        // the model's cards as HashMap keys.
        CardDeck viewDeck = newGameDeck();
        for (int i = 0; i < viewDeck.size(); i++) {
        	Card card = viewDeck.get(i);
			cardViews.put( card , new CardView(card, cardParent, getCardWidth(), getCardHeight()));
        }
//        TODO Card hand pieces mask cursor resize
        layoutCards();

        normal.setVisible(true);
        
        cursorView = getCursorViewAndFocus(cardParent);

        cursorView.setVisible(true);
        cursorView.setTransparency(CURSOR_TRANSPARENCY);
        cursorView.setFocusable(false);
        Resource outlineColor = createColor(Color.yellow);
		// Three yellow strips frame the cursor: a top edge, plus left and right sides 480 pixels
		// tall so they still cover it when updateCursor makes it taller for a held stack.
		BView v = new BView(cursorView, 0, 0, getCursorWidth(), getCursorBorder());
		v.setResource(outlineColor);
		v = new BView(cursorView, 0, 0, getCursorBorder(), 480);
		v.setResource(outlineColor);
		v = new BView(cursorView, getCursorWidth() - getCursorBorder(), 0, getCursorBorder(), 480);
		v.setResource(outlineColor);
		
		// afterLayout is an overridable hook called after relayouts; this class's version does
		// nothing.
		gameStarted = true;
        afterLayout();
    }

    protected boolean afterLayout() {
    	return false;
	}

	/**
	 * All deck cards share the deck location, so the cursor starts over the deck pile, one border
	 * to the left and one card tall.
	 */
	protected BView getCursorViewAndFocus(BView cardParent) {
		// Focus first deck card
		CardView deckTop = cardViews.get(game.deck.get(0));
		deckTop.setFocus();
		return new BView(cardParent, deckTop.getX()-getCursorBorder(), deckTop.getY(), getCursorWidth(), getCardHeight());
	}

	protected int getCardHeight() {
		return 110;
	}

	protected int getCardWidth() {
		return 70;
	}

	/**
	 * Card width plus one border on each side, 80 by default, the same as the column pitch.
	 */
	protected int getCursorWidth() {
    	return getCardWidth() +2*getCursorBorder();
	}

	protected int getCursorBorder() {
		return 5;
	}

	protected CardDeck newGameDeck() {
    	return new SolitaireDeck();
	}

	/**
	 * Used by initGame before any views exist; gameInitNewGame is the restart version and also
	 * focuses the deck stack.
	 */
	protected void gameNewGame() {
    	game.newGame();
	}

	protected void gameInitNewGame() {
		game.newGame();
        focusDeckStack();
	}

	protected void setUpPlaceholders() {
        // cardParent is found as the first child of the normal view, so this must run after
        // initGame creates it and before anything else is added to that view.
        BView cardParent = (BView)  getCurrentScreen().getNormal().getChild(0);
        deckPlaceHolder = makePlaceHolder(cardParent, DECK_X, 0);
        deckPlaceHolder.setFocusable(true);
        deckStackPlaceHolder =makePlaceHolder(cardParent, DECK_STACK_X, FIRST_ROW_Y);
        deckStackPlaceHolder.setFocusable(true);
    	// Goal placeholders are cyan and the others green; each is a BButton so it can take focus
    	// when no card covers it.
    	goalPlaceHolder = new BView[game.goalStack.length];
    	for (int j = 0; j < game.goalStack.length; j++) {
    		goalPlaceHolder[j] = makeGoalPlaceHolder(cardParent, goalStackNumToX(j), FIRST_ROW_Y);
            goalPlaceHolder[j].setFocusable(true);
		}
        playPlaceHolder = new BView[gamePlayStack().length];
        // All play placeholders sit at the y of position 0, each with a yellow 1-based label 20
        // pixels above its column that matches the digit shortcut keys.
        int playStackPositionToY = playStackPositionToY(cardParent, 0);
		for (int j = 0; j < gamePlayStack().length; j++) {
        	int playStackNumToX = playStackNumToX(j);
			View shortCutGuide = new BView(cardParent, playStackNumToX, playStackPositionToY-20, getCardWidth(), 20);
			Resource guideText = createText( GUIDE_FONT , Color.yellow, ""+(j+1) );
			shortCutGuide.setResource(guideText);
			playPlaceHolder[j] = makePlaceHolder(cardParent, playStackNumToX, playStackPositionToY);
		}
		
		// The "0:" label fills the gap between deck and deck stack (x 70 to 90 by default),
		// right-aligned against the deck stack that key 0 focuses.
		View shortCutGuide = new BView(cardParent, DECK_X+getCardWidth(), FIRST_ROW_Y, DECK_STACK_X-(DECK_X+getCardWidth()), getCardHeight());
		Resource guideText = createText( GUIDE_FONT , Color.yellow, "0:" );
		// right-aligned
		shortCutGuide.setResource(guideText, 4);

		// The help hint fills the gap between deck stack and goal 0, with 5 pixels left clear on
		// each side.
		shortCutGuide = new BView(cardParent, DECK_STACK_X+getCardWidth()+5, FIRST_ROW_Y, goalStackNumToX(0)-(DECK_STACK_X+getCardWidth())-10, getCardHeight());
		guideText = createText( GUIDE_FONT , Color.yellow, "info=\n help" );
		// left-aligned
		shortCutGuide.setResource(guideText, 1);
		
	}

	protected final BView makePlaceHolder(BView cardParent, int x, int y) {
    	BButton view = new BButton(cardParent, x, y, getCardWidth(), getCardHeight());
		view.setResource(createColor(Color.green));
		return view;
    }
	
	protected final BView makeGoalPlaceHolder(BView cardParent, int x, int y) {
    	BButton view = new BButton(cardParent, x, y, getCardWidth(), getCardHeight());
		view.setResource(createColor(Color.cyan));
		return view;
    }

	
	/**
	 * Places every card view from model state; painting is paused so all moves show together, and
	 * the finally block turns it back on even on an exception. Deck and deck-stack cards pile at
	 * one spot with only the top card visible and focusable.
	 */
	protected void layoutCards() {
        getCurrentScreen().setPainting(false);
        try {
        	// A 300 ms animation shared by goal and play-stack moves; deck cards jump straight to
        	// place.
        	Resource cardMoveAnimation = createAnimation( 300, 0.2f );
			for (int i=0; i < game.deck.size(); i++) {
				Card card = game.deck.get(i);
				CardView view = cardViews.get(card);
	        	view.setLocation(DECK_X, FIRST_ROW_Y);
				view.setFaceUp(card.isFaceUp());
				boolean topCard = (i==game.deck.size()-1);
				view.setVisible(topCard);
				view.setFocusable(topCard);
				if (topCard) view.setSize(getCardWidth(), getCardHeight());
				view.setSmallSuit(false);
			}
			CardStack currentStack = game.deckStack;
			for (int i=0; i < currentStack.size(); i++) {
				Card card = (Card)currentStack.get(i);
				CardView view = cardViews.get(card);
	        	view.setLocation(DECK_STACK_X, FIRST_ROW_Y);
				view.setFaceUp(card.isFaceUp());
				boolean topCard = (i==currentStack.size()-1);
				view.setVisible(topCard);
				view.setFocusable(topCard);
				if (topCard) view.setSize(getCardWidth(), getCardHeight());
				view.setSmallSuit(false);
			}
			layoutGoalStacks(cardMoveAnimation, game.goalStack);
			layoutPlayStacks(cardMoveAnimation, gamePlayStack());
        } finally {
            getCurrentScreen().setPainting(true);
        }
        // The cursor follows the focus only after the cards have moved; flush then sends the
        // batched changes.
        updateCursor();
        getApp().flush();
    }

	/**
	 * Moves only cards whose location changed. The top card animates unless it was just shown as a
	 * held copy in the cursor; then it jumps into place rather than sliding from where it was
	 * picked up.
	 */
	protected final void layoutGoalStacks(Resource cardMoveAnimation,
			CardStack [] goalStacks) {
		for (int j = 0; j < goalStacks.length; j++) {
			CardStack currentStack = goalStacks[j];
			int goalStackNumToX = goalStackNumToX(j);
			for (int i=0; i < currentStack.size(); i++) {
				Card card = (Card)currentStack.get(i);
				CardView view = cardViews.get(card);
				boolean topCard = (i==currentStack.size()-1);
				Point location = view.getLocation();
	        	if (location.x != goalStackNumToX || location.y != FIRST_ROW_Y) {
					if (topCard && !cardsInCursorView.contains(card))
						view.setLocation(goalStackNumToX, FIRST_ROW_Y, cardMoveAnimation);
					else
						view.setLocation(goalStackNumToX, FIRST_ROW_Y);
				}
				view.setFaceUp(card.isFaceUp());
				view.setVisible(topCard);
				view.setFocusable(topCard);
				if (topCard) view.setSize(getCardWidth(), getCardHeight());
				view.setSmallSuit(false);
			}
		}
	}

	/**
	 * Card i of column j goes to (playStackNumToX(j), playStackPositionToY(i)); e.g. the third
	 * card of column 2 lands at (160, 179) in a 432-high parent. Any moved card animates unless it
	 * is mirrored in the cursor.
	 */
	protected final void layoutPlayStacks(Resource cardMoveAnimation,
			CardStack [] playStacks) {
		for (int j = 0; j < playStacks.length; j++) {
			CardStack currentStack = playStacks[j];
			// The placeholder takes focus only while its column is empty; otherwise the cards
			// above it do.
			if (currentStack.size() == 0)
				playPlaceHolder[j].setFocusable(true);
			else
				playPlaceHolder[j].setFocusable(false);
			int playStackNumToX = playStackNumToX(j);
			for (int i=0; i < currentStack.size(); i++) {
				Card card = (Card)currentStack.get(i);
				CardView view = cardViews.get(card);
				int playStackPositionToY = playStackPositionToY(view.getParent(), i);
				Point location = view.getLocation();
	        	if (location.x != playStackNumToX || location.y != playStackPositionToY) {
					if (!cardsInCursorView.contains(card))
						view.setLocation(playStackNumToX, playStackPositionToY, cardMoveAnimation);
					else
						view.setLocation(playStackNumToX, playStackPositionToY);
				}
				boolean faceUp = card.isFaceUp();
				boolean topCard = (i==currentStack.size()-1);
				setupStackedCardView(view, topCard, faceUp);
				// While cards are held only the top card is focusable, as the drop target; with no
				// hand every face-up card can take focus so a run can be picked up from it.
				view.setFocusable(topCard||(faceUp&&gameHandStack()==null));
			}
		}
	}

	protected CardStack gameHandStack() {
		return game.handStack;
	}

	/**
	 * Moves the cursor to the focused view and keeps the held-card copies in step. Copies are
	 * built only when a hand exists and cardsInCursorView is empty, and torn down when the hand
	 * becomes null.
	 */
	protected final void updateCursor() {
        getCurrentScreen().setPainting(false);

        try {
        	Resource animation = createAnimation( 250, 0.2f );
        	// Does nothing before the board exists or while no view has focus.
        	if (cursorView != null && getFocus() != null) {
        		cursorView.setLocation(getFocus().getX()-getCursorBorder(), getFocus().getY(), animation);
        		if (gameHandStack() != null && cardsInCursorView.size() == 0) {
        			// Clear existing cursor view
        			cursorView.setTransparency(CURSOR_TRANSPARENCY);
        			cursorView.clearResource();
        			// Build hand in cursor view
        			CardStack currentStack = gameHandStack();
        			// Cursor height fits the fanned copies: 3 held cards give 2*23+23+110 = 179 by
        			// default, with the first copy 23 pixels down.
        			int stackSpread = (currentStack.size()-1)*STACK_SPREAD_OFFSET_V;
					cursorView.setSize(getCursorWidth(), stackSpread + STACK_SPREAD_OFFSET_V + getCardHeight());
        			for (int i=0; i < currentStack.size(); i++) {
						Card card = (Card)currentStack.get(i);
						CardView view = cardViews.get(card);
				    	// TODO delete cursorView children and hide covered cards - force layout delays/prevents repaint
						view.setVisible(false);
						view.setFocusable(false);
						view = new CardView(card, cursorView, getCardWidth(), getCardHeight());
						handCardViews.add(view);
						cardsInCursorView.add(card);
						view.setLocation(getCursorBorder(), STACK_SPREAD_OFFSET_V*(i+1));
						
						boolean topCard = (i==currentStack.size()-1);
						boolean faceUp = card.isFaceUp();
						setupStackedCardView(view, topCard, faceUp);
						view.setFocusable(false);
					}
        		} else {
        			// Teardown happens only once the hand is gone; with a hand already mirrored
        			// the cursor just moves.
        			if (gameHandStack() == null) {
        				Iterator iter = handCardViews.iterator();
        				while (iter.hasNext()) {
							CardView cardview = (CardView) iter.next();
							cardview.remove();
						}
        				handCardViews.clear();
						cardsInCursorView.clear();
						cursorView.setTransparency(CURSOR_TRANSPARENCY);
						cursorView.setSize(getCursorWidth(), getCardHeight());
        			}
        		}
				
			}
        } finally {
            getCurrentScreen().setPainting(true);
        }
	}

	/**
	 * Covered cards shrink to one fan step minus a pixel and show a small suit, so each card's top
	 * strip shows above the next; the top card keeps full size.
	 */
	private void setupStackedCardView(CardView view, boolean topCard,
			boolean faceUp) {
		view.setFaceUp(faceUp);
		view.setSmallSuit(!topCard);
		if (!topCard) view.setSize(getCardWidth(), STACK_SPREAD_OFFSET_V-1);
		else view.setSize(getCardWidth(), getCardHeight());
		view.setVisible(true);
	}

    /**
     * Order: any key but CLEAR disarms the clear confirmation, navigation keys are handled on any
     * screen, other keys on non-game screens go to the focused view, and only then do game keys
     * run.
     */
    public boolean handleKeyPress(int code, long rawcode) {
        BView view = getFocus();
        // any key but clear cancels a pending clear confirmation
        if (code != KEY_CLEAR)
			confirmingClear = false;
		if (focusNextView(view, code))
			return true;
		if (getCurrentScreen() != gameScreen)
			return view.handleKeyPress( code, rawcode);
      // select
      if (code == KEY_SELECT && view != null) {
    	if (!gameWonInternal()) {
    		cardSelectAction(view);
  	  		checkWon();
    	} else {
    		newGame();
    	}
      }
        switch (code) {
        case KEY_PLAY:
    		// Read before bestFit, which relayouts and can move the focused card; a play from the
    		// deck or deck stack then refocuses the deck stack.
    		boolean fromDeckStack = view.getY() == FIRST_ROW_Y && (view.getX()==DECK_STACK_X || view.getX()==DECK_X);
			if (bestFit(view)) {
	  	    	if (fromDeckStack) {
	        		focusDeckStack();
	  	    	}
			} else {
		        play("bonk.snd");
			}
	        checkWon();
	        return true;
        case KEY_ADVANCE:
            // Draws onto the deck stack, focuses its new top card and relayouts.
            game.actionDeck();
            play( DECK_SOUND);
        	focusNonEmptyDeckStack();
            layoutCards();
            afterLayout();
            return true;
        case KEY_INFO:
            helpScreen();
            return true;
        case KEY_CLEAR:
			if (confirmingClear) {
				confirmingClear = false;
            	newGame();
			} else {
				play("alert.snd");
				confirmingClear = true;
			}
            return true;
        case KEY_REPLAY:
            if (gameUndo()) {
                play( UNDO_SOUND);
                layoutCards();
            }
            return true;
        case KEY_NUM1:
        case KEY_NUM2:
        case KEY_NUM3:
        case KEY_NUM4:
        case KEY_NUM5:
        case KEY_NUM6:
        case KEY_NUM7:
        case KEY_NUM8:
        case KEY_NUM9:
			// Digit keys count play stacks from KEY_NUM1, so key 1 focuses stack 0; a key past the
			// stack count breaks out to the focused view.
			int ix = code - KEY_NUM1;
			if (ix >= gamePlayStack().length)
				break;
			CardStack playStack = gamePlayStack()[ix];
			if (playStack.size() > 0) {
				// With cards held this is the top card; otherwise it is the first face-up card.
				BView focusView = getViewOfPlayStackToFocus(gamePlayStack(), playStack);
				if (focusView != null) {
					play( MOVE_SOUND);
					focusView.setFocus();
				}
			} else
				playPlaceHolder[ix].setFocus();
			updateCursor();
			return true;
        case KEY_NUM0:
        	focusDeckStack();
        	return true;
        }

        return view.handleKeyPress( code, rawcode); 
    }

	protected boolean gameUndo() {
		return game.undo();
	}

	protected boolean gameWonInternal() {
		return game.won();
	}

	public boolean handleKeyRelease(int code, long rawcode)
    {
        return getFocus().handleKeyRelease(code,rawcode);
    }

    public boolean handleKeyRepeat(int code, long rawcode)
    {
        // a held clear key does not count as the second press
        if (code == KEY_CLEAR)
            return true;
        // A held key repeats as presses, so holding an arrow keeps moving the focus.
        return handleKeyPress(code,rawcode);
    }

    protected void helpScreen() {
    	push(new HelpScreen(this, "up/down/left/right: move to another stack/card\n"
    			+ "ch up/down: move to top/bottom of stack or next stack\n"
    			+ "select: pick up/put down card or stack of cards\n"
    			+ "info: this help screen\n"
    			+ "play: attempt to play the held or focused card\n"
    			+ "replay: undo\n"
    			+ "advance: draw a card to the deck's stack\n"
    			+ "1-7: focus on play area stacks\n"
    			+ "0: focus on deck's stack\n"
    			+ "clear: press twice to start a new game"
    			+ "\n\nRules: Three cards are drawn at a time.\n"
    			+ "Stack cards in descending order with opposite-colored suits in the 7 playing areas.\n"
    			+ "Stack cards in ascending order with the same suit in the 4 goal areas until all cards are in the goal area.\n"
    			+ "You may pick up a stack in the play area and move it to another location in the play area," 
    			+ " and you may pick up a card in the goal area and move it back to the play area."), 
    					1);
    }

    /**
     * Pushes an info screen with a black background and yellow text.
     */
    private void aboutScreen() {
		HelpScreen helpScreen = new HelpScreen(this, "TiVo "+getGameTitle()+"\n\n"
    			+ "For Alice\n\n"
    			+ "By Sam Porter\n\n"
    			+ "http://author.example");
    	helpScreen.setBgColor(Color.black);
    	helpScreen.setFontColor(Color.yellow);
		push(helpScreen, 
    					2);
    }
    
	/**
	 * Restart path once views exist: the model is reset, the deck stack is focused, and everything
	 * is laid out again.
	 */
	private void newGame() {
		gameInitNewGame();
		layoutCards();
		afterLayout();
	}

	protected final void checkWon() {
		if (gameWonInternal())
			gameWon();
	}

	/**
	 * Unlike focusDeckStack, this leaves focus alone when the deck stack is empty and doesn't move
	 * the cursor; callers relayout afterwards, which moves it.
	 */
	private void focusNonEmptyDeckStack() {
		if (game.deckStack.size() > 0) {
			Card topCard = game.deckStack.topCard();
			cardViews.get(topCard).setFocus();
		}
	}

	private void focusDeckStack() {
		CardStack stack = game.deckStack;
		if (stack.size() > 0) {
			Card topCard = stack.topCard();
			cardViews.get(topCard).setFocus();
		} else {
			deckStackPlaceHolder.setFocus();
		}
		updateCursor();
	}

	/**
	 * PLAY key handler. It first tries the automatic finish, then picks up the focused card unless
	 * cards are already held and asks the model to play the hand. If the play fails it puts the
	 * hand back. Each path relayouts, and false means nothing was played.
	 */
	protected final boolean bestFit(BView view) {

		if (autoWin())
			return true;

		
		if (!bestFitGetACard(view)) {
			layoutCards();
			return false;
		}
	    	
		if (gameHandStack() != null && !gamePlayHand()) {
			gamePutDownHand();
			layoutCards();
			return false;
		}

        layoutCards();
        afterLayout();

        return true;
	}

	/**
	 * The automatic finish needs canAutoWin and every play-stack card face up.
	 */
	private boolean autoWin() {
		if (canAutoWin()) {
			// Check if all cards up (except goal)
			for (int i=0; i<gamePlayStack().length; i++) {
				CardStack stack = gamePlayStack()[i];
				for (int j=0; j<stack.size(); j++) {
					Card card = (Card) stack.get(j);
					if (!card.isFaceUp()) {
						return false;
					}
				}
			}

			finishAutoWin();
			return true;
		}
		return false;
	}

	protected boolean canAutoWin() {
		return game.deck.size() == 0 && game.deckStack.size() == 0 && gameHandStack() == null;
	}

	/**
	 * Repeats rounds until won. Each round takes index 0 of every play stack, which counts from
	 * the top as in cardSelectAction, plays it, relayouts, and waits 400 ms so the moves can be
	 * seen.
	 */
	protected final void finishAutoWin() {
		while (!gameWonInternal()) {
			// get all cards
			for (int i=0; i < gamePlayStack().length; i++) {
				gameActionPlayStack(i, 0);
	    		// put down held playStack
	    		if (gameHandStack() != null)
	    			 gamePlayHand();
			}
			layoutCards();
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
			}
		}
	}

	protected boolean gamePlayHand() {
		return game.playHand();
	}

	protected boolean gamePutDownHand() {
		return game.putDownHand();
	}

	protected boolean gameActionPlayStack(int i, int j) {
		return game.actionPlayStack(i, j);
	}

	protected CardStack[] gamePlayStack() {
		return game.playStack;
	}

	/**
	 * Fills an empty hand: top-row views go to the first-row handler; otherwise x gives the column
	 * and y the position, turned into a count from the top of the stack. Returns whether a hand is
	 * held afterwards.
	 */
	private final boolean bestFitGetACard(BView view) {
		
    	// get a card
    	if (gameHandStack() == null) {
	    	if (view == null) return false;
    		if (view.getY() == 0) {
    			if (!bestFitGetACardFirstRow(view))
    				return false;
    		} else { // from play stack
    			int playStackNum = viewXToPlayStackNum(view.getX());
    			// which card in stack
    			int viewYToPlayStackPosition = viewYToPlayStackPosition(view.getParent(), view.getY());
    			// e.g. a 5-card stack with the focused card at position 1 gives index 3.
    			int playStackIndex = gamePlayStack()[playStackNum].size()-1 - viewYToPlayStackPosition;
    			if (!gameActionPlayStack(playStackNum, playStackIndex))
    				return false;
    		}
    	}

    	if (gameHandStack() == null)
    		return false;
		return true;
	}

	/**
	 * On the deck it draws first and then takes the deck stack's new top card.
	 */
	protected boolean bestFitGetACardFirstRow(BView view) {
		if (view.getX() == DECK_X) { // deck
			game.actionDeck();
    		focusNonEmptyDeckStack();
    	    if (!game.actionDeckStack())
    	    	return false;
		} else if (view.getX() == DECK_STACK_X) {
	    	if (!game.actionDeckStack())
    	    	return false;
		} else {
    		int goalStackNum = viewXToGoalStackNum( view.getX());
    		if (!gameActionGoalStack(goalStackNum))
    			return false;
		}
		return true;
	}

	/**
	 * Win display: each card view turns face up at half size and animates over 1 s to the next
	 * letter point, in the HashMap's key order.
	 */
	private void gameWon() {
		Collection keys = cardViews.keySet();
		Resource animation = createAnimation( 1000, 0.5f );
		List cardPositions = new Vector();
		for (int i = 0; i < letterOffsets.length; i++) {
			Point point = (Point) letterOffsets[i];
			List points = (List) letters[i];
			Iterator iter = points.iterator();
			while (iter.hasNext()) {
				Point letterPoint = (Point) iter.next();
				cardPositions.add(new Point(letterPoint.x+point.x, letterPoint.y+point.y));
			}
		}
		int cardPosIdx = 0;
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			CardView view = cardViews.get(iter.next());
			Point nextPoint = (Point) cardPositions.get(cardPosIdx);
			view.setFaceUp(true);
			view.setSize(getCardWidth()/2, getCardHeight()/2);
			view.setVisible(true);
			view.setLocation(nextPoint.x, nextPoint.y, animation);
			cardPosIdx++;
		}
        play( "tivo.snd");	}


	/**
	 * Select handler. Top-row views act on the deck, deck stack or a goal, and play-area views act
	 * on their column. An empty column is acted on at index 0. The index counts from the top of
	 * the stack, and a negative value is raised to 0.
	 */
	private void cardSelectAction(BView view) {
		boolean hadACard = gameHandStack() != null;
        if (view.getY() == 0) {
        	firstRowSelectAction(view);
        } else {
        	// play Stack position
			int playStackNum = viewXToPlayStackNum(view.getX());
			CardStack solitairePlayStack = gamePlayStack()[playStackNum];
			if (solitairePlayStack.size() == 0) {
    			gameActionPlayStack(playStackNum, 0);
			} else {
				// which card in stack
				int viewYToPlayStackPosition = viewYToPlayStackPosition(view.getParent(), view.getY());
				int playStackIndex = solitairePlayStack.size()-1 - viewYToPlayStackPosition;
				// Recorded before the action so the turn-over sound plays only when a face-down
				// card was acted on successfully.
				boolean wasFaceDown = false;
	        	if (playStackIndex >= 0) {
		        	Card card = (Card)solitairePlayStack.get(playStackIndex);
		        	wasFaceDown = !card.isFaceUp();
	        	} else 
	        		playStackIndex = 0;
	        	if (gameActionPlayStack(playStackNum, playStackIndex)) {
	        		if (wasFaceDown)
	    	            play( TURN_OVER_SOUND);
	        	}
			}
		}
		// A sound plays only when the holding state changed: deselect after putting down, select
		// after picking up.
		if ((gameHandStack() != null) != hadACard)
			if (hadACard)
		        play( "deselect.snd");
			else
		        play( "select.snd");
        layoutCards();
        afterLayout();
	}

	protected void firstRowSelectAction(BView view) {
		if (view.getX() == DECK_X) { // deck
            if (game.actionDeck())
            play( DECK_SOUND);
		} else if (view.getX() == DECK_STACK_X) {
            if (game.actionDeckStack()) {
            }
		} else {
			// The goal number comes from x, e.g. x=400 gives goal 2 by default.
			int goalStackNum = viewXToGoalStackNum(view.getX());
			if (gameActionGoalStack(goalStackNum)) {
			}
		}
	}

	protected boolean gameActionGoalStack(int goalStackNum) {
		return game.actionGoalStack(goalStackNum);
	}

	/**
	 * Only arrows and channel keys move focus; other keys return false so handleKeyPress goes on.
	 * LEFT with nowhere to go pops the current screen.
	 */
	private boolean focusNextView(BView view, int code) {
		// only arrows (2-5) and channel up/down (18/19) move the focus
		if (code != KEY_DOWN && code != KEY_UP
				&& code != KEY_RIGHT && code != KEY_LEFT
				&& code != KEY_CHANNELUP
				&& code != KEY_CHANNELDOWN)
			return false;
		BView newView;
		if (code == KEY_DOWN || code == KEY_UP) {
			BFocusMgr bfm = getFocusMgr();
			newView = bfm.followArrow(view, code);
		} else if (code == KEY_RIGHT || code == KEY_LEFT) {
			newView = getViewtoSide(view, code == KEY_LEFT);
		} else {
			newView = getPagedView(view, code == KEY_CHANNELUP);
		}
		
		if (newView == null) {
			if (code == KEY_LEFT) {
				pop();
				return true;
			}
			return false;
		}
		play( MOVE_SOUND);
		setFocus( newView);
		updateCursor();
		return true;
	}

	/**
	 * Channel keys. In the top row only down moves, leaving the row. In a column, down jumps to
	 * the top card and up jumps to the first face-up card, or leaves the column upward when
	 * already there. An empty column only allows up.
	 */
	private BView getPagedView(BView view, boolean pageUp) {
		if (view.getY() == 0) {
			if (!pageUp) {
				BFocusMgr bfm = getFocusMgr();
				return bfm.followArrow(view, KEY_DOWN);
			} else
				return null;
		} else {
			// A column number outside the play stacks gives no move.
			int stackGuess = viewXToPlayStackNum(view.getX());
			if (stackGuess < 0 || stackGuess >= gamePlayStack().length)
				return null;
			CardStack playStack = gamePlayStack()[stackGuess];
			if (playStack.size() == 0) {
				if (pageUp) {
					BFocusMgr bfm = getFocusMgr();
					return bfm.followArrow(view, KEY_UP);
				} else return null;
			}
			if (!pageUp) {
				return (BView) cardViews.get(playStack.topCard());
			}
			for (int i = 0; i < playStack.size(); i++) {
				Card card = (Card) playStack.get(i);
				if (card.isFaceUp()) {
					BView cardview = (BView) cardViews.get(card);
					if (cardview == view) {
						BFocusMgr bfm = getFocusMgr();
						return bfm.followArrow(view, KEY_UP);
					}
					return cardview;
				}
			}
			return (BView) cardViews.get(playStack.topCard());
		}
	}

	/**
	 * The top row uses the focus manager. In the play area it steps to the next column, returns
	 * null past either end, and lands on the placeholder when that column is empty.
	 */
	private BView getViewtoSide(
			BView view,
			boolean left) {
		final boolean right = !left;
		int viewX = view.getX();
		if (view.getY() == 0) {
			BFocusMgr bfm = getFocusMgr();
			return bfm.followArrow(view, left ? KEY_LEFT : KEY_RIGHT);
		}
		CardStack[] gameStack = gamePlayStack();
		BView placeholders[] = playPlaceHolder;
    	int stackGuess = viewXToPlayStackNum( viewX);
    	if (left) {
    		if (stackGuess == 0)
    			return null;
    		stackGuess--;
    	}
    	if (right) {
    		if (stackGuess == gameStack.length-1)
    			return null;
			stackGuess++;
    	}
    	CardStack playStack = gameStack[stackGuess];
		if (playStack.size() == 0) {
			return placeholders[stackGuess];
		}
		return getViewOfPlayStackToFocus(gameStack, playStack);
	}

	/**
	 * Holding cards: the top card, the only drop target. Otherwise the first face-up card from the
	 * bottom, so the whole face-up run can be picked up; the array identity check limits this to
	 * the play stacks.
	 */
	protected BView getViewOfPlayStackToFocus(CardStack[] gameStack, CardStack playStack) {
		if (gameHandStack()!= null && gameHandStack().size() > 0) {
			return (BView)cardViews.get(playStack.topCard());
		} else { 
			if (gameStack == gamePlayStack()) {
				for (int i = 0; i < playStack.size(); i++) {
					Card card = (Card) playStack.get(i);
					if (card.isFaceUp()) {
						return (BView) cardViews.get(card);
					}
				}
			}
			return (BView)cardViews.get(playStack.topCard());
		}
	}

	/**
	 * Focus manager used for all arrow lookups, on the welcome and game screens alike.
	 */
	private BFocusMgr focusmgr = new BFocusMgr();
	
    private BFocusMgr getFocusMgr()
    {
        return focusmgr;
    }
}
