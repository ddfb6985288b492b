/*
 * Records one chat line, who spoke, when and the text; toString gives the time in medium local
 * style, then the speaker in brackets, then the message.
 */
package com.valrotia.david.game;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Chat
{

	private PlayerState _speaker;
	private Date _timestamp;
	private String _message;

	private static DateFormat timeformat = SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM);

	public Chat(PlayerState speaker, Date timestamp, String message) {
		this._speaker = speaker;
		this._timestamp = timestamp;
		this._message = message;
	}

	public String getMessage() {
		return _message;
	}

	public PlayerState getSpeaker() {
		return _speaker;
	}

	public Date getTimestamp() {
		return _timestamp;
	}

	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append(timeformat.format(_timestamp));
		// The speaker prints through PlayerState.toString, which gives the player's name.
		buff.append("[").append(_speaker).append("]");
		buff.append(": ").append(_message);
		return buff.toString();
	}

}
