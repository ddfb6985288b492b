/*
 * Hosts a Pigeon Hole match on the shared game shell. It builds the lobby and game screen and
 * backs its factory with one ChainReactionGame. It also routes a self-sent event back to the
 * screen, so scheduleAnimation's event returns through handleEvent to processAnim.
 */
package com.valrotia.david.tivo.game.chainreaction;

import com.valrotia.david.game.MultiplayerGame;
import com.valrotia.david.game.chainreaction.ChainReactionGame;
import com.valrotia.david.tivo.game.Game;
import com.valrotia.david.tivo.game.GameLobby;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.Resource;

public class PigeonHole extends Game {
	/**
	 * Key code marking the self-sent animation event, so handleEvent can tell it apart from real
	 * remote keys.
	 */
	private static final int			ANIM_SCHED_KEY	= 27;
	private PigeonHoleGameScreen		_gameScreen;

	@Override
	protected GameLobby newGameLobby(Game game) {
		return new PigeonHoleLobby(game);
	}

	@Override
	public void joinGame(int id, boolean host) {
		_gameScreen = new PigeonHoleGameScreen(this);
		push(_gameScreen, 1, id);	
	}

	public static class PigeonHoleFactory extends GameFactory {
		private ChainReactionGame	game	= new ChainReactionGame();
		@Override
		public MultiplayerGame getGame() {
			return game;
		}
	}

	void scheduleAnimation(Resource resource, int idx) {
		// key action 2, delivered once the animation resource completes
		sendEvent(new HmeEvent.Key(getApp().getID(), 2, ANIM_SCHED_KEY, idx), resource);
	}
	
	@Override
	public boolean handleEvent(HmeEvent event) {
		switch (event.getOpCode()) {
		case 4: // key event
			HmeEvent.Key key = (HmeEvent.Key)event;
			if (key.getAction() == 2) {
				switch (key.getCode()) {
				case ANIM_SCHED_KEY:
					// The raw code carries the player index given to scheduleAnimation. The event
					// is consumed even when the game screen is no longer current.
					if (getCurrentScreen() instanceof PigeonHoleGameScreen) {
						((PigeonHoleGameScreen)getCurrentScreen()).processAnim((int)key.getRawCode());
					}
					return true;
				}
			}
		}
		return super.handleEvent(event);
	}
}
