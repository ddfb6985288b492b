package com.valrotia.david.tivo.game;

import com.valrotia.david.game.BoardState;
import com.valrotia.david.game.Chat;
import com.valrotia.david.game.GameException;
import com.valrotia.david.game.MultiplayerGame;
import com.valrotia.david.game.PlayerState;
import com.valrotia.david.tivo.V49BApplication;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;

import java.awt.Color;
import java.awt.Rectangle;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/*
 
 A game screen that contains a chat area, a player list and a game board.
 
 The super class will manage the chat area and player info for the parent
 Game instance and allow for a subclass to update a game board within the
 game region.
 
 To build a specific game screen, create a subclass of GameScreen and
 implement updateGameBoard().
 
 */
public abstract class GameScreen extends BScreen
{
	private Object _chatFont = "default-15.font"; //font size
	private Color _chatColor = Color.white;   //font color
	private BView _chatText;
	protected BView _chatArea;
	private BView _playerArea;

	private HashMap<PlayerState,BView> _playerViews;

	private BView _notYourTurnIndicator;
	
	private static DateFormat timeformat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
	
	/**
	 * Builds the dim overlay, the chat area and its text view; the player area is added later in
	 * handleEnter because its height depends on the game's maximumPlayers.
	 */
	public GameScreen(Game app)
	{
		super(app);
		
		getBelow().setResource(getResource("com/valrotia/david/tivo/game/table2.gif"), 8225);
		Rectangle titleRegion = app.getTitleRegion(); //region of the tv that doesn't get clipped
		Rectangle footerRegion = app.getSafeActionRegion();
		
		// TODO: make this dynamic based on a game preference??
		int chatWidth = titleRegion.width*1/3;
		
		// Full-screen overlay created hidden; updateGamePlayers shows it at half transparency
		// whenever the local player does not have the turn.
		_notYourTurnIndicator = new BView(getAbove(), 0, 0, getWidth(), getHeight(), false);
		_notYourTurnIndicator.setResource(Color.black);
		_notYourTurnIndicator.setTransparency(0.5f);
		
		// The chat column takes the right third of the title region, e.g. a 600-wide title region
		// gives a 200-wide column starting 400 in; getGameRegion and getGameTitleRegion size the
		// board from its x.
		_chatArea = new BView(getAbove(), titleRegion.x+titleRegion.width-chatWidth, footerRegion.y, chatWidth, footerRegion.height);
		_chatArea.setResource(new Color(0,0,50));
		_chatText = new BView(_chatArea, 0, 0, _chatArea.getWidth(), _chatArea.getHeight());

		
		_playerViews = new HashMap<PlayerState, BView>();
	}
	
	protected MultiplayerGame.GameData getGameData()
	{
		return ((Game.GameFactory)getBApp().getFactory()).getGame().getGameData(((Game)getBApp()).getGameID());
	}
	
	@Override
	public boolean handleEnter(Object arg, boolean push)
	{
		// Chat font scales with screen height, e.g. a multiplier of 1.5 gives "default-19.font"
		// (13*1.5 truncated).
		int chatfontsize = (int)(13*((Game)getBApp()).getHeightMultiplier());
		_chatFont = "default-"+chatfontsize+".font";
		
		// Only an Integer argument means a fresh entry into a game; a return from a pushed screen
		// passes no id and keeps the current game.
		if (arg!=null && arg instanceof Integer)
		{
			Integer gameID = (Integer)arg;
			Game.GameFactory factory = (Game.GameFactory)getBApp().getFactory();

			if (((Game)getBApp()).isSpectating())
				((Game)getBApp()).setGameID(gameID);
			else
			{
				// If joining throws, the trace is printed and the screen is popped without entering.
				try
				{
					((Game)getBApp()).setGameID(((Game.GameFactory)getBApp().getFactory()).getGame().joinGame(gameID, ((Game)getBApp())._player));
				}
				catch (GameException e)
				{
					e.printStackTrace();
					getBApp().pop();
					return false;
				}
			}
			
			// The player area is built once per screen; re-entering must not shrink the chat area
			// again.
			if (_playerArea==null)
			{
				// setup the player scores & chat area
				int gID = ((Game)getBApp()).getGameID();
				// 20 pixels per player slot, e.g. 4 maximum players gives an 80-pixel strip carved
				// from the bottom of the chat area.
				int playerHeight = 20*factory.getGame().getGameData(gID).maximumPlayers;
				_playerArea = new BView(getAbove(), _chatArea.getX(), _chatArea.getY()+_chatArea.getHeight()-playerHeight, _chatArea.getWidth(), playerHeight);
				_playerArea.setResource(Color.gray);
				_chatArea.setSize(_chatArea.getWidth(), _chatArea.getHeight()-_playerArea.getHeight());
				_chatText.setSize(_chatArea.getWidth(), _chatArea.getHeight());
			}
		}
		
		((Game)getBApp()).startGameUpdates();
		return super.handleEnter(arg, push);
	}
	
	public Rectangle getGameRegion()
	{
		Rectangle scrollRegion = ((Game)getBApp()).getScrollRegion();
		return new Rectangle(scrollRegion.x, scrollRegion.y, _chatArea.getX()-scrollRegion.x, scrollRegion.height);
	}
	
	protected Rectangle getGameTitleRegion()
	{
		Rectangle titleRegion = ((Game)getBApp()).getTitleRegion();
		return new Rectangle(titleRegion.x, titleRegion.y, titleRegion.width-(_chatArea.getX()-titleRegion.x), titleRegion.height);
	}
	
