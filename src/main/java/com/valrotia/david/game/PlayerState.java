/*
 * Describes a player by a required ID and a display name, plus mutable fields for color,
 * connection state, human or computer, turn, score and position. Equality and hashing use playerID
 * only, so objects with the same ID but different fields count as the same player in lists and
 * maps.
 */
package com.valrotia.david.game;

import java.awt.Color;
import java.awt.Point;

public class PlayerState {

	public final String playerID;
	
	public final String name;
	
	public Color color;
	
	public STATE playerState = STATE.DISCONNECTED;
	
	public static enum STATE {
		DISCONNECTED,
		CONNECTING,
		PLAYING,
		IDLE,
		CHATTING
	};
	
	public boolean isHuman;
	
	public boolean hasTurn;
	
	public long score;
	
	public Point position;

	
	public PlayerState(String playerID, String name) {
		this(playerID, name, true);
	}
	
	public PlayerState(String playerID, String name, boolean isHuman) {
		if (playerID == null) throw new IllegalArgumentException("Player ID may not be null");
		this.playerID = playerID;
		// A null name becomes a fixed placeholder chosen by isHuman.
		if (name == null) {
			if (isHuman) {
				name = "(Anonymous)";
			} else {
				name = "(Computer Player)";
			}
		}
		this.name = name;
		this.isHuman = isHuman;
	}

	public PlayerState(PlayerState player) {
		this.playerID = player.playerID;
		this.name = player.name;
		this.color = player.color;
		this.playerState = player.playerState;
		this.isHuman = player.isHuman;
		this.hasTurn = player.hasTurn;
		this.score = player.score;
		// A new Point is made so that the copy's position changes independently; a null position
		// stays null.
		if (player.position != null) this.position = new Point(player.position.x, player.position.y);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PlayerState) {
			return ((PlayerState)obj).playerID.equals(playerID);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return playerID.hashCode();
	}

	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append(name);
		return buff.toString();
	}
	
}
