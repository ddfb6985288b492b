/*
 * Receives a game's chat messages with speaker and time, plus a flush call.
 */
package com.valrotia.david.game;

import java.util.Date;

public interface ChatListener {
	
	public void chatUpdate(int gameID, PlayerState player, Date timestamp, String message);
	
	public void flush();

}
