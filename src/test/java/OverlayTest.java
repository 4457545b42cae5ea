/*
 * Checks pause, the pause menu with its options, help and END GAME rows, and the end screens by
 * pressing canvas keys and reading GameScreen's private screenId and menu by reflection. The
 * asserts expect 27 for the pause menu, 23 for options, 25 for the help topics, 26 for a help
 * text, 31 for the END GAME question and 37 for the end screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pause, the pause menu with its options, help and END GAME, and the end screens' Title key. */
public class OverlayTest extends MidletHarness {
	@BeforeClass
	public static void launch() throws Exception {
		start();
	}

	private static MenuOverlay menu() throws Exception {
		return (MenuOverlay) get(game(), "menu");
	}

	/** Opens the pause menu and selects its row. */
	private static void pauseMenu(int row) throws Exception {
		// An id of -1 means no menu is open, so the left soft key opens the pause menu.
		if (screenId() == -1) {
			leftSoft();
		}
		assertEquals(27, screenId());
		// Resetting the cursor to row 0 makes the DOWN presses that follow land on the wanted row.
		menu().setSelected(0);
		for (int i = 0; i < row; i++) {
			press(key(Canvas.DOWN));
		}
		fire();
	}

	@Test
	public void hidingTheAppPausesItAndShowingItKeepsItPaused() throws Exception {
		GameSettings s = startGame(0);
		// hideNotify and showNotify are called as the platform would when the app is hidden and
		// shown.
		SystemData.gameCanvas.hideNotify();
		assertTrue(s.paused);
		SystemData.gameCanvas.showNotify();
		Thread.sleep(300);
		assertTrue(s.paused);
		rightSoft();
		assertFalse(s.paused);
	}

	@Test
	public void buyRowOpensThisGamesBuyLink() throws Exception {
		startGame(1);
		pauseMenu(0);
		// The buy link ends in the game type, here 1, and the pause menu stays open.
		waitForRequest("http://localhost/buy/game1");
		assertEquals(27, screenId());
	}

	@Test
	public void optionsToggleSoundAndTheRowFollows() throws Exception {
		startGame(1);
		boolean sound = SystemData.soundOn;
		pauseMenu(2);
		assertEquals(23, screenId());
		fire();
		assertEquals(!sound, SystemData.soundOn);
		String[] rows = (String[]) get(menu(), "options");
		// The row's label follows the new setting, and * toggles it back from the options screen
		// too.
		assertEquals(sound ? "SOUND  [*]    <OFF>" : "SOUND  [*]     <ON>", rows[0]);
		press(Canvas.KEY_STAR);
		assertEquals(sound, SystemData.soundOn);
		assertEquals(sound ? "SOUND  [*]     <ON>" : "SOUND  [*]    <OFF>", rows[0]);
		rightSoft();
		assertEquals(27, screenId());
	}

	@Test
	public void helpTextsScrollAndAboutEndsWithTheVersion() throws Exception {
		startGame(0);
		pauseMenu(3);
		assertEquals(25, screenId());
		press(key(Canvas.DOWN));
		press(key(Canvas.DOWN));
		fire();
		assertEquals(26, screenId());
		// a held key keeps scrolling
		SystemData.gameCanvas.keyPressed(key(Canvas.DOWN));
		Thread.sleep(400);
		SystemData.gameCanvas.keyReleased(key(Canvas.DOWN));
		// A DOWN held for 400 ms has to scroll more than two lines.
		assertTrue((Integer) get(menu(), "scroll") > 2);
		rightSoft();
		assertEquals(25, screenId());
		press(key(Canvas.UP));
		press(key(Canvas.UP));
		press(key(Canvas.UP));
		// From RULES (row 2), the third UP wraps round to ABOUT, the last of six topics, whose
		// final line holds the version.
		fire();
		Object[] lines = (Object[]) get(menu(), "lines");
		assertEquals("1.0.0", lines[lines.length - 1]);
	}

	@Test
	public void endGameAsksThenEndsAndTitleStartsAFreshGame() throws Exception {
		GameSettings s = startGame(0);
		pauseMenu(4);
		assertEquals(31, screenId());
		// The right soft key cancels the question, and the left one ends the game at stage 38 on
		// the end screen.
		rightSoft();
		assertEquals(27, screenId());
		pauseMenu(4);
		leftSoft();
		assertEquals(37, screenId());
		assertEquals(38, s.stage);
		leftSoft();
		waitForRequest("http://localhost/buy/game0");
		rightSoft();
		waitFor(() -> screen() instanceof TitleScreen, 5000);
		GameSettings next = startGame(1);
		// A new game gets its own GameSettings, with score 0 and three lives.
		assertNotSame(s, next);
		assertEquals(0, next.score);
		assertEquals(3, next.lives);
	}
}
