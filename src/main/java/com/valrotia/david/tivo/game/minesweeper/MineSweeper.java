/*
 * A TiVo HME Minesweeper application whose screen keeps a 20 by 10 grid of cell states alongside a
 * matching grid of buttons. Remote keys arrive in handleKeyPress, which moves focus by posting
 * directional actions or turns the focused button back into a grid cell to check, flag or
 * area-check it. Every state change is followed by updateViews, which redraws every button from
 * the cell states and detects a win or a loss. Game over is kept in a flag, and the next key press
 * then starts a fresh random board before that key is handled.
 */
package com.valrotia.david.tivo.game.minesweeper;

import com.valrotia.david.tivo.RemotePicker;
import com.valrotia.david.tivo.TiVoModelInfo;
import com.valrotia.david.tivo.TiVoRemoteInfo;
import com.valrotia.david.tivo.V49BApplication;
import com.valrotia.david.tivo.V49BApplicationFactory;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BButton;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;

import java.awt.Color;
import java.awt.Rectangle;

public class MineSweeper extends V49BApplication
{
	public static final String TITLE ="Minesweeper";
	public static final String URI = "minesweeper";

	private static final String MINE = "bomb.png";
	private static final String FLAG = "radioactivity.png";
	private static final String HIDDEN = "emotion_question.png";

	/**
	 * The first screen pushed is a new game screen; its views are built later, on first entry.
	 */
	protected void showFirstPage()
	{
		push(new MineSweeperScreen(this), 1);		
	}


	/**
	 * Key sounds play only on the press, never on the release; held arrow keys repeat silently,
	 * while other repeated keys still sound.
	 */
	public void playSoundForKey(int code, boolean ps, boolean rp)
	{
		if (!ps)
		{
			return;
		}
		if (ps && rp) //ignore the direction repeats
		{
			switch(code)
			{
			case KEY_UP:
			case KEY_DOWN:
			case KEY_LEFT:
			case KEY_RIGHT:
				return;
				default:
			}
		}
		super.playSoundForKey(code, ps, rp);
	}

	
	/**
	 * Both grids are indexed [column][row], so x runs over _gamewidth and y over _gameheight.
	 * Mines are tracked by the cell state itself: each of the three MINE_ states marks a mine, and
	 * the rest are safe cells.
	 */
	public static class MineSweeperScreen extends BScreen
	{
		private enum GAMECELL{MINE_HIDDEN, MINE_SHOWN, HIDDEN, FLAGGED, MINE_FLAGGED, SHOWN};
		/**
		 * The two arrays below are sized from these fields when the screen is built, so changing
		 * the board size means changing these defaults.
		 */
		private int _gameheight = 10;
		private int _gamewidth = 20;
		private GAMECELL[][] _game = new GAMECELL[_gamewidth][_gameheight];
		private BButton[][] _views = new BButton[_gamewidth][_gameheight];
		/**
		 * Set when a mine is revealed or the board is won; the next key press uses it to start a
		 * new board.
		 */
		private boolean _gameover = false;
		/**
		 * The focused view the highlight was last moved to, so the highlight only moves when focus
		 * changes.
		 */
		private BView _lastFocus;
		/**
		 * A grey box on the layer below the grid that outlines the focused cell; it also doubles
		 * as the marker that the views have been built.
		 */
		private BView _focusView;

		public MineSweeperScreen(BApplication app)
		{
			super(app);
			buildNewGame();
		}
		
