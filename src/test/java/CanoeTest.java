/*
 * Plays the Canoe event through the real game a frame at a time and checks its results, records
 * and items. Each test walks the menus with toRace, plays with race and reads the finish times
 * with result. The private helpers read scene and canvas fields by reflection through GameDriver.
 * Index 5 of bestScores, rankGrid and recordScoreGrid and index 4 of medalGrid hold this event's
 * data here.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 8, 9, 16 and 18 for the Canoe (RowingScene, scene 8) */
public class CanoeTest
{
	/** signX and the start of the stroke zone (RowingScene) */
	private static final int SIGN_X = 22528, ZONE = 11008;

	private static Object field(GameDriver game, String name)
	{
		return GameDriver.get(game.scene(), name);
	}

	private static int[] ints(GameDriver game, String name)
	{
		return (int[])field(game, name);
	}

	/** Event list -> Canoe -> slot machine spun and left -> until the boats are off */
	private static void toRace(GameDriver game)
	{
		game.waitFor("event list", () -> game.canvas.sceneIndex == 2 && MiniGameScreen.state == 1);
		// From the event list, LEFT then FIRE picks the Canoe, and the second FIRE spins the slot
		// machine.
		game.press(GameDriver.LEFT);
		game.press(GameDriver.FIRE);
		game.press(GameDriver.FIRE);
		game.waitFor("reels stopped", () -> game.sceneInt("remainingTries") == 0);
		game.press(GameDriver.FIRE);
		game.waitFor("start", () -> game.scene() instanceof RowingScene && (Boolean)field(game, "raceStart"));
	}

	/** Races until the player is over the line (good: fire after each frame where the marker is in the zone); the lamps stay off */
	private static void race(GameDriver game, boolean good)
	{
		game.waitFor("finish", () -> {
			assertFalse("lamps lit again", (Boolean)field(game, "startLamp"));
			// The key is pressed inside cond, so the next frame reads it.
			if (good && game.sceneInt("markerX") >= SIGN_X + ZONE)
			{
				game.canvas.keyPressed(GameDriver.FIRE);
			}
			// The player's Y, shifted right by 8, reaching 6700 ends the wait.
			return (ints(game, "playerY")[1] >> 8) >= 6700;
		});
	}

	/** Waits for the result screen (declining a re-roll) and returns the four times */
	private static int[] result(GameDriver game)
	{
		game.waitFor("result", () -> game.sceneInt("state") == 9 || !game.canvas.pendingSave);
		// State 9, the re-roll prompt, is declined with RIGHT_SOFT so the raced time stands.
		if (game.sceneInt("state") == 9)
		{
			game.press(GameDriver.RIGHT_SOFT);
		}
		game.waitFor("records", () -> !game.canvas.pendingSave);
		return ints(game, "finishTimes").clone();
	}

	private static byte[] ranks(GameDriver game)
	{
		return ((byte[][])GameDriver.get(game.canvas, "rankGrid"))[5];
	}

	@Test
	public void goodRoundBeatsIdleRoundAndIsRankedAndSaved()
	{
		GameDriver game = new GameDriver();
		game.toMainMenu();
		game.selectMenuItem(1);
		toRace(game);
		race(game, true);
		int[] good = result(game);
		// the 4th competitor is the mean of the others
		assertEquals(((good[0] + good[2] >> 1) + good[1]) >> 1, good[3]);
		int[] sorted = good.clone();
		Arrays.sort(sorted);
		byte[] rank = ranks(game);
		for (int place = 0; place < 4; place++)
		{
			// rank[place] names the competitor in that place; sorted is ascending, so the lowest
			// time comes first and earns medal 4.
			assertEquals(sorted[place], good[rank[place]]);
			assertEquals(4 - place, game.canvas.medalGrid[4][rank[place]]);
		}
		// The stored best is capped at 7500: a fastest time of 8000 still leaves 7500.
		assertEquals(Math.min(7500, sorted[0]), game.canvas.bestScores[5]);
		game.press(GameDriver.FIRE);

		toRace(game);
		race(game, false);
		int[] idle = result(game);
		assertTrue(good[1] + " < " + idle[1], good[1] < idle[1]);
		assertEquals("idle player last", 1, ranks(game)[3]);
		int best = game.canvas.bestScores[5];
		byte[] idleRank = ranks(game).clone();
		game.press(GameDriver.RIGHT_SOFT);
		game.waitFor("event list", () -> game.canvas.sceneIndex == 2 && MiniGameScreen.state == 1);

		// Reopens on the saved record store, so these values are read back from storage.
		GameDriver restarted = new GameDriver(false);
		assertEquals(best, restarted.canvas.bestScores[5]);
		assertArrayEquals(idleRank, ranks(restarted));
	}

