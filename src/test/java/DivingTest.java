/*
 * Plays Diving from the menu through the real game and checks its scoring, ranking, records,
 * items, retry and pause. toDiving reaches the first dive with chosen item boxes; play then drives
 * frames until a given state, entering arrows or declining prompts as asked. The state comes from
 * the static DivingScreen.state, everything else from fields of the current scene or canvas.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 11-18 for Diving (scene 4): a round from the menu, its items, the speed rule of the rows */
public class DivingTest
{
	/**
	 * Indexed by an arrow's direction code, arrow[1] in targets: 0 right, 1 left, 2 up, 3 down.
	 */
	static final int[] ARROW = {GameDriver.RIGHT, GameDriver.LEFT, GameDriver.UP, GameDriver.DOWN};
	/**
	 * Three boxes each holding item 11 once, the value a used box turns into in the tests below.
	 */
	static final int[][] EMPTY = {{11, 1}, {11, 1}, {11, 1}};

	static int state()
	{
		return ((Number)GameDriver.get(DivingScreen.class, "state")).intValue();
	}

	static int[] ints(GameDriver game, String field)
	{
		return (int[])GameDriver.get(game.scene(), field);
	}

	/** Competitors of Diving's result, best first */
	static byte[] ranks(GameDriver game)
	{
		return ((byte[][])GameDriver.get(game.canvas, "rankGrid"))[1];
	}

	/** Main menu, single event, Diving, slot machine spun (its boxes then set to boxes), the first dive */
	static GameDriver toDiving(boolean clearRecords, int[][] boxes)
	{
		GameDriver game = new GameDriver(clearRecords);
		game.toMainMenu();
		game.selectMenuItem(1);
		for (int i = 0; i < 3; i++)
		{
			game.press(GameDriver.RIGHT);
		}
		game.press(GameDriver.FIRE);
		game.press(GameDriver.FIRE);
		game.waitFor("reels", () -> game.sceneInt("remainingTries") == 0);
		// The boxes are replaced after the reels stop and before FIRE leaves the slot machine.
		game.canvas.medalCounts = boxes;
		game.press(GameDriver.FIRE);
		game.waitFor("diving", () -> game.scene() instanceof DivingScreen && state() == 1);
		return game;
	}

	/** Runs until state until, a key a frame; good: enters each arrow on the frame after it shows and skips replays; declines prompts */
	static void play(GameDriver game, boolean good, int until)
	{
		Object s = game.scene();
		game.waitFor("state " + until, () -> {
			int row = game.sceneInt("targetColumn");
			// While input is off no key is pressed; the wait only checks for the target state.
			if (state() == until || !game.canvas.inputEnabled)
			{
				return state() == until;
			}
			else if (state() == 5)
			{
				game.canvas.keyPressed(GameDriver.RIGHT_SOFT);
			}
			else if (state() == 3 && good)
			{
				game.canvas.keyPressed(GameDriver.FIRE);
			}
			else if (good && state() == 1 && row >= 0 && !(Boolean)GameDriver.get(s, "scoreDone"))
			{
				for (short[] arrow : ((short[][][])GameDriver.get(s, "targets"))[row])
				{
					// arrow[0] equal to 1 marks an arrow already entered, so only the first open
					// one is pressed, one per frame.
					if (arrow[0] != 1)
					{
						game.canvas.keyPressed(ARROW[arrow[1]]);
						break;
					}
				}
			}
			return false;
		});
	}

	/** Plays the round to the result screen, its records saved */
	static void playRound(GameDriver game, boolean good)
	{
		play(game, good, 4);
		game.waitFor("records", () -> !game.canvas.pendingSave);
	}

	/** Leaves the result screen with key: back to the event list */
	static void leave(GameDriver game, int key)
	{
		game.press(key);
		game.waitFor("event list", () -> game.canvas.sceneIndex == 2 && MiniGameScreen.state == 1);
	}

