/*
 * Runs a game as a MIDlet whose full-screen canvas owns one update thread and passes each frame to
 * the system paint callback. The first paint clears the screen and starts the loop thread. That
 * thread reads the real screen size, loads the background and opens the first menu Scene. Each
 * loop pass derives a time scale from the frame interval and updates whichever of the menu Scene,
 * RaceScene or Spinner the state field selects, then requests a repaint and blocks until paint has
 * drawn it. Key events fill a shared ten-slot boolean array that scenes poll, and each scene
 * switch disposes the old scene, clears keys and pauses before building the next.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet lifecycle callbacks are empty and all work happens on the canvas; exit() calls
 * notifyDestroyed and is reached from the Exit item of the first menu.
 */
public class HSpeed extends MIDlet
{
	public HSpeed()
	{
		Display.getDisplay(this).setCurrent(new GameCanvas(this));
	}
	
	public final void startApp(){}
	public final void pauseApp(){}
	public final void destroyApp(boolean unconditional){}
	

	public final void exit()
	{
		notifyDestroyed();
		return;
	}
	
	/**
	 * Serves as both the Canvas and the Runnable: run() is either the endless update loop or, when
	 * loopMode is 1, a one-shot race load on a separate thread.
	 */
	public static final class GameCanvas extends Canvas implements Runnable
	{
		/**
		 * Left edge of the moving loading-bar segment relative to the track; it cycles from -20 to
		 * 80, advancing one step per drawLoading call.
		 */
		private int barOffset = -20;
		public int index = 1;
		public int level = 1;
		private Spinner spinner = null;
		private Scene scene = null;
		public MidiPlayer music = null;
		public Image background = null;
		public String loadingText = "Loading..";
		/**
		 * -2 before the first paint, -1 while the loop thread initialises, 0 for a menu Scene, 1
		 * for the race and 2 for the Spinner; both paint and run switch on it.
		 */
		private int state = -2;
		private RaceScene rsScene = null;
		public int screenWidth = 176;
		public int screenHeight = 208;
		public int loopMode = 0;
		public long lastTime = 0;
		private int frameDelta = 0;
		/**
		 * Frame interval in milliseconds times 0.0013, clamped between 0.0000001 and 2; update
		 * code multiplies its speeds by it.
		 */
		public float timeScale = 1;
		/**
		 * Held-key flags: 0 up, 1 down, 2 left or code -6, 3 right or code -7, 4 key 1, 5 key 7, 6
		 * key 0, 7 star, 8 hash, 9 code -5. keyPressed sets them and keyReleased clears them, and
		 * scenes also clear a flag once they have consumed the press.
		 */
		public boolean[] keyStates = new boolean[10];
		/**
		 * Handshake flag guarded by the canvas monitor: the loop sets it and waits, and paint
		 * clears it and notifies, so updates never run ahead of drawing.
		 */
		private boolean frameReady = false;
		public HSpeed midlet;
		
		/**
		 * screenWidth and screenHeight keep their 176 by 208 defaults until the loop thread reads
		 * the real size.
		 */
		public GameCanvas(HSpeed midlet)
		{
			super();
			setFullScreenMode(true);
			this.midlet = midlet;
			return;
		}

		/**
		 * Reads a 4-byte big-endian length through DataInputStream, then pulls the remaining bytes
		 * from the same underlying stream, so the body count starts right after that header. On
		 * any exception the message is printed and whatever has been built so far is returned: an
		 * empty array if the header failed, otherwise a partly filled one.
		 */
		public final byte[] readResource(String path)
		{
			InputStream inputStream = getClass().getResourceAsStream(path);
			DataInputStream resourceIn = new DataInputStream(inputStream);
			byte[] dataBuffer = new byte[0];
			try
			{
				dataBuffer = new byte[resourceIn.readInt()];
				// Writing starts at the last slot and moves down, so for a length of 3 the kept
				// bytes land in slots 2, 1, 0. count numbers every body byte, including skipped
				// ones, so the skip positions are fixed offsets in the body.
				int index = dataBuffer.length - 1;
				int b = 0;

				// Read all bytes
				for(int count = 0; (b = inputStream.read()) != -1; count++)
				{
					// Skip three padding bytes, undo the offset and fill the buffer back to front
					if(count != 9 && count != 151 && count != 246)
					{
						b-=45;
						dataBuffer[0+index--] = (byte)b;
					}
				}
				resourceIn.close();
			}
			catch(Exception e)
			{
				System.out.println("ReadError: " + path + " " + e);
			}
			return dataBuffer;
		}
		
