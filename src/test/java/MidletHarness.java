import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts CombineDemo once per test JVM in MicroEmulator's Headless launcher and drives it
 * through the canvas keys, as a user would.
 */
public class MidletHarness {
	public static final String JAD = "src/main/resources/CombineDemo.jad";
	/** What the phone has told the user, such as a URL that platformRequest handed it. */
	public static final java.util.Vector<String> messages = new java.util.Vector<String>();

	/** Starts the MIDlet with the descriptor, plus extra lines that replace its own. */
	public static void start(String... extraLines) throws Exception {
		String jad = JAD;
		if (extraLines.length > 0) {
			File file = File.createTempFile("CombineDemo", ".jad");
			file.deleteOnExit();
			FileWriter out = new FileWriter(file);
			for (String line : new String(java.nio.file.Files.readAllBytes(new File(JAD).toPath()), "UTF-8").split("\n")) {
				boolean replaced = false;
				for (String extra : extraLines) {
					replaced |= line.startsWith(extra.substring(0, extra.indexOf(':') + 1));
				}
				if (!replaced) {
					out.write(line + "\n");
				}
			}
			for (String extra : extraLines) {
				if (!extra.endsWith(":")) {
					out.write(extra + "\n");
				}
			}
			out.close();
			jad = file.getPath();
		}
		Message.addListener((level, title, text, thrown) -> messages.add(text));
		Headless.main(new String[] { "--appclassloader", "system", "CombineDemo", "--propertiesjad", jad });
		waitFor(() -> ready(), 10000);
	}

	/** Waits for the phone to be asked to open the URL. */
	public static void waitForRequest(String url) throws Exception {
		waitFor(() -> messages.toString().contains(url), 3000);
		messages.clear();
	}

	public static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting " + state());
			}
			Thread.sleep(20);
		}
	}

	/** The title is up and takes keys. */
	public static boolean ready() throws Exception {
		return screen() instanceof TitleScreen && GameCanvas.loadProgress < 0 && SystemData.gameCanvas.hasCommands();
	}

	private static String state() throws Exception {
		Object sc = screen();
		return (sc == null ? "no screen" : sc.getClass().getName()) + " load " + GameCanvas.loadProgress
				+ " lastPaint " + (System.currentTimeMillis() - (Long) get(SystemData.gameCanvas, "lastPaintTime")) + " cmds " + get(SystemData.gameCanvas, "leftCommand") + " paused " + SystemData.paused + (SystemData.settings == null ? "" : " stage " + SystemData.settings.stage + " paused " + SystemData.settings.paused);
	}

	/** A press and release, then time for a frame to take it. */
	public static void press(int keyCode) throws Exception {
		SystemData.gameCanvas.keyPressed(keyCode);
		SystemData.gameCanvas.keyReleased(keyCode);
		Thread.sleep(200);
	}

	public static int key(int gameAction) {
		return SystemData.gameCanvas.getKeyCode(gameAction);
	}

	public static void fire() throws Exception {
		press(key(Canvas.FIRE));
	}

	public static void leftSoft() throws Exception {
		press(-6);
	}

	public static void rightSoft() throws Exception {
		press(-7);
	}

	/** Runs r between frames on the MIDlet's own event thread. */
	public static void onGameThread(Runnable r) throws Exception {
		final boolean[] done = { false };
		Display.getDisplay(SystemData.midlet).callSerially(() -> {
			r.run();
			done[0] = true;
		});
		waitFor(() -> done[0], 5000);
	}

	public static Object get(Object owner, String name) throws Exception {
		Class<?> c = owner.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) {
					throw e;
				}
			}
		}
	}

	public static Object screen() throws Exception {
		return SystemData.gameCanvas == null ? null : get(SystemData.gameCanvas, "currentScreen");
	}

	public static GameScreen game() throws Exception {
		return (GameScreen) screen();
	}

	public static int screenId() throws Exception {
		return (Integer) get(game(), "screenId");
	}

	public static Maze maze() throws Exception {
		return (Maze) get(game(), "maze");
	}

	/** From any screen back to the title, then picks game type and waits for play (stage 3). */
	public static GameSettings startGame(int type) throws Exception {
		Object old = screen();
		SystemData.gameCanvas.requestScreen(0, 7);
		waitFor(() -> screen() != old && ready(), 10000);
		MenuOverlay menu = (MenuOverlay) get(screen(), "menu");
		menu.setSelected(type);
		fire();
		waitFor(() -> screen() instanceof GameScreen && SystemData.settings.stage == 3, 15000);
		return SystemData.settings;
	}

	/** Keeps the ghosts in their house, so that a test meets only the ghost it puts out. */
	public static void holdGhosts() throws Exception {
		onGameThread(() -> {
			for (GhostAI g : SystemData.settings.ghosts) {
				g.resetToStart();
				g.clearFlags();
				g.pixelY = 116;
				g.releaseTimer = Integer.MAX_VALUE;
			}
		});
	}

	/** Puts an actor at the centre of a tile, heading in a direction. */
	public static void place(GhostAI a, int tileX, int tileY, int dir) {
		a.pixelX = tileX * 8 + 4;
		a.pixelY = tileY * 8 + 4;
		a.tileX = tileX;
		a.tileY = tileY;
		a.dirIndex = (byte) dir;
		a.moveMode = dir;
		a.targetX = Maze.directionTable[dir][0];
		a.targetY = Maze.directionTable[dir][1];
	}
}
