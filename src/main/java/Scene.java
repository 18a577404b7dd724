/*
 * Drives one menu screen on top of the shared background: mode 0 offers music off, music on or
 * exit, mode 1 the race list, and mode 2 four options starting on the second. Each update turns
 * consumed key flags into a pending Menu navigation. Once the Menu reports finished, it calls back
 * into the canvas, which disposes this scene and builds the next, so the flow runs mode 0, mode 1,
 * mode 2, then the race.
 */
import javax.microedition.lcdui.Graphics;

public final class Scene 
{
	private HSpeed.GameCanvas canvas;
	/**
	 * 0 until buildMenu runs, then 1 while the menu is live.
	 */
	private int state = 0;
	/**
	 * Menu direction waiting for the next update: 1 up, 2 down, 3 choose, 0 none.
	 */
	private int pendingAction = 0;
	private Menu menu = null;
	private int mode = 0;

	public Scene(HSpeed.GameCanvas canvas, int mode)
	{
		this.mode = mode;
		this.canvas = canvas;
		buildMenu();
		return;
	}
	
	public final void dispose()
	{
		if(menu != null)
		{
			menu.release();
			menu = null;
		}
		return;
	}
	
	private void buildMenu()
	{
		if(state == 0)
		{
			if(mode == 0)
			{
				String[] items = new String[]
				{
					"Music OFF",
			        "Music ON",
			        "Exit"
				};

				menu = new Menu(items, items.length, 0, canvas.screenWidth, canvas.screenHeight);
				state = 1;
			}
			else if(mode == 1)
			{
				String[] items = new String[]
				{
					"race 1",
			        "race 2",
			        "race 3",
			        "race 4",
			        "race 5"
				};
				
				menu = new Menu(items, items.length, 0, canvas.screenWidth, canvas.screenHeight);
				state = 1;
			}
			else 
			{
				String[] items = new String[] 
				{
					"Middle",
			        "High",
			        "SuperLight",
			        "MotionBlur"
				};
				
				menu = new Menu(items, items.length, 1, canvas.screenWidth, canvas.screenHeight);
				state = 1;
			}
		}
		else if(state == 1)
		{
			// clean up anything from menu..
			menu = null;
			System.gc();
			state = 0;
		}
		return;
	}
	
	/**
	 * Clears and repaints the whole screen on each call, so the sliding items leave no trails.
	 */
	public final synchronized void render(Graphics g)
	{
		// clear screen bg
		g.setColor(0x000000);
		g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
		g.drawImage(canvas.background, canvas.screenWidth / 2, canvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

		// draw the menu
		menu.draw(g, canvas.timeScale, canvas.screenWidth, canvas.screenHeight);
		return;
	}
	
	/**
	 * Each flag is cleared after it is read, so a held key counts once instead of every frame.
	 * Both hash and code -5 choose; if up and down are both set in one pass, down is read last and
	 * wins.
	 */
	private void handleKeys()
	{
		// '#' key
		if(canvas.keyStates[8])
		{
			if(state == 2)
			{
				canvas.keyStates[0] = false;
				canvas.keyStates[1] = false;
				canvas.keyStates[2] = false;
				canvas.keyStates[3] = false;
			}
			else if(state == 1)
			{
				pendingAction = 3;
			}
			canvas.keyStates[8] = false;
		}
		// select
		if(canvas.keyStates[9])
		{
			if(state == 1)
			{
				pendingAction = 3;
			}
			canvas.keyStates[9] = false;
		}
		// up
		if(canvas.keyStates[0])
		{
			if(state == 1)
			{
				pendingAction = 1;
			}
			canvas.keyStates[0] = false;
		}
		// down
		if(canvas.keyStates[1])
		{
			if(state == 1)
			{
				pendingAction = 2;
			}
			canvas.keyStates[1] = false;
		}
		return;
	}
	
	public final void update()
	{
		handleKeys();
		if(state == 1)
		{
			if(pendingAction != 0)
			{
				// Only one navigation is applied per update, and then it is cleared.
				menu.navigate(pendingAction);
				pendingAction = 0;
			}
			
			// finished only becomes true after a choose, so chosen is a valid index here. Each
			// branch replaces this scene through the canvas, which also disposes its menu.
			if(menu.finished)
			{
				if(mode == 0)
				{
					if(menu.chosen < 2)
					{
						canvas.showScene(menu.chosen);
					}
					else if(menu.chosen == 2)
					{
						canvas.midlet.exit();
					}
				}
				else if(mode == 1)
				{
					canvas.selectLevel(menu.chosen);
				}
				else 
				{
					canvas.startGame(menu.chosen);
				}
			}
		}
		return;
	}
	
}
