/**
 * An actor of the maze: ghosts 0 to 3, the hero (4) and, through FruitAI, the fruit. Positions
 * are maze pixels, 8 to a tile; a tile's centre is at pixel 4 of it.
 */
public class GhostAI {
	/** Start pixel of each actor: ghost 0 above the house door, 1 to 3 inside, the hero below. */
	private static final int[][] START = { { 128, 92 }, { 128, 116 }, { 112, 116 }, { 144, 116 }, { 128, 188 } };
	/** Scatter corners, in tiles. */
	private static final int[][] CORNERS = { { 28, -3 }, { 4, -3 }, { 30, 32 }, { 1, 32 } };
	/** ms each ghost waits in the house. */
	private static final int[] RELEASE = { 0, 0, 4000, 8000 };
	private static final int DOOR_X = 128;
	private static final int OUTSIDE_Y = 92;
	private static final int INSIDE_Y = 116;

	public byte id;
	public Maze maze;
	/** 1 while outside the ghost house, 0 inside. */
	public int outside;
	public int pixelX;
	public int pixelY;
	public int tileX;
	public int tileY;
	public int startX;
	public int startY;
	/** The step of each moved pixel, a row of Maze.directionTable. */
	public int targetX;
	public int targetY;
	public int routeX;
	public int routeY;
	/** Direction index of the step, and the direction the sprite faces. */
	public byte dirIndex;
	public int moveMode;
	/** Travel owed, in thousandths of a pixel. */
	public int moveTimer;
	public int stepCount;
	/** ms left frightened. */
	public int frightTimer;
	/** ms left in the scatter or chase phase, and phases passed: even is scatter, from 7 on chase. */
	public int scatterTimer;
	public int chaseCount;
	public int releaseTimer;
	public boolean eyes;
	/** Walking animation frame and the ms spent in it. */
	public int frame;
	public int frameElapsed;
	/** Flashing of a ghost near the end of its fright. */
	public int frameToggle;
	public int frameCounter;
	public boolean spawned;
	/** Set once the actor's run is over. */
	public boolean fruitGone;
	/** Box last drawn on screen. */
	public int screenX;
	public int screenY;
	private int goalX;
	private int goalY;

	public GhostAI(byte id, Maze m) {
		this.id = id;
		this.maze = m;
		if (id < START.length) {
			this.startX = START[id][0];
			this.startY = START[id][1];
		}
	}

	public void resetToStart() {
		this.pixelX = this.startX;
		this.pixelY = this.startY;
		this.tileX = this.pixelX >> 3;
		this.tileY = this.pixelY >> 3;
		this.dirIndex = 0;
		this.moveMode = 0;
		this.targetX = -1;
		this.targetY = 0;
		this.moveTimer = 0;
	}

	public void clearFlags() {
		this.outside = 0;
		this.eyes = false;
		this.frightTimer = 0;
		this.moveTimer = 0;
		this.frame = 0;
		this.frameElapsed = 0;
		this.releaseTimer = RELEASE[this.id];
	}

	/** Animation, fright and phase clocks; a change of phase turns a ghost outside around. */
	public void updateTimer() {
		long dt = SystemData.frameTime;
		this.frameElapsed += dt;
		if (this.frameElapsed >= 120) {
			this.frameElapsed = 0;
			this.frame ^= 1;
		}
		this.frameCounter += dt;
		if (this.frameCounter >= 200) {
			this.frameCounter = 0;
			this.frameToggle ^= 1;
		}
		if (this.outside == 0 && this.releaseTimer > 0) {
			this.releaseTimer -= dt;
		}
		if (this.frightTimer > 0) {
			this.frightTimer = (int) Math.max(0, this.frightTimer - dt);
		} else if (this.chaseCount < 7) {
			this.scatterTimer -= dt;
			if (this.scatterTimer <= 0) {
				this.chaseCount++;
				this.scatterTimer = (this.chaseCount & 1) == 0 ? this.maze.scatterTime : this.maze.chaseTime;
				if (this.outside == 1 && !this.eyes) {
					this.reverse();
				}
			}
		}
	}

