/*
 * Runs a chain-reaction game on a 6-by-5 board where each cell packs per-player piece counts into
 * one int as base-100 digits. A move through playerAction adds a piece to an empty cell or one the
 * mover owns. It then calls react, which explodes each cell at or above its critical mass round by
 * round until nothing explodes, one player holds every piece, or 149 rounds pass. Each round's
 * marker board and resulting board are kept per game id and returned by getReaction. After the
 * first explosion, isWin reports a win once a single player has pieces, and playerAction then
 * refuses moves.
 */
package com.valrotia.david.game.chainreaction;

import com.valrotia.david.game.BoardState;
import com.valrotia.david.game.GameException;
import com.valrotia.david.game.MultiplayerGame;
import com.valrotia.david.game.MultiplayerGameBase;
import com.valrotia.david.game.PlayerState;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ChainReactionGame extends MultiplayerGameBase
{
	public enum ACTION
	{
		ADD
	}
	
	/**
	 * Adds a flag that stays false until the first explosion, so an opening board where only one
	 * player has pieces is not scored as a win.
	 */
	private static class ChainReactionGameData extends MultiplayerGame.GameData
	{
		public ChainReactionGameData(int gameID)
		{ super(gameID); }
		boolean exploded = false;
	}
	
	/**
	 * Per game id, the boards of the latest move's reaction: the board after the added piece, then
	 * a marker board and a resulting board for each round.
	 */
	private HashMap<Integer,List<BoardState>> _reaction = new HashMap<Integer,List<BoardState>>();
	public List<BoardState> getReaction(int gameID)
	{ return _reaction.get(gameID); }
	
	public boolean isComputerPlayerAvailable()
	{ return false; }

	@Override
	public MultiplayerGame.GameData newGameData(int gameID)
	{
		MultiplayerGame.GameData data = new ChainReactionGameData(gameID);
		data.boardState = new BoardState(getBoardWidth(),getBoardHeight());
		BoardState state = data.boardState;
		// Every cell starts at 0, meaning no pieces for any player.
		for (int x = 0; x < state.width; x++)
			for (int y = 0; y < state.height; y++)
				state.set(x, y, 0);
		return data;
	}

	private Color[] colors = new Color[] { Color.blue.brighter(), Color.red, Color.green, Color.cyan };
	@Override
	protected void addPlayer(MultiplayerGame.GameData data, PlayerState playerState)
		throws GameException
	{
		// The new player gets the first colour, in array order, not held by a player already in
		// the game; with all four taken, remove(0) on the empty list throws
		// IndexOutOfBoundsException.
		synchronized(colors)
		{
			playerState.color = null;
			ArrayList<Color> available = new ArrayList<Color>();
			available.addAll(Arrays.asList(colors));
			for(PlayerState ps : data.players)
				available.remove(ps.color);
			if (playerState.color == null)
				playerState.color = available.remove(0);
		}
		super.addPlayer(data, playerState);
	}
	
	@Override
	protected boolean playerAction(MultiplayerGame.GameData data, PlayerState playerState,
			int actionIndex, Object actionValue)
	{
		// The index must name an ACTION constant, and ADD is the only one.
		if (actionIndex < 0 || actionIndex >= ACTION.values().length) return false;
		switch (ACTION.values()[actionIndex])
		{
		case ADD:
			Point p = (Point) actionValue;
			if (p == null || p.x < 0 || p.y < 0 || p.x >= getBoardWidth() || p.y >= getBoardHeight()) return false;
			BoardState state = getBoardState(data.gameID);
			if (isWin((ChainReactionGameData)data) || !playerState.hasTurn)
				return false;
			int[] values = getPlayerValues(state.get(p.x, p.y));
			int index = data.players.indexOf(playerState);
			// A cell holding any other player's pieces can't be played; an empty cell or one the
			// mover owns can.
			for (int i = 0; i < values.length; i++)
				if (i != index && values[i] > 0)
					return false;
			// Example: player 0 on an empty cell turns {0,0} into {1,0}, stored as 100.
			values[index] = values[index] + 1;//add one after verification
			state.set(p.x, p.y, getBoardValue(values));
			// The reaction settles the board before the turn passes to the next player.
			react((ChainReactionGameData)data, state, index);
			nextTurn(data, playerState);
			return true;
		}
		return false;
	}
	
	private void react(ChainReactionGameData data, BoardState state, int index)
	{
		if (_reaction.get(data.gameID) == null)
			_reaction.put(data.gameID, new ArrayList<BoardState>());
		_reaction.get(data.gameID).clear();
		_reaction.get(data.gameID).add(new BoardState(state));
		boolean chg = true;
		// Because of the pre-decrement, at most 149 rounds run.
		int g = 150;
		while(chg && --g > 0)
		{
			// Stops as soon as one player holds every piece, even mid-reaction, so later rounds
			// are neither run nor recorded.
			if (isWin(data)) return;
			chg = false;
			ArrayList<Point> exploded = new ArrayList<Point>();
			// Reads come from state and writes go to next, so pieces thrown this round can only
			// trigger explosions in the next round.
			BoardState next = new BoardState(state);
			for (int x = 0; x < state.width; x++)
				for (int y = 0; y < state.height; y++)
				{
					int value = state.get(x, y);
					if (value < 0) continue;
					// Critical mass equals the number of neighbours: 2 at a corner, 3 on an edge,
					// 4 inside. For example, (0,2) gets 3.
					int critical = 2;
					if (x > 0 && x < state.width - 1) critical ++;
					if (y > 0 && y < state.height - 1) critical ++;
					int[] values = getPlayerValues(value);
					int total = 0;
					for (int v : values) total += v;
					if (total >= critical)
					{
						chg = true;
						exploded.add(new Point(x,y));
						values = getPlayerValues(0);
						// The exploding cell keeps the surplus for the mover: 5 pieces at critical
						// mass 4 leave 1.
						values[index] = total - critical;
						next.set(x, y, getBoardValue(values));
						if (x > 0)
							reactInto(index, next, x - 1, y);
						if (y > 0)
							reactInto(index, next, x, y - 1);
						if (x < state.width - 1)
							reactInto(index, next, x + 1, y);
						if (y < state.height - 1)
							reactInto(index, next, x, y + 1);
					}
				}
			// Marks with -100 each cell that exploded this round.
			BoardState markers = new BoardState(next.width, next.height);
			for (Point pe : exploded)
				markers.set(pe.x, pe.y, -100);
			_reaction.get(data.gameID).add(markers);
			_reaction.get(data.gameID).add(next);
			// Copies the round's result back into the board the game reads.
			for (int x = 0; x < state.width; x++)
				for (int y = 0; y < state.height; y++)
					state.set(x, y, next.get(x,y));
			// Set only after a round with at least one explosion, which is what lets isWin return
			// true.
			if (chg)
				data.exploded = true;
		}
	}
	private boolean isWin(ChainReactionGameData data)
	{
		if (!data.exploded) return false;
		BoardState state = data.boardState;
		int winning = -1;
		for (int x = 0; x < state.width; x++)
			for (int y = 0; y < state.height; y++)
			{
				int[] values = getPlayerValues(state.get(x, y));
				for (int i = 0; i < values.length; i++)
				{
					if (values[i] <= 0) continue;
					if (winning < 0)
						winning = i;
					else if (i != winning)
						return false;
				}
			}
		return winning > -1;
	}
	/**
	 * The neighbour's pieces, whoever owns them, all become the mover's, plus one. For example, a
	 * cell of {0,2} hit by player 0 becomes {3,0}, stored as 300.
	 */
	private void reactInto(int index, BoardState state, int x, int y)
	{
		int[] values = getPlayerValues(state.get(x, y));
		int total = 0;
		for (int v : values) total += v;
		values = getPlayerValues(0);
		values[index] = total + 1;
		state.set(x, y, getBoardValue(values));
	}
	
	/**
	 * Splits a cell value into two base-100 counts, most significant first: 305 gives {3,5}. Each
	 * count must stay within 0 to 99 to round-trip.
	 */
	public int[] getPlayerValues(int playerValues)
	{
		int q = 2;
		int r = 100;
		int[] values = new int[q];
		for (int i = q - 1; i >= 0; i--)
		{
			values[i] = playerValues % r;
			playerValues = (playerValues - values[i])/r;
		}
		return values;
	}
	
	/**
	 * For a two-element array this inverts getPlayerValues. The multiplier starts at 0, so the
	 * first element is not scaled, and it is then multiplied by 100: {3,5} gives 3*100+5 = 305.
	 */
	private int getBoardValue(int[] playerValues)
	{
		int value = 0;
		int r = 0;
		for (int i : playerValues)
		{
			value = value * r + i;
			r += 100;
		}
		return value;
	}
	
	@Override
	public int getBoardHeight()
	{ return 5; }

	@Override
	public int getBoardWidth()
	{ return 6; }
}