		/// Loads an image from a resource file
        /// \param path String path to the image relative to root
        /// \return Image from the raw data
		public final Image loadImage(String path)
		{
			// An empty or partial buffer makes createImage throw, and loadBackground catches that.
			byte[] dataBuffer = readResource(path);
	        return Image.createImage(dataBuffer, 0, dataBuffer.length);
		}
		
		/**
		 * Requests garbage collection and pauses 50 ms between scenes, so that released menu or
		 * race objects can be reclaimed before the next ones are allocated.
		 */
		public static void collectAndSleep()
		{
			System.gc();
			try
			{
				Thread.sleep(50);
			}
			catch(Exception ex)
			{
				System.out.println("Sleep: " + ex);
			}
			return;
		}
		
		/**
		 * Called by the mode-0 Scene with the chosen item. Item 0 opens the race list without
		 * music, and item 1 first starts the MIDI player. The next scene is the mode-1 race list
		 * in both cases, and the current scene must be non-null because it is disposed first.
		 */
		public final void showScene(int index)
		{
			scene.dispose();
			scene = null;
			clearKeys();
			collectAndSleep();

			if(index == 1)
			{
				music = new MidiPlayer("/m.mid");
				music.start();
			}

			scene = new Scene(this, 1);
			state = 0;
			return;
		}
		
		/**
		 * Records the race picked in the mode-1 menu as a 1-based level (item 0 gives level 1),
		 * then opens the mode-2 options menu.
		 */
		public final void selectLevel(int index)
		{
			scene.dispose();
			scene = null;
			clearKeys();
			collectAndSleep();
			level = index + 1;
			scene = new Scene(this, 2);
			state = 0;
			return;
		}
		
		/**
		 * Runs on the loop thread, called from the mode-2 Scene. It builds the RaceScene with the
		 * chosen index plus one, then starts a second thread that runs run() with loopMode 1 to
		 * load it. Meanwhile state 1 makes the loop update and paint the race from the next pass.
		 */
		public final void startGame(int levelIndex)
		{
			scene.dispose();
			scene = null;
			clearKeys();
			collectAndSleep();
			rsScene = new RaceScene(this, levelIndex + 1);

			// Must be set before start(), because the new thread reads it on entry to choose the
			// loading branch.
			loopMode = 1;
			Thread th = new Thread(this);
			th.start();

			state = 1;
			return;			
		}
		
		/**
		 * Ends the race: flags it finished, releases it, drops it, stops any music, then returns
		 * to the mode-0 menu through loadBackground. Between dropping rsScene and loadBackground
		 * the state is still 1, which is why paint checks rsScene for null.
		 */
		public final void stopGame()
		{
			rsScene.raceFinished = true;
			rsScene.release();
			rsScene = null;
			if(music != null)
			{
				music.stop();
				music = null;
			}
			clearKeys();
			collectAndSleep();
			loadBackground();
			return;			
		}

		/**
		 * A failed image load is only printed, so the menu still opens with background left as it
		 * was.
		 */
		private void loadBackground()
		{
			try
			{
				background = loadImage("/l.cc");
			}
			catch(Exception e)
			{
				System.out.println("Audi: " + e);
			}

			scene = new Scene(this, 0);
			state = 0;
			return;
		}

		/**
		 * Called at every scene change so that a key still held from the previous screen does not
		 * register in the new one.
		 */
		public final void clearKeys()
		{
			for(int i = 0; i < keyStates.length; i++)
			{
				keyStates[i] = false;
			}
		}
		
