/*
 * Runs a solitaire game on a TiVo HME screen. A welcome screen offers start, resume, help and
 * about, and leads to a game screen where a SolitaireGame model holds the cards and one CardView
 * per card draws them. Key presses move focus between card views and placeholders, and a cursor
 * view follows the focus. Select, play, undo and advance change the model, then layoutCards
 * redraws every card from the deck, deck stack, goal stacks and play stacks. Held cards are shown
 * as copies inside the cursor while their board views are hidden, and the shared cardsInCursorView
 * list links the two. Paired methods turn stack positions into pixels and back, so layout and
 * input must use the same geometry.
 */
package com.valrotia.david.tivo.solitaire;

import com.valrotia.david.game.solitaire.Card;
import com.valrotia.david.game.solitaire.CardDeck;
import com.valrotia.david.game.solitaire.CardStack;
import com.valrotia.david.game.solitaire.SolitaireDeck;
import com.valrotia.david.game.solitaire.SolitaireGame;
import com.valrotia.david.tivo.gadgets.HelpScreen;
import com.valrotia.david.tivo.multitasker.MultiTaskerApplication;
import com.valrotia.david.tivo.multitasker.plugins.HourlyNewsAudio;
import com.valrotia.david.tivo.widgets.ActionButton;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

 /**
  * Most model access goes through protected one-line wrappers such as gamePlayStack, gameUndo and
  * gameActionGoalStack, which a subclass can override. A few calls still reach the game field
  * directly, such as actionDeck, deck and deckStack.
  */
 public class TivoSolitaireMulti extends MultiTaskerApplication {
    public static final String TITLE = ">Solitaire<";
    private static final String MOVE_SOUND = "right.snd";
    private static final String UNDO_SOUND = "left.snd";
    private static final String DECK_SOUND = "speedup3.snd";
    private static final String TURN_OVER_SOUND = "slowdown1.snd";
    /**
     * Vertical step between cards in a play stack and in the held hand. Cards below the top are
     * drawn one pixel shorter than this, so each one shows a 22-pixel strip above the next.
     */
    private static final int STACK_SPREAD_OFFSET_V = 23;
    /**
     * The deck, deck stack and goal stacks share this y. The select, play and paging code treats
     * any focused view at this y as a first-row view and picks the column from its x.
     */
    protected static final int FIRST_ROW_Y = 0;
    private static final int DECK_X = 0;
    /**
     * With a 70-wide card at DECK_X 0, this leaves a 20-pixel gap, which setUpPlaceholders fills
     * with the "0:" guide.
     */
    private static final int DECK_STACK_X = 90;
    protected static final String GUIDE_FONT = "default-20-bold.font";
    /**
     * Applied each time the cursor is shown or reset. In HME, 0.0 means fully opaque.
     */
    private static final float CURSOR_TRANSPARENCY = 0.0f;
    public static final String OPTION_CARD_BACK_IMAGE = "TivoSolitaire.cardBack";
    public static final String OPTION_CARD_DIAMOND_IMAGE = "TivoSolitaire.cardDiamond";
    public static final String OPTION_CARD_SPADE_IMAGE = "TivoSolitaire.cardSpade";
    public static final String OPTION_CARD_CLUB_IMAGE = "TivoSolitaire.cardClub";
    public static final String OPTION_CARD_HEART_IMAGE = "TivoSolitaire.cardHeart";

    @Override
    public String getOptionDefault (String key) {
        if( key.equals("idle") )
            return "ignore";
        if( key.equals(OPTION_CARD_BACK_IMAGE) )
            return "cardback.png";
        if( key.equals(OPTION_CARD_CLUB_IMAGE) )
            return "club.png";
        if( key.equals(OPTION_CARD_DIAMOND_IMAGE) )
            return "diamond.png";
        if( key.equals(OPTION_CARD_SPADE_IMAGE) )
            return "spade.png";
        if( key.equals(OPTION_CARD_HEART_IMAGE) )
            return "heart.png";
        if( key.equals("Audio.class") )
            return HourlyNewsAudio.class.getName();

        return super.getOptionDefault(key);
    }

    @Override
    public String getOptionOverride(String key) {
        // Returns "false" for the listed keys whatever the stored setting is. Every other key is
        // answered by the parent.
        if( key.equals("Audio.handleControls.Next") 
                || key.equals("TickerTape.handleControlsNext"))
            return "false";
        else
            if( key.equals("handleClear"))
                return "false";
            else
                if (key.equals("BackgroundImage.on"))
                    return "false";
                else
                    return super.getOptionOverride(key);
    }

    /**
     * Built on first use and then reused. LinkedHashMap keeps the five entries in insertion order.
     */
    private LinkedHashMap prefs = null;
    @SuppressWarnings("unchecked")
    public Map getLocalOptionPreferences() {
        // Only the first call fills the map; later calls return the same map object.
        if (prefs == null) {
            prefs = new LinkedHashMap();
            prefs.put(OPTION_CARD_BACK_IMAGE, "Url,Solitaire Card Back");
            prefs.put(OPTION_CARD_CLUB_IMAGE, "Url,Solitaire Clubs");
            prefs.put(OPTION_CARD_SPADE_IMAGE, "Url,Solitaire Spades");
            prefs.put(OPTION_CARD_DIAMOND_IMAGE, "Url,Solitaire Diamonds");
            prefs.put(OPTION_CARD_HEART_IMAGE, "Url,Solitaire Hearts");
        }
        return prefs;
    }

    /**
     * The model. Every board view is placed from this model's stacks.
     */
    private SolitaireGame game = new SolitaireGame();
    /**
     * One board view per card of the view deck. Layout and focus code look up views with the Card
     * objects taken from the game's stacks, so those must match these keys under Card's equality.
     */
    protected final HashMap<Card, CardView> cardViews = new HashMap<Card, CardView>();
    /**
     * Null until initGame. updateCursor does nothing while this is null, so the layoutCards call
     * made before it exists is harmless.
     */
    private BView cursorView;
    /**
     * Temporary CardView copies built inside the cursor view for the held cards. They are removed
     * once the hand is null.
     */
    private List handCardViews = new Vector();
    /**
     * Cards whose copies are currently in the cursor. Layout skips animation for these, and
     * updateCursor rebuilds copies only while this list is empty.
     */
    protected final List cardsInCursorView = new Vector();
    /**
     * One placeholder per play stack, at the stack's first card position. layoutPlayStacks makes
     * it focusable only while its stack is empty.
     */
    protected BView[] playPlaceHolder;
    private BView deckStackPlaceHolder;
    /**
     * Size of one letter cell in the win animation: twice a card, so 220 by 140 with the default
     * 110 by 70 card. These are field initializers, so they call the size getters while the object
     * is being constructed.
     */
    private int LH = getCardHeight() * 2;
    private int LW = getCardWidth() * 2;
    // points for Y
    private List letter_y = Arrays.asList(new Point[] {
            // end of left arm
            new Point(0, 0),
            new Point(0, LH / 5),
            new Point(LW / 5, (LH * 2) / 5),
            //end of right arm
            new Point(LW, 0),
            new Point(LW, LH / 5),
            new Point((LW * 4) / 5, (LH * 2) / 5),
            // begin stem
            new Point((LW * 1) / 2, (LH * 2) / 5),
            new Point((LW * 1) / 2, (LH * 3) / 5),
            new Point((LW * 1) / 2, (LH * 4) / 5),
    });
    // points for O
    private List letter_o = Arrays.asList(new Point[] {
            // left
            new Point(0, (LH * 2) / 5),
            // top left
            new Point(LW / 5, LH / 5),
            // top
            new Point((LW * 2) / 5, 0),
            // top right
            new Point((LW * 3) / 5, LH / 5),
            //right
            new Point((LW * 4) / 5, (LH * 2) / 5),
            // bottom right
            new Point((LW * 3) / 5, (LH * 3) / 5),
            // bottom
            new Point((LW * 2) / 5, (LH * 4) / 5),
            // bottom left
            new Point(LW / 5, (LH * 3) / 5),
    });

    /**
     * Each letter list holds card top-left offsets inside an LW by LH cell, in fifths. For
     * example, the bottom of the U at (LW*2/5, LH*4/5) is (56, 176) with default sizes.
     */
    private List letter_u = Arrays.asList(new Point[] {
            // begin left stem
            new Point(0, 0),
            new Point(0, LH / 5),
            new Point(0, (LH * 2) / 5),
            // bottom left
            new Point((LW * 1) / 5, (LH * 3) / 5),
            // bottom
            new Point((LW * 2) / 5, (LH * 4) / 5),
            // bottom right
            new Point((LW * 3) / 5, (LH * 3) / 5),
            // begin right stem
            new Point((LW * 4) / 5, (LH * 2) / 5),
            new Point((LW * 4) / 5, LH / 5),
            new Point((LW * 4) / 5, 0),
    });

    /**
     * Nine points for the W. Its middle dips to 4/5 at the two bottom points and rises to 3/5
     * between them.
     */
    private List letter_w = Arrays.asList(new Point[] {
            // begin left stem
            new Point(0, (LH * 1) / 5),
            new Point(0, (LH * 2) / 5),
            new Point(0, (LH * 3) / 5),
            // bottom left
            new Point((LW * 1) / 5, (LH * 4) / 5),
            // top left middle
            new Point((LW * 2) / 5, (LH * 3) / 5),
            // bottom right middle
            new Point((LW * 3) / 5, (LH * 4) / 5),
            // begin right stem
            new Point((LW * 4) / 5, (LH * 3) / 5),
            new Point((LW * 4) / 5, (LH * 2) / 5),
            new Point((LW * 4) / 5, (LH * 1) / 5),
    });

    /**
     * Eight points for the I: three across the top row, two for the stem at LW/5, and three across
     * the bottom row.
     */
    private List letter_i = Arrays.asList(new Point[] {
            // begin top
            new Point(0, (LH * 1) / 5),
            new Point((LW * 1) / 5, (LH * 1) / 5),
            new Point((LW * 2) / 5, (LH * 1) / 5),
            // begin stem
            new Point((LW * 1) / 5, (LH * 2) / 5),
            new Point((LW * 1) / 5, (LH * 3) / 5),
            // begin bottom
            new Point(0, (LH * 4) / 5),
            new Point((LW * 1) / 5, (LH * 4) / 5),
            new Point((LW * 2) / 5, (LH * 4) / 5),
    });

    /**
     * Nine points for the N: a left stem, a top row at LH/5, and a right stem at 3/5 of the width.
     */
    private List letter_n = Arrays.asList(new Point[] {
            // left stem
            new Point(0, (LH * 4) / 5),
            new Point(0, (LH * 3) / 5),
            new Point(0, (LH * 2) / 5),
            // top
            new Point((LW * 1) / 5, LH / 5),
            new Point(0, LH / 5),
            new Point((LW * 2) / 5, LH / 5),
            // right stem
            new Point((LW * 3) / 5, (LH * 2) / 5),
            new Point((LW * 3) / 5, (LH * 3) / 5),
            new Point((LW * 3) / 5, (LH * 4) / 5),
    });
    
    /**
     * Index i pairs with letterOffsets[i], giving Y O U on the first row and W I N on the second.
     * The lists hold 9, 8, 9, 9, 8 and 9 points, 52 card positions in all.
     */
    private List[] letters = {
            letter_y,
            letter_o,
            letter_u,
            letter_w,
            letter_i,
            letter_n,
    };
    
    /**
     * Top-left corner of each letter cell. The second row starts at y = LH (220 by default), one
     * letter height below the first.
     */
    private Point[] letterOffsets = {
            //row 1
            new Point(20, 20),
            new Point(220, 20),
            new Point(420, 20),
            // row 2
            new Point(20, LH),
            new Point(230, LH),
            new Point(420, LH),
    };
    /**
     * Set by the first CLEAR press. Cleared by any other key, or by the second CLEAR, which starts
     * a new game.
     */
    private boolean confirmingClear = false;
    /**
     * Green spot at DECK_X. It is focusable, so the deck position can still take focus when the
     * deck is empty.
     */
    private BView deckPlaceHolder;
    /**
     * One cyan placeholder per goal stack, all focusable.
     */
    protected BView[] goalPlaceHolder;

    @Override
    public void init(IContext context) throws Exception {
        super.init(context);
        setUpCardViewResources();
        initWelcome();
        gameScreen = new BScreen(this);
    }

    /**
     * Stores the images in static CardView fields, so they apply to every CardView built
     * afterwards, including the hand copies.
     */
    private void setUpCardViewResources() {
        CardView.heart = createImage(getOption(OPTION_CARD_HEART_IMAGE));
        CardView.spade = createImage(getOption(OPTION_CARD_SPADE_IMAGE));
        CardView.diamond = createImage(getOption(OPTION_CARD_DIAMOND_IMAGE));
        CardView.club = createImage(getOption(OPTION_CARD_CLUB_IMAGE));
        CardView.cardBackFilename = getOption(OPTION_CARD_BACK_IMAGE);
    }

    /**
     * One font shared by the four welcome buttons.
     */
    private Resource buttonFont;
    /**
     * False until initGame has built the board. The first start builds the board, later starts
     * only deal again, and resume does nothing before a game exists.
     */
    private boolean gameStarted = false;
    private BScreen gameScreen;
    private BButton resumeButton;
    private BScreen welcomeScreen;

    private void initWelcome() {
        // Resets the static cardBack and cardFront fields that CardView shares across all its
        // instances.
        CardView.cardBack = null;
        CardView.cardFront = null;
        BScreen screen = welcomeScreen = new BScreen(this);
        // Title and buttons run across the screen with 64-pixel side margins. Each button's y is
        // the previous view's bottom plus 10.
        BText title = new BText(screen.getNormal(), 64, 24, screen.getNormal().getWidth() - 128, 80);
        title.setValue(getGameTitle());
        title.setShadow(Color.black, 10);
        title.setShadow(true);
        title.setFont(createFont("default.ttf", 2, 80));
        buttonFont = createFont("default.ttf", 1, 30);
        BButton start = new ActionButton(screen.getNormal(), 64, title.getY() + title.getHeight() + 10, screen.getNormal().getWidth() - 128, 40, "start");
        start.setResource(createText(buttonFont, Color.yellow, "Start"));
        // Left sends "quit", the button itself sends "start", and down sends "down". Each string
        // comes back through handleAction.
        start.setBarAndArrows(0, 0, "quit", "start", null, "down", false);
        start.setFocusable(true);
        start.setFocus();
        resumeButton = new ActionButton(screen.getNormal(), 64, start.getY() + start.getHeight() + 10, screen.getNormal().getWidth() - 128, 40, "resume");
        resumeButton.setResource(createText(buttonFont, Color.yellow, "Resume"));
        resumeButton.setBarAndArrows(0, Integer.MAX_VALUE, "quit", "resume", "up", "down", false);
        resumeButton.setFocusable(true);
        // Each button takes focus as it is created. The setFocusDefault and setFocus at the end
        // decide that start has focus when the screen opens.
        resumeButton.setFocus();
        BButton helpButton = new ActionButton(screen.getNormal(), 64, resumeButton.getY() + resumeButton.getHeight() + 10, screen.getNormal().getWidth() - 128, 40, "help");
        helpButton.setResource(createText(buttonFont, Color.yellow, "Help"));
        helpButton.setBarAndArrows(0, 0, null, "help", "up", "down", false);
        helpButton.setFocusable(true);
        helpButton.setFocus();
        BButton aboutButton = new ActionButton(screen.getNormal(), 64, helpButton.getY() + helpButton.getHeight() + 10, screen.getNormal().getWidth() - 128, 40, "about");
        aboutButton.setResource(createText(buttonFont, Color.yellow, "About"));
        aboutButton.setBarAndArrows(0, 0, null, "about", "up", null, false);
        aboutButton.setFocusable(true);
        aboutButton.setFocus();
        screen.setFocusDefault(start);
        screen.setFocus();
        
        push(screen, 1);        
    }

    protected String getGameTitle() {
        return "Solitaire";
    }

    @Override
    public boolean handleAction(BView view, Object cmd) {
        if ("quit".equals(cmd)) {
            getApp().setActive(false);
            return true;
        }
        if ("start".equals(cmd)) {
            // After the first start, resume becomes the default focus for later returns to the
            // welcome screen.
            welcomeScreen.setFocusDefault(resumeButton);
            setFocus(resumeButton);
            // A repeat start deals again and reuses the existing views. Only the first start
            // builds the board.
            if (gameStarted) {
                newGame();
                push(gameScreen, 1);
            } else {
                initGame();
            }
            return true;
        }
        if ("resume".equals(cmd)) {
            if (gameStarted) {
                push(gameScreen, 1);
                return true;
            }
        }
        else if ("help".equals(cmd)) {
            helpScreen();
            return true;
        } else
            if( "about".equals(cmd)) {
                aboutScreen();
                return true;
            }
            else
                if ("up".equals(cmd)) {
                    // Up and down between welcome buttons go through the local focus manager. When
                    // nothing lies in that direction, false is returned to the caller.
                    return focusDir(view, KEY_UP);
                }
                else
                    if ("down".equals(cmd)) {

                        return focusDir(view, KEY_DOWN);
                    }
        return super.handleAction(view, cmd);
    }

    private boolean focusDir(BView view, int dir) {
        // Returns false and leaves focus unchanged when no view lies in the given direction.
        BView newView = getFocusMgr().followArrow(view, dir);
        if( newView != null) {
            newView.setFocus();
            return true;
        }
        return false;
    }


    /**
     * The order matters. The model deals first, and the game screen is pushed so getCurrentScreen
     * returns it. cardParent becomes child 0 of normal, and setUpPlaceholders fetches it at that
     * index. Then placeholders and one view per card are made, layout runs, and the cursor is
     * built last.
     */
    private void initGame() {
        gameNewGame();
        push(gameScreen, 1);
        BView normal = getCurrentScreen().getNormal();
        // The board is inset 32 pixels left and right and 24 top and bottom, so it is 64 narrower
        // and 48 shorter than the normal view.
        BView cardParent = new BView(normal, 32, 24, normal.getWidth() - 64, 
                normal.getHeight() - 48);
        setUpPlaceholders();
        CardDeck viewDeck = newGameDeck();
        // newGameDeck supplies one card per view. The game's own cards must map to these keys, or
        // layoutCards will fail to find their views.
        for (int i = 0; i < viewDeck.size(); ++i) {
            Card card = viewDeck.get(i);
            cardViews.put(card, new CardView(card, cardParent, 
                    getCardWidth(), getCardHeight()));
        }

        layoutCards();
        normal.setVisible(true);
        // Focus goes to the deck card, and the cursor is built around it.
        cursorView = getCursorViewAndFocus(cardParent);
        cursorView.setVisible(true);
        cursorView.setTransparency(CURSOR_TRANSPARENCY);
        cursorView.setFocusable(false);
        // set up border to visualize card held in hand.
        Resource outlineColor = createColor(Color.yellow);
        // Yellow frame: a top bar across the full cursor width, then left and right bars 480
        // pixels tall at the cursor's edges. There is no bottom bar.
        BView v = new BView(cursorView, 0, 0, getCursorWidth(), 
                getCursorBorder());
        v.setResource(outlineColor);            
        v = new BView(cursorView, 0, 0, getCursorBorder(), 480);
        v.setResource(outlineColor);            
        v = new BView(cursorView, getCursorWidth() - getCursorBorder(), 0, getCursorBorder(), 480);
        v.setResource(outlineColor);            
        // Set only once the board exists, so resume and a repeat start rely on it.
        gameStarted = true;
        afterLayout();
    }


    /**
     * Hook called after relayouts that follow a move or a new deal. The base version does nothing,
     * and every caller shown ignores the return value.
     */
    protected boolean afterLayout() {
        return false;
    }


    protected BView getCursorViewAndFocus(BView cardParent) {
        // Every deck card is placed at the same spot, so get(0) gives the deck's position
        // whichever card it is. The cursor sits 5 pixels to its left so the border frames the
        // card: 80 by 110 with defaults.
        CardView deckTop = cardViews.get(game.deck.get(0));
        deckTop.setFocus();
        return new BView(cardParent, 
                deckTop.getX() - getCursorBorder(),
                deckTop.getY(),
                getCursorWidth(), getCardHeight());
    }
    /**
     * Default card height. It is used by layout and also by the LH field initializer.
     */
    protected int getCardHeight() {
        return 110;
    }


    protected int getCardWidth() {
        return 70;
    }


    /**
     * 70 + 2*5 = 80 with defaults. The same sum is the column pitch in the stack coordinate
     * helpers.
     */
    protected int getCursorWidth() {
        return getCardWidth() + 2 * getCursorBorder();
    }


    protected int getCursorBorder() {
        return 5;
    }


    /**
     * Called once in initGame, only to create the card views.
     */
    protected CardDeck newGameDeck() {
        return new SolitaireDeck();
    }
    /**
     * Deals without moving focus, because initGame calls this before any card view exists.
     */
    protected void gameNewGame() {
        game.newGame();
    }

    /**
     * Used when restarting a game that is already running: deals, then moves focus to the deck
     * stack's top card or its placeholder.
     */
    protected void gameInitNewGame() {
        game.newGame();
        focusDeckStack();
    }

    protected void setUpPlaceholders() {
        // Expects the board container as child 0 of the current screen's normal view, as initGame
        // creates it.
        BView cardParent = (BView) getCurrentScreen().getNormal().getChild(0);
        deckPlaceHolder = makePlaceHolder(cardParent, DECK_X, FIRST_ROW_Y);        
        deckPlaceHolder.setFocusable(true);
        deckStackPlaceHolder = makePlaceHolder(cardParent, DECK_STACK_X, FIRST_ROW_Y);        
        deckStackPlaceHolder.setFocusable(true);
        goalPlaceHolder = new BView[game.goalStack.length];
        // put goal stack placeholders over the top...
        for (int i = 0; i < game.goalStack.length; ++i) {            
            // Goal columns at x 240, 320, 400 and 480 with defaults.
            goalPlaceHolder[i]
                            = makeGoalPlaceHolder(cardParent, goalStackNumToX(i), FIRST_ROW_Y);
            goalPlaceHolder[i].setFocusable(true);
        }
        int y = 0;
        playPlaceHolder =
                new BView[gamePlayStack().length];
        // y starts as 0 only so it can be used as position index 0. The result is the first card's
        // y: for a 432-high board, 432 - 299 = 133.
        y = playStackPositionToY(cardParent, y);
        for (int i = 0; i < gamePlayStack().length; ++i) {
            int x = playStackNumToX(i);
            // A 20-pixel label above each play stack shows its number key, starting at 1.
            View shortCutGuide = new BView(cardParent, x , y - 20, getCardWidth(), 20);
            Resource guideText = createText(GUIDE_FONT, Color.yellow, "" + (i + 1));
            shortCutGuide.setResource(guideText);
            // Play placeholders are not made focusable here; layoutPlayStacks switches this per
            // stack on every layout.
            playPlaceHolder[i] 
                            = makePlaceHolder(cardParent, x , y);
        }        
               
        //0 guide
        View shortCutGuide = new BView(cardParent,
                0 + getCardWidth(),
                0,
                DECK_STACK_X - (0 + getCardWidth()), getCardHeight());
        // Fills the gap between the deck's right edge at 70 and the deck stack at 90.
        Resource guideText = createText(GUIDE_FONT, Color.yellow, "0:");
        shortCutGuide.setResource(guideText, 4);
        
        // info guide
        shortCutGuide = new BView(cardParent,
                DECK_STACK_X + getCardWidth() + 5,
                0,
                goalStackNumToX(0) - (DECK_STACK_X + getCardWidth()) -10, getCardHeight());
        // Sits 5 pixels right of the deck stack's card. With defaults it is 240 - 160 - 10 = 70
        // wide, ending short of the first goal column.
        guideText = createText(GUIDE_FONT, Color.yellow, "info=\n help");
        shortCutGuide.setResource(guideText, 1);

    }

    protected final BView makePlaceHolder(BView cardParent, int x, int y) {
        // A BButton, so the placeholder can take focus like a card view.
        BButton view = new BButton(cardParent, x, y, 
                getCardWidth(), getCardHeight());
        view.setResource(createColor(Color.green));
        return view;
    }

    protected final BView makeGoalPlaceHolder(BView cardParent, int x, int y) {
        BButton view = new BButton(cardParent, x, y, 
               getCardWidth(), getCardHeight());
        // Cyan tells goal spots apart from the green deck and play placeholders.
        view.setResource(createColor(Color.cyan));
        return view;
    }


    protected void layoutCards() {
        // Painting stays off until every view is placed. The finally block turns it back on even
        // if a step throws. The cursor then moves to the current focus and everything is flushed
        // at once.
        getCurrentScreen().setPainting(false);
        try {
            // Moves in goal and play stacks animate over 300 ms. Deck and deck-stack cards jump
            // into place.
            Resource cardMoveAnimation = createAnimation(300, 0.2f);
            // reset all cards in deck
            for (int i = 0; i < game.deck.size(); ++i) {
                Card card = game.deck.get(i);
                CardView view = cardViews.get(card);
                view.setLocation(DECK_X, FIRST_ROW_Y);
                view.setFaceUp(card.isFaceUp());
                // All deck cards share one spot; only the last one is visible and focusable.
                boolean topCard = i == game.deck.size() - 1;
                view.setVisible(topCard);
                view.setFocusable(topCard);
                if(topCard)
                    view.setSize(getCardWidth(), getCardHeight());
                view.setSmallSuit(false);
            }
            // move cards in deck stack.
            CardStack currentStack = game.deckStack;
            for (int i = 0; i < currentStack.size(); ++i) {
                Card card = (Card) currentStack.get(i);
                CardView view = cardViews.get(card);
                // The deck stack uses the same rule as the deck: only its last card is visible and
                // focusable.
                view.setLocation(DECK_STACK_X, FIRST_ROW_Y);
                view.setFaceUp(card.isFaceUp());
                boolean topCard = i == currentStack.size() - 1;
                view.setVisible(topCard);
                view.setFocusable(topCard);
                if(topCard)
                    view.setSize(getCardWidth(), getCardHeight());
                view.setSmallSuit(false);
            }
            // move cards in goal stacks.
            layoutGoalStacks(cardMoveAnimation, game.goalStack);
            layoutPlayStacks(cardMoveAnimation, gamePlayStack());
        } finally {
            getCurrentScreen().setPainting(true);

        }
        updateCursor();
        
        // flush it all to the device!
        getApp().flush();
    }


    /**
     * Only cards away from their target are moved. A top card slides unless its copy is in the
     * cursor, in which case it jumps, and lower cards always jump. Only the top card of each goal
     * stack stays visible and focusable.
     */
    protected final void layoutGoalStacks(Resource cardMoveAnimation, CardStack[] goalStacks) {
        for (int i = 0; i < goalStacks.length; ++i) {
            CardStack currentStack = goalStacks[i];
            int x = goalStackNumToX(i);
            for (int j = 0; j < currentStack.size(); ++j) {
                Card card = (Card) currentStack.get(j);
                CardView view = cardViews.get(card);
                boolean topCard = j == currentStack.size() - 1;
                Point location = view.getLocation();
                if (location.x != x || location.y != FIRST_ROW_Y) {
                    if (topCard && !cardsInCursorView.contains(card)) {
                        view.setLocation(x, FIRST_ROW_Y,cardMoveAnimation);
                    } else {
                        view.setLocation(x, FIRST_ROW_Y);
                    }
                }
                view.setFaceUp(card.isFaceUp());
                view.setVisible(topCard);
                view.setFocusable(topCard);
                if(topCard)
                    view.setSize(getCardWidth(), getCardHeight());
                view.setSmallSuit(false);
            }
        }
    }


    /**
     * Every card in a play stack is visible and cascades downward. Moved cards slide unless they
     * are currently shown in the cursor.
     */
    protected final void layoutPlayStacks(Resource cardMoveAnimation, CardStack[] playStacks) {
        for (int i = 0; i < playStacks.length; ++i) {
            CardStack currentStack = playStacks[i];
            if (currentStack.size() == 0) {
                // empty stack: let the placeholder take focus
                playPlaceHolder[i].setFocusable(true);
            } else 
                playPlaceHolder[i].setFocusable(false);
            // Column x is 80 times the stack index with defaults, so stack 2 sits at 160.
            int playStackNumToX = playStackNumToX(i);
            for (int j = 0; j < currentStack.size(); ++j) {
                Card card = (Card) currentStack.get(j);
                CardView view = cardViews.get(card);
                // For example, position 2 on a 432-high board gives 432 - 299 + 46 = 179.
                int playStackPositionToY = playStackPositionToY(view.getParent(), j);
                Point location = view.getLocation();
                if (location.x != playStackNumToX || location.y != playStackPositionToY) {
                    if (!cardsInCursorView.contains(card)) {
                        view.setLocation(playStackNumToX, playStackPositionToY, cardMoveAnimation);
                    } else {
                        view.setLocation(playStackNumToX, playStackPositionToY);
                    }
                }
                boolean faceUp = card.isFaceUp();
                boolean topCard = j == currentStack.size() - 1;
                setupStackedCardView(view, topCard, faceUp);
                // The top card can always take focus. Lower face-up cards can only take focus
                // while nothing is held, so with cards in hand focus lands on stack tops or empty
                // placeholders.
                view.setFocusable(topCard || (faceUp && gameHandStack() == null));
            }
        }
    }


    /**
     * Null means no cards are held, and the code throughout tests for null rather than for size.
     */
    protected CardStack gameHandStack() {
        return game.handStack;
    }


    /**
     * Moves the cursor to the focused view over 250 ms, 5 pixels to its left. It also builds or
     * removes the copies of held cards inside the cursor.
     */
    protected final void updateCursor() {
        getCurrentScreen().setPainting(false);
        try {
            Resource newAnimation = createAnimation(250, 0.2f);
            if (cursorView != null && getFocus() != null) {
                cursorView.setLocation(
                        getFocus().getX() - getCursorBorder(),
                        getFocus().getY(),
                        newAnimation);
                // Copies are built only once per pickup. While the hand stays held and copies
                // exist, later calls only move the cursor.
                if (gameHandStack() != null && cardsInCursorView.size() == 0) {
                    cursorView.setTransparency(CURSOR_TRANSPARENCY);
                    cursorView.clearResource();
                    CardStack currentStack = gameHandStack();
                    // calculate the height of the hand cards,
                    //assuming stacked N cards, (N-1) *
                    // STACK_SPREAD_OFFSET_V + STACK_SPREAD_OFFSET_V + card height
                    int stackSpread = (currentStack.size() - 1) * STACK_SPREAD_OFFSET_V;
                    // For three held cards: 2*23 + 23 + 110 = 179 pixels tall.
                    cursorView.setSize(getCursorWidth(), 
                            stackSpread  + STACK_SPREAD_OFFSET_V + getCardHeight());

                    for (int i = 0; i < currentStack.size(); ++i) {
                        Card card = (Card) currentStack.get(i);
                        CardView view = cardViews.get(card);
                        // The board view is hidden and taken out of focus while its card is held;
                        // the copy below stands in for it.
                        view.setVisible(false);
                        view.setFocusable(false);
                        view = new CardView(card, cursorView, 
                                getCardWidth(), getCardHeight());
                        handCardViews.add(view);
                        cardsInCursorView.add(card);
                        // Coordinates are relative to the cursor. The first copy is at y 23, each
                        // next one 23 lower, and x 5 lines up with the side border.
                        view.setLocation(getCursorBorder(), STACK_SPREAD_OFFSET_V * (i + 1));
                        boolean topCard = i == currentStack.size() - 1;
                        boolean faceUp = card.isFaceUp();
                        setupStackedCardView(view, topCard, faceUp);
                        view.setFocusable(false);
                    }
                } else {
                    // if empty
                    if (gameHandStack() == null) {
                        // The hand has been placed or put back, so the copies are removed and the
                        // cursor shrinks back to one card's height.
                        for(Iterator iter = handCardViews.iterator(); iter.hasNext();){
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
     * Cards below the top are squashed to 22 pixels high with a small suit, so the card under them
     * overlaps the rest. The top card keeps full size.
     */
    private void setupStackedCardView(CardView view, boolean topCard, boolean faceUp) {
        view.setFaceUp(faceUp);
        view.setSmallSuit(!topCard);
        if(!topCard) 
            view.setSize(getCardWidth(), 
                    STACK_SPREAD_OFFSET_V - 1);
        else
            view.setSize(getCardWidth(), getCardHeight());
        view.setVisible(true);
    }

    protected final int playStackPositionToY(View cardParent, int j) {
        // Counts from the board's bottom edge, so the play area tracks the board height. Position
        // j is 23*j pixels below position 0.
        return cardParent.getHeight() - 299 + STACK_SPREAD_OFFSET_V * j;
    }

    private int viewYToPlayStackPosition(View cardParent, int y) {
        // Inverse of playStackPositionToY. Integer division gives the exact index for y values
        // that method produced: 179 on a 432-high board gives (179 + 299 - 432) / 23 = 2.
        return (y + 299 - cardParent.getHeight()) / STACK_SPREAD_OFFSET_V;
    }

    protected int playStackNumToX(int i) {
        // Column pitch is one cursor width: stack 3 sits at 240 with defaults.
        return (getCursorBorder() * 2 + getCardWidth()) * i;
    }

    protected int viewXToPlayStackNum(int x) {
        // Inverse of playStackNumToX: x 240 gives 240 / 80 = 3. It is only used for views below
        // the first row.
        return x / (getCursorBorder() * 2 + getCardWidth());
    }

    protected int goalStackNumToX(int i) {
        // Goal columns start three pitches in, so goal i shares its x with play column 3 + i.
        return 3 * (getCursorBorder() * 2 + getCardWidth()) + (getCursorBorder() * 2 + getCardWidth()) * i;
    }

    protected int viewXToGoalStackNum(int x) {
        // For example, x 400 gives (400 - 240) / 80 = 2.
        return (x - 3 * (getCursorBorder() * 2 + getCardWidth())) / (getCursorBorder() * 2 + getCardWidth());
    }

    public boolean handleKeyPress(int code, long rawcode) {

        // Any key other than clear (28) cancels a pending confirmation, so clear must be pressed
        // twice in a row. A held clear key's repeats are ignored (handleKeyRepeat).
        BView view = getFocus();
        // Reset before any other handling, so even an arrow key cancels a pending clear.
        if (code != KEY_CLEAR)
            confirmingClear = false;

        // Arrow and channel keys are handled first on every screen, the welcome screen included.
        if (focusNextView(view, code))
            return true;
        // Help and welcome screens get the key straight from the focused view.
        if (getCurrentScreen() != gameScreen)
            return view.handleKeyPress(code, rawcode);
        // SELECT has no case in the switch below, so after the action it also reaches the final
        // delegation to the focused view. Once the game is won, select deals a new game instead.
        if (KEY_SELECT == code && view != null) {
            // place a card in goal or play stacks.
            if (!gameWonInternal()) {
                cardSelectAction(view);
                checkWon();
            }
            else 
                newGame();
        }
        switch (code) {
            case KEY_PLAY:
                // Checked before bestFit, because bestFit relayouts the board and may move or hide
                // this view.
                boolean fromDeckStack = view.getY() == FIRST_ROW_Y 
                                        && (view.getX() == DECK_STACK_X
                                                || view.getX() == DECK_X);
                if (bestFit(view)) {
                    if (fromDeckStack)
                        // if the top of the deck stack was selected then move 
                        //focus to the new top card of the deck stack.
                        focusDeckStack();
                } else {
                    play ("bonk.snd");
                }
                checkWon();
                return true;
            case KEY_REPLAY:
                // Layout and the sound happen only when the model reports that something was
                // undone.
                if (gameUndo()) {
                    play(UNDO_SOUND);
                    layoutCards();
                }
                return true;
            case KEY_ADVANCE:
                // The model moves deck cards to the deck stack. Focus then goes to the new
                // deck-stack top, if there is one, before the relayout.
                game.actionDeck();
                play(DECK_SOUND);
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
            // Zero jumps to the deck stack, or to its placeholder when it is empty, and moves the
            // cursor.
            case KEY_NUM0:
                focusDeckStack();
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
                // KEY_NUM1 maps to stack 0. A key whose index reaches the stack count breaks out
                // to the focused view's handler.
                int ix = code - KEY_NUM1;
                if (ix >= gamePlayStack().length)
                    break;
                CardStack playStack = gamePlayStack()[ix];

                // A non-empty stack gets focus on the view chosen by getViewOfPlayStackToFocus; an
                // empty one gets its placeholder. The cursor follows in both cases.
                if (playStack.size() > 0) {
                    BView focusView = 
                            getViewOfPlayStackToFocus(gamePlayStack(), playStack);
                    if(focusView != null) {
                        play (MOVE_SOUND);
                        focusView.setFocus();
                    }
                } else {
                    playPlaceHolder[ix].setFocus();
                }
                updateCursor();
                return true;
        }
        return view.handleKeyPress(code, rawcode);
    }


    /**
     * True when the model undid a move, which is what triggers the relayout.
     */
    protected boolean gameUndo() {
        return game.undo();
    }


    protected boolean gameWonInternal() {
        return game.won();
    }

    public boolean handleKeyRelease(int code, long rawcode) {
        // Releases are passed to whatever view has focus.
        return getFocus().handleKeyRelease(code, rawcode);
    }

    public boolean handleKeyRepeat(int code, long rawcode) {
        // a held clear key does not count as the second press
        if (code == KEY_CLEAR)
            return true;
        return handleKeyPress(code, rawcode);
    }


    protected void helpScreen() {
        // Pushes a help screen listing the remote controls and the rules.
        push(new HelpScreen(this, "up/down/left/right: move to another stack/card\n"
             + "ch up/down: move to top/bottom of stack or next stack\n"
             + "select: pick up/put down card or stack of cards\n"
             + "info: this help screen\n"
             + "play: attempt to play the held or focused card\n"
             + "replay: undo\n"
             + "advance: draw a card to the deck's stack\n"
             + "1-7: focus on play area stacks\n"
             + "0: focus on deck's stack\n"
             + "clear: press twice to start a new game\n\n"
             + "Rules: Three cards are drawn at a time.\n"
             + "Stack cards in descending order with opposite-colored suits in the 7 playing areas.\n"
             + "Stack cards in ascending order with the same suit in the 4 goal areas until all cards are in the goal area.\n"
             + "You may pick up a stack in the play area and move it to another location in the play area, and you may pick up a card in the goal area and move it back to the play area."), 
        1);
    }


    private void aboutScreen() {
        // Pushes an about screen with the game title, drawn in yellow on black.
        HelpScreen helpScreen = new HelpScreen(this, "TiVo "
               + getGameTitle()
               + "\n\n"
               + "For Jordan"
               + "\n\n"
               + "By Sam Porter"
               + "\n\n"
               + "http://sam-porter.example");
        helpScreen.setBgColor(Color.black);
        helpScreen.setFontColor(Color.yellow);
        push(helpScreen,
                2);
    }

    /**
     * Restart path: deal and refocus, redraw, then run the hook.
     */
    private void newGame() {
        gameInitNewGame();
        layoutCards();
        afterLayout();
    }


    protected final void checkWon() {
        // Runs the win animation only when the model reports the game is won. It is called after
        // select and play.
        if (gameWonInternal())
            gameWon();
    }


    /**
     * When the deck stack is empty, focus stays where it was. The cursor is not moved here;
     * callers relayout afterwards, which moves it.
     */
    private void focusNonEmptyDeckStack() {
        if (game.deckStack.size() > 0) {                
            Card topCard = game.deckStack.topCard();
            cardViews.get(topCard).setFocus();
        }
    }


    private void focusDeckStack() {
        // Unlike focusNonEmptyDeckStack, this falls back to the placeholder and moves the cursor
        // itself.
        CardStack stack = game.deckStack;
        if (stack.size() > 0) {
            Card topCard = stack.topCard();
            cardViews.get(topCard).setFocus();
        } else 
            deckStackPlaceHolder.setFocus();
        updateCursor();
    }


    /**
     * Order of steps: try the automatic finish, pick up the focused card or use the cards already
     * held, then let the model place them. Every path ends with a relayout.
     */
    protected final boolean bestFit(BView view) {
        if(autoWin())
            return true;
        // Nothing could be picked up, so false makes the play key sound the error.
        if (!bestFitGetACard(view)) {
            layoutCards();
            return false;
        }
        // if the card is not placed, put it back where it came from.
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
     * Only starts when canAutoWin holds and every card in every play stack is face up. A single
     * face-down card returns false with nothing changed.
     */
    private boolean autoWin() {
        // firstly they must be playing a facedown deck.
        if(canAutoWin()) {        
            // are all the cards in the play stacks all face up?
            for(int i=0; i < gamePlayStack().length; i++) {
                CardStack stack = gamePlayStack()[i];
                for(int j = 0; j < stack.size(); j++) {
                    Card card = (Card) stack.get(j);
                    if( !card.isFaceUp())
                        return false;
                }            
            }
            finishAutoWin();
            return true;
        }
        return false;
    }


    protected boolean canAutoWin() {
        // Deck and deck stack are both empty and nothing is held.
        return game.deck.size() == 0 && game.deckStack.size() == 0 && gameHandStack() == null;
    }


    protected final void finishAutoWin() {
        // Each pass tries to move the top card of every play stack and puts back any card that
        // cannot be placed. It redraws and pauses 400 ms between passes, and repeats until the
        // model reports a win.
        while(!gameWonInternal()) {
            for(int i=0; i < gamePlayStack().length;i++) {
                // Index 0 means the top card, under the size - 1 - position mapping used for
                // pickups.
                gameActionPlayStack(i, 0);
                if(gameHandStack() != null && !gamePlayHand())
                    gamePutDownHand();
            }
            layoutCards();
            try {
                // An interrupt only cuts the pause short; the loop carries on.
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


    protected boolean gameActionPlayStack(int x, int playStackIndex) {
        return game.actionPlayStack(x, playStackIndex);
    }


    protected CardStack[] gamePlayStack() {
        return game.playStack;
    }


    private final boolean bestFitGetACard(BView view) {
        // When cards are already held, no pickup happens and true is returned, so play acts on the
        // held cards.
        if (gameHandStack() == null) {
            if (view == null)
                return false; // can't pick up a card off-screen!
            if (view.getY() == FIRST_ROW_Y) {
                if (!bestFitGetACardFirstRow(view))
                    return false;
            } else {
                int i = viewXToPlayStackNum(view.getX());
                // This is the view's cascade position, 0 being the first card's y.
                int playStackPosition = viewYToPlayStackPosition(view.getParent(), view.getY());
                // must pick up from top of stack to bottom
                int playStackIndex = gamePlayStack()[i].size() - 1 - playStackPosition;
                // The index counts down from the top: in a five-card stack, the top card at
                // position 4 gives 5 - 1 - 4 = 0, and position 2 gives 2.
                if (!gameActionPlayStack(i, playStackIndex))
                    return false;
            }
        }
        if (gameHandStack() == null)
            return false;
        return true;
    }

    protected boolean bestFitGetACardFirstRow(BView view) {
        // Deck: draw, refocus the deck stack, then pick up its top. Deck stack: pick up its top.
        // Any other first-row x is read as a goal column.
        if (view.getX() == DECK_X) {
            game.actionDeck();
            focusNonEmptyDeckStack();
            if (!game.actionDeckStack())
                return false;
        } else if (view.getX() == DECK_STACK_X) {
            if (!game.actionDeckStack())
                return false;
        } else {
            int i = viewXToGoalStackNum(view.getX());
            if (!gameActionGoalStack(i))
                return false;
        }
        return true;
    }


    private void gameWon() {
        // Every card view is turned face up, halved in size, shown, and animated over one second
        // to the next letter point. Each point is shifted by its letter's offset.
        Collection keys = cardViews.keySet();
        Resource animation = createAnimation(1000, 0.5f);
        
        List cardPositions = new Vector();
        for(int i = 0; i < letterOffsets.length; i++) {
            Point point = letterOffsets[i];
            List points = letters[i];
            for(Iterator iter = points.iterator(); iter.hasNext();) {
                Point letterPoint = (Point) iter.next();
                cardPositions.add(new Point(letterPoint.x + point.x, letterPoint.y + point.y));
            }
        }
        int cardPosIdx = 0;
        // HashMap iteration order is not defined, so which card lands on which letter point is
        // arbitrary.
        for (Iterator iter = keys.iterator(); iter.hasNext();) {
            CardView view = cardViews.get(iter.next());
            Point nextPoint = (Point) cardPositions.get(cardPosIdx);
            view.setFaceUp(true);
            view.setSize(getCardWidth() / 2, getCardHeight() / 2);
            view.setVisible(true);
            view.setLocation(nextPoint.x, nextPoint.y, animation);            
            cardPosIdx++;
        }

        play("tivo.snd");
    }


    private void cardSelectAction(BView view) {
        // Remembered so a select or deselect sound can be played when the held state flips.
        boolean hadACard = gameHandStack() != null;
        if (view.getY() == FIRST_ROW_Y) {
            firstRowSelectAction(view);
        }
        else {
            int playStackNum = viewXToPlayStackNum(view.getX());
            CardStack solitairePlayStack = 
                    gamePlayStack()[playStackNum];
            // An empty stack only has its placeholder focusable, so this hands the model index 0
            // to drop the held cards there.
            if (solitairePlayStack.size() == 0) {
                gameActionPlayStack(playStackNum, 0);
            }
            else {
                int playStackPosition = viewYToPlayStackPosition(view.getParent(),
                        view.getY());
                // must pick up from top of 
                //stack to bottom
                int playStackIndex = 
                        solitairePlayStack.size() - 1 - playStackPosition;
                boolean wasFaceDown = false;
                // A focused position past the stack's top gives a negative index, which is clamped
                // to 0, the top card. A face-down card at the index gets the turn-over sound if
                // the model accepts the action.
                if (playStackIndex >= 0)
                    wasFaceDown = !((Card)solitairePlayStack.get(playStackIndex)).isFaceUp();
                else
                    playStackIndex = 0;
                // can pick up as card @ position of playstack 0->(size-1-position)
                if (gameActionPlayStack(playStackNum, playStackIndex)
                        && wasFaceDown) {                        
                    play (TURN_OVER_SOUND);
                }
            }
        }
        // Parses as (hand != null) != hadACard, so a sound plays only when cards were picked up or
        // put down.
        if(gameHandStack() != null != hadACard) {
            if(hadACard)
                play("deselect.snd");
            else
                play("select.snd");
        }
        layoutCards();
        afterLayout();
    }
    /**
     * Picks the first-row action by x. Only a successful deck action plays a sound; the deck-stack
     * and goal results are not acted on.
     */
    protected void firstRowSelectAction(BView view) {
        if (view.getX() == DECK_X) {
            if(game.actionDeck())
                play(DECK_SOUND);
        } else if (view.getX() == DECK_STACK_X) {
            if(game.actionDeckStack()) {
            }
        }else {
            int goalStackNum = viewXToGoalStackNum(view.getX());
            if(gameActionGoalStack(goalStackNum)) {
            }
        }
    }


    /**
     * True when the model accepted the goal-stack action.
     */
    protected boolean gameActionGoalStack(int goalStackNum) {
        return game.actionGoalStack(goalStackNum);
    }


    private boolean focusNextView(BView view, int code) {
        // Up and down follow the focus manager. Left and right step between stacks, and channel
        // keys page within a stack. Any other key returns false and is handled elsewhere.
        if (code == KEY_UP 
                || code == KEY_DOWN 
                || code == KEY_LEFT 
                || code == KEY_RIGHT 
                || code == KEY_CHANNELDOWN 
                || code == KEY_CHANNELUP) {
            // handle wraparound and tricks...
            BView newView = null;
            if( code == KEY_UP || code == KEY_DOWN ) {
                newView = getFocusMgr().followArrow(view, code);
            } else if( code == KEY_LEFT || code == KEY_RIGHT )  {
                newView = getViewtoSide(view, code == KEY_LEFT);
            } else {                 
                newView = getPagedView(view, code == KEY_CHANNELUP);
            }
            if( newView== null) { 
                if( code == KEY_LEFT ) {
                    // LEFT with nowhere to go pops the current screen, so LEFT at the leftmost
                    // stack leaves that screen.
                    pop();
                    return true;
                }
                return false;
            }
            play(MOVE_SOUND);
            // Focus changes through the application, and then the cursor is moved to the new view.
            setFocus(newView);
            updateCursor();
            return true;
        }
        return false;
    }


    private BView getPagedView(BView view, boolean pageUp) {
        // On the first row, channel up does nothing and channel down goes to the view below.
        if (view.getY() == FIRST_ROW_Y) {
            if(pageUp)
                return null;
            return getFocusMgr().followArrow(view, KEY_DOWN);            
        }
        // pick the first card in the most likely stack of interest.
        int stackGuess = viewXToPlayStackNum(view.getX());
        // Stack index from the view's x. An index outside the play stacks returns null, which
        // leaves focus unchanged.
        if (stackGuess >= 0 && stackGuess < gamePlayStack().length) {
            CardStack playStack = gamePlayStack()[stackGuess];                
            if (playStack.size() == 0)
                if(pageUp) 
                    return getFocusMgr().followArrow(view, KEY_UP);
                else
                    return null;
            // Channel down goes to the stack's top card. Channel up goes to the lowest face-up
            // card, or out of the stack upward when focus is already on that card.
            if (!pageUp ) {
                return (BView) cardViews.get(playStack.topCard());
            } else {
                // find the next view that is face up going up the stack.
                for(int i=0; i < playStack.size();i++) {
                    Card card = (Card) playStack.get(i);
                    if (card.isFaceUp()) {
                        BView cardview = (BView) cardViews.get(card);
                        if( cardview == view)
                            return getFocusMgr().followArrow(view, KEY_UP);                            
                        return cardview;
                    }
                }
                return (BView) cardViews.get(playStack.topCard());
            }
            
        }
        return null;        
    }


    private BView getViewtoSide(BView view, boolean left) {
        boolean right = !left;
        int viewX = view.getX();
        // The first row uses plain arrow following. Below it, focus steps one stack left or right,
        // and null comes back at either edge.
        if (view.getY() == FIRST_ROW_Y) {
            return getFocusMgr().followArrow(view, left?KEY_LEFT:KEY_RIGHT);
        } else {
            CardStack[] gameStack = gamePlayStack();
            int stackGuess = viewXToPlayStackNum(viewX);
            BView[] placeholders = playPlaceHolder; 
            if (left) {
                if (stackGuess == 0)
                    return null;
                stackGuess--;
            }
            if (right) {
                if (stackGuess == gameStack.length - 1)
                    return null;
                stackGuess++;
            }  

            CardStack playStack = gameStack[stackGuess];                
            if (playStack.size() == 0) {
                // An empty neighbour stack gives its placeholder, which layoutPlayStacks has made
                // focusable.
                return placeholders[stackGuess];
            }
            /*
             * if hand stack, then focus on the top card in the stack 
             * otherwise focus on the first card seen going down the stack, 
             *     if no cards, then just go to top.
             */                 
            return getViewOfPlayStackToFocus(gameStack, playStack);
        }        
    }


    protected BView getViewOfPlayStackToFocus(CardStack[] gameStack, 
            CardStack playStack) {
        // While cards are held, the top card is chosen, since only tops take focus then.
        // Otherwise, for the game's play stacks, the lowest face-up card is chosen, falling back
        // to the top card.
        if (gameHandStack() != null && gameHandStack().size() > 0)
            return (BView) cardViews.get(playStack.topCard());
        else {
            // Identity check: the face-up search runs only when the array passed in is the game's
            // own play stacks.
            if(gameStack == gamePlayStack()) {
                for(int i=0; i < playStack.size();i++) {
                    Card card = (Card) playStack.get(i);
                    if (card.isFaceUp()) {
                        return (BView) cardViews.get(card);
                    }
                }
            }
            return (BView) cardViews.get(playStack.topCard());
        }
    }

    /**
     * One focus manager, created with the application, is used for every arrow-following move in
     * this class.
     */
    private BFocusMgr focusmgr = new BFocusMgr();   
    private BFocusMgr getFocusMgr() {
        return focusmgr;
    }
}
