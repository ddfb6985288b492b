/*
 * Lobby for joining a cribbage game. It keeps the base lobby behaviour and adds a cyan title
 * across the application's title region.
 */
package com.valrotia.david.tivo.game.cribbage;

import com.valrotia.david.tivo.V49BApplication;
import com.valrotia.david.tivo.game.GameLobby;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BView;

import java.awt.Color;
import java.awt.Rectangle;

public class CribbageLobby extends GameLobby
{
	public CribbageLobby(BApplication app)
	{
		super(app);
	
		// The app must be a V49BApplication to provide the title region.
		Rectangle titleRegion = ((V49BApplication)app).getTitleRegion();
		BView titleArea = new BView(getNormal(), titleRegion.x, titleRegion.y, titleRegion.width, titleRegion.height);
		titleArea.setResource(titleArea.createText("default-40.font", Color.cyan, "Join a Game of Cribbage!"));
		
	}
	
}
