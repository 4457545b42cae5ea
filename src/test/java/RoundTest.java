/*
 * Plays rounds through canvas keys and placed actors, checking hero movement and scoring, the
 * tunnel, deaths and lives, GAME OVER, the trial clock and Maze.chooseStep. Each test starts its
 * own game, and the asserts read stages (3 play, 38 ending) and screen ids (35 time up, 37 game
 * over) from the shared GameSettings and GameScreen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The round: moving and eating dots, the ghosts' touch, lives, GAME OVER and the trial clock. */
public class RoundTest extends MidletHarness {
	@BeforeClass
	public static void launch() throws Exception {
		start();
	}

	@Test
	public void heroMovesWithTheKeysAndEachDotScoresTen() throws Exception {
		GameSettings s = startGame(0);
		holdGhosts();
		Maze maze = maze();
		// from the start between columns 15 and 16 of row 23, up is a wall: key 4 turns it left
		SystemData.gameCanvas.keyPressed(Canvas.KEY_NUM4);
		waitFor(() -> s.dotsEaten >= 1, 3000);
		SystemData.gameCanvas.keyReleased(Canvas.KEY_NUM4);
		assertEquals(10 * s.dotsEaten, s.score);
		// Direction 0 is left, the heading the tunnel step below also uses.
		assertEquals(0, maze.hero.moveMode);
		// it stops at the wall at column 8 and stays there
		waitFor(() -> maze.hero.targetX == 0 && maze.hero.targetY == 0, 3000);
		assertEquals(8, maze.hero.tileX);
		// the tunnel of row 14 leads from the left edge round to the right
		onGameThread(() -> place(maze.hero, 3, 14, 0));
		waitFor(() -> maze.hero.tileX > 25, 3000);
		assertEquals(14, maze.hero.tileY);
	}

	@Test
	public void ghostsTouchCostsALifeAndTheLastOneEndsTheGame() throws Exception {
		GameSettings s = startGame(1);
		holdGhosts();
		Maze maze = maze();
		waitFor(() -> maze.hero.targetX == 0 && maze.hero.targetY == 0, 3000);
		onGameThread(() -> {
			GhostAI g = s.ghosts[0];
			place(g, maze.hero.tileX, maze.hero.tileY, 2);
			g.outside = 1;
		});
		// A positive freeze marks the death pause, during which timeLeft must not move.
		waitFor(() -> s.freeze.remaining > 0, 1000);
		long frozen = s.timeLeft;
		Thread.sleep(500);
		assertEquals("the clock stops while the hero dies", frozen, s.timeLeft);
		waitFor(() -> s.stage == 3 && s.lives == 2, 8000);

		// With one life left, the next touch ends the game.
		onGameThread(() -> s.lives = 1);
		holdGhosts();
		waitFor(() -> maze.hero.targetX == 0 && maze.hero.targetY == 0, 3000);
		onGameThread(() -> {
			place(s.ghosts[1], maze.hero.tileX, maze.hero.tileY, 2);
			s.ghosts[1].outside = 1;
		});
		waitFor(() -> s.stage == 38, 8000);
		// nextState already holds 37 while the ending runs, before screenId switches to it.
		assertEquals(37, get(game(), "nextState"));
		waitFor(() -> screenId() == 37, 1000);
		assertEquals(0, s.lives);
	}

	@Test
	public void clockRunsOnlyInPlayAndTimeUpEndsTheTrial() throws Exception {
		GameSettings s = startGame(0);
		holdGhosts();
		long before = s.timeLeft;
		Thread.sleep(600);
		// 600 ms asleep must take more than 300 ms off the clock, leaving room for frame timing.
		assertTrue(s.timeLeft < before - 300);
		rightSoft();
		assertTrue(s.paused);
		long paused = s.timeLeft;
		Thread.sleep(600);
		assertEquals(paused, s.timeLeft);
		rightSoft();
		waitFor(() -> s.timeLeft < paused, 1000);

		// 100 ms runs out within a few frames, and the clock stops at 0 on screen 35.
		onGameThread(() -> s.timeLeft = 100);
		waitFor(() -> s.stage == 38, 5000);
		waitFor(() -> screenId() == 35, 1000);
		assertEquals(0, s.timeLeft);
	}

	@Test
	public void chooseStepNeitherTurnsBackNorEntersAWall() throws Exception {
		for (int type = 0; type < 2; type++) {
			startGame(type);
			Maze maze = maze();
			for (int y = 0; y < Maze.ROWS; y++) {
				for (int x = 0; x < Maze.COLS; x++) {
					for (int dir = 0; dir < 4 && maze.isOpen(x, y); dir++) {
						// Targets (x * 7 + dir * 5) % 40 - 4 and (y * 3 + dir * 11) % 38 - 3 range
						// over -4..35 and -3..34, so some lie off the maze; step holds dx, dy and
						// the new direction.
						int[] step = maze.chooseStep(x, y, dir, (x * 7 + dir * 5) % 40 - 4, (y * 3 + dir * 11) % 38 - 3);
						int exits = 0;
						for (int d = 0; d < 4; d++) {
							// (dir + 2) & 3 is the reverse heading, for example 1 gives 3 and 3
							// gives 1 (5 & 3).
							exits += d != ((dir + 2) & 3) && maze.isOpen(x + Maze.directionTable[d][0], y + Maze.directionTable[d][1]) ? 1 : 0;
						}
						// Turning back is only forbidden where another exit is open, so a dead end
						// may reverse.
						if (exits > 0) {
							assertNotEquals("turned back at " + x + "," + y, (dir + 2) & 3, step[2]);
						}
						assertTrue("into a wall at " + x + "," + y, maze.isOpen(x + step[0], y + step[1]));
						assertEquals(Maze.directionTable[step[2]][0], step[0]);
					}
				}
			}
		}
	}
}
