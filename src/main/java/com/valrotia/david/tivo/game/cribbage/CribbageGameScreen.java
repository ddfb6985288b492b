/*
 * Draws and drives one cribbage match on screen. The constructor builds every layer: table, peg
 * board, notice strip, title with remote hints, and help overlay. Each board update rebuilds the
 * four card rows from the factory's stacks and reuses the CardView arrays between calls. Key
 * presses turn the game state and the focused card index into a player action. Player updates move
 * leapfrogging pegs along a four-column track. _focusIndex is shared by key handling, the layout
 * and the focus frame.
 */
package com.valrotia.david.tivo.game.cribbage;

import com.valrotia.david.game.BoardState;
import com.valrotia.david.game.Card;
import com.valrotia.david.game.CardStack;
import com.valrotia.david.game.PlayerState;
import com.valrotia.david.game.cribbage.CribbageGame;
import com.valrotia.david.tivo.RemotePicker;
import com.valrotia.david.tivo.TiVoRemoteInfo;
import com.valrotia.david.tivo.V49BApplication;
import com.valrotia.david.tivo.game.CardView;
import com.valrotia.david.tivo.game.Game;
import com.valrotia.david.tivo.game.GameScreen;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

public class CribbageGameScreen  extends GameScreen
{
	private BView	_helpView;
	private	BView 	_gameArea;
	/**
	 * These views are created lazily in layoutCards and kept for reuse. The array sizes (crib 4,
	 * play 9, hands 6) cap how many cards each row can show.
	 */
	private	CardView[] _cribView,_playView,_myHandView,_hisHandView;
	private BView	_notice;
	private BView _pegArea;
	/**
	 * Each player has two pegs that leapfrog. _pegIndex picks which of the two moves on the next
	 * score change.
	 */
	private BView[][] _peg = new BView[2][2];
	private int [] _pegIndex = new int[2];
	/**
	 * The value is -1 until the first focus; focusOn clamps it into the current hand.
	 */
	private	int	_focusIndex = -1;
	private BView _focusView;
	
