import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: Weightlifting (WeightGame, scene 5): a round from the menu, its items and its scoring rules */
public class WeightliftingTest
{
	/** Arrow keys by the direction value the slots hold */
	private static final int[] ARROWS = {GameDriver.RIGHT, GameDriver.LEFT, GameDriver.UP, GameDriver.DOWN};

	/** A new game: main menu -> single event -> Weightlifting, see toEvent */
	private static GameDriver start(int[][] items)
	{
		GameDriver g = new GameDriver();
		g.toMainMenu();
		g.selectMenuItem(1);
		toEvent(g, items);
		return g;
	}

	/** Event list -> Weightlifting -> slot machine (boxes then set to items) -> the event's first tip closed */
	private static void toEvent(GameDriver g, int[][] items)
	{
		// Cursor 2 in the event list is Weightlifting.
		while (g.sceneInt("subCursor") != 2)
		{
			g.press(GameDriver.RIGHT);
		}
		g.press(GameDriver.FIRE);
		// Fire spins the reels until none are left or the event has begun.
		while (g.sceneInt("remainingTries") > 0 && !(Boolean)GameDriver.get(g.scene(), "hasStarted"))
		{
			g.press(GameDriver.FIRE);
		}
		g.waitFor("reels stopped", () -> g.sceneInt("remainingTries") == 0 && !(Boolean)GameDriver.get(g.scene(), "rolling"));
		for (int i = 0; i < 3; i++)
		{
			// The boxes are set only once the reels have stopped, so the event starts with exactly
			// these items.
			g.canvas.medalCounts[i] = items[i].clone();
		}
		g.press(GameDriver.FIRE);
		// Phase 2 is a tip, closed by the second fire.
		g.waitFor("first tip", () -> g.scene() instanceof WeightGame && g.sceneInt("phase") == 2);
		g.press(GameDriver.FIRE);
	}

	private static int pos(GameDriver g)
	{
		// scrollPos is in 1/256 px.
		return g.sceneInt("scrollPos") >> 8;
	}

	/** Fires after a frame where the cursor is in [from, to), waits for the result */
	private static void tapAt(GameDriver g, int from, int to)
	{
		// The press is read on the frame after the cursor is seen in range; tapPending clears once
		// the tap is scored.
		g.pressWhen("cursor in " + from + ".." + to, () -> g.sceneInt("phase") == 1 && pos(g) >= from && pos(g) < to, GameDriver.FIRE);
		g.waitFor("tap result", () -> !(Boolean)GameDriver.get(g.scene(), "tapPending"));
	}

	private static void tap(GameDriver g)
	{
		// The hit zone runs from the target line up to 74 px.
		tapAt(g, g.sceneInt("targetHeight") >> 8, 74);
	}

	/** Enters the shown arrows in order */
	private static void enterArrows(GameDriver g)
	{
		short[][] slots = (short[][])GameDriver.get(g.scene(), "slots");
		while (g.sceneInt("subPhase") == 2 && g.sceneInt("slotIndex") < slots.length)
		{
			// slots[i][1] is the arrow's direction and indexes ARROWS.
			g.press(ARROWS[slots[g.sceneInt("slotIndex")][1]]);
		}
	}

	/** The last play() went through the re-roll (phase 8) */
	private static boolean rolled;

	/** Plays to the results screen: well, or closing tips only; takes (-6) or declines (-7) the re-roll; returns the sum of 40 + time left per level */
	private static int play(GameDriver g, boolean well, boolean reroll)
	{
		int sum = 0;
		int level = 0;
		rolled = false;
		while (g.sceneInt("phase") != 4)
		{
			int phase = g.sceneInt("phase"), sub = g.sceneInt("subPhase");
			if (phase == 2 || phase == 3)
			{
				// Each level cleared adds 40 plus the time left that phase 3 shows, e.g. 40 + 25 =
				// 65.
				if (phase == 3 && g.sceneInt("level") > level)
				{
					level++;
					sum += 40 + g.sceneInt("timeLeft");
				}
				g.press(GameDriver.FIRE);
			}
			else if (phase == 9)
			{
				// At the re-roll prompt the player's weight is still the unrolled sum.
				assertEquals("40 + time left per level", sum, weight(g));
				g.press(reroll ? GameDriver.LEFT_SOFT : GameDriver.RIGHT_SOFT);
			}
			else if (well && phase == 1 && sub == 1)
			{
				tap(g);
			}
			else if (well && phase == 1 && sub == 2)
			{
				enterArrows(g);
				g.frames(1);
			}
			else if (well && phase == 1 && sub == 3)
			{
				g.press(GameDriver.FIRE);
			}
			else
			{
				// Passing through phase 8 shows the re-roll ran.
				rolled |= phase == 8;
				g.frames(1);
			}
		}
		return sum;
	}

