import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** A descriptor whose Demo-Type names a game, and that has no more-games link. */
public class ForcedDemoTypeTest extends MidletHarness {
	@BeforeClass
	public static void launch() throws Exception {
		start("Demo-Type: Ms. PAC-MAN", "More-Namco-Games:");
	}

	@Test
	public void onlyTheForcedGameIsOffered() throws Exception {
		assertEquals(1, SystemData.startState);
		String[] rows = (String[]) get(get(screen(), "menu"), "options");
		assertEquals("Ms. PAC-MAN", String.join(",", rows));
		fire();
		waitFor(() -> screen() instanceof GameScreen, 5000);
		assertEquals(1, SystemData.gameType);
	}
}
