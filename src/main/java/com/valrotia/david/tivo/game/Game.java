/*
 * Runs one TiVo box's session of a multiplayer game. It names the box's player, registers that
 * player with the factory, pushes the lobby screen and sets up a live-TV picture-in-picture view
 * with remote hints. Two self-rescheduling loops drive the screens: the app posts itself delayed
 * key events whose code picks either the lobby loop or the game-poll loop, and whose raw code
 * carries that loop's generation, so handleEvent drops events from superseded loops. The nested
 * factory holds the rules for joining, leaving and passing turns, plus the connected-player list
 * that the lobby uses to find idle players.
 */
package com.valrotia.david.tivo.game;

import com.valrotia.david.game.Chat;
import com.valrotia.david.game.GameException;
import com.valrotia.david.game.MultiplayerGame;
import com.valrotia.david.game.PlayerState;
import com.valrotia.david.tivo.RemotePicker;
import com.valrotia.david.tivo.TiVoModelInfo;
import com.valrotia.david.tivo.V49BApplication;
import com.valrotia.david.tivo.V49BApplicationFactory;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.StreamResource;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Game extends V49BApplication
{
	protected PlayerState _player;
	protected int _gameID;
	private boolean _stopLobbyUpdate;
	private boolean _stopPoll; 
	/**
	 * Bumped on every start; a queued event whose raw code no longer equals it is ignored, which
	 * ends the older loop.
	 */
	private int _lobbyGeneration;
	private int _pollGeneration;
	/**
	 * Local time of the last screen refresh in processPoll; null forces a full refresh of players,
	 * chat and board.
	 */
	private Date _lastUpdated;
	
	public PlayerState getPlayer() { return _player; }
	public int getGameID() { return _gameID; }
	public void setGameID(int gameID) { _gameID = gameID; }
	
	@Override
	protected void showFirstPage()
	{
		// The name comes from the device's non-blank "host" entry, else the model's series name
		// plus the ID tail, else the raw TiVo ID. The last four ID characters are appended when
		// missing, e.g. host "Den" with an ID ending "1234" gives "Den 1234".
		String user = null;
		if(deviceInfo != null && deviceInfo.get("host") != null && String.valueOf(deviceInfo.get("host")).trim().length() > 0)
			user = String.valueOf(deviceInfo.get("host"));
		TiVoModelInfo model = TiVoModelInfo.getInfo(tivoID);
		// substring needs tivoID to have at least four characters.
		String id = tivoID.substring(tivoID.length() - 4);
		user = user == null ? (model == null ? tivoID : model.getSeriesName() + "-" + id) : user.indexOf(id) < 0 ? user + " " + id : user;
		_player = new PlayerState(tivoID, user);
		GameFactory factory = (GameFactory)getFactory();
		factory.connectPlayer(_player);
		mediaInit();
		push(newGameLobby(this), 1);
	}
	
	protected abstract GameLobby newGameLobby(Game game);
	
	@Override
	protected void destroyCleanup()
	{
		GameFactory factory = (GameFactory)getFactory();
		// A GAME_NOT_FOUND failure is not reported and any other is printed; in both cases the
		// player is still disconnected afterwards.
		try { factory.getGame().leaveGame(_gameID, _player); } catch(GameException e)
		{
			if(!e.equals(GameException.GAME_NOT_FOUND))
				e.printStackTrace();
		}
		factory.disconnectPlayer(_player);
		super.destroyCleanup();
	}
	
	protected void startLobbyUpdates()
	{
		// Refreshes at once, then starts a new generation so that any event still queued from an
		// earlier loop is dropped when it arrives; the first scheduled run follows after a delay
		// of 1000.
		updateLobbyNow();
		_stopLobbyUpdate = false;
		_lobbyGeneration++;
		scheduleLobbyUpdate(_lobbyGeneration, 1000);
	}

	protected void stopLobbyUpdates()
	{
		// Only stops rescheduling: an event already queued with the current generation still runs
		// one more update.
		_stopLobbyUpdate = true;
	}

	protected void updateLobbyNow()
	{
		// processLobbyUpdate ignores its argument, so the 0 carries no meaning.
		processLobbyUpdate(0);
	}

	/**
	 * Same pattern as the lobby loop; the event carries the loop's generation, and the current
	 * _gameID is always used when polling.
	 */
	protected void startGameUpdates()
	{
		updateGameNow();
		_stopPoll = false;
		_pollGeneration++;
		schedulePoll(_pollGeneration, 1000);
	}

	protected void stopGameUpdates()
	{
		_stopPoll = true;
	}

	protected void updateGameNow()
	{
		processPoll(_gameID);
	}
	
	private static final int POLL_KEY = 23;
	private static final int POLL_TIME_DEFAULT = 500;

	public abstract void joinGame(int gameID, boolean spectate);
	
	
	private static final int LOBBY_UPDATE_KEY = 1;
	private static final int LOBBY_UPDATE_TIME_DEFAULT = 2000;
	
	@Override
	public boolean handleEvent(HmeEvent event)
	{
		// Opcode 4 events are cast to key events. Only those with action 2, the action the
		// schedulers send, are checked for the two loop codes; everything else goes to the
		// superclass.
		switch(event.getOpCode())
		{
		case 4:
			HmeEvent.Key key = (HmeEvent.Key)event;
			if(key.getAction() != 2)
				break;
			switch(key.getCode())
			{
			case LOBBY_UPDATE_KEY:
				{
					int k = (int)key.getRawCode();
					if(k != _lobbyGeneration)
						return true;
					// processLobbyUpdate returns 0 in every path, so the loop re-runs after
					// LOBBY_UPDATE_TIME_DEFAULT.
					int time = processLobbyUpdate(k);
					if(_stopLobbyUpdate)
						return true;
					if(time <= 0)
						time = LOBBY_UPDATE_TIME_DEFAULT;
					scheduleLobbyUpdate(k, time);
					return true;
				}
			case POLL_KEY:
				{
					int k = (int)key.getRawCode();
					if(k != _pollGeneration)
						return true;
					int time = processPoll(k);
					if(_stopPoll)
					{
						// Clearing the timestamp makes the first poll after a restart redraw
						// players, chat and board in full.
						_lastUpdated = null;
						return true;
					}
					if(time <= 0)
						time = POLL_TIME_DEFAULT;
					schedulePoll(k, time);
					return true;
				}
			}
		}
		return super.handleEvent(event);
	}
	
	@Override
	public boolean handleKeyPress(int code, long rawcode)
	{
		// PAUSE pauses the live-TV stream, SLOW toggles the video on and off, and WINDOW switches
		// it between corner size and full size.
		switch(code)
		{
		case KEY_PAUSE:
			mediaPause();
			return true;
		case KEY_SLOW:
			mediaAction();
			return true;
		case KEY_WINDOW:
			mediaZoom();
			return true;
		}
		return super.handleKeyPress(code, rawcode);
	}

	private void mediaPause()
	{
		// Only a stream resource can be paused; mediaHide removes the resource, so while the video
		// is hidden this does nothing.
		if(_media != null && _media.getResource() != null && _media.getResource() instanceof StreamResource)
		{
			StreamResource stream = (StreamResource)_media.getResource();
			stream.pause();
		}
	}
	
	private void mediaAction()
	{
		if(_media == null)
			mediaCreatePIP();
		if(_media.getVisible())
			mediaHide();
		else
		{
			mediaPIP();
			mediaShow();
		}
	}
	
	private void mediaZoom()
	{
		// Zoom does nothing while the video is hidden; _mediaPIP records which size is current.
		if(_media.getVisible())
		{
			if(_mediaPIP)
				mediaFullScreen();
			else
				mediaPIP();
		}
	}

	private void mediaShow()
	{
		_media.setVisible(true);
		// A new live-TV stream is created on each show, because mediaHide removes the old one.
		_media.setResource(createStream(CHANNEL, "video/mpeg", true));
	}
	
	private void mediaFullScreen()
	{
		scalePIP(false);
		mediaHintPosition(false);
	}
	
	private void mediaPIP()
	{
		scalePIP(true);
		mediaHintPosition(true);
	}
	
	private void mediaHintPosition(boolean pip)
	{
		// The hints sit just left of the video. The zoom hint's bottom lines up with the scaled
		// video's bottom, and the action hint sits half its own height below the video's top.
		// Transparency is 0.2 beside the small picture and 0 at full size.
		float transparency = 0.2f;
		if(!pip)
			transparency = 0f;
		Resource anim = getResource("*100");
		_mediaZoomHint.setLocation(_media.getX() - _mediaZoomHint.getWidth(), (int)(_media.getY() + _media.getHeight() * _media.getScaleY()) - _mediaZoomHint.getHeight(), anim);
		_mediaZoomHint.setTransparency(transparency, anim);
		_mediaZoomHint.setVisible(true, anim);
		_mediaActionHint.setLocation(_media.getX() - _mediaActionHint.getWidth(), _media.getY() + _mediaActionHint.getHeight()/2, anim);
		_mediaActionHint.setTransparency(transparency, anim);
		_mediaActionHint.setVisible(true, anim);
	}
	
	private void mediaHide()
	{
		_media.setVisible(false);
		if(_media.getResource() != null)
		{
			// The stream is released while hidden. Both hints slide back to the top-right
			// safe-title corner, and only the action hint stays visible there.
			_media.getResource().remove();
			_media.clearResource();
		}
		Resource anim = getResource("*100");
		_mediaActionHint.setLocation(getAbove().getWidth() - getSafeTitleHorizontal(), getSafeTitleVertical(), anim);
		_mediaActionHint.setTransparency(0f, anim);
		_mediaZoomHint.setLocation(getAbove().getWidth() - getSafeTitleHorizontal(), getSafeTitleVertical(), anim);
		_mediaZoomHint.setTransparency(0f, anim);
		_mediaZoomHint.setVisible(false);
	}
	
	private BView _media;
	private BView _mediaZoomHint;
	private BView _mediaActionHint;
	private boolean _mediaPIP = true;
	/**
	 * At an app width of 640 the picture is (int)(640*2/7) = 182 wide, placed at x = 640 - 182 -
	 * 10 = 448, y = 10.
	 */
	public static final float PIP_SCALE = 2.0f/7.0f;
	public static final int PIP_EDGE_OFFSET = 10;
	private static final String CHANNEL = "livetv:";				//current channel
	
	private void mediaInit()
	{
		mediaCreatePIP();
		// Both hints are 50 wide and 75 high at the top-right safe-title corner and use
		// default-15.font; the zoom hint is created hidden.
		int size = 50;
		Color color = Color.green.brighter();
		int textSize = 20;
		String font = "default-" + (textSize - 5) + ".font";
		Rectangle bounds = new Rectangle(getAbove().getWidth() - getSafeTitleHorizontal(), getSafeTitleVertical(), size, (int)(size * 1.5));
		_mediaActionHint = new BView(getAbove(), bounds.x, bounds.y, bounds.width, bounds.height);
		_mediaActionHint.setResource(Color.DARK_GRAY);
		RemotePicker.addHint(RemotePicker.getRemoteForTiVo(tivoID), _mediaActionHint, new int[] { 9 }, "Stream\nTV", font, textSize, color, size, false);
		_mediaZoomHint = new BView(getAbove(), bounds.x, bounds.y, bounds.width, bounds.height, false);
		_mediaZoomHint.setResource(Color.DARK_GRAY);
		RemotePicker.addHint(RemotePicker.getRemoteForTiVo(tivoID), _mediaZoomHint, new int[] { 22 }, "PIP /\nFull", font, textSize, color, size, false);
	}
	
	private void mediaCreatePIP()
	{
		// The video view spans the whole app and starts hidden; scalePIP then shrinks it into the
		// corner.
		_media = new BView(getAbove(), 0, 0, getWidth(), getHeight(), false);
		scalePIP(true);
	}
	
	private void scalePIP(boolean pip)
	{
		synchronized(this)
		{
			// Painting is suspended so that the moved but not yet scaled view is not drawn, and it
			// is restored only if it was on before. The location is flushed and given 100 ms
			// before the scale is sent.
			boolean draw = _media.getPainting();
			_media.setPainting(false);
			_mediaPIP = pip;
			if(pip)
			{
				int width = (int)(getWidth() * Game.PIP_SCALE),
					offset = Game.PIP_EDGE_OFFSET;
				_media.setLocation(getWidth() - width - offset, offset, null);
				flush();
				try { Thread.sleep(100); } catch(Exception e) {}
				_media.setScale(Game.PIP_SCALE, Game.PIP_SCALE);
			}
			else
			{
				_media.setLocation(getSafeTitleHorizontal(), getSafeTitleVertical());
				flush();
				try { Thread.sleep(100); } catch(Exception e) {}
				// Full size fills the screen inside the safe-title margins, e.g. a width of 640
				// with a margin of 32 gives a scale of (640 - 64) / 640 = 0.9.
				_media.setScale((getWidth() - getSafeTitleHorizontal() * 2f)/getWidth(), (getHeight() - getSafeTitleVertical() * 2f)/getHeight());
			}
			if(draw)
				_media.setPainting(true);
		}
	}
	
	private void schedulePoll(int keyValue, int time)
	{
		// Posts a key event to this app with the generation as its raw code, delayed by the "*" +
		// time resource; handleEvent routes it back here.
		sendEvent(new HmeEvent.Key(getApp().getID(), 2, POLL_KEY, keyValue), getResource("*" + time));
	}

	private int processPoll(int keyCode)
	{
		// Does no work unless a GameScreen is showing and _gameID is zero or more. It returns 0 in
		// every path, so the caller's default delay always applies.
		if(getCurrentScreen() == null || !(getCurrentScreen() instanceof GameScreen) || _gameID < 0)
			return 0;
		GameScreen screen = (GameScreen)getCurrentScreen();
		GameFactory factory = (GameFactory)getFactory();
		MultiplayerGame.GameData data = factory.getGame().getGameData(_gameID);
		// The game-wide change time gates the three part checks. Each part is redrawn only if its
		// own change time is after the last refresh, and _lastUpdated then takes this box's
		// current time.
		if(data != null && (_lastUpdated == null || factory.getGame().getGameUpdated(_gameID).after(_lastUpdated)))
		{
			if(_lastUpdated == null || factory.getGame().getPlayersUpdated(_gameID).after(_lastUpdated))
				screen.updateGamePlayers(data.players);
			if(_lastUpdated == null || factory.getGame().getChatUpdated(_gameID).after(_lastUpdated))
				screen.updateGameChat(data.chat);
			if(_lastUpdated == null || factory.getGame().getBoardUpdated(_gameID).after(_lastUpdated))
				screen.updateGameBoard(data.boardState);
			_lastUpdated = new Date();
		}
		return 0;
	}

	private void scheduleLobbyUpdate(int keyValue, int time)
	{
		sendEvent(new HmeEvent.Key(getApp().getID(), 2, LOBBY_UPDATE_KEY, keyValue), getResource("*" + time));
	}

	private int processLobbyUpdate(int keyCode)
	{
		if(getCurrentScreen() == null || !(getCurrentScreen() instanceof GameLobby))
			return 0;
		((GameLobby)getCurrentScreen()).update();
		return 0;
	}

	private boolean _spectating;
	
	/**
	 * Set by the lobby before each join and cleared whenever the lobby is entered.
	 */
	public void setSpectating(boolean spectating)
	{
		_spectating = spectating;
	}

	public boolean isSpectating()
	{
		return _spectating;
	}

	public abstract static class GameFactory extends V49BApplicationFactory
	{
		/**
		 * Guarded by its own monitor; readers get a new list, so they can change it freely.
		 */
		private List<PlayerState> _connectedPlayers = new ArrayList<PlayerState>();

		public int getBoardHeight() { return getGame().getBoardHeight(); }
		public int getBoardWidth() { return getGame().getBoardWidth(); }
		public synchronized int newGame() { return getGame().newGame(); }
		public abstract MultiplayerGame getGame();
		public boolean playerAction(int gameID, PlayerState player, int location, Object data) { return getGame().playerAction(gameID, player, location, data); }

		protected void addPlayer(MultiplayerGame.GameData game, PlayerState player) throws GameException
		{
			// Rejects a full game, or a player equal to one already in it. The first player gets
			// the turn only when the count reaches exactly minimumPlayers, e.g. with a minimum of
			// 2 the second join starts play and a third join changes nothing.
			if(game.players.size() >= game.maximumPlayers)
				throw GameException.GAME_FULL;
			if(game.players.contains(player))
				throw GameException.ID_IN_USE;
			game.players.add(player);
			playerChat(game.gameID, player, "ENTERED");
			if(game.players.size() == game.minimumPlayers)
				game.players.get(0).hasTurn = true;
		}
		
		protected void removePlayer(MultiplayerGame.GameData game, PlayerState player)
		{
			// The turn is passed before removal because nextTurn finds the player by position in
			// the list.
			if(player.hasTurn)
				nextTurn(game, player);
			game.players.remove(player);
			playerChat(game.gameID, player, "EXITED");
		}
		
		protected void nextTurn(MultiplayerGame.GameData game, PlayerState playerWithTurn)
		{
			// The player must be in the list, since get(-1) fails. The next index wraps, e.g. with
			// 3 players index 2 passes the turn to 0, and with one player the turn returns to that
			// same player. Both the given object and the list entry are cleared because
			// playerUpdate replaces entries, so the two can differ.
			int index = game.players.indexOf(playerWithTurn);
			int next;
			if(game.players.size() > index + 1)
				next = index + 1;
			else
				next = 0;
			playerWithTurn.hasTurn = false;
			game.players.get(index).hasTurn = false;
			game.players.get(next).hasTurn = true;
		}

		protected PlayerState getPlayerWithTurn(MultiplayerGame.GameData game)
		{
			// Returns the first player holding the turn, or null if none holds it.
			for(PlayerState player:game.players)
				if(player.hasTurn)
					return player;
			return null;
		}
		
		protected List<PlayerState> getPlayersWithTurn(MultiplayerGame.GameData game)
		{
			ArrayList<PlayerState> list = new ArrayList<PlayerState>();
			for(PlayerState player:game.players)
				if(player.hasTurn)
					list.add(player);
			return list;
		}
		
		public void playerChat(int gameID, PlayerState player, String message)
		{
			Date now = new Date();
			MultiplayerGame.GameData game = getGame().getGameData(gameID);
			// getGameData must find the game. The game-wide and chat change times get the same
			// instant.
			game.chat.add(new Chat(player, now, message));
			game.lastChanged = now;
			game.lastChangedChat = now;
		}
		
		public void playerUpdate(int gameID, PlayerState newSettings)
		{
			Date now = new Date();
			MultiplayerGame.GameData game = getGame().getGameData(gameID);
			// newSettings must equal a player already in the game, else get(-1) fails; the list
			// stores a new PlayerState built from it, not the caller's object.
			int player = game.players.indexOf(newSettings);
			// the turn is the game's: a box's copy may be a poll behind
			newSettings.hasTurn = game.players.get(player).hasTurn;
			game.players.set(player, new PlayerState(newSettings));
			game.lastChanged = now;
			game.lastChangedPlayers = now;
		}
		
		public List<PlayerState> getConnectedPlayers()
		{
			synchronized(_connectedPlayers)
			{
				return new ArrayList<PlayerState>(_connectedPlayers);
			}
		}
		
		public List<PlayerState> getIdlePlayers()
		{
			List<PlayerState> players = getConnectedPlayers();
			// Removes everyone in any listed game from the copy, so what remains are the connected
			// players who are not in a game.
			for(MultiplayerGame.GameInfo info:getGame().getGameList())
				players.removeAll(info.players);
			return players;
		}
		
		public void connectPlayer(PlayerState player)
		{
			synchronized(_connectedPlayers)
			{
				if(!_connectedPlayers.contains(player))
					_connectedPlayers.add(player);
			}
		}
		
		public void disconnectPlayer(PlayerState player)
		{
			synchronized(_connectedPlayers)
			{
				_connectedPlayers.remove(player);
			}
		}
	}
}
