/*
 * Receives a game's board and player list when its state is reported.
 */
package com.valrotia.david.game;

import java.util.List;

public interface GameStateListener
{
   void gameStateUpdate(BoardState boardState, List<PlayerState> players);
}