		/**
		 * Lays out the screen: a title, a description area and a panel of remote-key hints share
		 * the title region, and the grid fills the scroll region. The description gets the title
		 * width less four hint spots, for example 640 less 260 on an HD screen.
		 */
		private void buildGameViews()
		{
			clearGameOver();

			MineSweeper app = ((MineSweeper)getBApp());

			boolean hd = app.getCurrentResolution().getHeight() > 480;
			
			BView normal = getNormal();
			
//add the title
			
			Rectangle r = app.getTitleRegion();
			BView titleContainer = new BView(normal, r.x, r.y, r.width, r.height);
			String menufont = null;
			if (!hd)
			{
				menufont = "default-12.font";
			}
			else
			{
				menufont = "default-18.font";
			}
			int fontsize;
			if (!hd)
				fontsize = 12;
			else
				fontsize = 18;
			
			int spotwidth = 50;
			if (hd)
				spotwidth = 65;
			int controlAreaWidth = spotwidth * 4;
						
			BView titleView = new BView(titleContainer, 0, 0, titleContainer.getWidth(), 20);
			titleView.setResource(createText("default-30-italic.font", Color.yellow, "MineSweeper!"));

//add the area to describe the game
			
			BView descContainer = new BView(titleContainer, 0, titleView.getHeight(), titleContainer.getWidth() - controlAreaWidth, titleContainer.getHeight() - titleView.getHeight());
			BView v = descContainer;
			v.setResource(createText(menufont, Color.white, "Check a spot.  If it shows a number, there are that many mines in the 8 spots around it.  Flag spots you think are mines so you don't accidentally check them.  Check the area around a spot if you know all mines are flagged around it.  You win when all safe spots are checked."), 274);

			

//add the control panels
			
			v = new BView(titleContainer, v.getWidth(), v.getY(), controlAreaWidth, v.getHeight());

			TiVoRemoteInfo remote = RemotePicker.getRemoteForTiVo(app.tivoID);
			RemotePicker.addHint(remote, v, new int[]{6}, "Check", menufont, fontsize, Color.white, spotwidth, true);
			RemotePicker.addHint(remote, v, new int[]{14, 21, 8}, "Flag Mine", menufont, fontsize, Color.white, spotwidth, true);
			RemotePicker.addHint(remote, v, new int[]{7, 29}, "Check Area", menufont, fontsize, Color.white, spotwidth, true);
			RemotePicker.addHint(remote, v, new int[]{28}, "Quit", menufont, fontsize, Color.white, spotwidth, true);

//build the grid of spots
			
			Rectangle sr = app.getScrollRegion();

			// Each spot gets an equal share of the scroll region, remainder dropped; for example a
			// width of 640 gives 32 pixels per column.
			int spotwidthcalc = sr.width / _gamewidth;
			int spotheightcalc = sr.height / _gameheight;
			// The highlight is 2 pixels larger than a spot and each button 2 pixels smaller, so
			// the grey shows as a border around the focused button.
			_focusView = new BView(getBelow(), 0, 0, spotwidthcalc + 2, spotheightcalc + 2);
			_focusView.setResource(Color.lightGray);
			for(int row = 0; row < _gameheight; row++) {
				for(int col = 0; col < _gamewidth; col++) {
					_views[col][row] = new BButton(normal, sr.x + (spotwidthcalc * col), sr.y + (spotheightcalc * row), spotwidthcalc - 2, spotheightcalc - 2);
				}
			}
			setFocusDefault(_views[0][0]);
		}
		
		/**
		 * Held arrow keys are replayed as presses so focus keeps moving across the grid.
		 */
		public boolean handleKeyRepeat(int code, long rawcode)
		{
			switch(code){
			case KEY_UP:
			case KEY_DOWN:
			case KEY_LEFT:
			case KEY_RIGHT:
				return handleKeyPress(code, rawcode);
			default:
				return super.handleKeyRepeat(code, rawcode);
			}
		}
		
		public boolean handleKeyPress(int code, long rawcode)
		{
			// Any key after a game ends first builds a new random board and redraws it, then is
			// handled normally against the fresh board.
			if (_gameover)
			{
				clearGameOver();
				buildNewGame();
				setUpGame();
			}
			
			switch (code){
				case KEY_UP:
				case KEY_NUM2:
					// Number keys 2, 4, 6 and 8 move like the arrows. These cases break rather
					// than return, so the key also reaches the superclass.
					postEvent(new BEvent.Action(getFocus(), "up")); break;
				case KEY_DOWN:
				case KEY_NUM8:
					postEvent(new BEvent.Action(getFocus(), "down")); break;
				case KEY_LEFT:
				case KEY_NUM4:
					postEvent(new BEvent.Action(getFocus(), "left")); break;
				case KEY_RIGHT:
				case KEY_NUM6:
					postEvent(new BEvent.Action(getFocus(), "right")); break;
				case KEY_SELECT:
				case KEY_NUM5:
					if (getFocus() != null)
					{
						selected(getFocus());
					}
					// Returning here stops the superclass from seeing the check, area-check and
					// flag keys.
					return true;
				case KEY_PLAY:
				case KEY_ENTER:
					if (getFocus() != null)
					{
						selectArea(getFocus());
					}
					return true;
				case KEY_PAUSE:
				case KEY_THUMBSUP:
				case KEY_THUMBSDOWN:
				case KEY_RECORD:
				case KEY_NUM0:
					if (getFocus() != null)
					{
						flag(getFocus());
					}
					return true;
				case KEY_CLEAR:
					getBApp().setActive(false); return true;
				//diagonal moves
				case KEY_NUM1:
					// A diagonal is two posted moves, first vertical, then horizontal.
					postEvent(new BEvent.Action(getFocus(), "up"));
					postEvent(new BEvent.Action(getFocus(), "left")); break;
				case KEY_NUM3:
					postEvent(new BEvent.Action(getFocus(), "up"));
					postEvent(new BEvent.Action(getFocus(), "right")); break;
				case KEY_NUM7:
					postEvent(new BEvent.Action(getFocus(), "down"));
					postEvent(new BEvent.Action(getFocus(), "left")); break;
				case KEY_NUM9:
					postEvent(new BEvent.Action(getFocus(), "down"));
					postEvent(new BEvent.Action(getFocus(), "right")); break;
				default:
			}
			return super.handleKeyPress(code, rawcode);
		}	
		