	public CribbageGameScreen(Game parent)
	{
		super(parent);
		
		_cribView=new CardView[4];
		_playView=new CardView[9];
		_myHandView=new CardView[6];
		_hisHandView=new CardView[6];
		
		//
		// Game Area
		//
		Rectangle gameRegion = getGameRegion();
		_gameArea = new BView(getNormal(), gameRegion.x, gameRegion.y, gameRegion.width, gameRegion.height);
		
		int cardWidth = _gameArea.getWidth()/(11);
		// This is the width left after nine overlapping play cards. Each card advances cardWidth -
		// cardWidth/3.5, and the last adds one more overlap. For example, a width of 660 gives
		// cardWidth 60 and 402.9 pixels for the cards, leaving a 257-pixel peg board.
		int pegWidth = (int)(_gameArea.getWidth() - ((cardWidth - cardWidth/3.5)*9 + cardWidth/3.5));
		
		//
		// Focus Card Indicator
		//
		_focusView = new BView(_gameArea, 0, 0, cardWidth+4, cardWidth*35/25+4, false);
		_focusView.setResource(Color.yellow);
		
		//
		// Peg Board
		//
		_pegArea = new BView(_gameArea, _gameArea.getWidth()-pegWidth, 0, pegWidth, _gameArea.getHeight());
		_pegArea.setResource(getResource("com/valrotia/david/tivo/game/cribbage/board.gif"), 8210);
		int peghw = 7;
		int peghh = 7;
		Dimension pegSize = new Dimension(peghw,peghh);
		// Holes are drawn in groups of five: i = 1, 6, …, 116, with p1 and p2 the group's ends and
		// p3 the next group's first hole. Column changes fall between 30/31, 60/61 and 90/91, so
		// the connector is drawn only for i = 26, 56 and 86. In each case it is a brown bar from
		// the second lane of one column to the first lane of the next.
		for (int i = 1; i <= 117; i+=5) {
			Point p1 = getPegLocation(pegSize, i);
			Point p2 = getPegLocation(pegSize, i+4);
			Point p3 = getPegLocation(pegSize, i+5);
			if (p2.x != p3.x) {
				new BView(_pegArea, p2.x+15+2, p2.y, (p3.x+2)-(p2.x+15+2), p2.y+peghh-p2.y).setResource(new Color(149,69,53));
			}
			// In the upward columns (scores 1–30 and 61–90), a higher score has a smaller y.
			// Swapping makes p1 the top hole so the bar height stays positive.
			if (p1.y > p2.y) {
				Point t = p1;
				p1 = p2;
				p2 = t;
			}
			// Each group becomes one 3-pixel bar (peghw-4) in the first lane and a matching one 15
			// pixels over in the second lane.
			new BView(_pegArea, p1.x+2, p1.y, peghw-4, p2.y-p1.y+peghh).setResource(Color.DARK_GRAY);
			new BView(_pegArea, p1.x+15+2, p1.y, peghw-4, p2.y-p1.y+peghh).setResource(Color.DARK_GRAY);
		}
		// The start (score 0) and finish (121) holes are single 3×3 squares in both lanes.
		Point s = getPegLocation(pegSize, 0);
		Point e = getPegLocation(pegSize, 121);
		new BView(_pegArea, s.x+2, s.y+2, peghw-4, peghh-4).setResource(Color.DARK_GRAY);
		new BView(_pegArea, s.x+15+2, s.y+2, peghw-4, peghh-4).setResource(Color.DARK_GRAY);
		new BView(_pegArea, e.x+2, e.y+2, peghw-4, peghh-4).setResource(Color.DARK_GRAY);
		new BView(_pegArea, e.x+15+2, e.y+2, peghw-4, peghh-4).setResource(Color.DARK_GRAY);
		// Pegs start at y equal to the board height, so they begin below the board. The second
		// player's pegs sit 15 pixels right, matching the offset added in updateGamePlayers.
		_peg[0][0] = new BView(_pegArea, 0, _pegArea.getHeight(), peghw, peghh);
		_peg[0][1] = new BView(_pegArea, 0, _pegArea.getHeight(), peghw, peghh);
		_peg[1][0] = new BView(_pegArea, 15, _pegArea.getHeight(), peghw, peghh);
		_peg[1][1] = new BView(_pegArea, 15, _pegArea.getHeight(), peghw, peghh);
		
		//
		// Notice Area
		//
		_notice = new BView(getAbove(), gameRegion.x, gameRegion.y-35, gameRegion.width, 70, false);
		new BView(_notice, 0, 0, _notice.getWidth(), _notice.getHeight());
		_notice.setResource(new Color(0,0,50));
		_notice.setTransparency(0.1f);
		
		//
		// Title Area
		//
		Rectangle titleRegion = getGameTitleRegion();
		BView titleArea = new BView(getNormal(), titleRegion.x, titleRegion.y, titleRegion.width, titleRegion.height);
		String ttl = "Cribbage";
		Resource t = titleArea.createText("default-30.font", Color.cyan, ttl);
		titleArea.setResource(t, 18);
		
		BView controlsArea = new BView(getNormal(), titleRegion.x, titleRegion.y+titleRegion.height/2, titleRegion.width, titleRegion.height/2);
		// The parent must be a V49BApplication to supply the TiVo ID used to choose the remote
		// hints.
		TiVoRemoteInfo remoteInfo = RemotePicker.getRemoteForTiVo(((V49BApplication)parent).tivoID);
		RemotePicker.addHint(remoteInfo, controlsArea, new int[]{ 28 }, "Quit Match\n", Color.yellow, true);
		RemotePicker.addHint(remoteInfo, controlsArea, new int[]{ 25 }, "Help/Rules\n", Color.yellow, true);
		RemotePicker.addHint(remoteInfo, controlsArea, new int[]{ 41, 46 }, "Deal/Play\n/Discard\n", Color.yellow, true);
		
		
		//
		// Help View
		//
		_helpView = new BView(getAbove(), gameRegion.x, gameRegion.y, gameRegion.width, gameRegion.height, false);
		_helpView.setResource(Color.DARK_GRAY);
		_helpView.setTransparency(0.1f);
		BView helpTextView = new BView(_helpView, 0, 0, _helpView.getWidth(), _helpView.getHeight());
		// The font size scales with screen height. For example, a multiplier of 1.5 gives 22.5,
		// which truncates to default-22-italic.font.
		int fs = (int)(15 * ((Game)getBApp()).getHeightMultiplier());
		t =  helpTextView.createText("default-"+fs+"-italic.font", Color.white, 
				"Cribbage Rules Help\n\n" +
				"Discard 2 cards to the dealer's extra hand (the crib) then the dealer starts with the turn-up\n\n" +
				"Play to no more than 31 (face cards are 10, Ace is 1), pegging points when your played card makes an of-a-kind, run, 15, or 31.\n" +
				"Repeat until all cards are played, then peg points for flushes, of-a-kinds, runs, and 15s in any combination using your hand and the turn-up card.\n\n" +
				"Extra points when the other player has to say 'Go', you turn-up a Jack as dealer, or your hand contains the Jack that goes with the turn-up.\n\n" +
				"Change dealers and repeat.  First to peg 121 points wins!");
		helpTextView.setResource(t, 274);
	}
	
