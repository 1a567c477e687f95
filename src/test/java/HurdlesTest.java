import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 11 (Hurdles), its items (job 18) and the pause menu of every event (job 17) */
public class HurdlesTest
{
	private GameDriver game;
	private HurdleScene s;
	private int[][] rs; // runnerState: [i][0] speed, [i][4] distance (1/256 px); runner 1 is the player

	/** Main menu -> single event -> Hurdles -> slot machine -> the race has started */
	private void startRace()
	{
		game = new GameDriver();
		game.toMainMenu();
		game.selectMenuItem(1);
		again();
	}

	/** From the event list (Hurdles is its first entry) to the started race */
	private void again()
	{
		game.press(GameDriver.FIRE);
		game.press(GameDriver.FIRE);
		game.waitFor("reels", () -> game.sceneInt("remainingTries") == 0);
		game.press(GameDriver.FIRE);
		game.waitFor("race", () -> game.scene() instanceof HurdleScene && (Boolean)GameDriver.get(game.scene(), "raceStarted"));
		s = (HurdleScene)game.scene();
		rs = (int[][])GameDriver.get(s, "runnerState");
	}

	private int state()
	{
		return game.sceneInt("sceneState");
	}

	private Object field(String name)
	{
		return GameDriver.get(s, name);
	}

	private int leader()
	{
		int l = 0;
		// Starts from runner 0 and compares runners 2 and 3, skipping the player (1).
		for (int i = 2; i < 4; i++)
		{
			l = rs[i][4] > rs[l][4] ? i : l;
		}
		return l;
	}

	/** Fire on the frame after the one where hurdle h (px) is d steps ahead of the player */
	private void jumpBefore(int h, int d)
	{
		// rs[1][8] == 0 means no jump is under way. With speed 1382 and d 8, it fires within
		// 11056/256, about 43 px, of h + 9.
		game.pressWhen("hurdle " + h, () -> rs[1][8] == 0 && ((h + 9) << 8) - rs[1][4] <= d * rs[1][0], GameDriver.FIRE);
	}

	private void land()
	{
		// The player has landed when no jump is under way and the player's sprite is in state 2.
		game.waitFor("landing", () -> rs[1][8] == 0 && ((Sprite[])field("runners"))[1].state == 2);
	}

	/** A whole round; returns the player's rank (1-4) that updateRecords gave */
	private int round(boolean jump) throws Exception
	{
		startRace();
		if (jump)
		{
			for (int h : (int[])field("hurdlePositions"))
			{
				jumpBefore(h, 8);
			}
		}
		// && binds before ||, so this waits for the saved result screen or the re-roll prompt.
		game.waitFor("race end", () -> state() == 3 && !game.canvas.pendingSave || state() == 7);
		if (state() == 7)
		{
			game.press(GameDriver.RIGHT_SOFT); // no re-roll
		}
		game.waitFor("result screen", () -> state() == 3 && !game.canvas.pendingSave && game.canvas.inputEnabled);
		int[] times = (int[])field("finishTime");
		byte[] ranks = ((byte[][])GameDriver.get(game.canvas, "rankGrid"))[0];
		// A cleared best score starts at 6100, and lower times are better.
		int best = 6100, player = 0;
		for (int i = 0; i < 4; i++)
		{
			// ranks lists the runners fastest first.
			assertTrue(i == 0 || times[ranks[i - 1]] <= times[ranks[i]]);
			assertEquals(4 - i, game.canvas.medalGrid[0][ranks[i]]);
			best = Math.min(best, times[i]);
			// The place that holds runner 1 is the player's rank.
			player = ranks[i] == 1 ? i + 1 : player;
		}
		assertEquals(best, game.canvas.bestScores[0]);
		RecordStore rec = RecordStore.openRecordStore("gameRecord", false);
		// Record 2 holds the Hurdles best as an int, and the first byte of record 5 holds the
		// Hurdles winner.
		assertEquals(best, new DataInputStream(new ByteArrayInputStream(rec.getRecord(2))).readInt());
		assertEquals(ranks[0], rec.getRecord(5)[0]);
		rec.closeRecordStore();
		game.press(GameDriver.FIRE);
		game.waitFor("event list", () -> MiniGameScreen.state == 1);
		return player;
	}

	@Test
	public void goodRoundBeatsIdleRoundAndIsRecorded() throws Exception
	{
		// Never jumping finishes last.
		assertEquals(4, round(false));
		int idle = ((int[])field("finishTime"))[1];
		int rank = round(true);
		assertTrue(rank < 3);
		// Jumping every hurdle saves more than 2000 of time.
		assertTrue(((int[])field("finishTime"))[1] < idle - 2000);
	}

	/** Runners 3 and 4 wear their teams' colours; the test's magic.png stands for full-size art: 64 colours, over 10 KB */
	@Test
	public void rivalsAreRecolouredFromFullSizeArt()
	{
		startRace();
		Sprite[] runners = (Sprite[])field("runners");
		int[][] colours = {{0xA38ECD, 0x7E64B1}, {0x8BD452, 0x69C425}};
		int[] rgb = new int[2];
		for (int i = 2; i < 4; i++)
		{
			Image image = (Image)GameDriver.get(GameDriver.get(runners[i], "set"), "image");
			// Reads the pixels at (0,0) and (1,0).
			image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
			// The mask drops alpha before comparing.
			assertEquals(colours[i - 2][0], rgb[0] & 0xFFFFFF);
			assertEquals(colours[i - 2][1], rgb[1] & 0xFFFFFF);
		}
	}

