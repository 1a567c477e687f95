import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14, Shooting (ArcheryScreen, scene 6), its items (18) and records (11-16) */
public class ShootingTest
{
	/** The crosshair x (ArcheryScreen.aimTargetX), the player's competitor index and the event's */
	private static final int AIM = 120 << 8, PLAYER = 1, EVENT = 3;
	private GameDriver game;

	private Object f(String name)
	{
		return GameDriver.get(game.scene(), name);
	}

	private int i(String name)
	{
		return game.sceneInt(name);
	}

	/** Event list -> Shooting -> slot machine spun and left -> the event running */
	private ArcheryScreen start()
	{
		game.waitFor("event list", () -> game.canvas.sceneIndex == 2 && MiniGameScreen.state == 1);
		game.press(GameDriver.RIGHT);
		game.press(GameDriver.FIRE);
		game.press(GameDriver.FIRE);
		game.waitFor("reels", () -> i("remainingTries") == 0);
		game.press(GameDriver.FIRE);
		game.waitFor("play", () -> game.scene() instanceof ArcheryScreen && i("state") == 1);
		return (ArcheryScreen)game.scene();
	}

	/** Starts the pass at its label (fire) and waits for its targets */
	private void startPass()
	{
		game.waitFor("label", () -> i("animStep") == 20);
		game.press(GameDriver.FIRE);
		game.waitFor("targets", () -> (Boolean)f("awaitingInput"));
	}

	/** Fires once at each of the 6 targets: at the crosshair (aim) or as soon as it is shootable */
	private void shoot(boolean aim)
	{
		int[][] boards = (int[][])f("boards");
		for (int k = 0; k < 6; k++)
		{
			int t = k;
			// Target x is in 1/256 px. With aim, fire waits until the target is under 4 px (1024)
			// right of the crosshair, or anywhere left of it.
			game.pressWhen("target " + k, () -> i("firstVisibleBoard") == t && (Boolean)f("spawning") && (!aim || boards[t][0] - AIM < 4 << 8), GameDriver.FIRE);
		}
	}

	/** Waits for the next pass label, an item prompt or the recorded result */
	private void next()
	{
		// State 2 is a prompt. State 4 is the result, once pendingSave has cleared and the records
		// are written. State 1 with animStep 20 is the next pass label.
		game.waitFor("label, prompt or result", () -> i("state") == 2 || i("state") == 4 && !game.canvas.pendingSave
				|| i("state") == 1 && i("animStep") == 20);
	}

	/** Plays the passes left to the result screen, declining item prompts; returns the 4 scores */
	private int[] finish(boolean aim)
	{
		for (next(); i("state") != 4; next())
		{
			if (i("state") == 2)
			{
				game.press(GameDriver.RIGHT_SOFT);
			}
			else
			{
				startPass();
				if (aim)
				{
					shoot(true);
				}
			}
		}
		// A copy, so whatever the scene later does with its array cannot change the returned
		// scores.
		return ((int[])f("scores")).clone();
	}

	/** Ranks, scores (by place) and medals (by competitor) of the event as updateRecords sets them; returns the player's place */
	private int checkRecords(MainCanvas c, int[] scores)
	{
		byte[] rank = ((byte[][])GameDriver.get(c, "rankGrid"))[EVENT];
		int[] recorded = ((int[][])GameDriver.get(c, "recordScoreGrid"))[EVENT];
		int place = -1;
		for (int p = 0; p < 4; p++)
		{
			// rank[p] is the competitor at place p. Recorded scores are kept by place, medals by
			// competitor: 4 for first down to 1 for fourth.
			assertEquals(scores[rank[p]], recorded[p]);
			assertEquals(4 - p, c.medalGrid[EVENT][rank[p]]);
			if (p > 0)
			{
				assertTrue("ranked by score", scores[rank[p - 1]] >= scores[rank[p]]);
			}
			place = rank[p] == PLAYER ? p : place;
		}
		// The best score never drops below 320, even when every competitor scores less.
		assertEquals(Math.max(320, scores[rank[0]]), c.bestScores[EVENT]);
		return place;
	}

	@Test
	public void goodRoundBeatsIdleRoundAndIsRecorded()
	{
		game = new GameDriver();
		game.toMainMenu();
		game.selectMenuItem(1);
		start();
		int[] idle = finish(false);
		// With no shot fired the player scores 0 and so is placed last.
		assertEquals(0, idle[PLAYER]);
		assertEquals(3, checkRecords(game.canvas, idle));
		game.press(GameDriver.FIRE);
		ArcheryScreen s = start();
		int[] good = finish(true);
		int sum = 0;
		for (int r : (int[])GameDriver.get(s, "roundScores"))
		{
			sum += r;
		}
		assertEquals(sum, good[PLAYER]);
		assertTrue("a new best " + good[PLAYER], good[PLAYER] > 320);
		for (int c = 0; c < 4; c++)
		{
			// AI scores lie in 160..288, which is 50% and 90% of the 320 best.
			assertTrue("AI from 50 to 90% of the best", c == PLAYER || good[c] >= 160 && good[c] <= 288);
		}
		assertEquals(0, checkRecords(game.canvas, good));
		game.press(GameDriver.RIGHT_SOFT);
		game.waitFor("event list", () -> game.canvas.sceneIndex == 2 && MiniGameScreen.state == 1);
		// saved: a restarted game reads the same records
		MainCanvas before = game.canvas;
		// A new driver made with false starts over the saved data; its records must match the
		// first run's.
		game = new GameDriver(false);
		assertEquals(before.bestScores[EVENT], game.canvas.bestScores[EVENT]);
		assertEquals(checkRecords(before, good), checkRecords(game.canvas, good));
	}

