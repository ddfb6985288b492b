/*
 * A small sample board game: joining pushes a screen that draws a grid of focusable cells, moves a
 * translucent marker in the player's color with the focus, and sends cell selections and quick
 * chats to the factory. The factory holds the game model. It gives each player a distinct color
 * from a four-color palette and applies a single SELECT rule. On your turn you claim an empty cell
 * (-1) with your color's RGB value or clear a cell you already hold, the turn passes, and board
 * and player updates are broadcast. When a player is removed, every cell holding their color is
 * cleared.
 */
package com.valrotia.david.tivo.game;

import com.valrotia.david.game.BoardState;
import com.valrotia.david.game.GameException;
import com.valrotia.david.game.MultiplayerGame;
import com.valrotia.david.game.MultiplayerGameBase;
import com.valrotia.david.game.PlayerState;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BView;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;

public class SampleGame extends Game
{
	/**
	 * Replaced with a fresh screen on every joinGame call.
	 */
	private SampleGameScreen _gameScreen;
	
	// we don't have to override the screen Lobby, since the base game Lobby screen works pretty well for us here.
	protected GameLobby newGameLobby(Game app)
	{
		return new GameLobby(this);
	}

	@Override
	public void joinGame(int gameID, boolean spectating)
	{
		_gameScreen = new SampleGameScreen(this);
		// The game ID is boxed as an Integer because GameScreen.handleEnter only joins or
		// spectates when its argument is an Integer.
		push(_gameScreen, 1, Integer.valueOf(gameID));
	}
	
	/* --------------------------------------------------------------
	 * 
	 *   We next need our Game Screen, which will be used by all players in the game.
	 *   
	 * --------------------------------------------------------------- */

	public static class SampleGameScreen extends GameScreen
	{
		private SampleGame app;
		private BView[][] _boardView;
		private BView _boardFocus;  //our 'focus' indicator, used to focus which set of cells a player is in.
		
		public SampleGameScreen(SampleGame app)
		{
			super(app);
			this.app = app;
			int xShift;
			int yShift;

			SampleGameFactory factory = (SampleGameFactory)getBApp().getFactory();
			
			// setup some of our local variables for rendering all the cells in the game:
			Rectangle scrollRegion = getGameRegion();
			int xOffset = scrollRegion.x;
			int yOffset = scrollRegion.y;
			// Integer division sizes each slot. For example, a 450 px wide region over 15 columns
			// gives 30 px, split into a 27 px cell (90%) and a 3 px gap (10%), so cells step 30 px
			// apart.
			int cellWidth = scrollRegion.width/factory.getBoardWidth();
			int cellHeight = scrollRegion.height/factory.getBoardHeight();
			
			xShift = (int)(cellWidth*0.1);
			yShift = (int)(cellHeight*0.1);
			
			int cWidth = (int)(cellWidth*0.9);
			int cHeight = (int)(cellHeight*0.9);
			// The marker is a cell plus one gap on each side (27+3*2=33 px) and sits on the below
			// layer, so it shows as a border behind the focused cell.
			_boardFocus = new BView(getBelow(), 0, 0, cWidth+xShift*2,cHeight+yShift*2);

			// Indexed [x][y], the same order the board state and the SELECT position use.
			_boardView = new BView[factory.getBoardWidth()][factory.getBoardHeight()];
			for (int i=0; i<factory.getBoardWidth(); i++)  // 'x' based
				for (int j=0; j<factory.getBoardHeight(); j++) // 'y' based
				{
					_boardView[i][j]=new BView(getNormal(), xOffset+i*(cWidth+xShift), yOffset+j*(cHeight+yShift), cWidth, cHeight);
					_boardView[i][j].setFocusable(true);
				}
			setFocusDefault(_boardView[0][0]);
		}
		
		@Override
		protected void updateGameBoard(BoardState gameData)
		{
			if (_boardView==null) return;
			
			Color color;
			for (int i=0; i<gameData.width; i++)
			{
				for (int j=0; j<gameData.height; j++)
				{
					color = null;

					// -1 marks an empty cell; any other value is an RGB int written by
					// playerAction.
					int val = gameData.get(i, j);
					if (val!=-1)
						color = new Color(val);
					
					// Cells that are empty and already blank are skipped; a cell that became empty
					// gets a null resource.
					if (color!=null || _boardView[i][j].getResource()!=null)
					{
						_boardView[i][j].setResource(color);
					}
						
				}
			}
		}

		protected void updateGamePlayers(ArrayList<PlayerState> players)
		{
			super.updateGamePlayers(players);
		}
		
		public void setFocus(BView view)
		{
			super.setFocus(view);
			// whenever the focus changes, update the player's location, and move the player image to their current view location
			if (view!=null && _boardFocus!=null)
			{
				// Centers the marker on the cell by offsetting half the size difference, e.g.
				// (33-27)/2 = 3 px up and left, animated over "*50".
				_boardFocus.setLocation(view.getX()-((_boardFocus.getWidth()-view.getWidth())/2), view.getY()-((_boardFocus.getHeight()-view.getHeight())/2), getResource("*50"));
				
				// notify the game board about the players current position in their client
				for (int i=0; i<_boardView.length; i++)
				{
					for (int j=0; j<_boardView[i].length; j++)
					{
						if (_boardView[i][j]==view)
						{
							notifyPlayerPosition(i,j);
						}
					}
				}
			}
		}
		
