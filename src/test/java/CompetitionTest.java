/*
 * Drives the single-event slot machine, the competition's levels and medal table, and a restart,
 * checking the canvas fields that hold item boxes, medals, the unlock level and records.
 * playIdleHurdles plays one Hurdles round without input, from the first spin to leaving its result
 * screen, and three of the tests build on it.
 */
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
		// The dialog's first line starts like Diving's help text, so three RIGHT presses reached
		// Diving.
		assertEquals(Localizer.get("diving_help").substring(0, 6), GameDriver.dialogLine().substring(0, 6));
		game.press(GameDriver.FIRE);
		assertEquals(2, MiniGameScreen.state);
		// FIRE in state 2 spins the reels; remainingTries 0 means they have stopped.
		game.press(GameDriver.FIRE);
		game.waitFor("reels stopped", () -> game.sceneInt("remainingTries") == 0);
		for (int[] box : game.canvas.medalCounts)
		{
			// Each of the three boxes holds one of 4, 6, 10 or 11, once.
			assertTrue(Arrays.deepToString(game.canvas.medalCounts), Arrays.asList(4, 6, 10, 11).contains(box[0]));
			assertEquals(1, box[1]);
		}
		game.press(GameDriver.FIRE);
		game.waitFor("diving", () -> game.canvas.sceneIndex == MainCanvas.SCENE_DIVING);
	}

	/** From the slot machine's first spin to the end of an idle Hurdles race, then fire on the result screen */
	private static void playIdleHurdles(GameDriver game)
	{
		game.press(GameDriver.FIRE);
		game.waitFor("reels stopped", () -> game.sceneInt("remainingTries") == 0);
		game.press(GameDriver.FIRE);
		// sceneState 3 is the result screen and 7 the re-roll prompt, which RIGHT_SOFT declines.
		game.waitFor("race end", () -> game.scene() instanceof HurdleScene && (game.sceneInt("sceneState") == 3 || game.sceneInt("sceneState") == 7));
		if (game.sceneInt("sceneState") == 7)
		{
			game.press(GameDriver.RIGHT_SOFT);
		}
		// Waiting for pendingSave to clear makes sure the records are written before FIRE leaves.
		game.waitFor("result screen", () -> game.sceneInt("sceneState") == 3 && !game.canvas.pendingSave);
		game.press(GameDriver.FIRE);
	}

	@Test
	public void competitionMedalTableNextLevelAndWinner()
	{
		GameDriver game = new GameDriver();
		game.toMainMenu();
		game.selectMenuItem(0);
		assertEquals(3, MiniGameScreen.state);
		// dialogLine is only the first line, so it is checked as a prefix of the whole text.
		assertTrue(Localizer.get("COMPT_DLG_0").startsWith(GameDriver.dialogLine()));
		game.press(GameDriver.FIRE);
		assertEquals(2, MiniGameScreen.state);
		playIdleHurdles(game);
		game.waitFor("medal table", () -> game.canvas.sceneIndex == 2 && MiniGameScreen.state == 4);
		byte[] medals = game.canvas.medalGrid[0].clone();
		Arrays.sort(medals);
		// Each of the four competitors holds a different medal, 1 to 4.
		assertArrayEquals(new byte[] {1, 2, 3, 4}, medals);
		game.press(GameDriver.FIRE);
		assertEquals(3, MiniGameScreen.state);
		assertEquals(1, game.canvas.unlockLevel);
		assertTrue(Localizer.get("COMPT_DLG_1").startsWith(GameDriver.dialogLine()));
		// the second level is Diving
		game.press(GameDriver.FIRE);
		// The first FIRE leaves the level dialog for the slot machine, this one spins it.
		game.press(GameDriver.FIRE);
		game.waitFor("reels stopped", () -> game.sceneInt("remainingTries") == 0);
		game.press(GameDriver.FIRE);
		game.waitFor("diving", () -> game.canvas.sceneIndex == MainCanvas.SCENE_DIVING);
	}

	@Test
	public void afterTheLastLevelTheWinnerIsToldAndANewCompetitionClearsTheMedals()
	{
		GameDriver game = new GameDriver();
		game.toMainMenu();
		game.selectMenuItem(0);
		game.press(GameDriver.FIRE);
		playIdleHurdles(game);
		game.waitFor("medal table", () -> game.canvas.sceneIndex == 2 && MiniGameScreen.state == 4);
		// as if this were the sixth level: the team with most medals wins, the player's team (1) on a tie
		GameDriver.set(game.scene(), "awardLevel", (byte)5);
		game.waitFor("winner drawn", () -> game.sceneInt("topAwardIndex") >= 0);
		// With one event played, the team holding medal 4 has most; the player's team (index 1)
		// winning gives unlock level 7, otherwise 6.
		int won = game.canvas.medalGrid[0][1] == 4 ? 7 : 6;
		game.press(GameDriver.FIRE);
		assertEquals(won, game.canvas.unlockLevel);
		assertTrue(Localizer.get("COMPT_DLG_" + won).startsWith(GameDriver.dialogLine()));
		game.press(GameDriver.FIRE);
		assertEquals(0, MiniGameScreen.state);
		game.selectMenuItem(0);
		// Starting a new competition resets unlockLevel and this event's medals to zero.
		assertEquals(0, game.canvas.unlockLevel);
		assertArrayEquals(new byte[4], game.canvas.medalGrid[0]);
		assertTrue(Localizer.get("COMPT_DLG_0").startsWith(GameDriver.dialogLine()));
	}

	@Test
	public void recordsAreReadBackAfterARestart()
	{
		GameDriver game = new GameDriver();
		game.toMainMenu();
		game.selectMenuItem(1);
		game.press(GameDriver.FIRE);
		playIdleHurdles(game);
		game.waitFor("event list", () -> game.canvas.sceneIndex == 2 && MiniGameScreen.state == 1);
		// The idle run's time has been stored below 6100.
		assertTrue(game.canvas.bestScores[0] < 6100);
		GameDriver again = new GameDriver(false);
		for (String name : new String[] {"bestScores", "medalGrid", "recordScoreGrid", "rankGrid"})
		{
			// Each array is wrapped in an Object[] so deepToString prints int[] and byte[][]
			// contents alike.
			assertEquals(name, Arrays.deepToString(new Object[] {GameDriver.get(game.canvas, name)}), Arrays.deepToString(new Object[] {GameDriver.get(again.canvas, name)}));
		}
		// unlockLevel is not read back: a restarted game starts at 0.
		assertEquals(0, again.canvas.unlockLevel);
	}
}
