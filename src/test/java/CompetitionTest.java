import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 8, 9, 10 and 19: single event, the slot machine, the competition and records after a restart */
public class CompetitionTest
{
	@Test
	public void slotMachineFillsTheBoxesWithTheEventsItems()
	{
		GameDriver game = new GameDriver();
		game.toMainMenu();
		game.selectMenuItem(1);
		assertEquals(1, MiniGameScreen.state);
		// the event list: Hurdles, Shooting, Weightlifting, Diving...
		for (int i = 0; i < 3; i++)
		{
			game.press(GameDriver.RIGHT);
		}
		assertEquals(Localizer.get("diving_help").substring(0, 6), ((String[][])GameDriver.get(Dialog.class, "lines"))[0][0].substring(0, 6));
		game.press(GameDriver.FIRE);
		assertEquals(2, MiniGameScreen.state);
		game.press(GameDriver.FIRE);
		game.waitFor("reels stopped", () -> game.sceneInt("remainingTries") == 0);
		for (int[] box : game.canvas.medalCounts)
		{
			assertTrue(Arrays.deepToString(game.canvas.medalCounts), Arrays.asList(4, 6, 10, 11).contains(box[0]));
			assertEquals(1, box[1]);
		}
		game.press(GameDriver.FIRE);
		game.waitFor("diving", () -> game.canvas.sceneIndex == MainCanvas.SCENE_DIVING);
	}
}
