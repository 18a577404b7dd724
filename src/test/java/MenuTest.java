/*
 * Each test works a newly started HSpeed through Device: the @Before step ends any game still
 * running and keeps the new GameCanvas in canvas. Every test then reads that canvas by reflection,
 * because the game's classes come from the emulator's class loader. Keys go in through
 * Device.press, and results are read back from fields such as scene.menu.labels and selected. Two
 * tests bypass the screen: one builds a second canvas and paints it directly, and one writes a
 * resource file beside the game's classes and calls readResource on it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

// HSpeed started in MicroEmulator: the main menu, its keys, Exit, and the way to the quality menu
public class MenuTest
{
	private Object canvas;

	@Before
	public void startGame() throws Exception
	{
		canvas = Device.start();
	}

	private int selected() throws Exception
	{
		// Follows canvas.scene.menu; if no menu is up, Device.get on null throws, so the test
		// fails rather than reading a stale value.
		return ((Integer)Device.get(Device.get(Device.get(canvas, "scene"), "menu"), "selected")).intValue();
	}

	@Test
	public void startShowsTheMainMenuOverItsPicture() throws Exception
	{
		assertArrayEquals(new String[] {"Music OFF", "Music ON", "Exit"}, Device.menuLabels(canvas));
		assertEquals(0, selected());
		assertEquals(8, Device.call(Device.get(canvas, "background"), "getWidth"));
	}

	// the device may paint the first frame more than once before the main loop has run
	@Test
	public void repeatedFirstPaintsStartOneMainLoop() throws Exception
	{
		Object midlet = Device.get(canvas, "midlet");
		// A second canvas on the same MIDlet, never made current, so only the two paints below can
		// start a loop in it.
		Object fresh = canvas.getClass().getConstructor(midlet.getClass()).newInstance(midlet);
		Graphics g = Image.createImage(8, 8).getGraphics();
		// Counted first because the running game already has its own loop thread; the two paints
		// must add exactly one.
		int before = mainLoops();
		Device.call(fresh, "paint", g);
		Device.call(fresh, "paint", g);
		Thread.sleep(500);
		assertEquals(before + 1, mainLoops());
	}

	private static int mainLoops()
	{
		int loops = 0;
		for(StackTraceElement[] stack : Thread.getAllStackTraces().values())
		{
			for(StackTraceElement frame : stack)
			{
				if(frame.getClassName().equals("HSpeed$GameCanvas") && frame.getMethodName().equals("run"))
				{
					loops++;
				}
			}
		}
		return loops;
	}

	@Test
	public void upAndDownWrapAround() throws Exception
	{
		// Three items: UP wraps from 0 to 2, DOWN wraps from 2 to 0, and DOWN again gives 1.
		Device.press(Device.UP);
		assertEquals(2, selected());
		Device.press(Device.DOWN);
		assertEquals(0, selected());
		Device.press(Device.DOWN);
		assertEquals(1, selected());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Device.press(Device.UP);
		Device.press(Device.SELECT);
		Device.waitFor("the MIDlet to end", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !Device.running();
			}
		});
	}

	@Test
	public void musicOffThenARaceLeadsToTheQualityMenu() throws Exception
	{
		Device.press(Device.SELECT);
		Device.waitForMenu(canvas, "race 1");
		assertArrayEquals(new String[] {"race 1", "race 2", "race 3", "race 4", "race 5"}, Device.menuLabels(canvas));
		assertNull(Device.get(canvas, "music"));
		Device.press(Device.DOWN);
		Device.press(Device.DOWN);
		// '#' confirms the choice like SELECT; item 2 is race 3, hence level 3.
		Device.press('#');
		Device.waitForMenu(canvas, "Middle");
		assertArrayEquals(new String[] {"Middle", "High", "SuperLight", "MotionBlur"}, Device.menuLabels(canvas));
		assertEquals(3, Device.get(canvas, "level"));
		assertEquals(1, selected());
	}

	// The .cc wrapping: an int length, then the bytes reversed and offset by 45, with padding at stream positions 9, 151 and 246
	@Test
	public void readResourceUndoesTheWrapping() throws Exception
	{
		byte[] data = new byte[300];
		for(int i = 0; i < data.length; i++)
		{
			data[i] = (byte)(i * 7);
		}
		byte[] wrapped = new byte[4 + data.length + 3];
		wrapped[3] = (byte)data.length;
		wrapped[2] = (byte)(data.length >> 8);
		// A pad position uses up no data byte. Positions 0 to 8 hold data[299] to data[291] plus
		// 45, position 9 is padding and position 10 holds data[290], giving 303 positions in all.
		for(int pos = 0, i = data.length - 1; i >= 0; pos++)
		{
			wrapped[4 + pos] = pos == 9 || pos == 151 || pos == 246 ? (byte)99 : (byte)(data[i--] + 45);
		}
		File dir = new File(ClassLoader.getSystemResource("HSpeed.class").toURI()).getParentFile();
		File file = new File(dir, "wrapped-test.cc");
		FileOutputStream out = new FileOutputStream(file);
		out.write(wrapped);
		out.close();
		try
		{
			assertArrayEquals(data, (byte[])Device.call(canvas, "readResource", "/wrapped-test.cc"));
		}
		finally
		{
			file.delete();
		}
	}
}
