import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Vaulting (JumpScene, scene 7): a round through the game, its items, its scoring rules */
public class VaultingTest
{
	private GameDriver g;
	/**
	 * The x in px of the floor buttons a good attempt presses, in course order.
	 */
	private final int[] pillars = {130, 200, 300, 350, 500, 580, 640, 800};

	private int get(String f)
	{
		return g.sceneInt(f);
	}

	private int x()
	{
		// jumperX is in 1/256 px.
		return get("jumperX") >> 8;
	}

	private int js()
	{
		return ((Sprite)GameDriver.get(g.scene(), "jumper")).state;
	}

	private int[] scores()
	{
		return (int[])GameDriver.get(g.scene(), "scores");
	}

	private int[] ratings()
	{
		return (int[])GameDriver.get(g.scene(), "ratings");
	}

	/** From the event list: Vaulting -> slot machine -> the play has begun */
	private void toVaulting()
	{
		g.waitFor("event list", () -> g.scene() instanceof MiniGameScreen && MiniGameScreen.state == 1);
		g.press(GameDriver.LEFT);
		g.press(GameDriver.LEFT);
		g.press(GameDriver.FIRE);
		g.press(GameDriver.FIRE);
		g.waitFor("reels", () -> get("remainingTries") == 0);
		g.press(GameDriver.FIRE);
		g.waitFor("play", () -> g.scene() instanceof JumpScene && get("state") == 1);
	}

	private void newGame()
	{
		g = new GameDriver();
		g.toMainMenu();
		g.selectMenuItem(1);
		toVaulting();
	}

	/** Runs frames until cond; meanwhile fire closes the tips and -7 declines the item prompts */
	private void until(BooleanSupplier cond)
	{
		while (true)
		{
			g.waitFor("play", () -> get("state") == 2 || get("state") == 9 || cond.getAsBoolean());
			if (cond.getAsBoolean())
			{
				return;
			}
			// State 2 is a tip, closed by fire; state 9 is an item prompt, declined by the right
			// soft key.
			g.press(get("state") == 2 ? GameDriver.FIRE : GameDriver.RIGHT_SOFT);
		}
	}

	/** Once near holds, fires after the frame where cond holds */
	private void fireWhen(BooleanSupplier near, BooleanSupplier cond)
	{
		until(near);
		g.pressWhen("the frame to fire on", cond, GameDriver.FIRE);
	}

	private void start()
	{
		// An attempt starts with the jumper standing still at x 50.
		until(() -> get("state") == 1 && js() == 0 && x() == 50);
		g.press(GameDriver.FIRE);
	}

	private void button(int p)
	{
		// The press lands 5 to 24 px past the button while the jumper is in state 2.
		fireWhen(() -> x() >= p - 24, () -> js() == 2 && x() >= p + 5 && x() < p + 25);
	}

	private void gauge(int angle)
	{
		// Fire on the frame the gauge reads the wanted angle.
		fireWhen(() -> get("phaseState") == 1, () -> get("phaseTimer") == angle);
	}

	private void zone()
	{
		fireWhen(() -> get("zoneState") == 1, () -> (Boolean)GameDriver.get(g.scene(), "inScoreZone"));
	}

	/** Fire to start; good: every floor button, the gauge at 45 degrees, the landing zone */
	private void attempt(boolean good)
	{
		start();
		if (good)
		{
			for (int p : pillars)
			{
				button(p);
			}
			gauge(45);
			zone();
		}
		int n = get("attemptIndex");
		until(() -> get("attemptIndex") > n);
	}

	/** Three attempts, the result screen, then fire back to the event list */
	private int[] round(boolean good)
	{
		for (int i = 0; i < 3; i++)
		{
			attempt(good);
		}
		// pendingSave clears once the results are written, so records read after this are final.
		until(() -> get("state") == 4 && !g.canvas.pendingSave);
		int[] r = ratings().clone();
		g.press(GameDriver.FIRE);
		g.waitFor("event list", () -> g.canvas.sceneIndex == 2);
		return r;
	}