	@Test
	public void jumpTooEarlyKnocksTheHurdleAndSlows()
	{
		startRace();
		jumpBefore(246, 8);
		jumpBefore(446, 8);
		land();
		int v = rs[1][0];
		assertTrue(v > 1382 * 12 / 10); // two clean jumps: +10..12% each
		// Firing 11 steps ahead lands the player on the hurdle.
		jumpBefore(646, 11); // coming down again at the hurdle
		land();
		assertTrue(((byte[][])field("hurdleHits"))[1][2] > 0);
		// A knocked hurdle leaves 81 to 84% of the speed, e.g. 1700 gives 1377 to 1429.
		assertTrue(rs[1][0] >= v * 81 / 100 && rs[1][0] <= v * 84 / 100 + 1);
	}

	@Test
	public void itemsDoorPitReverseSpeedAndReroll()
	{
		startRace();
		// Boxes are {item, count}: 0 is door, 1 is pit, and 2 is reverse.
		int[][] items = game.canvas.medalCounts;
		items[0] = new int[] {0, 1};
		items[1] = new int[] {1, 1};
		items[2] = new int[] {2, 1};
		// door: the player walks into a door 50 px ahead and comes out 416 px further
		int p = rs[1][4] >> 8;
		game.press(GameDriver.STAR);
		assertEquals(2, state());
		assertEquals(Localizer.get("hurdle0"), GameDriver.dialogLine());
		game.press(GameDriver.FIRE);
		game.waitFor("door", () -> (Integer)field("finishPhase") == 3);
		// The door moves the player 50 + 416 = 466 px in all.
		assertTrue((rs[1][4] >> 8) - p >= 466);
		game.waitFor("door closed", () -> (Integer)field("finishPhase") == -1);
		// pit: the leading rival falls into a pit and stays out 100 frames
		int l = leader();
		game.press(GameDriver.STAR);
		game.press(GameDriver.RIGHT);
		game.press(GameDriver.FIRE);
		boolean[] active = (boolean[])field("runnerActive");
		game.waitFor("fall", () -> !active[l]);
		int q = rs[l][4], t = (Integer)field("raceTime");
		game.waitFor("out", () -> active[l]);
		// raceTime grows by 9 a frame, so 900 is 100 frames, and the rival moves less than two
		// steps meanwhile.
		assertTrue((Integer)field("raceTime") - t >= 900 && rs[l][4] - q <= 2 * rs[l][0]);
		// reverse: the leader runs backwards for 100 frames
		int r = leader();
		game.press(GameDriver.STAR);
		game.press(GameDriver.RIGHT);
		// Two RIGHTs reach the third box, reverse.
		game.press(GameDriver.RIGHT);
		game.press(GameDriver.FIRE);
		boolean[] item = (boolean[])field("speedForced");
		game.waitFor("reverse", () -> item[r] && state() == 1);
		int b = rs[r][4];
		game.waitFor("reverse over", () -> !item[r]);
		assertTrue(rs[r][4] < b);
		// speed: one and a half times the speed for 100 frames
		items[0] = new int[] {5, 1};
		game.press(GameDriver.STAR);
		game.press(GameDriver.FIRE);
		game.waitFor("speed", () -> item[1] && state() == 1);
		// The expected distance per frame is 1.5 times savedSpeed.
		int v = ((int[])field("savedSpeed"))[1] * 15 / 10, p0 = rs[1][4];
		t = (Integer)field("raceTime");
		game.waitFor("speed over", () -> !item[1]);
		int n = ((Integer)field("raceTime") - t) / 9;
		// Frames are counted from raceTime, with two frames of slack either side.
		assertTrue(rs[1][4] - p0 > v * (n - 2) && rs[1][4] - p0 < v * (n + 2));
		// re-roll after the race: the time is drawn again near the run's time
		items[0] = new int[] {10, 1};
		game.waitFor("prompt", () -> state() == 7);
		assertTrue(Localizer.get("use_award10").startsWith(GameDriver.dialogLine()));
		game.press(GameDriver.LEFT_SOFT);
		game.waitFor("result screen", () -> state() == 3 && !game.canvas.pendingSave);
		int d = ((int[])field("finishTime"))[1] - (Integer)field("finishBase");
		// The re-rolled time lies within 500 of finishBase.
		assertTrue(d > -500 && d < 500);
	}

	@Test
	public void pauseMenuContinueHelpQuitAndMainMenu()
	{
		startRace();
		// RIGHT_SOFT opens the pause menu (state 4).
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(4, state());
		int p = rs[1][4];
		game.frames(5);
		assertEquals(p, rs[1][4]); // paused
		game.press(GameDriver.FIRE); // continue
		assertEquals(1, state());
		game.waitFor("running", () -> rs[1][4] > p);
		game.press(GameDriver.RIGHT_SOFT);
		game.press(GameDriver.DOWN);
		game.press(GameDriver.FIRE); // help
		assertEquals(5, state());
		String[] l = ((String[][])GameDriver.get(Dialog.class, "lines"))[0];
		// The help text holds a literal backslash-n, and the dialog shows each part as its own
		// line.
		assertTrue(Localizer.get("HURDLE_HELP").startsWith(l[0] + "\\n" + l[1]));
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(4, state());
		game.press(GameDriver.DOWN);
		game.press(GameDriver.FIRE); // quit: back to the event list
		game.waitFor("event list", () -> game.scene() instanceof MiniGameScreen && MiniGameScreen.state == 1);
		again();
		game.press(GameDriver.RIGHT_SOFT);
		game.press(GameDriver.UP);
		game.press(GameDriver.FIRE); // main menu
		game.waitFor("main menu", () -> game.scene() instanceof MiniGameScreen && MiniGameScreen.state == 0);
	}
}
