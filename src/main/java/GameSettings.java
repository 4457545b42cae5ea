import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The state of one game: stage, score, lives, level, clock, the actors, and the queues of timed
 * tasks and paint events that GameScreen runs.
 */
public class GameSettings {
	/** A frozen phase of play (phase 0: none) and the frames it still lasts. */
	public static class Phase {
		public int phase;
		public int remaining;

		public void reset() {
			this.phase = 0;
			this.remaining = 0;
		}
	}

	/** 2 while a game runs; GameCanvas pauses and resumes such a game after a stall. */
	public int mode;
	public int stage = 1;
	public boolean paused;
	public Vector tasks = new Vector();
	public Vector events = new Vector();
	public Image[] images;
	public GhostAI[] ghosts;
	/** The bonus fruit. */
	public FruitAI fruit;
	public Phase freeze = new Phase();

	public int lives;
	public int score;
	public short level;
	public int levelIndex;
	/** [levelIndex][tunnel]: left column, right column, row + 32 of the maze's tunnels. */
	public byte[][][] levelTable;
	/** Length in ms of the ghosts' scatter and chase phases. */
	public int scatterTimer;
	public int chaseTimer;
	public int seed;

	public long timeLeft;
	public long totalTime;
	public long lastTime;
	public long now;

	public boolean extraLife;
	public int counter;
	public int dotsEaten;
	public int pelletMask;
	public int ghostEats;
	public int eatCount;
	public int deathCount;
	public boolean cleared;

	/** The eaten ghost's score sprite frame and where it shows. */
	public int ghostScoreFrame;
	public int ghostScoreX;
	public int ghostScoreY;

	/** Non-zero while the fruit is out. */
	public int fruitSpawnTimer;
	public int fruitSpriteIndex;
	public int scoreSpriteIndex;
	public boolean fruit70Spawned;
	public boolean fruit170Spawned;
	public boolean fruitShown;
	public boolean fruitEaten;
	public int fruitCount;

	public GameSettings() {
		this.setLevel((short) 0);
	}

	public void setLevel(short level) {
		this.level = level;
		this.scatterTimer = level == 0 ? 7000 : 5000;
		this.chaseTimer = 20000;
	}

	/** Takes the life that was just lost. */
	public void loseLife() {
		this.lives--;
		this.deathCount++;
	}
}