	/**
	 * Stops game updates before the screen leaves so no updates reach it while it is off the
	 * stack.
	 */
	@Override 
	public boolean handleExit()
	{
		((Game)getBApp()).stopGameUpdates();
		return super.handleExit();
	}
	
	@Override 
	public boolean handleKeyPress(int code, long rawcode) 
	{
		switch (code)
		{
			case KEY_CLEAR:
			{
				leaveGame();
				return true;
			}
		}
		return super.handleKeyPress(code, rawcode);
	}
	
	/**
	 * Order: stop updates first, then leave on the server, then clear the id to -1 and pop the
	 * screen.
	 */
	protected void leaveGame()
	{
		Game app = (Game)getBApp();
		app.stopGameUpdates();
		Game.GameFactory factory = (Game.GameFactory)app.getFactory();

		try
		{
			factory.getGame().leaveGame(app.getGameID(), app._player);
		}
		catch (GameException e)
		{
			e.printStackTrace();
		}

		((Game)getBApp()).setGameID(-1);

		getBApp().pop();
	}
	
	protected abstract void updateGameBoard(BoardState state);
	
	protected void updateGameChat(ArrayList<Chat> chat)
	{
		// Keeps only the newest 50 messages.
		StringBuffer chatStringBuff = getChatText(chat,50);
		if (_chatText==null) return;   //gameboard not setup yet probably
		
		// remove the old resource
		if (_chatText.getResource()!=null)
		{
			_chatText.getResource().remove();
		}
		
		// Old text resource is removed first so each update does not leave a resource behind.
		_chatText.setResource(_chatText.createText(_chatFont, _chatColor, chatStringBuff.toString()), 321);
	}

	/**
	 * Builds one line per message; a timestamp is prefixed only when more than a minute has passed
	 * since the last shown one, and a speaker tag only when the speaker changes.
	 */
	private StringBuffer getChatText(ArrayList<Chat> chat, int linesToRender)
	{
		StringBuffer chatLines = new StringBuffer();
		
		// use the device's time zone for the timestamps
		TimeZone tz = ((V49BApplication)getBApp()).deviceZone;
		Calendar lastTimeStamp = Calendar.getInstance(tz);
		Calendar calendar = Calendar.getInstance(tz);
		
		// Epoch start ensures the first message always gets a timestamp.
		lastTimeStamp.setTimeInMillis(0);
		
		PlayerState lastPlayer = null;
		
		int startIndex = 0;
		if (chat.size()>linesToRender)
			startIndex = chat.size()-linesToRender;

		for (int i=startIndex; i<chat.size(); i++)
		{
			StringBuffer buff = new StringBuffer();
			
			Date timestamp = chat.get(i).getTimestamp();
			
			calendar.setTime(timestamp);
			// Backing up a minute means a message 60 seconds or less after the last stamped one
			// gets no new stamp.
			calendar.add(Calendar.MINUTE, -1);

			if (calendar.after(lastTimeStamp))
			{
				buff.append(timeformat.format(timestamp));
				buff.append(" ");
				lastTimeStamp.setTime(timestamp);
			}
			
			PlayerState curPlayer = chat.get(i).getSpeaker();
			if (lastPlayer==null || !lastPlayer.equals(curPlayer))
			{
				buff.append("[");
				buff.append(curPlayer);
				buff.append("]");
				buff.append(": ");

				lastPlayer = curPlayer;
			}
			buff.append(chat.get(i).getMessage());
			chatLines.append(buff.toString());
			chatLines.append("\n");
		}
		return chatLines;
	}
	
	/**
	 * Views are reused per player, so they are all hidden first and only players in the new list
	 * are shown, restacked 20 pixels apart in list order.
	 */
	protected void updateGamePlayers(ArrayList<PlayerState> players)
	{
		if (_playerViews==null) return;
		
		// hide all views
		for (BView pv : _playerViews.values())
		{
			pv.setVisible(false);
		}
		
		// show them again as needed.
		for (int i=0; i<players.size(); i++)
		{
			PlayerState player = players.get(i);
			BView playerView = _playerViews.get(player);
			if (playerView==null)
			{
				playerView = new BView(_playerArea,0,0,_playerArea.getWidth(),20);
 				// Child view 0 holds the name text; read back below with getChild(0).
 				new BView(playerView,0,0,playerView.getWidth(),playerView.getHeight());
				_playerViews.put(player, playerView);
			}

			playerView.setVisible(true);
			playerView.setLocation(0, i*20, getResource("*500"));
			playerView.setResource(player.color);
			BView text = (BView)playerView.getChild(0);
			if (text.getResource()!=null)
				text.getResource().remove();
			
			// E.g. a player named Ann with score 3 shows as "Ann (3)".
			String playerName = player.name+" ("+player.score+")";
			
			// if the new player state is for our client/player, update our local version of the player
			if (player.equals(((Game)getBApp())._player))
			{
				((Game)getBApp())._player = new PlayerState(player);
			
				// if it's your turn, hide the dimming overlay and draw your name in bold
				if (player.hasTurn)
				{
					_notYourTurnIndicator.setVisible(false);
					text.setResource(text.createText("default-18-bold.font", Color.white, playerName), 20);
				}
				else
				{
					_notYourTurnIndicator.setVisible(true);
					text.setResource(text.createText("default-18.font", Color.white, playerName), 20);
				}
			}
			else
				if (player.hasTurn)
					text.setResource(text.createText("default-18-bold.font", Color.white, playerName), 20);
				else
					text.setResource(text.createText("default-18.font", Color.white, playerName), 20);
		}
	}
}