		private void notifyPlayerPosition(int x, int y)
		{
			// Writes the position into the app's shared _player object itself, then sends it to
			// the factory.
			PlayerState state = getPlayer();
			state.position = new Point(x,y);
			((GameFactory)getBApp().getFactory()).playerUpdate(getGameID(), state);
		}
		
		private int getGameID()
		{
			return app.getGameID();
		}
		
		private PlayerState getPlayer()
		{
			return ((Game)getBApp())._player;
		}
		
		public boolean handleEnter(Object arg, boolean refocus)
		{
			boolean ret = super.handleEnter(arg, refocus);
			// Runs after super.handleEnter has joined the game. The marker takes the local
			// player's color at 0.2 transparency.
			_boardFocus.setResource(getPlayer().color);
			_boardFocus.setTransparency(0.2f);
			return ret;
		}

		public boolean handleKeyPress(int code, long rawcode)
		{
			BEvent.Action event;
			SampleGameFactory factory = (SampleGameFactory)app.getFactory();
			switch (code)
			{
				case KEY_UP:
				{
					// Arrow keys become "up"/"down"/"left"/"right" action events on the focused
					// cell instead of moving the focus directly.
					event = new BEvent.Action(getFocus(), "up");
					postEvent(event);
					return true;
				}
				case KEY_DOWN:
				{
					event = new BEvent.Action(getFocus(), "down");
					postEvent(event);
					return true;
				}
				case KEY_LEFT:
				{
					event = new BEvent.Action(getFocus(), "left");
					postEvent(event);
					return true;
				}
				case KEY_RIGHT:
				{
					event = new BEvent.Action(getFocus(), "right");
					postEvent(event);
					return true;
				}
				case KEY_SELECT:
				{
					// Finds the focused cell and sends SELECT with its position. Acceptance plays
					// select.snd and asks for an immediate update, refusal plays bonk.snd. The key
					// counts as handled even when no cell matches.
					for (int i=0; i<_boardView.length; i++)
					{
						for (int j=0; j<_boardView[i].length; j++)
						{
							if (_boardView[i][j]==getFocus())
							{
								Point position = new Point(i,j);
								if (factory.playerAction(getGameID(), getPlayer(), SampleGameFactory.ACTION.SELECT.ordinal(), position))
								{
									play("select.snd");
									app.updateGameNow();
								}
								else
								{
									play("bonk.snd");
								}
								return true;
							}
						}
					}
					return true;
				}
				// Play, pause and the thumbs keys send fixed quick-chat messages.
				case KEY_PLAY:
				{
					factory.playerChat(getGameID(), getPlayer(), "Play, already.");
					return true;
				}
				case KEY_PAUSE:
				{
					factory.playerChat(getGameID(), getPlayer(), "Hold On.");
					return true;
				}
				case KEY_THUMBSUP:
				{
					factory.playerChat(getGameID(), getPlayer(), "Yes.");
					return true;
				}
				case KEY_THUMBSDOWN:
				{
					factory.playerChat(getGameID(), getPlayer(), "No.");
					return true;
				}
			}
			return super.handleKeyPress(code, rawcode);
		}
		
		/**
		 * Held arrow keys repeat through handleKeyPress so the focus keeps moving; other repeats
		 * go to the superclass.
		 */
		public boolean handleKeyRepeat(int code, long rawcode)
		{
			switch (code)
			{
			case KEY_UP:
			case KEY_DOWN:
			case KEY_LEFT:
			case KEY_RIGHT:
			    return handleKeyPress(code, rawcode);
			}
			return super.handleKeyRepeat(code, rawcode);
		}

	}	
	
	/* -----------------------------------------------
	 * 
	 *   This is our Factory class.
	 *     
	 * ------------------------------------------------ */
    public static class SampleGameFactory extends GameFactory
	{
    	/**
    	 * The palette length sets maximumPlayers, and the array also serves as the lock for color
    	 * assignment.
    	 */
    	private Color[] colors = {Color.blue.brighter(), 
    						      Color.red, 
    						      Color.green, 
    						      Color.cyan};
    	
    	/**
    	 * One game model per factory instance, returned by getGame.
    	 */
    	private SampleGameServer game = new SampleGameServer();
    	
    	@Override
		public MultiplayerGame getGame()
    	{
    		return game;
    	}
    	
    	/**
    	 * The game model: a board of cells starting at -1, with the rules and the player hooks of
    	 * this factory.
    	 */
    	private class SampleGameServer extends MultiplayerGameBase
    	{
    		@Override
    		public MultiplayerGame.GameData newGameData(int gameID)
    		{
    			MultiplayerGame.GameData data = super.newGameData(gameID);
    			data.minimumPlayers = 1;
    			data.maximumPlayers = colors.length;
    			return data;
    		}
    		
