import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 3: the intro's loading bar, story pages, title and the skip */
public class IntroTest
{
	/** Index of the FACE_DLG page the dialog shows, or -1 */
	private static int page()
	{
		String[][] lines = (String[][])GameDriver.get(Dialog.class, "lines");
		for (int i = 0; lines != null && i < 8; i++)
		{
			if (Localizer.get("FACE_DLG_" + i).startsWith(lines[0][0]))
			{
				return i;
			}
		}
		return -1;
	}

	@Test
	public void fireTurnsTheStoryPagesUpToTheTitleThenAnyKeyOpensTheMenu()
	{
		GameDriver game = new GameDriver();
		game.press(GameDriver.RIGHT_SOFT);
		game.waitFor("loading bar", () -> game.scene() instanceof FaceScreen && game.canvas.slideFrames > 0);
		game.waitFor("story", () -> game.sceneInt("state") == 4);
		List<Integer> pages = new ArrayList<Integer>();
		while (game.sceneInt("state") == 4)
		{
			int page = page();
			if (page >= 0 && (pages.isEmpty() || pages.get(pages.size() - 1) != page))
			{
				pages.add(page);
			}
			game.press(pages.size() % 2 == 0 ? GameDriver.FIRE : '5');
		}
		// FACE_DLG_6 and _7 replace _4 and _5 after a pause: the story reads 0 1 2 3 4 6 5 7
		assertTrue(pages.toString(), pages.containsAll(List.of(0, 1, 2, 3, 5, 6, 7)));
		assertEquals(pages.toString(), 7, (int)pages.get(pages.size() - 1));
		assertEquals(pages.toString(), List.of(0, 1, 2, 3), pages.subList(0, 4));
		game.waitFor("title", () -> game.sceneInt("state") == 5);
		assertEquals(1, game.canvas.sceneIndex);
		game.press(GameDriver.DOWN);
		game.waitFor("main menu", () -> game.canvas.sceneIndex == 2);
	}

	@Test
	public void leftSoftKeySkipsTheStoryToTheTitle()
	{
		GameDriver game = new GameDriver();
		game.press(GameDriver.RIGHT_SOFT);
		game.waitFor("story", () -> game.scene() instanceof FaceScreen && game.sceneInt("state") == 4);
		game.press(GameDriver.LEFT_SOFT);
		assertEquals(2, game.sceneInt("state"));
		game.waitFor("title", () -> game.sceneInt("state") == 5);
	}
}
