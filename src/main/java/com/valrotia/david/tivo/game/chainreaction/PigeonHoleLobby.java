/*
 * Shows the lobby for joining a Pigeon Hole match: a large title across the title region over a
 * dark green background drawn on the layer below.
 */
package com.valrotia.david.tivo.game.chainreaction;

import com.valrotia.david.tivo.V49BApplication;
import com.valrotia.david.tivo.game.GameLobby;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BView;

import java.awt.Color;
import java.awt.Rectangle;

public class PigeonHoleLobby extends GameLobby {

	public PigeonHoleLobby(BApplication app) {
		super(app);
		Rectangle b = ((V49BApplication)app).getTitleRegion();
		BView titleView = new BView(getNormal(), b.x, b.y, b.width, b.height);
		titleView.setResource(titleView.createText("default-40.font", Color.white, "Join a Game of Pigeon Hole!"));
		getBelow().setResource(getResource(Color.green.darker().darker()));
	}

}