	public boolean handleEnter(Object arg, boolean isReturn)
	{
		return super.handleEnter(arg, isReturn);
	}
	
	public boolean handleExit()
	{
		// Any resource left on the below layer is removed and cleared before the base exit
		// handling runs.
		if (getBelow().getResource() != null) {
			getBelow().getResource().remove();
			getBelow().clearResource();
		}
		return super.handleExit();
	}
	
	protected void updateGameBoard(BoardState state)
	{
		Cribbage.CribbageFactory factory = (Cribbage.CribbageFactory)getBApp().getFactory();
		Cribbage game = (Cribbage)getBApp();
		
		CribbageGame.CribbageGameData gameData  = (CribbageGame.CribbageGameData)factory.getGame().getGameData(game.getGameID());
		
		PlayerState me = null;
		// Spectators see the board from player 0's seat.
		if (game.isSpectating()) {
			me = gameData.players.get(0);
		} else {
			me = game.getPlayer();
		}
		// The opponent is found as 1-playerIndex, which assumes exactly two seats.
		int playerIndex = gameData.players.indexOf(me);
		
		CardStack crib = factory.getCribCards(game.getGameID());
		CardStack street = factory.getPlayCards(game.getGameID());
		CardStack myCards = factory.getPlayerCards(game.getGameID(), me);
		CardStack hisCards = null;
		// With only one player seated, hisCards stays null, and layoutCards then hides every
		// opponent view.
		if (gameData.players.size() > 1)
			hisCards = factory.getPlayerCards(game.getGameID(), gameData.players.get(1-playerIndex));
		
		boolean isDealer = gameData.dealer == playerIndex;
		
		int cardWidth = _gameArea.getWidth()/(11);
		int cardHeight = CardView.getHeight(cardWidth);
		
		// Rows are placed in units of cardHeight+2: opponent hand at 0, play at 1.5 or 2.5, crib
		// at 3 or 1, own hand at 4. The dealer's crib therefore sits next to their own hand. The
		// crib is shown face up only in ROUND_BEGIN.
		layoutCards(crib, cardWidth, cardWidth, (isDealer) ? 3*(cardHeight+2) : cardHeight+2, _cribView, gameData.gameState == CribbageGame.GAMESTATE.ROUND_BEGIN, false, null, null, gameData.countOffset);
		// Passing both hands lets played cards slide out of the hand view they came from, and lets
		// the running count fade older cards.
		layoutCards(street, 0, cardWidth, (int)(((isDealer)?1.5:2.5) * (cardHeight+2)), _playView, true, false, hisCards, myCards, gameData.countOffset);
		// The opponent's cards are always drawn face down. Any card the stack marks face down is
		// hidden entirely.
		layoutCards(hisCards, 0, cardWidth, 0, _hisHandView, false, true, null, null, gameData.countOffset);
		layoutCards(myCards, 0, cardWidth, 4*(cardHeight+2), _myHandView, !game.isSpectating(), true, null, null, gameData.countOffset);
		
		// Spectators get no notices and no focus frame.
		if (game.isSpectating()) return;
		
		
		String notice = "";
		if (me.hasTurn) {
			switch (gameData.gameState) {
			case GO_NEXT:
				notice += "You can't play, Press a button to say 'Go'\n";
				getBApp().play("slowdown1.snd");
				break;
			}
		}
		if (isDealer) {
			switch (gameData.gameState) {
			case ROUND_BEGIN:
				notice += "Press a button to deal the next hands.\n";
				break;
			case DISCARDS:
				notice += "After discards, you will turn up the first card.\n";
				break;
			}
		} else {
			switch (gameData.gameState) {
			case ROUND_BEGIN:
				notice += "The dealer will begin the next round.\n";
				break;
			case DISCARDS:
				notice += "After discards, your turn will begin.\n";
				break;
			}
		}
		
		// Trimming means a notice of only whitespace hides the strip and releases the text
		// resource.
		if (notice.trim().length() > 0) {
			Resource t = _notice.createText("default-25.font", Color.yellow, notice);
			_notice.getChild(0).setResource(t, 290);
			_notice.setVisible(true);
		} else {
			if (_notice.getChild(0).getResource() != null) {
				_notice.getChild(0).getResource().remove();
				_notice.getChild(0).clearResource();
			}
			_notice.setVisible(false);
		}
		
		// Reapplying the focus keeps the frame on a valid card after the hand changes.
		focusOn(_focusIndex);
	}
	