		/**
		 * The directional actions posted by handleKeyPress land here; once the superclass has
		 * moved focus, the highlight follows.
		 */
		public boolean handleAction(BView item, Object action)
		{
			
			boolean ret = super.handleAction(item, action);
			
			updateFocusHighlight();
			
			return ret;
		}
		
		private void updateFocusHighlight()
		{
			if (getFocus() != _lastFocus)
			{
				if (_lastFocus != null)
				{
				}
				
				if (getFocus() != null)
				{
					BView f = getFocus();					
					// The highlight is moved to 1 pixel up and left of the button, which lines its
					// 2 pixel larger box up around it; the "*200" resource is passed as the
					// animation.
					_focusView.setLocation(f.getX()-1, f.getY()-1, getResource("*200"));
				}
				
				_lastFocus = getFocus();
			}
			
		}
		
		private void selected(BView focusedItem)
		{
			Rectangle sr = ((MineSweeper)getBApp()).getScrollRegion();
			int spotwidthcalc = sr.width / _gamewidth;
			int spotheightcalc = sr.height / _gameheight;
			// The grid cell is recovered from the button's pixel position. With 32 pixel columns,
			// a button at sr.x + 96 is column 3.
			selected((focusedItem.getX() - sr.x) / spotwidthcalc, (focusedItem.getY() - sr.y) / spotheightcalc, true);
			updateViews();						
		}
		
		/**
		 * When enablePlaySound is false, as in an area check, flagged cells stay flagged, so only
		 * a direct check can unflag a cell.
		 */
		private void selected(int x, int y, boolean enablePlaySound) {

			if (x < 0 || x >= _gamewidth || y < 0 || y >= _gameheight)
			{
				return;
			}
			switch(_game[x][y]){
			case FLAGGED:
				if (enablePlaySound)
				{
					getBApp().play("deselect.snd");
					_game[x][y] = GAMECELL.HIDDEN;
				}
				break;
			case MINE_FLAGGED:
				if (enablePlaySound)
				{
					getBApp().play("deselect.snd");
					_game[x][y] = GAMECELL.MINE_HIDDEN;
				}
				break;
			case HIDDEN:
				getBApp().play("updown.snd");
				// The flood fill runs while the cell is still HIDDEN, since clearNearby returns at
				// once for cells that are already shown.
				clearNearby(x, y);
				_game[x][y] = GAMECELL.SHOWN;
				break;
			case MINE_HIDDEN:
				//game over, show the mine!
				_game[x][y] = GAMECELL.MINE_SHOWN;
				_gameover = true;
				break;
			case MINE_SHOWN:
			case SHOWN:
				getBApp().play("updown.snd");
				break;
			}
		}

		private void flag(BView focusedButton)
		{
			Rectangle sr = ((MineSweeper)getBApp()).getScrollRegion();
			int gridspotwidth = sr.width / _gamewidth;
			int gridspotheight = sr.height / _gameheight;
			int x = (focusedButton.getX() - sr.x) / gridspotwidth;
			int y = (focusedButton.getY() - sr.y) / gridspotheight;

			if (x >= 0 && x < _gamewidth && y >= 0 && y < _gameheight)
			{
				// Flagging toggles each cell between its hidden and flagged forms and keeps
				// whether it holds a mine; shown cells are left as they are.
				switch(_game[x][y]){
				case FLAGGED:
					getBApp().play("deselect.snd");
					_game[x][y] = GAMECELL.HIDDEN;
					break;
				case MINE_FLAGGED:
					getBApp().play("deselect.snd");
					_game[x][y] = GAMECELL.MINE_HIDDEN;
					break;
				case HIDDEN:
					getBApp().play("select.snd");
					_game[x][y] = GAMECELL.FLAGGED;
					break;
				case MINE_HIDDEN:
					getBApp().play("select.snd");
					_game[x][y] = GAMECELL.MINE_FLAGGED;
					break;
				}
			}
			updateViews();
		}
	
