import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs SportsMIDlet in MicroEmulator's headless host and drives its MainCanvas with keys, a frame at a time:
 * between the driver's calls the game's thread is held in its frame sleep, so what a test reads is the last frame's result
 * and a key it presses is read by the next frame.
 */
final class GameDriver
{
	/**
	 * These are the key codes MainCanvas receives: soft keys and directions are negative, and 42
	 * is '*'.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42;

	static SportsMIDlet midlet = null;
	/** The thread running MainCanvas.run() of the newest game */
	static Thread gameThread = null;
	final MainCanvas canvas;
	/** frameInterval while a test runs: the sleep after a frame lasts until the driver wakes the game for the next one */
	static final long HOLD = 3600000;
	/** The game's thread sleeps after a frame the driver has seen */
	private boolean held = false;

	/** A game as just started; clearRecords: with an empty record store, else on the records saved so far */
	GameDriver(boolean clearRecords)
	{
		// Starts the emulator once, then reuses the same MIDlet while its context exists.
		if (midlet == null || MIDletBridge.getMIDletContext(midlet) == null)
		{
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "SportsMIDlet"});
			// Waits until the MIDlet has built its canvas.
			while (!(MIDletBridge.getCurrentMIDlet() instanceof SportsMIDlet) || ((SportsMIDlet)MIDletBridge.getCurrentMIDlet()).canvas == null)
			{
				sleep(10);
			}
			midlet = (SportsMIDlet)MIDletBridge.getCurrentMIDlet();
		}
		MIDletBridge.setCurrentMIDlet(midlet);
		set(midlet.canvas, "running", false);
		if (gameThread != null && inFrameSleep())
		{
			gameThread.interrupt();
		}
		// Gives the old thread time to leave run().
		sleep(150);
		if (clearRecords)
		{
			try
			{
				// The store may not exist yet, so a failure to delete it is ignored.
				RecordStore.deleteRecordStore("gameRecord");
			}
			catch (Exception e)
			{
			}
		}
		// Notes the threads that exist before the canvas, so the new game's thread is the one not
		// among them.
		Set<Thread> old = Thread.getAllStackTraces().keySet();
		canvas = midlet.canvas = new MainCanvas(midlet);
		// Spins until a new thread shows MainCanvas.run() in its stack.
		for (gameThread = null; gameThread == null; )
		{
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			{
				for (StackTraceElement e : t.getValue())
				{
					gameThread = !old.contains(t.getKey()) && e.getClassName().equals("MainCanvas") && e.getMethodName().equals("run") ? t.getKey() : gameThread;
				}
			}
		}
		// Shown so that paints and keys reach the new canvas.
		Display.getDisplay(midlet).setCurrent(canvas);
	}

	GameDriver()
	{
		this(true);
	}

	/**
	 * Runs the game a frame at a time until cond holds, checked on the last frame seen and after each next one; a key cond
	 * presses is read by the next frame. A frame is seen when it has been painted and the game's thread sleeps after it for
	 * HOLD, until woken here.
	 */
	void waitFor(String what, BooleanSupplier cond)
	{
		// The whole wait gets two minutes of wall time.
		long end = System.currentTimeMillis() + 120000;
		// A wait that follows another checks cond on the held frame first, while the first wait
		// steps at once.
		for (boolean step = !held; ; step = true)
		{
			while (step && gameThread.isAlive())
			{
				// Set before every step because a scene may change frameInterval.
				canvas.frameInterval = HOLD;
				set(canvas, "frameStartTime", 0L);
				if (inFrameSleep())
				{
					gameThread.interrupt();
				}
				// Waits until the thread has started a frame and is back in its sleep.
				while (gameThread.isAlive() && ((Long)get(canvas, "frameStartTime") == 0 || !inFrameSleep()))
				{
					timeout(what, end);
					// Checks every 50 microseconds.
					LockSupport.parkNanos(50000);
				}
				// its paint, as on the phone (the game takes input after its result panels are drawn in place); none after exitGame
				if ((Boolean)get(canvas, "running"))
				{
					canvas.serviceRepaints();
				}
				// a scene set frameInterval during that frame: it is not held, the next one is
				step = (Long)get(canvas, "sleepTime") < HOLD / 2;
			}
			held = true;
			if (cond.getAsBoolean())
			{
				return;
			}
			timeout(what, end);
		}
	}

	private static void timeout(String what, long end)
	{
		if (System.currentTimeMillis() > end)
		{
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	/** Runs n frames */
	void frames(int n)
	{
		int[] seen = {0};
		// cond holds on its (n+1)th check, and the first check is on the frame already held, if
		// there is one.
		waitFor(n + " frames", () -> seen[0]++ == n);
	}

	/** Presses a key after the first frame on which the game takes input and cond holds; returns after the frame that read it */
	void pressWhen(String what, BooleanSupplier cond, int key)
	{
		waitFor(what, () -> canvas.inputEnabled && cond.getAsBoolean());
		canvas.keyPressed(key);
		// keyCode goes back to 0 once a frame has read the key.
		waitFor("key " + key + " read", () -> canvas.keyCode == 0);
	}

	/** Presses a key once the game takes input; returns after the frame that read it */
	void press(int key)
	{
		pressWhen("input", () -> true, key);
	}

	/** The game's thread sleeps between two frames */
	private static boolean inFrameSleep()
	{
		for (StackTraceElement e : gameThread.getStackTrace())
		{
			// Skips the frames of Thread's own sleep methods to reach their caller.
			if (!e.getClassName().equals("java.lang.Thread"))
			{
				// Only a timed wait called directly from MainCanvas.run() counts as the frame
				// sleep.
				return gameThread.getState() == Thread.State.TIMED_WAITING && e.getClassName().equals("MainCanvas") && e.getMethodName().equals("run");
			}
		}
		return false;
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
			// Given a Class, this reads a static field.
			Class c = o instanceof Class ? (Class)o : o.getClass();
			// Finds fields declared on that class only, not inherited ones.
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