	private void layoutCards(CardStack stack, int x, int cardWidth, int y, CardView[] view, boolean isFaceUp, boolean hideHidden, CardStack lineTarget, CardStack lineFrom, int countOffset)
	{
		if (stack != null)
		{
			int runningCount = 0;
			// If a stack has more cards than view slots, the extra cards are not drawn.
			for (int c = 0; c < stack.size() && c < view.length; ++c)
			{
				Card card = (Card)stack.get(c);
				// The card is copied so its face can be forced up or down without touching the
				// stack's card. hidden is read from the stack's own face-up flag before that
				// override.
				CribbageGame.CribbageCard nc = new CribbageGame.CribbageCard(card.getSuit(), card.getValue(), card.isFaceUp());
				boolean hidden = hideHidden && !nc.isFaceUp();
				nc.setFaceUp(isFaceUp);
				int dy = 0;
				Point dp = null;
				// A played card found in the opponent's hand is raised a third of a card height
				// and starts from that hand view's position. One from the local hand is lowered
				// instead. The hand position is used directly as the view index.
				if (lineTarget != null && lineTarget.contains(nc)) {
					dy = -CardView.getHeight(cardWidth)/3;
					int ndx = lineTarget.indexOf(nc);
					CardView v = _hisHandView[ndx];
					if (v != null) {
						dp = v.getLocation();
					}
				} else if (lineFrom != null && lineFrom.contains(nc)) {
					dy = CardView.getHeight(cardWidth)/3;
					int ndx = lineFrom.indexOf(nc);
					CardView v = _myHandView[ndx];
					if (v != null) {
						dp = v.getLocation();
					}
				}
				
				
				// Normal cards step cardWidth+5, but cards that came from a hand overlap. For
				// example, cardWidth 60 steps 65 normally and 60-17 = 43 when overlapping.
				int nx = x + c*(cardWidth + ((dp == null) ? 5 : -(int)(cardWidth/3.5)));
				int ny = y + dy;
				if (dp == null) {
					dp = new Point(nx, ny);
				}
				
				// A view that is new, or whose visibility flips, jumps to its start point and then
				// animates to its slot with the *300 animation. Other views just snap into place.
				boolean isMove = false;
				if (view[c] == null) {
					isMove = true;
					view[c] = new CardView(_gameArea, dp.x, dp.y, cardWidth, true, null);
				} else {
					if (view[c].getVisible() != !hidden) {
						isMove = true;
					}
				}
				
				if (isMove) {
					view[c].setLocation(dp.x, dp.y);
					view[c].setLocation(nx, ny, getResource("*300"));
				} else {
					view[c].setLocation(nx, ny);
				}
				view[c].setState(nc);
				view[c].setVisible(!hidden);
				// This applies only to the play row. Cards whose cumulative count is within
				// countOffset belong to finished counts and fade to half transparency. For
				// example, with countOffset 31 and cards 10, 10, 5, 6, 7, the first four (sum 31)
				// fade and the 7 (sum 38) stays opaque.
				if (lineTarget != null && lineFrom != null) {
					runningCount += nc.getCribbageCountValue();
					Resource r = getResource("*1000,-0.5");
					if (runningCount <= countOffset) {
						view[c].setTransparency(0.5f, r);
					} else {
						view[c].setTransparency(0.0f, r);						
					}
				}
			}
		}
		// Slots past the stack's size, or every slot when the stack is null, are hidden but kept
		// for reuse.
		for (int c = (stack == null) ? 0 : stack.size(); c < view.length; ++c)
		{
			if (view[c] != null) {
				view[c].setVisible(false);
			}
		}
	}
	
