import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;

// Runs HSpeed in MicroEmulator without a window and works it as a player would: keys in, the game's state read back.
// The game's classes belong to MicroEmulator's class loader, so they are reached by reflection.
public final class Device
{
	/**
	 * Codes sent to keyPressed for the arrows and the select key; other keys are sent as their
	 * characters, such as '#'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	// Ends a running game as its Exit would, starts a new one and waits for the main menu; returns its GameCanvas
	public static Object start() throws Exception
	{
		// the game's loop outlives Exit and exits once more when interrupted: let that happen at once, not under the next game
		MIDletThread.graceTerminationPeriod = 0;
		if(running())
		{
			MIDletBridge.getMicroEmulator().notifyDestroyed(MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()));
			waitFor("the game to end", new Callable<Boolean>()
			{
				public Boolean call()
				{
					return !running();
				}
			});
		}
		Thread.sleep(500);
		// Kept so that the wait below turns down the old MIDlet while it is still the current one.
		final Object previous = MIDletBridge.getCurrentMIDlet();
		new Thread(new Runnable()
		{
			public void run()
			{
				Headless.main(new String[] {"HSpeed"});
			}
		}).start();
		waitFor("the main menu of a new MIDlet", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				Object midlet = MIDletBridge.getCurrentMIDlet();
				Object canvas = midlet == previous || !running() ? null : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
				// A canvas whose midlet field holds another MIDlet is left over from the last game
				// and does not count.
				if(canvas == null || get(canvas, "midlet") != midlet)
				{
					return false;
				}
				// a first paint request can be lost while the last game is taken down: ask again, as the screen would
				MIDletBridge.getMIDletAccess().getDisplayAccess().repaint();
				return menuLabels(canvas) != null;
			}
		});
		Object canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		return canvas;
	}

	// From the main menu: music off or on, race 1-5, quality 0-3 ("Middle" to "MotionBlur"); waits until the car is in the race
	public static Object startRace(boolean music, int race, int quality) throws Exception
	{
		final Object canvas = start();
		// The main menu opens on item 0, Music OFF; Music ON is one DOWN below it.
		choose(music ? 1 : 0, 0);
		waitForMenu(canvas, "race 1");
		// The race menu opens on race 1, so race n takes n - 1 presses of DOWN.
		choose(race - 1, 0);
		waitForMenu(canvas, "Middle");
		// The quality menu opens on item 1: quality 0 takes one UP, quality 3 two DOWNs.
		choose(quality, 1);
		waitFor("the race", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				Object race = get(canvas, "rsScene");
				// State 2 is racing, the state the pause menu's Back returns to.
				return race != null && ((Integer)get(race, "gameState")).intValue() == 2;
			}
		});
		return canvas;
	}

	/**
	 * Walks from selected to item one press at a time, never through the wrap, then selects.
	 */
	private static void choose(int item, int selected) throws InterruptedException
	{
		for(; selected < item; selected++)
		{
			press(DOWN);
		}
		for(; selected > item; selected--)
		{
			press(UP);
		}
		press(SELECT);
	}

	public static void waitForMenu(final Object canvas, final String first) throws Exception
	{
		waitFor("the menu starting with " + first, new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				String[] labels = menuLabels(canvas);
				// Only the first label is checked, so menus are told apart by their first item.
				return labels != null && labels[0].equals(first);
			}
		});
	}

	public static boolean running()
	{
		Object midlet = MIDletBridge.getCurrentMIDlet();
		return midlet != null && midlet.getClass().getName().equals("HSpeed");
	}

	/**
	 * The 60 ms gap after a 200 ms hold lets back-to-back presses reach the game as separate
	 * strokes.
	 */
	public static void press(int keyCode) throws InterruptedException
	{
		hold(keyCode, 200);
		Thread.sleep(60);
	}

	public static void hold(int keyCode, long millis) throws InterruptedException
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		Thread.sleep(millis);
		display.keyReleased(keyCode);
	}

	// The labels of the menu on screen, or null while none is up
	public static String[] menuLabels(Object canvas) throws Exception
	{
		Object scene = get(canvas, "scene");
		Object menu = scene == null ? null : get(scene, "menu");
		return menu == null ? null : (String[])get(menu, "labels");
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		// Polls every 20 ms for up to 120 s; an exception thrown by the condition ends the wait at
		// once.
		long end = System.currentTimeMillis() + 120000;
		while(!condition.call())
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public static Object get(Object target, String name) throws Exception
	{
		return field(target.getClass(), name).get(target);
	}

	public static void set(Object target, String name, Object value) throws Exception
	{
		field(target.getClass(), name).set(target, value);
	}

	/**
	 * Looks in the object's own class first, then up through its superclasses; the first
	 * declaration found wins, so a shadowed field hides the one above it.
	 */
	private static Field field(Class type, String name) throws NoSuchFieldException
	{
		for(Class c = type; c != null; c = c.getSuperclass())
		{
			try
			{
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch(NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Matches by name and argument count only, so with overloads of equal arity the first one
	 * found is called. Primitive parameters take boxed arguments.
	 */
	public static Object call(Object target, String name, Object... args) throws Exception
	{
		for(Class c = target.getClass(); c != null; c = c.getSuperclass())
		{
			for(Method method : c.getDeclaredMethods())
			{
				if(method.getName().equals(name) && method.getParameterTypes().length == args.length)
				{
					method.setAccessible(true);
					return method.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
