/*
 * Checks the start of the game on MicroEmulator: the sound question shown first, its two answers
 * (left soft for sound, right soft for silence) and the pause that hiding the canvas causes. A
 * non-null player in the canvas's sound manager is taken as music playing, and soundId tells the
 * clip: 0 for the intro and 1 for the main menu. The pause test hides the canvas behind a Form,
 * shows it again and checks that only the star key resumes the scene's tick.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 1, 2 and 20: the start, the sound question and the interrupt pause */
public class StartTest
{
	/**
	 * Two reads by field name: the canvas's soundManager, then that object's player.
	 */
	private static Object player(GameDriver game)
	{
		return GameDriver.get(GameDriver.get(game.canvas, "soundManager"), "player");
	}

	@Test
	public void hostShowsTheSoundQuestion()
	{
		GameDriver game = new GameDriver();
		game.waitFor("canvas shown", () -> Display.getDisplay(GameDriver.midlet).getCurrent() == game.canvas);
		assertSame(game.canvas, game.scene());
		assertEquals(MainCanvas.SCENE_SOUND, GameDriver.get(game.canvas, "sceneId"));
	}

	@Test
	public void soundOnPlaysTheIntroMusicUntilTheMenu()
	{
		GameDriver game = new GameDriver();
		game.press(GameDriver.LEFT_SOFT);
		assertEquals(true, GameDriver.get(game.canvas, "soundEnabled"));
		game.waitFor("intro music", () -> game.scene() instanceof FaceScreen && player(game) != null);
		assertEquals(0, game.canvas.soundId);
		game.waitFor("pages", () -> game.sceneInt("state") == 4);
		game.press(GameDriver.LEFT_SOFT);
		game.waitFor("title", () -> game.sceneInt("state") == 5);
		game.press(GameDriver.FIRE);
		game.waitFor("menu music", () -> game.canvas.sceneIndex == 2 && game.canvas.soundId == 1 && player(game) != null);
	}

	@Test
	public void soundOffPlaysNothing()
	{
		GameDriver game = new GameDriver();
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(false, GameDriver.get(game.canvas, "soundEnabled"));
		game.waitFor("intro pages", () -> game.scene() instanceof FaceScreen && game.sceneInt("state") == 4);
		assertNull(player(game));
	}

	@Test
	public void hiddenGamePausesUntilStar()
	{
		GameDriver game = new GameDriver();
		game.press(GameDriver.LEFT_SOFT);
		game.waitFor("intro music", () -> game.scene() instanceof FaceScreen && player(game) != null);
		// hideNotify runs on MicroEmulator's event thread, the game held between two frames (one started before it could play again)
		Display.getDisplay(GameDriver.midlet).setCurrent(new Form("call"));
		// hideNotify runs on another thread, so this polls in 1 ms steps for up to 10 seconds
		// until the player is released.
		for (long end = System.currentTimeMillis() + 10000; player(game) != null && System.currentTimeMillis() < end; )
		{
			GameDriver.sleep(1);
		}
		assertNull(player(game));
		assertEquals(true, GameDriver.get(game.canvas, "paused"));
		// The tick is saved so that five frames after the canvas returns it can be shown not to
		// have moved.
		int tick = game.sceneInt("tick");
		Display.getDisplay(GameDriver.midlet).setCurrent(game.canvas);
		game.frames(5);
		assertEquals(tick, game.sceneInt("tick"));
		// Fire leaves the game paused; only the star key resumes it.
		game.press(GameDriver.FIRE);
		assertEquals(true, GameDriver.get(game.canvas, "paused"));
		game.canvas.keyPressed(GameDriver.STAR);
		assertEquals(false, GameDriver.get(game.canvas, "paused"));
		game.waitFor("running again", () -> game.sceneInt("tick") > tick);
	}
}