	private static int weight(GameDriver g)
	{
		return ((int[])GameDriver.get(g.scene(), "weights"))[1];
	}

	/** Checks the ranking updateRecords made of weights (more is better) and returns the player's place */
	private static int checkRanking(GameDriver g, int[] w)
	{
		byte[] ranks = ((byte[][])GameDriver.get(g.canvas, "rankGrid"))[2];
		// The best score is never below 200, so the check starts from there.
		int player = -1, best = 200;
		for (int i = 0; i < 4; i++)
		{
			// Places are ordered by weight, highest first; medals go from 4 down to 1.
			assertTrue(i == 3 || w[ranks[i]] >= w[ranks[i + 1]]);
			assertEquals(4 - i, g.canvas.medalGrid[2][ranks[i]]);
			player = ranks[i] == 1 ? i : player;
			best = Math.max(best, w[i]);
		}
		assertTrue(player >= 0);
		assertTrue(g.canvas.bestScores[2] >= best);
		return player;
	}

	@Test
	public void aGoodRoundBeatsAnIdleOneAndBothAreRecorded()
	{
		// played well; the re-roll (box 1 holds 10) taken at the prompt
		GameDriver g = start(new int[][] {{10, 1}, {11, 1}, {11, 1}});
		int sum = play(g, true, true);
		assertEquals(3, g.sceneInt("level"));
		assertTrue(rolled);
		assertEquals(11, g.canvas.medalCounts[0][0]);
		int[] w = ((int[])GameDriver.get(g.scene(), "weights")).clone();
		// The re-roll stays within 30 of the earned weight.
		assertTrue("re-rolled " + w[1] + " from " + sum, Math.abs(w[1] - sum) < 30);
		g.waitFor("results ranked", () -> g.canvas.inputEnabled);
		int goodPlace = checkRanking(g, w);
		int best = g.canvas.bestScores[2];
		assertEquals(Math.max(200, w[1]), best);
		g.press(GameDriver.FIRE);
		g.waitFor("event list", () -> g.canvas.sceneIndex == 2 && MiniGameScreen.state == 1);

		// the same event again, tips closed but no key pressed; the re-roll declined
		g.waitFor("input", () -> g.canvas.inputEnabled);
		toEvent(g, new int[][] {{11, 1}, {10, 1}, {11, 1}});
		play(g, false, false);
		// With no key pressed, each of the three lifts is missed and the weight is 0.
		assertEquals(3, g.sceneInt("misses"));
		assertFalse(rolled);
		// Declined, box 1 still holds item 10.
		assertEquals(10, g.canvas.medalCounts[1][0]);
		assertEquals(0, weight(g));
		g.waitFor("results ranked", () -> g.canvas.inputEnabled);
		assertEquals(3, checkRanking(g, (int[])GameDriver.get(g.scene(), "weights")));
		assertTrue(goodPlace < 3 && w[1] > 0);
		assertEquals(best, g.canvas.bestScores[2]);
		g.press(GameDriver.RIGHT_SOFT);
		g.waitFor("event list", () -> g.canvas.sceneIndex == 2 && MiniGameScreen.state == 1);

		// saved: a restarted game reads the best score and the last ranking
		GameDriver again = new GameDriver(false);
		assertEquals(best, again.canvas.bestScores[2]);
		// The saved ranking has the player (1) last, with medal 1.
		assertEquals(1, ((byte[][])GameDriver.get(again.canvas, "rankGrid"))[2][3]);
		assertEquals(1, again.canvas.medalGrid[2][1]);
	}

	/** Idle to the third lift, then a good press read on the frame its clock runs out: the re-roll prompt takes keys */
	private static void pressAsTheLastClockRunsOut(GameDriver g)
	{
		g.waitFor("third lift, bar in its zone", () -> g.sceneInt("misses") == 2 && g.sceneInt("phase") == 1 && g.sceneInt("subPhase") == 1
			&& g.canvas.inputEnabled && g.sceneInt("scrollPos") >= g.sceneInt("targetHeight") && pos(g) < 74);
		// The clock is set so it runs out on the frame that reads this press.
		GameDriver.set(g.scene(), "roundTicks", 609);
		g.press(GameDriver.FIRE);
		// The press is the third miss, yet flashing shows it caught the bar.
		assertEquals(3, g.sceneInt("misses"));
		assertTrue("the press caught the bar", (Boolean)GameDriver.get(g.scene(), "flashing"));
		g.waitFor("re-roll prompt", () -> g.sceneInt("phase") == 9);
		// The prompt that follows must take keys.
		assertTrue(g.canvas.inputEnabled);
	}

