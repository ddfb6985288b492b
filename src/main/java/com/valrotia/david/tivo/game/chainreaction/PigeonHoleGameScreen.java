/*
 * Draws a Pigeon Hole board, turns remote keys into moves and replays the chain of boards
 * ChainReactionGame reports after each update. updateGameBoard queues those boards. startAnimation
 * draws plain boards as text at once. At a board with a -100 cell it launches explosion and flight
 * views tied to one exit animation, then pauses. When that animation ends, PigeonHole delivers an
 * event and processAnim resumes the queue. _reactions is both the queue and its lock, and
 * animation views are pooled and reused for each explosive board.
 */
package com.valrotia.david.tivo.game.chainreaction;

import com.valrotia.david.game.BoardState;
import com.valrotia.david.game.MultiplayerGame;
import com.valrotia.david.game.PlayerState;
import com.valrotia.david.game.chainreaction.ChainReactionGame;
import com.valrotia.david.tivo.RemotePicker;
import com.valrotia.david.tivo.TiVoRemoteInfo;
import com.valrotia.david.tivo.V49BApplication;
import com.valrotia.david.tivo.game.Game;
import com.valrotia.david.tivo.game.GameScreen;
import com.valrotia.david.tivo.game.chainreaction.PigeonHole.PigeonHoleFactory;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class PigeonHoleGameScreen extends GameScreen {
	private BView				_helpView;
	private BView				_gameArea;
	private int					_focusX	= 0;
	private int					_focusY	= 0;
	private BView				_focusView;
	private BView[][]			_spaceView;
	/**
	 * Set while startAnimation is working through the queue, so animateReactions only appends new
	 * boards instead of starting another pass.
	 */
	private boolean				_animatingReaction;
	private List<BoardState>	_reactions	= new ArrayList<BoardState>();
	private List<BView>			_animViews	= new ArrayList<BView>();
	private int					_animViewIndex	= 0;

	public PigeonHoleGameScreen(Game app) {
		super(app);
		Rectangle b = getGameRegion();
		_gameArea = new BView(getNormal(), b.x, b.y, b.width, b.height);

		// Holes sit on a fixed 50-pixel grid, so hole (3,2) is drawn at (150,100) in the game
		// area.
		int spaceWidth = 50;
		int spaceHeight = 50;

		// The highlight is 4 pixels larger than a hole and is placed 2 pixels up and left of it,
		// leaving a 2-pixel yellow border.
		_focusView = new BView(_gameArea, 0, 0, spaceWidth + 4, spaceHeight + 4, false);
		_focusView.setResource(Color.yellow);
		PigeonHoleFactory factory = (PigeonHoleFactory)app.getFactory();
		// Indexed [x][y], so length is the board width and [0].length its height; the loops and
		// bounds checks below rely on this.
		_spaceView = new BView[factory.getBoardWidth()][factory.getBoardHeight()];
		for (int x = 0; x < _spaceView.length; x++) {
			for (int y = 0; y < _spaceView[0].length; y++) {
				_spaceView[x][y] = new BView(_gameArea, x * spaceWidth, y * spaceHeight, spaceWidth, spaceHeight);
			}
		}
		Rectangle t = getGameTitleRegion();
		BView title = new BView(getNormal(), t.x, t.y, t.width, t.height);
		title.setResource(title.createText("default-30.font", Color.white, "Pigeon Hole"), 18);
		BView hints = new BView(getNormal(), t.x, t.y + t.height/2, t.width, t.height/2);
		TiVoRemoteInfo remote = RemotePicker.getRemoteForTiVo(((V49BApplication)app).tivoID);
		RemotePicker.addHint(remote, hints, new int[]{28}, "Quit Match\n", Color.yellow, true);
		RemotePicker.addHint(remote, hints, new int[]{25}, "Help/Rules\n", Color.yellow, true);
		RemotePicker.addHint(remote, hints, new int[]{6}, "Place Pigeon\n", Color.yellow, true);
		_helpView = new BView(getAbove(), b.x, b.y, b.width, b.height, false);
		_helpView.setResource(Color.DARK_GRAY);
		_helpView.setTransparency(0.10f);
		BView help = new BView(_helpView, 0, 0, _helpView.getWidth(), _helpView.getHeight());
		// For example, a multiplier of 1.5 gives (int)22.5 = 22, which selects
		// "default-22-italic.font".
		int helpFontSize = (int)(15.0 * ((Game)getBApp()).getHeightMultiplier());
		help.setResource(help.createText("default-" + helpFontSize + "-italic.font", Color.white,
				"Pigeon Hole Help\n\nPlace a pigeon in any pigeon hole.\n\nIf the hole gets overcrowded with pigeons, they will all join your flock and fly to neighboring holes.\n\nCorner holes can only hold 1 pigeon, sides can hold 2, and others can hold 3 before overcrowding.\n\nYou win when all of the pigeons are in your flock.\n"), 274);
	}
	
	@Override
	public boolean handleEnter(Object arg, boolean isReturn) {
		boolean b = super.handleEnter(arg, isReturn);
		getBelow().setResource(getResource(Color.blue.darker().darker()));
		return b;
	}
	
	@Override
	public boolean handleExit() {
		// Frees the background set in handleEnter, so the layer below is empty when the next
		// screen appears.
		if (getBelow().getResource() != null) {
			getBelow().getResource().remove();
			getBelow().clearResource();
		}
		return super.handleExit();
	}

	@Override
	protected void updateGameBoard(BoardState board) {
		PigeonHoleFactory factory = (PigeonHoleFactory)getBApp().getFactory();
		PigeonHole game = (PigeonHole)getBApp();
		getGameData();
		ChainReactionGame logic = (ChainReactionGame)factory.getGame();
		List<BoardState> reactions = logic.getReaction(game.getGameID());
		// Only reaction lists with more than one board are animated. Flight colors come from the
		// player who now has the turn.
		if (reactions != null && reactions.size() > 1) {
			animateReactions(reactions, logic.getPlayerWithTurn(game.getGameID()));
		}
	}

	private void animateReactions(List<BoardState> reactions, PlayerState playerWithTurn) {
		if (_reactions != null) {
			// The flag is checked under the queue's lock, which startAnimation also takes, so a
			// batch arriving mid-pass is simply appended.
			synchronized (_reactions) {
				_reactions.addAll(reactions);
				if (!_animatingReaction) {
					startAnimation(playerWithTurn);
				}
			}
		}
	}
	
	/**
	 * Reached from PigeonHole.handleEvent when the exit animation ends. playerIndex turns back
	 * into the same player that scheduleAnimation was given.
	 */
	public void processAnim(int playerIndex) {
		startAnimation(getGameData().players.get(playerIndex));
	}

	private void startAnimation(PlayerState playerWithTurn) {
		synchronized (_reactions) {
			// Boards are taken from the front in order. Plain boards are drawn at once. The first
			// explosive board starts its animation and breaks the loop, leaving the rest of the
			// queue for processAnim.
			while (_reactions.size() > 0) {
				_animatingReaction = true;
				BoardState b = _reactions.remove(0);
				if (!isExplosive(b)) {
					updateBoard(b);
				}
				else {
					// Reclaims every pooled view from the previous explosion before handing them
					// out again.
					freeAnimViews();
					// Shared by every view of this explosion, so they all hide and move together,
					// and one completion event marks the end.
					Resource exitResource = getResource("*400,-0.50");
					for (int x = 0; x < b.width; x++) {
						for (int y = 0; y < b.height; y++) {
							if (b.get(x, y) == -100) {
								explode(playerWithTurn, b, x, y, exitResource);
							}
						}
					}
					int playerIndex = getGameData().players.indexOf(playerWithTurn);
					((PigeonHole)getBApp()).scheduleAnimation(exitResource, playerIndex);
					break;
				}
			}
			// Cleared only once the queue is empty. If boards remain after an explosion, the flag
			// stays set until processAnim drains them.
			if (_reactions.size() == 0)
				_animatingReaction = false;
		}
	}
	
	private void updateBoard(BoardState b) {
		ChainReactionGame logic = (ChainReactionGame)((PigeonHoleFactory)((PigeonHole)getBApp()).getFactory()).getGame();
		for (int x = 0; x < b.width; x++) {
			for (int y = 0; y < b.height; y++) {
				// Each hole shows its per-player values as slash-separated text; for example,
				// values {1,0,2} become "/1/0/2/".
				int[] values = logic.getPlayerValues(b.get(x, y));
				String text = "/";
				for (int i = 0; i < values.length; i++) {
					text += values[i] + "/";
				}
				_spaceView[x][y].setResource(createText("default-15.font", Color.white, text));
			}
		}
	}

	private void explode(PlayerState player, BoardState b, int x, int y, Resource exitResource) {
		BView spaceView = _spaceView[x][y];
		// One red view covers the hole, and one player-colored view per in-board neighbor flies
		// one cell over. A corner hole launches 2 flights, an edge hole 3 and an inner hole 4.
		BView expView = getAnimView();
		expView.setLocation(spaceView.getX(), spaceView.getY());
		expView.setResource(getExplosionResource());
		expView.setVisible(true);
		expView.setVisible(false, exitResource);
		if (x > 0) {
			BView fpView = getAnimView();
			fpView.setLocation(spaceView.getX(), spaceView.getY());
			fpView.setResource(getPigeonFlightResource(player));
			fpView.setVisible(true);
			fpView.setVisible(false, exitResource);
			fpView.setLocation(spaceView.getX() - spaceView.getWidth(), spaceView.getY(), exitResource);
		}
		if (x < b.width - 1) {
			BView fpView = getAnimView();
			fpView.setLocation(spaceView.getX(), spaceView.getY());
			fpView.setResource(getPigeonFlightResource(player));
			fpView.setVisible(true);
			fpView.setVisible(false, exitResource);
			fpView.setLocation(spaceView.getX() + spaceView.getWidth(), spaceView.getY(), exitResource);
		}
		if (y > 0) {
			BView fpView = getAnimView();
			fpView.setLocation(spaceView.getX(), spaceView.getY());
			fpView.setResource(getPigeonFlightResource(player));
			fpView.setVisible(true);
			fpView.setVisible(false, exitResource);
			fpView.setLocation(spaceView.getX(), spaceView.getY() - spaceView.getHeight(), exitResource);
		}
		if (y < b.height - 1) {
			BView fpView = getAnimView();
			fpView.setLocation(spaceView.getX(), spaceView.getY());
			fpView.setResource(getPigeonFlightResource(player));
			fpView.setVisible(true);
			fpView.setVisible(false, exitResource);
			fpView.setLocation(spaceView.getX(), spaceView.getY() + spaceView.getHeight(), exitResource);
		}
	}

	private Resource getExplosionResource() {
		return getResource(Color.red);
	}

	private Resource getPigeonFlightResource(PlayerState player) {
		return getResource(player.color == null ? Color.gray : player.color);
	}

	/**
	 * Hands out the next pooled view. When the pool is used up, it creates a hidden view the size
	 * of hole (0,0). The pool grows to the largest explosion seen and is never shrunk.
	 */
	private BView getAnimView() {
		synchronized(_animViews) {
			if (_animViewIndex >= _animViews.size()) {
				_animViews.add(new BView(_gameArea, 0, 0, _spaceView[0][0].getWidth(), _spaceView[0][0].getHeight(), false));
			}
			return _animViews.get(_animViewIndex++);
		}
	}
	
	private void freeAnimViews() {
		_animViewIndex = 0;
	}

	/**
	 * A board counts as explosive when any cell holds -100; the same value selects the cells
	 * passed to explode.
	 */
	private boolean isExplosive(BoardState b) {
		for (int x = 0; x < b.width; x++) {
			for (int y = 0; y < b.height; y++) {
				if (b.get(x, y) == -100) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean handleKeyPress(int code, long rawcode) {
		PigeonHoleFactory factory = (PigeonHoleFactory)getBApp().getFactory();
		PigeonHole game = (PigeonHole)getBApp();
		// Spectators can only leave or toggle help; the left key leaves here rather than moving
		// the focus.
		if (game.isSpectating()) {
			switch (code) {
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
		MultiplayerGame.GameData gameData = getGameData();
		// Fetches the matching PlayerState entry from the current game data and uses that entry
		// for the move.
		PlayerState player = gameData.players.get(gameData.players.indexOf(game.getPlayer()));
		ChainReactionGame.ACTION action = ChainReactionGame.ACTION.ADD;
		switch (code) {
		case KEY_UP:
			getBApp().play("updown.snd");
			return focusOn(_focusX, _focusY - 1);
		case KEY_DOWN:
			getBApp().play("updown.snd");
			return focusOn(_focusX, _focusY + 1);
		case KEY_LEFT:
			getBApp().play("updown.snd");
			return focusOn(_focusX -1, _focusY);
		case KEY_RIGHT:
			getBApp().play("updown.snd");
			return focusOn(_focusX + 1, _focusY);
		case KEY_SELECT:
		case KEY_PLAY:
			getBApp().play("updown.snd");
			return actOn(factory, game, player, action, _focusX, _focusY);
		case KEY_INFO:
			_helpView.setVisible(!_helpView.getVisible());
			return true;
		default:
			return super.handleKeyPress(code, rawcode);
		}
	}

	private boolean actOn(PigeonHoleFactory factory, PigeonHole game, PlayerState player, ChainReactionGame.ACTION action, int x, int y) {
		focusOn(x, y);
		boolean validMove = factory.playerAction(game.getGameID(), player, action.ordinal(), new Point(_focusX, _focusY));
		focusOn(_focusX, _focusY);
		return validMove;
	}

	private boolean focusOn(int x, int y) {
		PigeonHoleFactory factory = (PigeonHoleFactory)((PigeonHole)getBApp()).getFactory();
		// Returns false and leaves the focus unchanged when the target is off the board, so Up on
		// the top row does nothing.
		if (x < 0 || x >= _spaceView.length || y < 0 || y >= _spaceView[0].length) {
			return false;
		}
		// Arrow keys change only one axis, so testing x before y is enough. Asking for the already
		// focused hole returns false.
		if (_focusX != x) {
			_focusX = x;
			updateFocus();
			return true;
		}
		else if (_focusY != y) {
			_focusY = y;
			updateFocus();
			return true;
		}
		return false;
	}

	private void updateFocus() {
		// Out-of-board focus values are not drawn, so the highlight stays on the last
		// valid hole.
		if (_focusX >= 0 && _focusX < _spaceView.length &&
				_focusY >= 0 && _focusY < _spaceView[0].length) {
			Resource flash = getResource("*250,0.25");
			_focusView.setVisible(true, flash);
			_focusView.setLocation(_spaceView[_focusX][_focusY].getX()-2, _spaceView[_focusX][_focusY].getY()-2, flash);
		}
	}

	@Override
	protected void updateGamePlayers(ArrayList<PlayerState> players) {
		super.updateGamePlayers(players);
	}
}