	public void reverse() {
		this.dirIndex = (byte) ((this.dirIndex + 2) & 3);
		this.moveMode = this.dirIndex;
		this.targetX = -this.targetX;
		this.targetY = -this.targetY;
	}

	/**
	 * Moves on at percent of the maze's speed. At each tile centre the tile is updated, then
	 * advanceTarget() and steerTowardTarget() choose the next step. Inside the house a ghost
	 * walks to the door and out, or, as eyes, in.
	 */
	public void move(int percent) {
		this.moveTimer += percent * this.maze.speed * 8 * SystemData.frameTime / 100;
		while (this.moveTimer >= 1000) {
			this.moveTimer -= 1000;
			if (this.outside == 0) {
				this.moveInHouse();
				continue;
			}
			if (this.targetX != 0 || this.targetY != 0) {
				this.stepCount++;
			}
			this.pixelX = (this.pixelX + this.targetX + Maze.WIDTH) % Maze.WIDTH;
			this.pixelY += this.targetY;
			if ((this.pixelX & 7) == 4 && (this.pixelY & 7) == 4) {
				this.tileX = this.pixelX >> 3;
				this.tileY = this.pixelY >> 3;
				this.advanceTarget();
				this.steerTowardTarget();
				if (this.targetX != 0 || this.targetY != 0) {
					this.moveMode = this.dirIndex;
				}
			}
		}
	}

	private void moveInHouse() {
		if (this.pixelX != DOOR_X) {
			this.pixelX += this.pixelX < DOOR_X ? 1 : -1;
		} else if (this.eyes) {
			if (this.pixelY < INSIDE_Y) {
				this.pixelY++;
			} else {
				this.eyes = false;
				this.releaseTimer = 0;
			}
		} else if (this.releaseTimer <= 0) {
			if (this.pixelY > OUTSIDE_Y) {
				this.pixelY--;
			} else {
				this.outside = 1;
				this.dirIndex = 0;
				this.moveMode = 0;
				this.targetX = -1;
				this.targetY = 0;
			}
		}
	}

	/** Picks the tile to head for: eyes go home, else the scatter corner or the chase target. */
	public void advanceTarget() {
		if (this.eyes) {
			this.goalX = 15;
			this.goalY = 11;
			if (this.tileY == 11 && (this.tileX == 15 || this.tileX == 16)) {
				this.outside = 0;
			}
			return;
		}
		GameSettings s = this.maze.game.settings;
		if (this.frightTimer > 0) {
			s.seed = s.seed * 1103515245 + 12345;
			this.goalX = (s.seed >>> 8) % Maze.COLS;
			this.goalY = (s.seed >>> 20) % Maze.ROWS;
			return;
		}
		GhostAI hero = this.maze.hero;
		int dx = Maze.directionTable[hero.moveMode][0];
		int dy = Maze.directionTable[hero.moveMode][1];
		this.goalX = hero.tileX;
		this.goalY = hero.tileY;
		if ((this.chaseCount & 1) == 0 && this.chaseCount < 7) {
			this.goalX = CORNERS[this.id][0];
			this.goalY = CORNERS[this.id][1];
		} else if (this.id == 1) {
			this.goalX += 4 * dx;
			this.goalY += 4 * dy;
		} else if (this.id == 2) {
			this.goalX = 2 * (this.goalX + 2 * dx) - s.ghosts[0].tileX;
			this.goalY = 2 * (this.goalY + 2 * dy) - s.ghosts[0].tileY;
		} else if (this.id == 3) {
			int ax = this.tileX - this.goalX;
			int ay = this.tileY - this.goalY;
			if (ax * ax + ay * ay <= 64) {
				this.goalX = CORNERS[3][0];
				this.goalY = CORNERS[3][1];
			}
		}
	}

	public void steerTowardTarget() {
		int[] step = this.maze.chooseStep(this.tileX, this.tileY, this.dirIndex, this.goalX, this.goalY);
		this.targetX = step[0];
		this.targetY = step[1];
		this.dirIndex = (byte) step[2];
	}

	/** Ends the actor's run: it stops where it is and the maze takes it off. */
	public void endRun() {
		this.targetX = 0;
		this.targetY = 0;
		this.fruitGone = true;
	}
}