	@Test
	public void speedItemAndReRoll()
	{
		GameDriver game = new GameDriver();
		game.toMainMenu();
		game.selectMenuItem(1);
		toRace(game);
		// One each of items 5, 10 and 11, used below as the speed item, the re-roll and the
		// emptied box.
		game.canvas.medalCounts = new int[][] {{5, 1}, {10, 1}, {11, 1}};
		// STAR opens the item menu (state 5) on the first box's text; RIGHT moves to the second
		// box and LEFT back.
		game.press(GameDriver.STAR);
		assertEquals(5, game.sceneInt("state"));
		assertTrue(GameDriver.dialogLine().startsWith(Localizer.get("rowing5").substring(0, 6)));
		game.press(GameDriver.RIGHT);
		assertTrue(GameDriver.dialogLine().startsWith(Localizer.get("rowing10").substring(0, 8)));
		game.press(GameDriver.LEFT);
		game.press(GameDriver.FIRE);
		game.waitFor("speed", () -> game.sceneInt("state") == 1 && (Boolean)field(game, "boosted"));
		assertArrayEquals(new int[] {11, 1}, game.canvas.medalCounts[0]);
		int before = game.sceneInt("startVel");
		game.waitFor("a frame", () -> ints(game, "yVel")[1] != before);
		// The boost multiplies the player's Y speed by 1.5: 1000 becomes 1500.
		assertEquals(before * 15 / 10, ints(game, "yVel")[1]);
		game.waitFor("speed over", () -> !(Boolean)field(game, "boosted"));
		assertEquals(before, ints(game, "yVel")[1]);

		race(game, false);
		game.waitFor("re-roll prompt", () -> game.sceneInt("state") == 9);
		assertTrue(GameDriver.dialogLine().startsWith(Localizer.get("use_award10").substring(0, 8)));
		int time = game.sceneInt("playerTime");
		// LEFT_SOFT accepts the re-roll; state 8 draws a new time within 500 of the raced one.
		game.press(GameDriver.LEFT_SOFT);
		game.waitFor("time roll", () -> game.sceneInt("state") == 8);
		game.waitFor("records", () -> !game.canvas.pendingSave);
		int rolled = ints(game, "finishTimes")[1];
		assertTrue(rolled + " vs " + time, Math.abs(rolled - time) < 500);
		assertArrayEquals(new int[] {11, 1}, game.canvas.medalCounts[1]);
		int[] scores = ((int[][])GameDriver.get(game.canvas, "recordScoreGrid"))[5];
		// binarySearch finds the time only if the row is in ascending order, so this also relies
		// on that order.
		assertTrue(Arrays.binarySearch(scores, rolled) >= 0);
	}

	@Test
	public void earlyPressOrMissedZoneCostsPower()
	{
		GameDriver game = new GameDriver();
		game.toMainMenu();
		game.selectMenuItem(1);
		toRace(game);
		for (int power = 1; power <= 2; power++)
		{
			game.pressWhen("zone", () -> game.sceneInt("markerX") >= SIGN_X + ZONE, GameDriver.FIRE);
			assertEquals(power, game.sceneInt("strokePower"));
		}
		// After two in-zone presses raise strokePower to 2, a press on the very next frame lowers
		// it to 1, and letting the zone pass brings it to 0.
		game.press(GameDriver.FIRE);
		assertEquals("early press", 1, game.sceneInt("strokePower"));
		game.waitFor("zone missed", () -> game.sceneInt("strokePower") == 0);
	}
}