		/**
		 * Runs on the system paint thread and is synchronized on the canvas, so it cannot
		 * interleave with the loop's wait block. Every completed call clears frameReady and
		 * notifies, even for states that draw nothing, which releases the waiting loop.
		 */
		public final synchronized void paint(Graphics g)
		{
			switch(state)
			{
				case -2:
				{
					// initial state of loading
					g.setColor(0x000000);
					g.fillRect(0, 0, 500, 500);
					// State -1 is set before the loop thread starts, so the thread's first pass
					// goes straight to initialisation.
					state = -1;
					Thread th = new Thread(this);
					th.start();
					break;
				}
				case 0:
				{
					// the scene is null while one menu gives way to the next
					if(scene != null)
					{
						scene.render(g);
					}
					break;
				}
				case 1:
				{
					if(rsScene != null)
					{
						rsScene.paint(g);
					}
					break;
				}
				default:
					break;
			}
			frameReady = false;
			notifyAll();
			return;
		}
		
		public final void run()
		{
			// mode 0 runs the main loop; mode 1 loads the race on its own thread
			if(loopMode == 0)
			{
				for(;;)
				{
					// Delta and timestamp come from two separate clock reads. At 50 ms per frame
					// the scale is 50 × 0.0013 = 0.065, and an interval of about 1539 ms or more
					// hits the 2.0 ceiling.
					frameDelta = (int)(System.currentTimeMillis() - lastTime);
					lastTime = System.currentTimeMillis();
					timeScale = frameDelta * 0.0013f;
					if(timeScale > 2.0f)
					{
						timeScale = 2.0f;
					}
					else if(timeScale < 0.0000001f)
					{
						// The floor keeps the scale above zero when two passes fall in the same
						// millisecond.
						timeScale = 0.0000001f;
					}
					
					switch(state)
					{
						// first frame has been painted
						case -2:
						{
							state = -1;
							break;
						}
						//Init State before loading background
						case -1:
						{
							// read the real screen size
							screenWidth = getWidth();
							screenHeight = getHeight();

							// The size must be read before this call because the mode-0 Menu is
							// laid out from screenWidth and screenHeight.
							loadBackground();
							state = 0;
							break;
						}
						case 0:
						{
							// Scene.update may call back into showScene, selectLevel or startGame,
							// which replace scene and state during this call.
							scene.update();
							break;
						}
						case 1:
						{
							rsScene.update();
							break;
						}
						case 2:
						{
							spinner.update();
							break;
						}
						default:
							break;
					}
					// repaint only schedules drawing, so the loop waits on the canvas monitor
					// until paint clears frameReady. The while loop re-checks the flag in case of
					// a spurious wakeup.
					synchronized(this)
					{
						frameReady = true;
						repaint();
				        try
				        {
				            while(frameReady)
				            {
				                wait();
				            }
				        }
				        catch (Exception ex)
				        {
				             System.out.println("MainLoop: " + ex);
				        }
			        }
				}
			}
			else if(loopMode == 1)
			{
				// Loader thread: loads the race and then falls through to exit without entering
				// the frame loop.
				rsScene.load();
			}
			// Only the loader thread reaches this, because the loop branch has no exit. Resetting
			// loopMode means a later thread started without setting it runs the main loop.
			loopMode = 0;
			return;
		}