	@Test
	public void aGoodRoundIsRankedFirstAndSavedAndBeatsAnIdleOne()
	{
		GameDriver good = toDiving(true, EMPTY);
		// Read before the round; the same array holds the player's rating afterwards.
		int[] ratings = ints(good, "ratings");
		for (int i : new int[] {0, 2, 3})
		{
			// Each rival's rating lies between 210 and 378, half and nine tenths of 420.
			assertTrue(ratings[i] >= 420 / 2 && ratings[i] <= 420 * 9 / 10);
		}
		playRound(good, true);
		// 5 dives of 15 rows: 6, 7, 8 points by arrows in the row, the last row not scored
		assertEquals(94 + 95 + 96 + 97 + 98, ratings[1]);
		assertEquals(1, ranks(good)[0]);
		assertEquals(480, good.canvas.bestScores[1]);
		assertEquals(4, good.canvas.medalGrid[1][1]);
		leave(good, GameDriver.FIRE);

		// Opened on the saved records: the good round's best score, rank and medal are read back.
		GameDriver idle = toDiving(false, EMPTY);
		assertEquals(480, idle.canvas.bestScores[1]);
		assertEquals(1, ranks(idle)[0]);
		assertEquals(4, idle.canvas.medalGrid[1][1]);
		playRound(idle, false);
		// With no arrows entered the player scores 0, ranks last and gets medal 1, while the best
		// score stays 480.
		assertEquals(0, ints(idle, "ratings")[1]);
		assertEquals(1, ranks(idle)[3]);
		assertEquals(1, idle.canvas.medalGrid[1][1]);
		assertEquals(480, idle.canvas.bestScores[1]);
		leave(idle, GameDriver.RIGHT_SOFT);
	}

	@Test
	public void slowFallThenRetryTheDive()
	{
		GameDriver game = toDiving(true, new int[][] {{4, 1}, {6, 1}, {11, 1}});
		Object s = game.scene();
		game.waitFor("jump", () -> (Boolean)GameDriver.get(s, "inAir"));
		game.press(GameDriver.STAR);
		assertEquals(2, state());
		game.press(GameDriver.RIGHT);
		assertEquals(Localizer.get("diving6"), GameDriver.dialogLine());
		game.press(GameDriver.FIRE);
		game.waitFor("slow fall", () -> state() == 1);
		// The slow fall divides the fall speed by 5: a saved 500 becomes 100.
		int saved = game.sceneInt("savedFallSpeed");
		assertEquals(saved / 5, game.sceneInt("fallSpeed"));
		game.waitFor("slow fall ends", () -> !(Boolean)GameDriver.get(s, "freezeFall"));
		assertEquals(11, game.canvas.medalCounts[1][0]);

		// Plays on to the state-5 prompt; accepting it with LEFT_SOFT restarts from dive 0 with
		// scores cleared and box 0 emptied.
		play(game, true, 5);
		assertTrue(ints(game, "scores")[0] > 0);
		game.press(GameDriver.LEFT_SOFT);
		game.waitFor("retry", () -> state() == 1);
		assertEquals(0, game.sceneInt("diveIndex"));
		assertEquals(0, ints(game, "scores")[0]);
		assertEquals(0, game.sceneInt("completedDives"));
		assertEquals(11, game.canvas.medalCounts[0][0]);
	}

	@Test
	public void aRowEnteredLateScoresLess()
	{
		GameDriver game = toDiving(true, EMPTY);
		Object s = game.scene();
		short[][][] targets = (short[][][])GameDriver.get(s, "targets");
		game.waitFor("row 0", () -> game.sceneInt("targetColumn") == 0 && game.canvas.inputEnabled);
		game.press(ARROW[targets[0][0][1]]);
		// An arrow entered as soon as row 0 takes input scores 6.
		assertEquals(6, ints(game, "scores")[0]);
		// Waiting for missCount 9 delays row 1; its arrow then adds 0 to 5 points.
		game.waitFor("row 1 late", () -> game.sceneInt("targetColumn") == 1 && game.sceneInt("missCount") >= 9);
		game.press(ARROW[targets[1][0][1]]);
		int late = ints(game, "scores")[0] - 6;
		assertTrue(late >= 0 && late < 6);
	}

	@Test
	public void thePauseKeyInARowIsNoWrongArrow()
	{
		GameDriver game = toDiving(true, EMPTY);
		short[][][] targets = (short[][][])GameDriver.get(game.scene(), "targets");
		// rows 0-5 entered; row 6 has two arrows
		game.waitFor("row 6", () -> {
			int row = game.sceneInt("targetColumn");
			if (row >= 0 && row < 6 && game.canvas.inputEnabled)
			{
				for (short[] arrow : targets[row])
				{
					if (arrow[0] != 1)
					{
						game.canvas.keyPressed(ARROW[arrow[1]]);
						break;
					}
				}
			}
			return row == 6 && game.canvas.inputEnabled;
		});
		// Enters the first of row 6's two arrows; RIGHT_SOFT then pauses (state 6) without undoing
		// it.
		game.press(ARROW[targets[6][0][1]]);
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(6, state());
		assertEquals(1, targets[6][0][0]);
		game.press(GameDriver.FIRE); // continue
		assertEquals(1, state());
		// The second arrow completes row 6, so targetColumn moves to 7.
		game.press(ARROW[targets[6][1][1]]);
		assertEquals(7, game.sceneInt("targetColumn"));
	}
}
