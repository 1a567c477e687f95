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
		// lines is null before any dialog shows.
		for (int i = 0; lines != null && i < 8; i++)
		{
			// The test uses startsWith because the dialog holds only the first line of a page.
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
		// every frame: the page it shows, then a key for the next frame (the story takes it only where it waits for one)
		List<Integer> pages = new ArrayList<Integer>();
		game.waitFor("title", () -> {
			int page = page();
			// Each page is recorded once, since it stays up for several frames.
			if (page >= 0 && (pages.isEmpty() || pages.get(pages.size() - 1) != page))
			{
				pages.add(page);
			}
			if (game.sceneInt("state") != 4)
			{
				return true;
			}
			// Alternates FIRE and '5' by the number of pages seen, so both keys must turn pages.
			game.canvas.keyPressed(pages.size() % 2 == 0 ? GameDriver.FIRE : '5');
			return false;
		});
		// FACE_DLG_6 and _7 replace _4 and _5 after a pause
		assertEquals(List.of(0, 1, 2, 3, 4, 6, 5, 7), pages);
		game.waitFor("title", () -> game.sceneInt("state") == 5);
		assertEquals(1, game.canvas.sceneIndex);
		// A key on the title opens the menu (scene 2).
		game.press(GameDriver.DOWN);
		game.waitFor("main menu", () -> game.canvas.sceneIndex == 2);
	}

	@Test
	public void leftSoftKeySkipsTheStoryToTheTitle()
	{
		GameDriver game = new GameDriver();
		game.press(GameDriver.RIGHT_SOFT);
		game.waitFor("first page", () -> game.scene() instanceof FaceScreen && game.sceneInt("state") == 4 && game.sceneInt("step") == 1);
		game.press(GameDriver.LEFT_SOFT);
		// LEFT_SOFT jumps to state 2 at once, which then leads to the title.
		assertEquals(2, game.sceneInt("state"));
		game.waitFor("title", () -> game.sceneInt("state") == 5);
		// The dialog still holds the first page.
		assertEquals(0, page());
	}
}