		private void buildNewGame()
		{
			// Each cell becomes a mine independently with this chance, so a 200 cell board
			// averages about 30 mines, but the count varies from game to game.
			double MINECHANCE = 0.15;
			for(int y = 0; y < _gameheight; y++)
			{
				for(int x = 0; x < _gamewidth; x++)
				{
					if (Math.random() <= MINECHANCE)
					{
						_game[x][y] = GAMECELL.MINE_HIDDEN;
					}
					else
					{
						_game[x][y] = GAMECELL.HIDDEN;
					}
				}
			}
		}
		
		public boolean handleEnter(java.lang.Object arg, boolean isReturn)
		{
			if (_focusView == null)
			{
				buildGameViews();
			}
			setUpGame();
			startGame();
			// The superclass runs after the board is set up; if it leaves nothing focused, the
			// top-left button gets focus.
			boolean ret = super.handleEnter(arg, isReturn);
			if (getFocus() == null)
			{
				setFocus(_views[0][0]);
			}					
			updateViews();
			updateFocusHighlight();
			return ret;
		}
		
		private void startGame()
		{
			
		}
		
		private void setUpGame()
		{
			updateViews();
		}
		
		private void updateViews()
		{
			// Stays true only if no cell is still HIDDEN or FLAGGED and no mine was revealed, so a
			// board is won once every safe cell is shown. Hidden or flagged mines do not block a
			// win.
			boolean gameover = true;
			for(int y = 0; y < _gameheight; y++)
			{
				for(int x = 0; x < _gamewidth; x++)
				{
					// The previous resource on each button is removed before a new one is set.
					if (_views[x][y].getResource() != null)
					{
						_views[x][y].getResource().remove();
					}

					switch (_game[x][y])
					{
					case FLAGGED:
						gameover = false;
						_views[x][y].setResource(FLAG);
						_views[x][y].setFocusable(true);
						break;
					case MINE_FLAGGED:
						_views[x][y].setResource(FLAG);
						_views[x][y].setFocusable(true);
						break;
					case HIDDEN:
						gameover = false;
						_views[x][y].setResource(HIDDEN);
						_views[x][y].setFocusable(true);
						break;
					case MINE_HIDDEN:
						_views[x][y].setResource(HIDDEN);
						_views[x][y].setFocusable(true);
						break;
					case MINE_SHOWN:
						gameover = false;
						_views[x][y].setResource(MINE);
						_views[x][y].setFocusable(false);
						break;
					case SHOWN:
						String nums = getNumberString(x,y);
						// A shown cell with no neighbouring mines is drawn blank and can no longer
						// take focus; numbered cells stay focusable so an area check can be aimed
						// at them.
						if (nums != null && nums.length() > 0)
						{
							_views[x][y].setResource(createText("system-20.font", Color.white, nums));
							_views[x][y].setFocusable(true);
						}
						else
						{
							_views[x][y].clearResource();
							_views[x][y].setFocusable(false);
						}
						break;
					}
				}
			}
			if (gameover)
			{
				_gameover = true;
				showGameOver(true);
			}
			else if (_gameover)
			{
				showGameOver(false);
			}
		}
		
		private void selectArea(BView focusedButton) {
			Rectangle sr = ((MineSweeper)getBApp()).getScrollRegion();
			int gridspotwidth = sr.width / _gamewidth;
			int gridspotheight = sr.height / _gameheight;
			int x = (focusedButton.getX() - sr.x) / gridspotwidth;
			int y = (focusedButton.getY() - sr.y) / gridspotheight;
			selectArea(x,y);
			updateViews();
		}
		
		/**
		 * Checks the 3 by 3 block around the cell, including the cell itself; selected ignores
		 * positions off the board, so edge cells work.
		 */
		private void selectArea(int xx, int yy){
			for(int x = xx - 1; x <= xx+1; x++)
			{
				for(int y = yy -1; y <= yy+1; y++)
				{
					selected(x,y,false);
				}
			}
		}

