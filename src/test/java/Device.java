import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs HSpeed in MicroEmulator without a window and works it as a player would: keys in, the game's state read back.
// The game's classes belong to MicroEmulator's class loader, so they are reached by reflection.
public final class Device
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	// Starts the MIDlet and waits for the main menu; returns its GameCanvas
	public static Object start() throws Exception
	{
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
				return canvas != null && get(canvas, "midlet") == midlet && menuLabels(canvas) != null;
			}
		});
		Object canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		return canvas;
	}

	public static boolean running()
	{
		Object midlet = MIDletBridge.getCurrentMIDlet();
		return midlet != null && midlet.getClass().getName().equals("HSpeed");
	}

	public static void press(int keyCode) throws InterruptedException
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(60);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(60);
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
		long end = System.currentTimeMillis() + 20000;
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