	public boolean handleKeyPress(int code, long rawcode)
	{
		Cribbage.CribbageFactory factory = (Cribbage.CribbageFactory)getBApp().getFactory();
		Cribbage game = (Cribbage)getBApp();

		// Spectators only get LEFT to leave and INFO to toggle help.
		if (game.isSpectating()) {
		
			switch (code)
			{
			case KEY_LEFT:
				leaveGame();
				return true;
			case KEY_INFO:
				_helpView.setVisible(!_helpView.getVisible());
				return true;
			default:
				return super.handleKeyPress(code, rawcode);
			}
		}
		
		CribbageGame.CribbageGameData gameData  = (CribbageGame.CribbageGameData)factory.getGame().getGameData(game.getGameID());
		PlayerState me = gameData.players.get(gameData.players.indexOf(game.getPlayer()));
		// The action follows the game state: DISCARD, DEAL or GO in those states, and PLAY
		// otherwise.
		CribbageGame.ACTION action = CribbageGame.ACTION.PLAY;
		switch (gameData.gameState) {
		case DISCARDS: action = CribbageGame.ACTION.DISCARD; break;
		case ROUND_BEGIN: action = CribbageGame.ACTION.DEAL; break;
		case GO_NEXT: action = CribbageGame.ACTION.GO; break;
		}
		switch (code)
		{
		case KEY_LEFT:
			getBApp().play("updown.snd");
			return focusOn(_focusIndex-1);
		case KEY_RIGHT:
			getBApp().play("updown.snd");
			return focusOn(_focusIndex+1);
		case KEY_SELECT:
		case KEY_PLAY:
			getBApp().play("updown.snd");
			return actOn(factory, game, me, action, _focusIndex);
		case KEY_INFO:
			_helpView.setVisible(!_helpView.getVisible());
			return true;
		// number keys pick a card directly
		case KEY_NUM1:
			return actOn(factory, game, me, action, 0);
		case KEY_NUM2:
			return actOn(factory, game, me, action, 1);
		case KEY_NUM3:
			return actOn(factory, game, me, action, 2);
		case KEY_NUM4:
			return actOn(factory, game, me, action, 3);
		case KEY_NUM5:
			return actOn(factory, game, me, action, 4);
		case KEY_NUM6:
			return actOn(factory, game, me, action, 5);
		case KEY_NUM0:
			// The 0 key always says Go, whatever the state.
			return actOn(factory, game, me, CribbageGame.ACTION.GO, 0);
		default:
			return super.handleKeyPress(code, rawcode);
		}
	}
	
	private boolean actOn(Cribbage.CribbageFactory factory, Cribbage game, PlayerState me, CribbageGame.ACTION action, int index)
	{
		// The index is clamped first, and the clamped _focusIndex is what gets sent. For example,
		// pressing 6 with four cards acts on position 3.
		focusOn(index);
		boolean result = factory.playerAction(game.getGameID(), me, action.ordinal(), new Integer(_focusIndex));
		focusOn(_focusIndex); // hand may have changed after the action
		return result;
	}
	