    		@Override
    		protected boolean playerAction(MultiplayerGame.GameData data, PlayerState player, int actionCode, Object arg)
    		{
    			// Delegates to the factory's version, keyed by game ID, so the model and the
    			// screen share one set of rules.
    			return SampleGameFactory.this.playerAction(data.gameID, player, actionCode, arg);
    		}
    		
    		@Override
    		protected void addPlayer(MultiplayerGame.GameData data, PlayerState player) throws GameException
    		{
    			SampleGameFactory.this.addPlayer(data, player);
    		}
    		
    		@Override
    		protected void removePlayer(MultiplayerGame.GameData data, PlayerState player)
    		{
    			SampleGameFactory.this.removePlayer(data, player);
    		}
    		
    		@Override
    		public int getBoardWidth()
    		{
    			return SampleGameFactory.this.getBoardWidth();
    		}
    		
    		@Override
    		public int getBoardHeight()
    		{
    			return SampleGameFactory.this.getBoardHeight();
    		}
    		
    		public boolean isComputerPlayerAvailable()
    		{
    			return false;
    		}
    	}
    	
    	public enum ACTION
    	{
    		SELECT
    	}
    	
		@Override
		public boolean playerAction(int gameID, PlayerState player, int actionCode, Object arg)
		{
			ACTION action;
			try
			{
				// An actionCode outside the enum's range, negative included, throws and is refused
				// with false.
				action = ACTION.values()[actionCode];
			}
			catch (Exception e)
			{
				return false;
			}

			switch (action)
			{
				case SELECT:
				{
					// Needs the turn and a position; otherwise nothing changes.
					if (player.hasTurn && arg != null)
					{
						Point position = (Point)arg;
						// Three cases by the cell's value. If it is -1, the cell takes the
						// player's RGB. If it is the player's own RGB, it falls through and is
						// cleared back to -1. If it holds another player's color, the action is
						// refused and the turn stays put.
						int cur_val = getGame().getGameBoard(gameID).get(position.x, position.y);
						if (cur_val == -1)
						{
							getGame().getGameBoard(gameID).set(position.x, position.y, player.color.getRGB());
							// The board is written and the turn passed before the updates are
							// broadcast, so listeners see both changes.
							nextTurn(getGame().getGameData(gameID), player);
							getGame().boardUpdated(gameID);
							getGame().playersUpdated(gameID);
							return true;
						} else if (cur_val != player.color.getRGB()) return false;
						
						getGame().getGameBoard(gameID).set(position.x, position.y, -1);
						nextTurn(getGame().getGameData(gameID), player);
						getGame().boardUpdated(gameID);
						getGame().playersUpdated(gameID);

						return true;
					}
					return false;
				}
			}
			return false;
		}

		@Override
		public synchronized int newGame()
		{
			// Applies the same player limits as newGameData to games created through the factory.
			int gameID = super.newGame();
			MultiplayerGame.GameData data = getGame().getGameData(gameID);
			data.minimumPlayers = 1;
			data.maximumPlayers = colors.length;
			return gameID;
		}
		
		@Override
		public int getBoardHeight()
		{
			// The board is 15 wide by 10 high.
			return 10;
		}

		@Override
		public int getBoardWidth()
		{
			return 15;
		}
		
		/**
		 * Gives the new player the first color not held by a player already in the game; with all
		 * four taken none is given, and the game is refused as full.
		 */
		protected void addPlayer(MultiplayerGame.GameData game, PlayerState player) throws GameException
		{
			// Serializes color picking so two joining players can't be handed the same free color.
			synchronized (colors)
			{
				// Any color the player came in with is discarded and a new one picked.
				player.color = null;
			
				// try to find a color not in use
				ArrayList<Color> col = new ArrayList<Color>();
				col.addAll(Arrays.asList(colors));
				
				for (PlayerState p : game.players)
				{
					// Removes every color already held; a player with no color removes nothing.
					// For example, with red and cyan taken, blue-brighter and green remain, and
					// the newcomer gets blue-brighter.
					col.remove(p.color);
				}
				
				System.out.println("REMAINING COLORS:"+col);
				// When all four colors are held, the player's color stays null.
				if (player.color == null && !col.isEmpty())
					player.color = col.remove(0);
			}
			
			super.addPlayer(game, player);
		}
		
		protected void removePlayer(MultiplayerGame.GameData game, PlayerState player)
		{
			// Captured before super.removePlayer runs and used afterwards to find the player's
			// cells.
			Color _color = player.color;
			
			super.removePlayer(game, player);
			
			// after we have removed the player from the system, remove any of their game pieces.
			if (_color!=null)
			{
				// Compared as RGB ints, the same form playerAction stores in cells.
				int color = _color.getRGB();
				for (int i=0; i<game.boardState.width; i++)
				{
					for (int j=0; j<game.boardState.height; j++)
					{
						if (game.boardState.get(i, j) == color)
							game.boardState.set(i, j, -1);
					}
				}
				
				// send an updated board, now that the pieces are removed
				getGame().boardUpdated(game.gameID);
			}
		}
    	
	}
	
}
