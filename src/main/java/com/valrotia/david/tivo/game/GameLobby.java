/*
 * Shows the lobby: a line naming idle players above a list of games, refreshed through update() by
 * Game's lobby loop while this screen is current. Entering the screen starts that loop and clears
 * spectating, and leaving it stops the loop. The list always opens with a new-game entry whose ID
 * is -1, then an entry with ID -3 for a computer opponent when one is available, then the
 * factory's games. Choosing a row calls Game.joinGame, as a spectator when the game is full.
 */
package com.valrotia.david.tivo.game;

import com.valrotia.david.game.MultiplayerGame;
import com.valrotia.david.game.PlayerState;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BList;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resolution;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class GameLobby extends BScreen
{
	private GameList list;
	private MultiplayerGame.GameInfo[] _lastGameList;

	public GameLobby(BApplication app)
	{
		super(app);
		init();
	}

	public GameLobby(BApplication app, Resolution res)
	{
		super(app, res);
		init();
	}
	
	private BView players;
	
	protected void init()
	{
		getBelow().setResource(getResource("com/valrotia/david/tivo/game/table1.gif"), 0x2021);
		Rectangle bounds = ((Game)getBApp()).getScrollRegion();
		// The idle banner takes the top 40 of the app's scroll region and the game list takes the
		// rest, with rows 20 high scaled by the app's height multiplier.
		players = new BView(getNormal(), bounds.x, bounds.y, bounds.width, 40);
		list = new GameList(getNormal(), bounds.x, bounds.y + players.getHeight(), bounds.width, bounds.height - players.getHeight(), (int)(20.0 * ((Game)getBApp()).getHeightMultiplier()));
		setFocusDefault(list);
	}
	
	void update()
	{
		Game.GameFactory factory = (Game.GameFactory)getBApp().getFactory();
		List<PlayerState> idle = factory.getIdlePlayers();
		// The box's own player is never listed as idle.
		idle.remove(((Game)getBApp())._player);
		// With nobody idle this shows a fixed hint; with one player it shows "<name> is idle and
		// not playing."; with three it shows "3 people are idle and not playing: " followed by the
		// list.
		String idlePlayers = idle.size() == 0 ? "Idle players will be listed in this message." : idle.size() == 1 ? idle.get(0) + " is idle and not playing." : idle.size() + " people are idle and not playing: " + idle;
		// The banner text is replaced on every call, and the old resource is removed first.
		if(players.getResource() != null)
		{
			players.getResource().remove();
			players.clearResource();
		}
		players.setResource(players.createText("default-17-italic.font", Color.yellow, idlePlayers));
		MultiplayerGame.GameInfo[] infos = factory.getGame().getGameList();
		// The list is rebuilt only when the game list differs element by element from the previous
		// one.
		if(_lastGameList != null && Arrays.equals(_lastGameList, infos))
			return;
		_lastGameList = infos;
		// Focus survives the rebuild and is clamped to the new size, e.g. focus 4 in a list that
		// now has 3 rows becomes 2; no focus becomes row 0.
		int focus = list.getFocus();
		focus = focus < 0 ? 0 : focus;
		list.clear();
		MultiplayerGame.GameInfo none = new MultiplayerGame.GameInfo();
		none.gameID = -1;
		none.players = new ArrayList<PlayerState>();
		list.add(none);
		if(factory.getGame().isComputerPlayerAvailable())
		{
			MultiplayerGame.GameInfo computer = new MultiplayerGame.GameInfo();
			computer.gameID = -3;
			computer.players = new ArrayList<PlayerState>();
			list.add(computer);
		}
		if(infos != null)
			list.add(new Vector<MultiplayerGame.GameInfo>(Arrays.asList(infos)));
		focus = focus >= list.size() ? list.size() - 1 : focus;
		list.setFocus(focus, false);
	}

	@Override
	public boolean handleKeyPress(int code, long rawcode)
	{
		switch(code)
		{
		case KEY_CLEAR:
			// CLEAR deactivates the app, the same as the quit action.
			getBApp().setActive(false);
			return true;
		}
		return super.handleKeyPress(code, rawcode);
	}
	
	@Override
	public boolean handleEnter(Object arg, boolean isReturn)
	{
		((Game)getBApp()).startLobbyUpdates();
		((Game)getBApp()).setSpectating(false);
		return super.handleEnter(arg, isReturn);
	}

	@Override
	public boolean handleExit()
	{
		((Game)getBApp()).stopLobbyUpdates();
		return super.handleExit();
	}

	public static class GameList extends BList
	{
		public GameList(BView parent, int x, int y, int width, int height, int rowHeight)
		{
			super(parent, x, y, width, height, rowHeight);
			// The arrow actions "quit" and "join" arrive in handleAction.
			setBarAndArrows(0, Integer.MAX_VALUE, "quit", "join");
		}

		@Override
		public boolean handleKeyPress(int code, long rawcode)
		{
			switch(code)
			{
			case KEY_SELECT:
				join(false);
				return true;
			}
			return super.handleKeyPress(code, rawcode);
		}

		@Override
		public boolean handleAction(BView view, Object action)
		{
			if(action.equals("join"))
				return join(false);
			if(action.equals("quit"))
				return quit();
			return super.handleAction(view, action);
		}

		private boolean quit()
		{
			getBApp().setActive(false);
			return true;
		}

		private boolean join(boolean spectate)
		{
			// Only an in-range focused row can join. A join becomes a spectate when the listed
			// players already reach the game's maximum, and stays as given when no game data is
			// found. Any exception from joinGame makes this return false.
			if(getFocus() >= 0 && getFocus() < size())
			{
				MultiplayerGame.GameInfo info = (MultiplayerGame.GameInfo)get(getFocus());
				if(!spectate)
				{
					MultiplayerGame.GameData data = ((Game.GameFactory)getBApp().getFactory()).getGame().getGameData(info.gameID);
					if(data != null && info.players.size() >= data.maximumPlayers)
						spectate = true;
				}
				try
				{
					((Game)getBApp()).setSpectating(spectate);
					((Game)getBApp()).joinGame(info.gameID, spectate);
					return true;
				}
				catch(Exception e) {}
			}
			return false;
		}

		@Override
		protected void createRow(BView row, int idx)
		{
			Game.GameFactory factory = (Game.GameFactory)getBApp().getFactory();
			if(get(idx) instanceof MultiplayerGame.GameInfo)
			{
				MultiplayerGame.GameInfo game = (MultiplayerGame.GameInfo)get(idx);
				int players = game.players.size();
				String playerNames = playerListString(game, players);
				MultiplayerGame.GameData data = factory.getGame().getGameData(game.gameID);
				String gameText;
				// ID -3 is the computer row; ID -1 or an empty game offers a new game. Otherwise
				// the text depends on the player count against the game's minimum and maximum,
				// e.g. 2 players with a maximum of 2 give "Watch Game between Ann and Bob"; with
				// no game data it reads as a join.
				if(game.gameID == -3)
					gameText = "Start a Game against the Computer";
				else if(players > 0 && game.gameID != -1)
				{
					if(data != null && players < data.minimumPlayers)
					{
						if(players == 1)
							gameText = "Start Game with player " + playerNames;
						else
							gameText = "Start Game with " + playerNames;
					}
					else if(data != null && players >= data.maximumPlayers)
					{
						if(players == 1)
							gameText = "Watch Game of " + playerNames;
						else
							gameText = "Watch Game between " + playerNames;
					}
					else
					{
						if(players == 1)
							gameText = "Join Game with player " + playerNames;
						else
							gameText = "Join Game with " + playerNames;
					}
				}
				else
					gameText = "Start New Game and Wait for Players";
				// left-aligned, vertically centred
				row.setResource(row.createText("default-" + (getRowHeight() - 2) + ".font", Color.white, "   " + gameText), 33);
			}
		}

		private String playerListString(MultiplayerGame.GameInfo game, int players)
		{
			// One player gives "Ann", two give "Ann and Bob", four give "Ann, Bob, (2 more)", and
			// none gives an empty string.
			String playerNames = "";
			if(players > 0)
			{
				playerNames += game.players.get(0).name;
				if(players > 1)
				{
					playerNames += players == 2 ? " and " : ", ";
					playerNames += game.players.get(1).name;
					if(players > 2)
						playerNames += ", (" + (players - 2) + " more)";
				}
			}
			return playerNames;
		}
	}
}