	private boolean focusOn(int focus)
	{
		Cribbage game = (Cribbage)getBApp();
		CardStack stack = ((Cribbage.CribbageFactory)game.getFactory()).getPlayerCards(game.getGameID(), game.getPlayer());
		// Focus is clamped to 0..size-1. With an empty hand the result can be -1 or 0, and
		// updateFocus then finds no view and leaves the frame alone.
		if (focus >= stack.size()) {
			focus = stack.size()-1;
		} else if (focus < 0) {
			focus = 0;
		}
		// A previously negative index counts as a change even if the new value is equal.
		boolean changed = (_focusIndex != focus) || _focusIndex < 0;
		_focusIndex = focus;
		updateFocus();
		return changed;
	}
	
	private void updateFocus()
	{
		// The frame moves only when a view exists at the focused position. Otherwise it stays
		// where it was.
		if (_focusIndex >= 0 && _focusIndex < _myHandView.length && _myHandView[_focusIndex] != null) {
			Resource animation = getResource("*150,0.25"); 
			_focusView.setVisible(true, animation);
			_focusView.setLocation(_myHandView[_focusIndex].getX()-2, _myHandView[_focusIndex].getY()-2, animation);
		}
	}
	
	protected void updateGamePlayers(ArrayList<PlayerState> players)
	{
		super.updateGamePlayers(players);
		
		for (int player = 0; player < players.size(); ++player) {
			PlayerState p = players.get(player);
			
			// The peg that moves is the rear one. It goes to the new score only if neither peg
			// already sits there, and then the other peg becomes the next mover. This leapfrogging
			// keeps the previous score marked.
			if (_peg != null && _peg[player] != null && _pegIndex != null && _peg[player][_pegIndex[player]] != null) {
				BView peg = _peg[player][_pegIndex[player]];
				peg.setResource(p.color);
				long score = p.score;
				// The second player's lane is offset 15 pixels, matching the constructor's layout.
				int add = player * 15;
				Point pt = getPegLocation(peg.getSize(), score);
				pt.x += add;
				
				if (peg.getY() != pt.y || peg.getX() != pt.x) {
					BView alt = _peg[player][1-_pegIndex[player]];
					if (alt.getY() != pt.y || alt.getX() != pt.x) {
						playScoreSound(p);
						peg.setLocation(pt.x, pt.y, getResource("*1000"));
						_pegIndex[player] = 1-_pegIndex[player];
					}
				}
			}
		}
	}
	
	private void playScoreSound(PlayerState state)
	{
		Cribbage game = (Cribbage)getBApp();
		
		// Once the game is won, the local player hears the win sound when their score is at least
		// 121, and a losing sound otherwise.
		if (game.isGameWon()) {
			if (((Game)getBApp()).getPlayer().score >= 121) {
				getBApp().play("tivo.snd");
			} else {
				getBApp().play("bonk.snd");
			}
		} else if (state.equals(((Game)getBApp()).getPlayer())) {
			getBApp().play("thumbsup.snd");
		} else {
			getBApp().play("thumbsdown.snd");
		}
		
	}
	
	/**
	 * Each quarter-width column holds 31 positions: 0–30, 31–60, 61–90 and 91–121. The columns run
	 * up, down, up and down, and higher scores clamp to 121. For example, with height 310 and
	 * 7-pixel pegs, gap = (310-217)/30 = 3, so each step is 10 pixels. Score 0 lands at y 300 and
	 * 30 at 0; 31 at 10 and 60 at 300; 61 at 290 and 90 at 0; 91 at 0 and 121 at 300.
	 */
	private Point getPegLocation(Dimension pegSize, long score)
	{
		if (score > 121)
			score = 121;
		int qw = _pegArea.getWidth()/4;
		int ph = _pegArea.getHeight();
		int gap = (int)((ph - pegSize.getHeight()*31)/(31-1));
		int x = 0;
		int y = 0;
		if (score <= 30) {
			y = (int)(ph - ((score+1)*(pegSize.getHeight()+gap)));
			x = 0*qw + qw/4;
		} else if (score <= 60) {
			y = (int)((score-30)*(pegSize.getHeight()+gap));
			x = 1*qw + qw/4;
		} else if (score <= 90) {
			y = (int)(ph - ((score-60+1)*(pegSize.getHeight()+gap)));
			x = 2*qw + qw/4;
		} else {
			y = (int)((score-90-1)*(pegSize.getHeight()+gap));
			x = 3*qw + qw/4;
		}
		return new Point(x,y);
	}
}
