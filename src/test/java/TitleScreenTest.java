/*
 * Checks the title's three rows, that MORE GAMES only asks the phone to open its link, and that
 * Select starts each game with new GameSettings, in its intro (stage 2) with three lives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title lists both games and MORE GAMES; Select starts the chosen game. */
public class TitleScreenTest extends MidletHarness {
	@BeforeClass
	public static void launch() throws Exception {
		start();
	}

	@Test
	public void pickingEachGameStartsIt() throws Exception {
				String[] rows = (String[]) get(get(screen(), "menu"), "options");
		assertEquals("PAC-MAN,Ms. PAC-MAN,MORE GAMES", String.join(",", rows));
		// UP from the first row wraps to MORE GAMES.
		press(key(Canvas.UP));
		fire();
		waitForRequest("http://localhost/more-games");
		assertTrue("the phone did not ask to close the app", ready());
		// DOWN wraps back to PAC-MAN.
		press(key(Canvas.DOWN));
		for (int type = 0; type < 2; type++) {
			GameSettings before = SystemData.settings;
			if (type == 1) {
				Object game = screen();
				SystemData.gameCanvas.requestScreen(0, 7);
				waitFor(() -> screen() != game && ready(), 5000);
				press(key(Canvas.DOWN));
			}
			// The left soft key carries Select.
			leftSoft();
			waitFor(() -> screen() instanceof GameScreen && SystemData.settings.stage == 2, 10000);
			assertEquals(type, SystemData.gameType);
			assertNotSame(before, SystemData.settings);
			assertTrue(game().introActive);
			assertEquals(3, SystemData.settings.lives);
		}
	}
}