		/**
		 * Flood fill. A cell with no neighbouring mines is set SHOWN before recursing into its
		 * eight neighbours, and that mark together with the isHidden check ends the recursion. A
		 * mine is never revealed here, because getNumberString counts the cell itself, so a mine
		 * always gets a non-empty number and reaches the else branch, which only turns HIDDEN into
		 * SHOWN.
		 */
		private void clearNearby(int x, int y){
			if (!isHidden(x,y))
			{
				return;
			}
			String ns = getNumberString(x,y);
			if (ns == null || ns.length() == 0)
			{
				_game[x][y] = GAMECELL.SHOWN;
				if (x>0)
				{
					clearNearby(x-1,y);
					if (y>0)
					{
						clearNearby(x-1,y - 1);
					}
					if (y < _gameheight -1)
					{
						clearNearby(x-1,y + 1);
					}
				}
				if (x < _gamewidth - 1)
				{
					clearNearby(x+1,y);
					if (y>0)
					{
						clearNearby(x+1,y - 1);
					}
					if (y < _gameheight -1)
					{
						clearNearby(x+1,y + 1);
					}
				}
				if (y>0)
				{
					clearNearby(x,y - 1);
					if (x>0)
					{
						clearNearby(x-1,y - 1);
					}
					if (x <_gameheight -1)
					{
						clearNearby(x+1,y - 1);
					}
				}
				if (y < _gameheight -1)
				{
					clearNearby(x,y + 1);
					if (x > 0)
					{
						clearNearby(x - 1,y + 1);
					}
					if (x < _gameheight -1)
					{
						clearNearby(x+1,y + 1);
					}
				}
			}
			else
			{
				if (_game[x][y] == GAMECELL.HIDDEN)
				{
					_game[x][y] = GAMECELL.SHOWN;
				}
			}
		}

		private boolean isHidden(int x, int y){
			return _game[x][y] == GAMECELL.HIDDEN || _game[x][y] == GAMECELL.MINE_HIDDEN;
		}
		
		/**
		 * The background under the grid turns green for a win or red for a loss. Models that
		 * support video backgrounds get a looping video instead.
		 */
		private void showGameOver(boolean won)
		{
			if (getBelow().getResource() != null)
			{
				getBelow().getResource().remove();
			}
			getBelow().clearResource();
			flush();
			
			TiVoModelInfo info = TiVoModelInfo.getInfo(((MineSweeper)getBApp()).tivoID);
			if (won) {
				getBApp().play("alert.snd");
				if (info != null && info.isVideoBackgrounds()) {
					getBelow().setResource(getResource("loopset:NowPlaying"));	
				}else{
					getBelow().setResource(getResource(Color.green.darker().darker()));
				}
				
			}else{
				getBApp().play("bonk.snd");
				if (info != null && info.isVideoBackgrounds()) {
					getBelow().setResource(getResource("loopset:Central"));	
				}else{
					getBelow().setResource(getResource(Color.red.darker().darker()));
				}
			}
			
		}
		
		/**
		 * Clears the game-over flag and puts back the normal background; buildGameViews also calls
		 * it once when the layout is first made.
		 */
		private void clearGameOver()
		{
			_gameover = false;
			if (getBelow().getResource() != null)
			{
				getBelow().getResource().remove();
			}
			getBelow().clearResource();
			flush();
			getBelow().setResource(getResource("loopset:Setup"));	
		}
		
		/**
		 * Counts mines in the 3 by 3 block centred on (x,y), including the cell itself, and skips
		 * positions off the board. Returns an empty string rather than "0", which callers read as
		 * having no neighbouring mines.
		 */
		private String getNumberString(int x, int y)
		{
			int mines = 0;
			for(int xx = -1; xx<=1; xx++)
			{
				for (int yy = -1; yy<=1; yy++)
				{
					int newx = x + xx;
					int newy = y + yy;
					if ((newx >= 0) && (newx < _gamewidth) && (newy >= 0) && (newy < _gameheight))
					{
						if (_game[newx][newy] == GAMECELL.MINE_HIDDEN || _game[newx][newy] == GAMECELL.MINE_SHOWN || _game[newx][newy] == GAMECELL.MINE_FLAGGED)
						{
							mines++;
						}
					}
				}
			}
			if (mines > 0)
			{
				return String.valueOf(mines);
			}
			else
			{
				return "";
			}
		}
	}
	public static class MineSweeperFactory extends com.valrotia.david.tivo.V49BApplicationFactory
	{
	}
	

}
