/*
 * One-cell test game: when the player holding the turn sends TEST_ACTION, cell (0,0) becomes
 * TEST_VALUE_1 if that player is first in the list, otherwise TEST_VALUE_2, and the turn passes.
 * Any other action, or an action out of turn, is refused.
 */
package com.valrotia.david.tivo.game;

import com.valrotia.david.game.MultiplayerGame;
import com.valrotia.david.game.MultiplayerGameBase;
import com.valrotia.david.game.PlayerState;

public class TestGameServer extends MultiplayerGameBase
{
	public static final int TEST_ACTION = 1;

	public static final int TEST_VALUE_1 = 1;
	public static final int TEST_VALUE_2 = 2;
	
	/**
	 * Created lazily by the synchronized getInstance, so concurrent first calls share one
	 * instance.
	 */
	private static TestGameServer _instance = null;  //singleton
	
	protected boolean playerAction(MultiplayerGame.GameData data, PlayerState player, int actionCode, Object arg)
	{
		if (player.hasTurn && actionCode == TEST_ACTION)
		{
			if (data.players.indexOf(player)==0)
				data.boardState.set(0,0, TEST_VALUE_1);
			else
				data.boardState.set(0,0, TEST_VALUE_2);
			
			nextTurn(data, player);
			return true;
		}
		return false;
	}

	@Override
	public int getBoardHeight()
	{
		return 1;
	}

	@Override
	public int getBoardWidth()
	{
		return 1;
	}

	public static synchronized TestGameServer getInstance()
	{
		if (_instance==null)
		{
			_instance = new TestGameServer();
		}
		return _instance;
	}
	
	public boolean isComputerPlayerAvailable()
	{
		return false;
	}

}
