/*
 * Checks energizers, eaten ghosts, the fruit and clearing the maze by starting a game with
 * startGame, shutting the ghosts in with holdGhosts, editing actors or counters on the game thread
 * through onGameThread, then polling the shared GameSettings with waitFor until the game reacts.
 * One MIDlet, started in launch, serves every test, and each test goes back to the title first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Energizers and eaten ghosts, the fruit, and clearing the maze. */
public class BonusTest extends MidletHarness {
	@BeforeClass
	public static void launch() throws Exception {
		start();
	}

	@Test
	public void energizerLetsTheHeroEatGhostsFor200Then400() throws Exception {
		GameSettings s = startGame(0);
		holdGhosts();
		Maze maze = maze();
		// A one-element array lets the lambda run on the game thread hand the score back out.
		int[] before = new int[1];
		onGameThread(() -> {
			before[0] = s.score;
			place(s.ghosts[0], 10, 5, 0);
			place(s.ghosts[1], 20, 5, 2);
			s.ghosts[0].outside = s.ghosts[1].outside = 1;
			// the energizer of the top left corner is at (3, 3)
			place(maze.hero, 3, 5, 1);
		});
		waitFor(() -> s.ghosts[0].frightTimer > 0, 2000);
		assertTrue(s.ghosts[1].frightTimer > 0);
		waitFor(() -> maze.hero.targetY == 0, 2000);
		// The energizer's 50 plus three dots at 10 each gives the 80.
		assertEquals("the energizer and three dots", before[0] + 80, s.score);
		for (int i = 0; i < 2; i++) {
			GhostAI g = s.ghosts[i];
			int score = s.score;
			// Putting the ghost on the hero's own tile makes the catch happen within a frame or
			// two.
			onGameThread(() -> place(g, maze.hero.tileX, maze.hero.tileY, 3));
			waitFor(() -> g.eyes, 1000);
			// 200 << i is 200 for the first ghost and 400 for the second.
			assertEquals(score + (200 << i), s.score);
			// The next ghost is only placed after the freeze that follows a catch has run out.
			waitFor(() -> s.freeze.remaining == 0, 3000);
		}
		// the eyes go back into the house and come out as a ghost again
		waitFor(() -> s.ghosts[0].outside == 0, 10000);
		// The eyes first reach the house (outside 0), then the same ghost leaves it again, no
		// longer eyes.
		waitFor(() -> !s.ghosts[0].eyes && s.ghosts[0].outside == 1, 5000);
	}

	@Test
	public void fruitComesAt70DotsAndEatingItScores() throws Exception {
		GameSettings s = startGame(0);
		holdGhosts();
		Maze maze = maze();
		// At 69, the hero's next dot makes 70, which should bring the fruit.
		onGameThread(() -> s.dotsEaten = 69);
		waitFor(() -> s.fruitSpawnTimer != 0, 2000);
		assertEquals(70, s.dotsEaten);
		// The last queued Task tells which timed job the game set up: kind 1 when the fruit came,
		// kind 2 after it was eaten.
		assertEquals(1, ((Task) s.tasks.lastElement()).getKind());
		int score = s.score;
		// the fruit waits below the house; the hero passes just above it
		onGameThread(() -> place(maze.hero, 17, 17, 0));
		waitFor(() -> s.fruitSpawnTimer == 0, 2000);
		assertEquals(score + 100, s.score);
		assertEquals(2, ((Task) s.tasks.lastElement()).getKind());
	}

	@Test
	public void movingFruitLeavesByATunnel() throws Exception {
		GameSettings s = startGame(1);
		holdGhosts();
		Maze maze = maze();
		FruitAI fruit = s.fruit;
		onGameThread(() -> {
			place(maze.hero, 4, 1, 0);
			s.dotsEaten = 69;
		});
		waitFor(() -> s.fruitSpawnTimer != 0, 3000);
		// The moving fruit enters at column 2 or 31 and must leave at column 0 or 32, while play
		// goes on at stage 3.
		assertTrue(fruit.tileX == 2 || fruit.tileX == 31);
		waitFor(() -> s.fruitSpawnTimer == 0, 60000);
		assertTrue("left at column " + fruit.tileX, fruit.tileX == 0 || fruit.tileX == 32);
		assertEquals(3, s.stage);
	}

	@Test
	public void lastDotFlashesTheMazeAndShowsTheClearTime() throws Exception {
		GameSettings s = startGame(0);
		holdGhosts();
		Maze maze = maze();
		onGameThread(() -> {
			try {
				// Every dot and energizer is blanked, one dot is put back at row 23, column 10,
				// and countDots recounts, so the hero's first dot clears the maze.
				char[][] cells = (char[][]) get(maze, "cells");
				for (char[] row : cells) {
					for (int x = 0; x < row.length; x++) {
						row[x] = row[x] == '.' || row[x] == 'o' ? ' ' : row[x];
					}
				}
				cells[23][10] = '.';
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			maze.countDots();
		});
		waitFor(() -> s.stage >= 12, 3000);
		waitFor(() -> s.stage == 38, 10000);
		waitFor(() -> screenId() == 36, 1000);
		long used = s.totalTime - s.timeLeft;
		Object[] lines = (Object[]) get(get(game(), "endBox"), "lines");
		// For example, 12345 ms used reads "CLEAR TIME: 12.3 sec".
		assertEquals("CLEAR TIME: " + used / 1000 + "." + used % 1000 / 100 + " sec", lines[0]);
	}
}
