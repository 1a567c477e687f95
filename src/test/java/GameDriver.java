import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs SportsMIDlet in MicroEmulator's headless host and drives its MainCanvas with keys */
final class GameDriver
{
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42;

	static SportsMIDlet midlet = null;
	final MainCanvas canvas;

	/** A game as just started; clearRecords: with an empty record store, else on the records saved so far */
	GameDriver(boolean clearRecords)
	{
		if (midlet == null || MIDletBridge.getMIDletContext(midlet) == null)
		{
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "SportsMIDlet"});
			while (!(MIDletBridge.getCurrentMIDlet() instanceof SportsMIDlet) || ((SportsMIDlet)MIDletBridge.getCurrentMIDlet()).canvas == null)
			{
				sleep(10);
			}
			midlet = (SportsMIDlet)MIDletBridge.getCurrentMIDlet();
		}
		MIDletBridge.setCurrentMIDlet(midlet);
		set(midlet.canvas, "running", false);
		sleep(150);
		if (clearRecords)
		{
			try
			{
				RecordStore.deleteRecordStore("gameRecord");
			}
			catch (Exception e)
			{
			}
		}
		canvas = midlet.canvas = new MainCanvas(midlet);
		Display.getDisplay(midlet).setCurrent(canvas);
	}

	GameDriver()
	{
		this(true);
	}

	/** Waits (frames sped up) until cond holds */
	void waitFor(String what, BooleanSupplier cond)
	{
		long end = System.currentTimeMillis() + 120000;
		while (!cond.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			canvas.frameInterval = 2;
			sleep(1);
		}
	}

	/** Presses a key once the game takes input, and waits until a frame has read it */
	void press(int key)
	{
		waitFor("input", () -> canvas.inputEnabled);
		canvas.keyPressed(key);
		waitFor("key " + key, () -> canvas.keyCode == 0);
		sleep(10);
	}

	/** The scene MainCanvas runs now */
	Scene scene()
	{
		return (Scene)get(canvas, "currentScene");
	}

	/** An int, short or byte field of the current scene */
	int sceneInt(String name)
	{
		return ((Number)get(scene(), name)).intValue();
	}

	/** Sound off, intro skipped, title left: the main menu ready for input */
	void toMainMenu()
	{
		press(RIGHT_SOFT);
		waitFor("intro pages", () -> scene() instanceof FaceScreen && sceneInt("state") == 4);
		press(LEFT_SOFT);
		waitFor("title", () -> sceneInt("state") == 5);
		press(FIRE);
		waitFor("main menu", () -> canvas.sceneIndex == 2 && MiniGameScreen.state == 0 && canvas.inputEnabled);
	}

	/** Main menu: moves the cursor to item and selects it */
	void selectMenuItem(int item)
	{
		while (sceneInt("menuCursor") != item)
		{
			press(RIGHT);
		}
		press(FIRE);
	}

	/** The first line of the page the dialog shows */
	static String dialogLine()
	{
		return ((String[][])get(Dialog.class, "lines"))[0][0];
	}

	static Object get(Object o, String name)
	{
		try
		{
			Class c = o instanceof Class ? (Class)o : o.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o instanceof Class ? null : o);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value)
	{
		try
		{
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}
}