	@Test
	public void goodRoundWinsAndIsSavedIdleRoundIsLast()
	{
		newGame();
		int[] idle = round(false);
		byte[][] rank = (byte[][])GameDriver.get(g.canvas, "rankGrid");
		// When idle, the player (competitor 1) scores 0 and ranks last; the three AI get 95, 90
		// and 85.
		assertArrayEquals(new int[] {95, 0, 90, 85}, idle);
		assertArrayEquals(new byte[] {0, 2, 3, 1}, rank[4]);
		assertEquals(95, g.canvas.bestScores[4]);
		toVaulting();
		int[] good = round(true);
		// With 100 the player ranks first, ahead of 95.
		assertArrayEquals(new int[] {95, 100, 90, 85}, good);
		assertArrayEquals(new byte[] {1, 0, 2, 3}, rank[4]);
		assertEquals(100, g.canvas.bestScores[4]);
		assertArrayEquals(new int[] {100, 95, 90, 85}, ((int[][])GameDriver.get(g.canvas, "recordScoreGrid"))[4]);
		assertEquals(4, g.canvas.medalGrid[5][1]);
		assertEquals(1, g.canvas.medalGrid[5][3]);
		// saved: a restarted game reads them back
		g = new GameDriver(false);
		assertEquals(100, g.canvas.bestScores[4]);
		assertArrayEquals(new byte[] {1, 0, 2, 3}, ((byte[][])GameDriver.get(g.canvas, "rankGrid"))[4]);
		assertEquals(4, g.canvas.medalGrid[5][1]);
	}

	@Test
	public void retryReplaysAnAttemptAndReRollChangesTheRating()
	{
		newGame();
		// Box 0 holds item 4 (retry) and box 1 item 10 (re-roll); box 2 is a used box.
		g.canvas.medalCounts = new int[][] {{4, 1}, {10, 1}, {11, 1}};
		g.press(GameDriver.STAR);
		assertEquals(5, get("state"));
		assertEquals(Localizer.get("jump4"), GameDriver.dialogLine());
		g.press(GameDriver.RIGHT);
		assertEquals(Localizer.get("jump10"), GameDriver.dialogLine());
		g.press(GameDriver.FIRE);
		assertEquals(1, get("state"));
		// attempt 1 idle, then use_award4: yes
		start();
		until(() -> get("state") == 9);
		assertEquals(1, get("attemptIndex"));
		g.press(GameDriver.LEFT_SOFT);
		g.waitFor("retry", () -> get("state") == 1);
		assertEquals(0, get("attemptIndex"));
		assertEquals(11, g.canvas.medalCounts[0][0]);
		attempt(true);
		attempt(false);
		attempt(false);
		// The one good attempt scores 100; the idle ones score 0.
		assertArrayEquals(new int[] {100, 0, 0}, scores());
		// use_award10: yes
		until(() -> get("state") == 9);
		g.press(GameDriver.LEFT_SOFT);
		g.waitFor("re-roll", () -> get("state") == 8);
		g.waitFor("results", () -> get("state") == 4 && !g.canvas.pendingSave);
		int r = ratings()[1];
		// The re-rolled rating falls within 10 of the base rating of 33.
		assertTrue(r >= 23 && r <= 43);
		assertEquals(33, get("baseRating"));
		// The player rates last, so the re-rolled rating is recorded at place 3.
		assertEquals(r, ((int[][])GameDriver.get(g.canvas, "recordScoreGrid"))[4][3]);
		assertEquals(11, g.canvas.medalCounts[1][0]);
	}

	@Test
	public void eachWindowScoresOnceAndAMissedWindowCostsTheAttempt()
	{
		newGame();
		start();
		button(130);
		gauge(55);
		// A second fire in the gauge window adds nothing: the gauge at 55 gives 25.
		g.press(GameDriver.FIRE);
		assertEquals(25, scores()[0]);
		zone();
		// The landing zone adds 30, making 55, and a second press there adds nothing.
		g.press(GameDriver.FIRE);
		assertEquals(55, scores()[0]);
		// out of the gauge window: -100 (down to 0) and no vault
		start();
		button(130);
		gauge(25);
		assertEquals(0, scores()[1]);
		// State 8 follows a missed gauge: the jumper does not vault.
		until(() -> js() == 8);
		// no press in the landing zone: a fall and no landing points
		start();
		gauge(45);
		until(() -> js() == 7);
		until(() -> get("attemptIndex") == 3);
		// The third attempt keeps only the gauge's 30.
		assertArrayEquals(new int[] {55, 0, 30}, scores());
	}
}
