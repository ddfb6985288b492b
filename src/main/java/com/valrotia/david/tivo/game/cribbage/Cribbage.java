/*
 * Connects the cribbage rules engine to the TiVo game shell. A nested factory owns one
 * CribbageGame and hands out its card stacks by row. joinGame pushes a new game screen for the
 * chosen game ID, and isGameWon reads that game's data back through the same factory.
 */
package com.valrotia.david.tivo.game.cribbage;

import com.valrotia.david.game.CardStack;
import com.valrotia.david.game.MultiplayerGame;
import com.valrotia.david.game.PlayerState;
import com.valrotia.david.game.cribbage.CribbageGame;
import com.valrotia.david.tivo.game.Game;
import com.valrotia.david.tivo.game.GameLobby;

public class Cribbage extends Game
{
	public Cribbage()
	{
		super();
	}
	
	static public class CribbageFactory extends GameFactory
	{
		private CribbageGame game;
		public CribbageFactory()
		{
			super();
			game = new CribbageGame();
		}
		public CardStack getCribCards(int gameID)
		{
			// In the game's card stacks, row 2 holds the crib and row 1 the cards played in the
			// current count.
			return game.getCardStack(gameID, 2);
		}
		public CardStack getPlayCards(int gameID)
		{
			return game.getCardStack(gameID, 1);
		}
		public CardStack getPlayerCards(int gameID, PlayerState player)
		{
			int row = game.getPlayerHandRow(player);
			return game.getCardStack(gameID, row);
		}
		public MultiplayerGame getGame()
		{
			return game;
		}
	}

	protected GameLobby newGameLobby(Game parent)
	{
		return new CribbageLobby(parent);
	}
	
	private CribbageGameScreen _gameScreen;
	
	public void joinGame(int gameId, boolean spectating)
	{
		_gameScreen = new CribbageGameScreen(this);
		push(_gameScreen, 1, Integer.valueOf(gameId));
	}
	
	public boolean isGameWon()
	{
		// A negative game ID returns false without looking up any game data.
		if (getGameID() < 0) return false;
		// This cast assumes the application's factory is a CribbageFactory.
		CribbageGame game = (CribbageGame)((CribbageFactory)getFactory()).getGame();
		CribbageGame.CribbageGameData gameData = (CribbageGame.CribbageGameData)game.getGameData(getGameID());
		return game.isGameWon(gameData);
	}
}