	@Test
	public void autoAimRetryAndReRoll()
	{
		game = new GameDriver();
		game.toMainMenu();
		game.selectMenuItem(1);
		start();
		int[][] boxes = {{8, 1}, {4, 1}, {10, 1}};
		// Each box is {item, count}. Box 0 holds item 8, the auto-aim, and a used box reads {11,
		// 1}.
		game.canvas.medalCounts = boxes;
		int[] passes = (int[])f("roundScores");
		// pass 1: '*', the first box (auto-aim), fire: every target hit in the centre
		startPass();
		game.press(GameDriver.STAR);
		// '*' opens the item menu (state 5).
		assertEquals(5, i("state"));
		game.press(GameDriver.FIRE);
		game.waitFor("auto-aim", () -> i("state") == 1 && (Boolean)f("autoAim"));
		assertArrayEquals(new int[] {11, 1}, boxes[0]);
		shoot(false);
		game.waitFor("retry prompt", () -> i("state") == 2);
		// Six centre hits at 10 points each make 60.
		assertEquals(60, passes[0]);
		game.press(GameDriver.RIGHT_SOFT);
		// pass 2 unshot, then retried: its score and count go back, pass 1 stays
		startPass();
		game.waitFor("retry prompt", () -> i("state") == 2);
		// Pass 2 counts as used until the retry gives it back.
		assertEquals(2, i("arrowsUsed"));
		game.press(GameDriver.LEFT_SOFT);
		game.waitFor("retried", () -> i("state") == 1 && i("archerPhase") == -1);
		assertEquals(1, i("arrowsUsed"));
		assertArrayEquals(new int[] {11, 1}, boxes[1]);
		assertEquals(60, passes[0]);
		assertFalse((Boolean)f("autoAim"));
		// at the end: re-roll the 60 points
		int[] scores = finishReRoll();
		// The re-roll lands between 1 and 119, around the 60 points it replaced.
		assertTrue("re-rolled " + scores[PLAYER], scores[PLAYER] >= 1 && scores[PLAYER] <= 119);
		checkRecords(game.canvas, scores);
	}

	/** Idle passes to the use_award10 prompt, accepted: the re-rolled result is recorded */
	private int[] finishReRoll()
	{
		for (next(); i("state") != 2; next())
		{
			startPass();
		}
		assertEquals(60, ((int[])f("scores"))[PLAYER]);
		game.press(GameDriver.LEFT_SOFT);
		game.waitFor("re-roll", () -> i("state") == 8 && ((int[])f("scores"))[PLAYER] != 60);
		next();
		assertEquals(4, i("state"));
		return (int[])f("scores");
	}

	@Test
	public void ringsScoreByDistanceOneShotPerTarget()
	{
		game = new GameDriver();
		game.toMainMenu();
		game.selectMenuItem(1);
		ArcheryScreen s = start();
		startPass();
		game.waitFor("shootable", () -> (Boolean)f("spawning"));
		// Stopping the loop and waiting 150 ms keeps frames from moving the targets while the test
		// calls handleInput itself.
		GameDriver.set(game.canvas, "running", false);
		GameDriver.sleep(150);
		int[][] boards = (int[][])f("boards");
		int[] passes = (int[])f("roundScores");
		// offsets from the crosshair in 1/256 px (targets move by halves) -> points
		int[][] table = {{0, 10}, {-896, 10}, {896, 10}, {1024, 9}, {1664, 9}, {1792, 8}, {2432, 8}, {2560, 7},
			{3072, 6}, {3584, 5}, {4096, 4}, {4608, 3}, {-4992, 3}, {5120, 0}, {-9000, 0}};
		int total = 0;
		for (int[] row : table)
		{
			GameDriver.set(s, "spawning", true);
			// Before each shot, the first visible target is moved to the table's offset from the
			// crosshair.
			boards[i("firstVisibleBoard")][0] = AIM + row[0];
			game.canvas.keyCode = GameDriver.FIRE;
			s.handleInput();
			assertEquals("offset " + row[0], row[1], i("lastScore"));
			total += row[1];
			// a second shot at the same target does not count
			s.handleInput();
			// The pass total grows only by the first shot's points.
			assertEquals(total, passes[0]);
		}
	}
}
