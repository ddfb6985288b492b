package com.valrotia.david.game;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public interface MultiplayerGame {

	/**
	 * Negative IDs are requests, not games; joinGame creates or finds a game for any negative ID.
	 */
	public static final int GAME_NEW_GAME = -1;
	public static final int GAME_VS_ANY_PLAYER = -2;
	public static final int GAME_VS_COMPUTER = -3;
	
	/**
	 * 
	 * @param gameID
	 * @param player
	 * @param action
	 * @param param
	 * @return	Boolean <code>true</code> if the move was valid, <code>false</code> otherwise.
	 */
	public boolean playerAction(int gameID, PlayerState player, int action, Object param);

	public void playerChat(int gameID, PlayerState player, String message);
	
	
	/**
	 * 
	 * @return The game width
	 */
	public int getBoardWidth();
	
	/**
	 * 
	 * @return The game height
	 */
	public int getBoardHeight();
	
	public BoardState getGameBoard(int gameID);
	
	public ArrayList<PlayerState> getGamePlayers(int gameID);
	
	public List<PlayerState> getPlayersWithTurn(int gameID);
	
	public PlayerState getPlayerWithTurn(int gameID);
	
	public ArrayList<Chat> getGameChat(int gameID);
	
	public GameData getGameData(int gameID);
	
	
	public Date getGameUpdated(int gameID);

	public Date getBoardUpdated(int gameID);
	
	public Date getPlayersUpdated(int gameID);	

	public Date getChatUpdated(int gameID);

	
	public GameInfo[] getGameList();

	/**
	 * Creates a new game and returns the id
	 * 
	 * @return The ID of the new game
	 */
	public int newGame();
	
	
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
	public int joinGame(int gameID, PlayerState player) throws GameException;
	
	public void leaveGame(int gameID, PlayerState player) throws GameException;
	
	
	public void gameUpdated(int gameID);
	
	public void boardUpdated(int gameID);

	public void playersUpdated(int gameID);

	public void chatUpdated(int gameID);

	public boolean isComputerPlayerAvailable();

	/**
	 * Snapshot of a game's ID and players for listing.
	 */
	public static class GameInfo {
		public int gameID;
		public List<PlayerState> players;

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof GameInfo) {
				GameInfo ginfo = (GameInfo)obj;
				return (	this.gameID == ginfo.gameID &&
							( 	(this.players == null && ginfo.players == null) 	||
								(this.players != null && this.players.equals(ginfo.players))
							)
						);
			}
			// Falls back to identity equality for other types; hashCode is not overridden to
			// match.
			return super.equals(obj);
		}		
	}
	
	/**
	 * Mutable per-game record; the base class hands these lists out directly, so callers share
	 * them.
	 */
	public static class GameData {
		public final int gameID;

		public ArrayList<PlayerState> players = new ArrayList<PlayerState>();
		public BoardState boardState;
		public Date lastChanged;
		public Date lastChangedPlayers;
		public Date lastChangedChat;
		public Date lastChangedBoard;
		public ArrayList<Chat> chat = new ArrayList<Chat>();
		/**
		 * joinGame looks for an open game only up to minimumPlayers; a game holds up to maximumPlayers.
		 */
		public int minimumPlayers = 2;
		public int maximumPlayers = 2;
		public Date lastPlayerAction;
		
		public GameData(int gameID) {
			this.gameID = gameID;
		}
	}

}