		/**
		 * Keys 0, 1, 3, 7, star, hash and codes -5, -6, -7 are matched by their raw key codes, and
		 * every other code goes through getGameAction. Raw '3' matches no case, so it returns
		 * before the array is touched, as does any unmapped code. Example: key '1' sets slot 4,
		 * and a LEFT game action or code -6 sets slot 2.
		 */
		public final void keyPressed(int keyCode)
		{
			int gameKey = keyCode;

			if(gameKey != '0' && gameKey != '3' && gameKey != '*' && gameKey != '#' && gameKey != -6 && gameKey != -7 && gameKey != -5 && gameKey != '1' && gameKey != '7')
			{
				gameKey = getGameAction(keyCode);
			}

			int stateIndex = 0;
			switch(gameKey)
			{
				case UP:
				{
					stateIndex = 0;
					break;
				}
				case DOWN:
				{
					stateIndex = 1;
					break;
				}
				case LEFT:
				case -6:
				{
					stateIndex = 2;
					break;
				}
				case RIGHT:
				case -7:
				{
					stateIndex = 3;
					break;
				}
				case '1':
				{
					stateIndex = 4;
					break;
				}
				case '7':
				{
					stateIndex = 5;
					break;
				}
				case '0':
				{
					stateIndex = 6;
					break;
				}
				case '*':
				{
					stateIndex = 7;
					break;
				}
				case '#':
				{
					stateIndex = 8;
					break;
				}
				case -5:
				{
					stateIndex = 9;
					break;
				}
				default:
					return;
			}
			keyStates[stateIndex] = true;
			
			return;
		}
		
		
		/**
		 * Uses the same mapping as keyPressed but clears the slot; the two must change together so
		 * that a press and its release hit the same index.
		 */
		public final void keyReleased(int keyCode)
		{
			int gameKey = keyCode;

			if(gameKey != '0' && gameKey != '3' && gameKey != '*' && gameKey != '#' && gameKey != -6 && gameKey != -7 && gameKey != -5 && gameKey != '1' && gameKey != '7')
			{
				gameKey = this.getGameAction(keyCode);
			}

			int stateIndex = 0;

			switch(gameKey)
			{
				case UP:
				{
					stateIndex = 0;
					break;
				}
				case DOWN:
				{
					stateIndex = 1;
					break;
				}
				case LEFT:
				case -6:
				{
					stateIndex = 2;
					break;
				}
				case RIGHT:
				case -7:
				{
					stateIndex = 3;
					break;
				}
				case '1':
				{
					stateIndex = 4;
					break;
				}
				case '7':
				{
					stateIndex = 5;
					break;
				}
				case '0':
				{
					stateIndex = 6;
					break;
				}
				case '*':
				{
					stateIndex = 7;
					break;
				}
				case '#':
				{
					stateIndex = 8;
					break;
				}
				case -5:
				{
					stateIndex = 9;
					break;
				}
				default:
					return;
			}
			keyStates[stateIndex] = false;
			
			return;
		}
		
		
		/**
		 * Draws one frame of the loading screen and advances the bar, so the animation speed
		 * follows how often this is called.
		 */
		public final void drawLoading(Graphics g)
		{
			// current loading screen animation is a loading bar moving across centered screen.
			// x needed for most everything, y used for text and top of loading bar background.
			int screenX = screenWidth / 2;
			int screenY  = screenHeight / 2;
			int loader = 0;
			
			// draw initial bg
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			
			// background image, centered
			g.drawImage(background, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
			
			// draw loading text
			g.setColor(0x000000);
			// The black copy is drawn one pixel right and down first, then the orange text on top,
			// giving a drop shadow.
			g.drawString(loadingText, screenX + 1, screenY - 2 - 5 + 1, Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(0xff7722);
			g.drawString(loadingText, screenX, screenY - 2 - 5, Graphics.HCENTER | Graphics.BOTTOM);
			
			// draw loading bar BG -- for appearence of LOADING BAR not actual
			g.setColor(0x000000);
			// Three nested boxes frame a track 82 pixels wide that starts at centre minus 41: an
			// outer black frame, a grey frame, then the dark fill.
			g.drawRect((screenX - 40 - 1) - 2, screenY - 1 - 1 - 2, 85, 7);
			g.setColor(0x777777);
			g.drawRect((screenX - 40 - 1) - 1, screenY - 1 - 1 - 1, 83, 5);
			g.setColor(0x111111);
			g.fillRect(screenX - 40 - 1, screenY - 1 - 1, 82, 4);
			g.setColor(0xffffff);
			
			// draw loading bar
			int lbw = 0;
			// The segment grows in from the left while barOffset is below 0, runs at 20 pixels
			// from 0 to 60, and shrinks against the right end above 60. Example: -5 gives width 15
			// at the track start, 30 gives width 20 at offset 30, and 70 gives width 10 at offset
			// 70, ending at centre plus 40.
			if(barOffset < 0)
			{
				loader = 0;
				lbw = 20 + barOffset;
			}
			else if(barOffset > 60)
			{
				lbw = 20 - (barOffset - 60);
				loader = barOffset;
			}
			else
			{
				loader = barOffset;
				lbw = 20;
			}

			g.fillRect((screenX - 40) + loader, screenY - 1, lbw, 2);
			barOffset++;
			
			// Offset 80 draws a zero-width segment, and the next value wraps to -20, which is also
			// zero width, so the bar re-enters without a jump.
			if(barOffset > 60 + 20)
			{
				barOffset = -20;
			}
		}
	}
}