	@Test
	public void thePromptAfterAPressOnTheLastClockFrameTakesKeys()
	{
		GameDriver g = start(new int[][] {{10, 1}, {11, 1}, {11, 1}});
		pressAsTheLastClockRunsOut(g);
		play(g, false, false);
		assertFalse(rolled);
		g.waitFor("results ranked", () -> g.canvas.inputEnabled);
		assertEquals(3, checkRanking(g, (int[])GameDriver.get(g.scene(), "weights")));
		g.press(GameDriver.RIGHT_SOFT);
		g.waitFor("event list", () -> g.canvas.sceneIndex == 2 && MiniGameScreen.state == 1);

		g.waitFor("input", () -> g.canvas.inputEnabled);
		toEvent(g, new int[][] {{10, 1}, {11, 1}, {11, 1}});
		pressAsTheLastClockRunsOut(g);
		play(g, false, true);
		assertTrue(rolled);
		assertEquals(11, g.canvas.medalCounts[0][0]);
	}

	@Test
	public void lowerLineAndSlowArrowsItems()
	{
		GameDriver g = start(new int[][] {{7, 1}, {9, 1}, {11, 1}});
		g.waitFor("timing bar", () -> g.sceneInt("subPhase") == 1);
		g.press(GameDriver.STAR);
		assertEquals(5, g.sceneInt("phase"));
		assertTrue(GameDriver.dialogLine().startsWith("Lower line"));
		g.press(GameDriver.FIRE);
		g.waitFor("line lowered", () -> g.sceneInt("phase") == 1);
		// The lowered line sits at 48 px; it was at 58.
		assertEquals(48 << 8, g.sceneInt("targetHeight"));
		assertEquals(11, g.canvas.medalCounts[0][0]);
		tapAt(g, 48, 58);
		// A hit between 48 and 58 px, below the old line, counts.
		assertEquals("a hit under the old line", 1, g.sceneInt("scrollIndex"));
		while (g.sceneInt("scrollIndex") <= 5)
		{
			tap(g);
		}
		g.waitFor("arrows", () -> g.sceneInt("phase") == 2);
		g.press(GameDriver.FIRE);
		g.waitFor("arrows", () -> g.sceneInt("subPhase") == 2);
		assertEquals("line back after the timing", 58 << 8, g.sceneInt("targetHeight"));
		// slideSpeed is 5 before the slow-arrows item and 2 after it.
		assertEquals(5, g.sceneInt("slideSpeed"));
		g.press(GameDriver.STAR);
		// Right moves from the first box to the second.
		g.press(GameDriver.RIGHT);
		g.press(GameDriver.FIRE);
		g.waitFor("arrows slowed", () -> g.sceneInt("phase") == 1);
		assertEquals(2, g.sceneInt("slideSpeed"));
	}

	@Test
	public void missesStepBackResetTheArrowsAndDropTheWeight()
	{
		GameDriver g = start(new int[][] {{11, 1}, {11, 1}, {11, 1}});
		g.waitFor("timing bar", () -> g.sceneInt("subPhase") == 1);
		tap(g);
		assertEquals(1, g.sceneInt("scrollIndex"));
		// A tap at 10..40 px, below the line, steps back one.
		tapAt(g, 10, 40);
		assertEquals("below the line steps back", 0, g.sceneInt("scrollIndex"));
		while (g.sceneInt("scrollIndex") <= 5)
		{
			tap(g);
		}
		g.waitFor("tip", () -> g.sceneInt("phase") == 2);
		g.press(GameDriver.FIRE);
		g.waitFor("arrows", () -> g.sceneInt("subPhase") == 2);
		short[][] slots = (short[][])GameDriver.get(g.scene(), "slots");
		g.press(ARROWS[slots[0][1]]);
		assertEquals(1, g.sceneInt("slotIndex"));
		// Any direction but the shown one is wrong.
		g.press(ARROWS[(slots[1][1] + 1) % 4]);
		assertEquals("a wrong arrow starts over", 0, g.sceneInt("slotIndex"));
		// The reset also puts the first slot's value back to 0.
		assertEquals(0, slots[0][0]);
		enterArrows(g);
		g.waitFor("tip", () -> g.sceneInt("phase") == 2);
		g.press(GameDriver.FIRE);
		g.waitFor("weight dropped", () -> g.sceneInt("misses") == 1);
		// A miss drops the weight: the level stays 0 and the timing bar starts over at step 0.
		assertEquals(0, g.sceneInt("level"));
		g.waitFor("level again", () -> g.sceneInt("subPhase") == 1);
		assertEquals(0, g.sceneInt("level"));
		assertEquals(0, g.sceneInt("scrollIndex"));
	}
}
