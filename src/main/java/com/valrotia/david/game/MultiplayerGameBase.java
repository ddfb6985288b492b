/*
 * Keeps every game in a map from game ID to GameData and builds joining, leaving, turn passing,
 * chat and change dates on it, leaving move handling and board size to subclasses. joinGame picks
 * or creates a game, then addPlayer checks and adds the player and posts an ENTERED chat line.
 * leaveGame passes the turn on, removes the player and drops the game once no human remains. Valid
 * moves and chat stamp the game's dates, which callers can poll through the get...Updated methods.
 */
package com.valrotia.david.game;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class MultiplayerGameBase implements MultiplayerGame {

	/**
	 * Shared by all instances and subclasses; read and written only inside the synchronized
	 * nextGameID.
	 */
	private static int _nextGameID = 0;
	
	
	/**
	 * Gets and increments the next free game ID
	 */
	private static synchronized int nextGameID() {
		// Once the counter reaches Integer.MAX_VALUE it goes back to 0 rather than to a negative
		// value, which joinGame would read as a special ID.
		if (_nextGameID >= Integer.MAX_VALUE) _nextGameID = 0;
		return _nextGameID++;
	}
	
	
	
	protected HashMap<Integer, GameData> games = new HashMap<Integer, GameData>();

	
	public GameInfo[] getGameList() {
		// Reads games while holding the games lock, so a concurrent join or leave cannot change
		// the map during iteration.
		synchronized(games)
		{
			GameInfo[] ginfo = new GameInfo[games.size()];
			
			int i = 0;
			for (int gameID : games.keySet()) {
				
				GameData data = games.get(gameID);
				
				ginfo[i] = new GameInfo();
				ginfo[i].gameID = gameID;
				// Players are copied with the PlayerState copy constructor, so callers get a
				// snapshot whose edits do not reach the live game.
				ginfo[i].players = new ArrayList<PlayerState>(data.players.size());
				for (PlayerState player : data.players) {
					ginfo[i].players.add(new PlayerState(player));
				}
				i++;
			}
			
			return ginfo;
		}
	}
	
	
	public boolean playerAction(int gameID, PlayerState player, int action, Object param)
	{
		GameData data = games.get(gameID);
		
		// Finds the game's own PlayerState with the same playerID, so the move works on the stored
		// object with its hasTurn and score.
		PlayerState p = data.players.get(data.players.indexOf(player));
		
		// A valid move sets lastChanged and, through gameUpdated, all four change dates to now; an
		// invalid move changes no date.
		if (playerAction(data, p, action, param)) {
			notifyGameState(gameID, data.boardState, data.players);
			return true;
		}
		return false;
	}	
	
	
	public PlayerState getPlayerWithTurn(int gameID) {
		return getPlayerWithTurn(getGameData(gameID));
	}
	
	protected PlayerState getPlayerWithTurn(GameData gameData) {
		for (PlayerState p : gameData.players) {
			if (p.hasTurn) return p;
		}
		return null;
	}
	
	
	public List<PlayerState> getPlayersWithTurn(int gameID) {
		return getPlayersWithTurn(getGameData(gameID));
	}
	
	protected List<PlayerState> getPlayersWithTurn(GameData gameData) {
		List<PlayerState> players = new ArrayList<PlayerState>();
		for (PlayerState p : gameData.players) {
			if (p.hasTurn) players.add(p);
		}
		return players;
	}
	
	
	
	
	private void notifyGameState(int gameID, BoardState boardState, ArrayList<PlayerState> players) {
		GameData gameData = games.get(gameID);
		if (gameData != null) {
			gameData.lastChanged = new Date();
			gameUpdated(gameID);
		}
	}

	
	/**
	 * Appends to the game's chat list and stamps lastChanged and lastChangedChat; a message for an
	 * unknown game is dropped.
	 */
	private void notifyChat(int gameID, PlayerState player, Date timestamp, String message) {
		GameData gameData = games.get(gameID);
		if (gameData != null) {
			gameData.chat.add(new Chat(player, timestamp, message));
			chatUpdated(gameID);
		}
	}
	
	

	/**
	 * A missing game makes the lookup throw, which gives the epoch date new Date(0); the getters
	 * below likewise fall back to null or a fresh empty list.
	 */
	public Date getLastGameStateChange(int gameID) {
		try {
			return games.get(gameID).lastChanged;
		} catch (Exception e) {
			return new Date(0);
		}
	}
	
	public BoardState getBoardState(int gameID) {
		try {
			return games.get(gameID).boardState;
		} catch (Exception e) {
			return null;
		}
	}
	
	public  ArrayList<PlayerState> getPlayers(int gameID) {
		try {
			return games.get(gameID).players;
		} catch (Exception e) {
			return new ArrayList<PlayerState>();
		}
	}
	
	public  ArrayList<Chat> getChat(int gameID) {
		try {
			return games.get(gameID).chat;
		} catch (Exception e) {
			return new ArrayList< Chat>();
		}
	}
	
	
	/**
	 * 
	 * @param gameData
	 * @param player
	 * @param type
	 * @param param
	 * @return	Boolean <code>true</code> if the move was valid, <code>false</code> otherwise.
	 */
	protected abstract boolean playerAction(GameData gameData, PlayerState player, int type, Object param);
	
	
	/**
	 * 
	 * @return The game width
	 */
	public abstract int getBoardWidth();
	
	/**
	 * 
	 * @return The game height
	 */
	public abstract int getBoardHeight();
	
	/**
	 * Each game gets a board sized by the subclass, with every cell at -1.
	 */
	public GameData newGameData(int gameID) {
		GameData data = new GameData(gameID);
		data.boardState = new BoardState(this.getBoardWidth(), this.getBoardHeight());
		return data;
	}
	
	public GameData getGameData(int gameID) {
		return games.get(gameID);
	}
	
	
	public int newGame() {
		GameData gameData = newGameData(nextGameID());
		games.put(gameData.gameID, gameData);
		return gameData.gameID;
	}
	
	
	/**
	 * 
	 * @param gameData
	 * @param player
	 * @throws GameException
	 */
	protected void addPlayer(GameData gameData, PlayerState player) throws GameException {
		
		// Duplicates are judged by playerID through PlayerState.equals.
		if (gameData.players.contains(player)) {
			throw GameException.ID_IN_USE;
		}
		if (gameData.players.size() >= gameData.maximumPlayers) {
			throw GameException.GAME_FULL;
		}

		// The ENTERED line is posted before the player is added.
		playerChat(gameData.gameID, player, "ENTERED");
		gameData.players.add(player);
		
		// Only the first player to join is given the turn.
		if (gameData.players.size() == 1) {
			gameData.players.get(0).hasTurn = true;
		}
	}
	
	
	protected void removePlayer(GameData gameData, PlayerState player) {
		
		// Removes by playerID; the EXITED line is posted even if the player was not in the game.
		gameData.players.remove(player);
		
		playerChat(gameData.gameID, player, "EXITED");
	}
	

	
	/**
	 * Gives the turn to the next player in join order, wrapping from the last to the first.
	 * Example: with three players, from index 2 the turn goes to index 0; an absent player gives
	 * indexOf -1, so index 0 gets the turn.
	 */
	protected void nextTurn(GameData gameData, PlayerState player) {
		
		int playerPos = gameData.players.indexOf(player);
		
		if (gameData.players.size() > playerPos + 1) {
			playerPos++;
		} else {
			playerPos = 0;
		}
		
		gameData.players.get(playerPos).hasTurn = true;
		player.hasTurn = false;
	}
	
	


	@Override
	public void playerChat(int gameID, PlayerState player, String message) {
		notifyChat(gameID, player, new Date(), message);
	}
	
	
	
	@Override
	public synchronized Date getGameUpdated(int gameID) {
		GameData data = games.get(gameID);
		return data.lastChanged;
	}

	public Date getPlayersUpdated(int gameID) {
		GameData data = games.get(gameID);
		return data.lastChangedPlayers;
	}
	
	public Date getChatUpdated(int gameID) {
		GameData data = games.get(gameID);
		return data.lastChangedChat;
	}
	
	public Date getBoardUpdated(int gameID) {
		GameData data = games.get(gameID);
		return data.lastChangedBoard;
	}
	
	
	@Override
	public synchronized BoardState getGameBoard(int gameID) {
		GameData data = games.get(gameID);
		return data.boardState;
	}

	
	@Override
	public synchronized ArrayList<PlayerState> getGamePlayers(int gameID) {
		GameData data = games.get(gameID);
		return data.players;
	}
	
	
	@Override
	public synchronized ArrayList<Chat> getGameChat(int gameID) {
		GameData data = games.get(gameID);
		return data.chat;
	}
	

	
	
	public int joinGame(PlayerState player) throws GameException {
		return joinGame(GAME_VS_ANY_PLAYER, player);
	}
	
	
	/**
	 * Adds a player to the game.
	 * 
	 * @param gameID the ID of the game
	 * @param player the player to add
	 * @return the ID of the game - may be different to the gameID passed in which ever is most appropriate (may create a new game)
	 * @throws GameException
	 * @see GAME_VS_ANY_PLAYER Could join a game with any (minimum) number of players
	 * @see GAME_VS_COMPUTER Will anonymously start a new game against a computer player
	 */
	public int joinGame(int gameID, PlayerState player) throws GameException {

		boolean againstComputer = false;
		
		synchronized(games)
		{
			// A game counts as open only while its player count is below minimumPlayers; map
			// iteration order decides which open game is picked.
			if (gameID == GAME_VS_ANY_PLAYER) {
				for (GameData d : games.values()) {
					// if room for more players
					if (d.players.size() < d.minimumPlayers) {
						gameID = d.gameID;
						break;
					}
				}
			}
			if (gameID == GAME_VS_COMPUTER) {
				againstComputer = true;
			}

			// Any negative ID still left here, whether GAME_NEW_GAME, GAME_VS_COMPUTER or
			// GAME_VS_ANY_PLAYER with no open game, creates a new game, and gameUpdated fills all
			// its dates so none stays null.
			if (gameID < 0) {
				gameID = this.newGame();
				this.gameUpdated(gameID);
			}

			GameData gameData = games.get(gameID);
			if (gameData == null) throw GameException.GAME_NOT_FOUND;
			
			// The computer player's ID is the current date string; it joins first, so it takes the
			// turn and one of the two default seats.
			if (againstComputer) {
				PlayerState computer = new PlayerState(new Date().toString(), "Computer Player");
				computer.isHuman = false;
				addPlayer(gameData, computer);
			}
			
			// An exception from addPlayer skips playersUpdated, and a computer player already
			// added stays in the game.
			addPlayer(gameData, player);
		}
		
		playersUpdated(gameID);
		
		return gameID;
	}
	
	
	/**
	 * Only checks that the game exists and stamps its players date; the spectator is not stored.
	 */
	public void spectateGame(int gameID, PlayerState spectator) throws GameException {
		
		GameData data = this.getGameData(gameID);
		
		if (data == null) {
			throw GameException.GAME_NOT_FOUND;
		}
		
		this.playersUpdated(gameID);
	}
	
	@Override
	public void leaveGame(int gameID, PlayerState player) throws GameException
	{
		GameData data = this.getGameData(gameID);
		
		if (data == null) {
			throw GameException.GAME_NOT_FOUND;
		}
		
		synchronized(games)
		{
			// A leaver holding the turn passes it on before being removed.
			int pos = data.players.indexOf(player);
			// pos below 0 means the player is not in this game, so the turn is left alone.
			if (pos >= 0 && data.players.get(pos).hasTurn) {
				nextTurn(data, data.players.get(pos));
			}
			removePlayer(data, player);

			playersUpdated(gameID);
			
			boolean humanExists = false;
			for (PlayerState p : data.players) {
				if (p.isHuman) {
					humanExists = true;
					break;
				}
			}

			// A game left with only computer players, or with none, is removed, so later lookups
			// by its ID find nothing.
			if (!humanExists) {
				// if no humans are playing, delete the game
				games.remove(gameID);
			}
		}
		

	}

	
	
	/**
	 * Stamps all four dates with one instant, while the methods below stamp lastChanged plus one
	 * area; each needs the game to exist.
	 */
	public void gameUpdated(int gameID)
	{
		Date now = new Date();
		GameData data = getGameData(gameID);
		data.lastChanged = now;
		data.lastChangedBoard = now;
		data.lastChangedPlayers = now;
		data.lastChangedChat = now;
	}
	
	public void boardUpdated(int gameID)
	{
		Date now = new Date();
		GameData data = getGameData(gameID);
		data.lastChanged = now;
		data.lastChangedBoard = now;
	}
	
	
	public void chatUpdated(int gameID)
	{
		Date now = new Date();
		GameData data = getGameData(gameID);
		data.lastChanged = now;
		data.lastChangedChat = now;
	}
	
	
	public void playersUpdated(int gameID)
	{
		Date now = new Date();
		GameData data = getGameData(gameID);
		data.lastChanged = now;
		data.lastChangedPlayers = now;
	}
	
}
