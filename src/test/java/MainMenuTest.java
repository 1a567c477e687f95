/*
 * Drives a new game to the main menu through GameDriver and checks the menu's six-item cursor, the
 * help, about and records screens, and quit. Each test reads private state by field name with
 * GameDriver.get, along with the static MiniGameScreen.state (0 for the menu, 6 help, 7 about, 8
 * records). After a screen change, the tests wait for canvas.inputEnabled before pressing the next
 * key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 4 to 7: the main menu, help, about, records and quit */
public class MainMenuTest
{
	/**
	 * The dialog's current line, unboxed from the field lineIndex; in help and about each scroll
	 * key moves it by one.
	 */
	private static int lineIndex()
	{
		return (Integer)GameDriver.get(Dialog.class, "lineIndex");
	}

	@Test
	public void leftAndRightCycleTheSixItems()
	{
		GameDriver game = new GameDriver();
		game.toMainMenu();
		assertEquals(0, game.sceneInt("menuCursor"));
		game.press(GameDriver.LEFT);
		// The cursor wraps: LEFT from item 0 lands on item 5.
		game.waitFor("last item", () -> game.sceneInt("menuCursor") == 5);
		game.waitFor("input", () -> game.canvas.inputEnabled);
		// From item 5, '6' wraps forward to item 0, so it works like RIGHT.
		game.press('6');
		game.waitFor("first item", () -> game.sceneInt("menuCursor") == 0);
	}

	@Test
	public void helpAndAboutPageUpAndDownThenBack()
	{
		GameDriver game = new GameDriver();
		game.toMainMenu();
		game.selectMenuItem(3);
		assertEquals(6, MiniGameScreen.state);
		// Only the first 15 characters are compared, enough to tell the help text is the one
		// shown.
		assertEquals(Localizer.get("help").substring(0, 15), GameDriver.dialogLine().substring(0, 15));
		game.press(GameDriver.DOWN);
		assertEquals(1, lineIndex());
		game.press(GameDriver.UP);
		assertEquals(0, lineIndex());
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(0, MiniGameScreen.state);
		game.waitFor("input", () -> game.canvas.inputEnabled);
		game.selectMenuItem(4);
		assertEquals(7, MiniGameScreen.state);
		// The about dialog must fit on screen: its y plus height may not pass screenHeight.
		assertTrue((Integer)GameDriver.get(Dialog.class, "y") + (Integer)GameDriver.get(Dialog.class, "height") <= MainCanvas.screenHeight);
		game.press('8');
		assertEquals(1, lineIndex());
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(0, MiniGameScreen.state);
	}

	@Test
	public void recordsPageThroughTheSixEvents()
	{
		GameDriver game = new GameDriver();
		game.toMainMenu();
		game.selectMenuItem(2);
		assertEquals(8, MiniGameScreen.state);
		game.waitFor("panels in place", () -> game.canvas.inputEnabled);
		// gameMode picks the event page shown; it also wraps, 0 to 5 on LEFT and back to 0 on
		// RIGHT.
		assertEquals(0, GameDriver.get(game.canvas, "gameMode"));
		game.press(GameDriver.LEFT);
		game.waitFor("last event's page", () -> (Integer)GameDriver.get(game.canvas, "gameMode") == 5);
		game.waitFor("panels in place", () -> game.canvas.inputEnabled);
		game.press(GameDriver.RIGHT);
		game.waitFor("first event's page", () -> (Integer)GameDriver.get(game.canvas, "gameMode") == 0);
		game.waitFor("panels in place", () -> game.canvas.inputEnabled);
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(0, MiniGameScreen.state);
	}

	@Test
	public void quitEndsTheMidlet()
	{
		GameDriver game = new GameDriver();
		game.toMainMenu();
		game.selectMenuItem(5);
		// Quit stops the game loop and the MIDlet is no longer the one MicroEmulator runs.
		assertEquals(false, GameDriver.get(game.canvas, "running"));
		assertNotSame(GameDriver.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
