import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The maze of the chosen game with its dots and energizers, the hero, the four ghosts and the
 * fruit. Tiles are 8 maze pixels; the maze stands in columns 2 to 29, the tunnels run on beyond,
 * and it is drawn at half scale into the 112 x 124 play area at (8, 19).
 */
public class Maze {
	/** Steps of the directions 0 left, 1 up, 2 right, 3 down. */
	public static final int[][] directionTable = { { -1, 0 }, { 0, -1 }, { 1, 0 }, { 0, 1 } };
	public static final int COLS = 33;
	public static final int ROWS = 31;
	public static final int WIDTH = COLS * 8;

	/** Game 0's classic layout and game 1's first: '#' wall, '-' house door, '.' dot, 'o' energizer. */
	private static final String[][] LAYOUTS = {
		{
			"############################",
			"#............##............#",
			"#.####.#####.##.#####.####.#",
			"#o####.#####.##.#####.####o#",
			"#.####.#####.##.#####.####.#",
			"#..........................#",
			"#.####.##.########.##.####.#",
			"#.####.##.########.##.####.#",
			"#......##....##....##......#",
			"######.##### ## #####.######",
			"     #.##### ## #####.#     ",
			"     #.##          ##.#     ",
			"     #.## ###--### ##.#     ",
			"######.## #      # ##.######",
			"      .   #      #   .      ",
			"######.## #      # ##.######",
			"     #.## ######## ##.#     ",
			"     #.##          ##.#     ",
			"     #.## ######## ##.#     ",
			"######.## ######## ##.######",
			"#............##............#",
			"#.####.#####.##.#####.####.#",
			"#.####.#####.##.#####.####.#",
			"#o..##.......  .......##..o#",
			"###.##.##.########.##.##.###",
			"###.##.##.########.##.##.###",
			"#......##....##....##......#",
			"#.##########.##.##########.#",
			"#.##########.##.##########.#",
			"#..........................#",
			"############################",
		},
		{
			"############################",
			"#......##..........##......#",
			"#o####.##.########.##.####o#",
			"#.####.##.########.##.####.#",
			"#..........................#",
			"###.##.#####.##.#####.##.###",
			"###.##.#####.##.#####.##.###",
			"#...##.......##.......##...#",
			"#......##....##....##......#",
			"######.##### ## #####.######",
			"######.##### ## #####.######",
			"######.##          ##.######",
			"######.## ###--### ##.######",
			"######.## #      # ##.######",
			"######.   #      #   .######",
			"######.## #      # ##.######",
			"######.## ######## ##.######",
			"      .              .      ",
			"######.## ######## ##.######",
			"######.##############.######",
			"#............##............#",
			"#.####.#####.##.#####.####.#",
			"#.####.#####.##.#####.####.#",
			"#o..##.......  .......##..o#",
			"###.##.##.########.##.##.###",
			"###.##.##.########.##.##.###",
			"#......##....##....##......#",
			"#.##########.##.##########.#",
			"#.##########.##.##########.#",
			"#..........................#",
			"############################",
		},
	};
	/** Rows of each layout's tunnels (one row, given once for each side the fruit may pick). */
	private static final int[][] TUNNELS = { { 14, 14 }, { 17, 17 } };
	/** Ghost sprite strips, and the hero's by direction in each game. */
	private static final int[] GHOST_IMAGES = { 2, 40, 23, 8 };
	private static final int[][] HERO_IMAGES = { { 33, 36, 34, 37 }, { 27, 42, 28, 43 } };
	private static final int FLASH_IMAGE = 3;
	private static final int FRIGHT_IMAGE = 4;
	private static final int EYES_IMAGE = 6;
	private static final int DEATH_IMAGE = 7;
	private static final int GHOST_SCORE_IMAGE = 12;
	private static final int WALL_COLOR = 0x2121DE;
	private static final int FLASH_COLOR = 0xFFFFFF;
	private static final int DOT_COLOR = 0xFFB897;
	private static final int DOOR_COLOR = 0xFFB8DE;
	/** Kinds of frozen phase in settings.freeze, and their lengths in frames. */
	private static final int DYING = 1;
	private static final int EATING = 2;
	private static final int DEATH_FRAMES = 30;
	private static final int EAT_FRAMES = 15;

	public GameScreen game;
	/** Play moves only while the maze is active. */
	public boolean active;
	public GhostAI hero;
	/** Tiles per second at 100 percent, and the length in ms of the ghosts' phases. */
	public int speed = 10;
	public int scatterTime;
	public int chaseTime;
	private int levels;
	private String[] layout;
	private char[][] cells = new char[ROWS][COLS];
	private int dotsLeft;
	private boolean paused;
	private GhostAI[] ghosts;
	private FruitAI fruit;
	private int heroSpeed;
	private int ghostSpeed;
	private int frightTime;
	/** Direction the player last asked for, -1 for none. */
	private int wanted = -1;
	private boolean blinkOn = true;
	private int blinkTimer;
	/** ms the eaten fruit's score still shows. */
	private int scoreTimer;
	/** Screen box that the next paint repaints alone, or null for the whole maze. */
	private int[] dirty;

	public Maze(GameScreen game, int levels) {
		this.game = game;
		this.levels = levels;
		this.layout = LAYOUTS[SystemData.gameType];
		GameSettings s = game.settings;
		this.ghosts = s.ghosts = new GhostAI[4];
		for (int i = 0; i < 4; i++) {
			this.ghosts[i] = new GhostAI((byte) i, this);
		}
		this.hero = new GhostAI((byte) 4, this) {
			public void advanceTarget() {
				Maze.this.eat(this.tileX, this.tileY);
			}

			/** Turns where the player asks if that way is open, else goes on or stops at the wall. */
			public void steerTowardTarget() {
				if (Maze.this.wanted >= 0 && Maze.this.isOpen(this.tileX + directionTable[Maze.this.wanted][0],
						this.tileY + directionTable[Maze.this.wanted][1])) {
					this.dirIndex = (byte) Maze.this.wanted;
				}
				boolean open = Maze.this.isOpen(this.tileX + directionTable[this.dirIndex][0],
						this.tileY + directionTable[this.dirIndex][1]);
				this.targetX = open ? directionTable[this.dirIndex][0] : 0;
				this.targetY = open ? directionTable[this.dirIndex][1] : 0;
			}
		};
		this.hero.outside = 1;
		this.fruit = s.fruit = new FruitAI((byte) 5, this);
		this.fruit.outside = 1;
		byte[][] tunnels = new byte[2][];
		for (int i = 0; i < 2; i++) {
			tunnels[i] = new byte[] { 2, 29, (byte) (TUNNELS[SystemData.gameType][i] + 32) };
		}
		s.levelTable = new byte[levels + 1][][];
		for (int i = 0; i <= levels; i++) {
			s.levelTable[i] = tunnels;
		}
		this.clearDots();
		this.countDots();
	}

	public void setSpeed(int tilesPerSecond) {
		this.speed = tilesPerSecond;
	}

	/** Speeds and fright time of a level. */
	public void setLevel(int level) {
		level = Math.min(level, this.levels - 1);
		this.heroSpeed = level == 0 ? 80 : level < 4 ? 90 : 100;
		this.ghostSpeed = level == 0 ? 75 : level < 4 ? 85 : 95;
		this.frightTime = Math.max(1000, 6000 - 1000 * level);
	}

	public void setTimers(int scatter, int chase) {
		this.scatterTime = scatter;
		this.chaseTime = chase;
		for (int i = 0; i < 4; i++) {
			this.ghosts[i].scatterTimer = scatter;
			this.ghosts[i].chaseCount = 0;
		}
	}

	/** Actors hold still while paused. */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/** A round is ready to play (false), or over (true) and holds still. */
	public void setOver(boolean over) {
		this.paused = over;
	}

	/** Puts every actor back at its start, the ghosts in the house, and takes the fruit off. */
	public void reset() {
		this.resetPositions();
		for (int i = 0; i < 4; i++) {
			this.ghosts[i].clearFlags();
		}
		this.fruit.resetToStart();
		this.fruit.clearFlags();
		this.game.settings.fruitSpawnTimer = 0;
		this.game.settings.freeze.reset();
		this.wanted = -1;
		this.scoreTimer = 0;
	}

	public void resetPositions() {
		this.hero.resetToStart();
		for (int i = 0; i < 4; i++) {
			this.ghosts[i].resetToStart();
		}
	}

	/** Fills the maze and shows the level's fruit icons. */
	public void spawn() {
		this.clearDots();
		this.countDots();
		this.game.queueEvent(22, false, null);
	}

	/** Sets up the next level: a full maze and a new count of dots and fruit. */
	public void prepareRound() {
		GameSettings s = this.game.settings;
		this.clearDots();
		this.countDots();
		s.dotsEaten = 0;
		s.fruit70Spawned = false;
		s.fruit170Spawned = false;
	}

	/** Clears the eaten marks: every dot and energizer is back. */
	public void clearDots() {
		for (int y = 0; y < ROWS; y++) {
			String row = this.layout[y];
			for (int x = 0; x < COLS; x++) {
				this.cells[y][x] = x >= 2 && x < 30 ? row.charAt(x - 2) : row.charAt(0) == '#' ? '#' : ' ';
			}
		}
		this.game.settings.pelletMask = 0;
	}

	/** Counts the dots and energizers left. */
	public void countDots() {
		this.dotsLeft = 0;
		for (int y = 0; y < ROWS; y++) {
			for (int x = 0; x < COLS; x++) {
				if (this.cells[y][x] == '.' || this.cells[y][x] == 'o') {
					this.dotsLeft++;
				}
			}
		}
	}

	public boolean isOpen(int x, int y) {
		if (y < 0 || y >= ROWS) {
			return false;
		}
		char c = this.cells[y][(x % COLS + COLS) % COLS];
		return c != '#' && c != '-';
	}

	/**
	 * The open step from tile (x, y) that does not turn back on dir and lands nearest the target
	 * tile; ties go up, left, down, right. Only a dead end turns back. Returns {dx, dy, dir}.
	 */
	public int[] chooseStep(int x, int y, int dir, int tx, int ty) {
		int best = (dir + 2) & 3;
		int bestDistance = Integer.MAX_VALUE;
		int[] order = { 1, 0, 3, 2 };
		for (int i = 0; i < 4; i++) {
			int d = order[i];
			int nx = x + directionTable[d][0];
			int ny = y + directionTable[d][1];
			if (d == ((dir + 2) & 3) || !this.isOpen(nx, ny)) {
				continue;
			}
			int distance = (nx - tx) * (nx - tx) + (ny - ty) * (ny - ty);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = d;
			}
		}
		return new int[] { directionTable[best][0], directionTable[best][1], best };
	}

	/** Eats what lies on the tile: a dot 10, an energizer 50 and frightens the ghosts outside. */
	private void eat(int x, int y) {
		GameSettings s = this.game.settings;
		char c = this.cells[y][x];
		if (c != '.' && c != 'o') {
			return;
		}
		this.cells[y][x] = ' ';
		this.dotsLeft--;
		s.dotsEaten++;
		if (c == '.') {
			s.score += 10;
			SystemData.soundPlayer.playSound(SoundEngine.DOT);
			return;
		}
		s.score += 50;
		s.ghostEats = 0;
		for (int i = 0; i < 4; i++) {
			GhostAI g = this.ghosts[i];
			if (g.outside == 1 && !g.eyes) {
				g.frightTimer = this.frightTime;
				g.reverse();
			}
		}
		SystemData.soundPlayer.playSound(SoundEngine.ENERGIZER);
	}

	private boolean touches(GhostAI a, GhostAI b, int reach) {
		return Math.abs(a.pixelX - b.pixelX) < reach && Math.abs(a.pixelY - b.pixelY) < reach;
	}

	/** One frame of play (stage 3): keys, moves, eating, the fruit, touches, and the paints they need. */
	public void update() {
		GameSettings s = this.game.settings;
		long dt = SystemData.frameTime;
		this.scoreTimer -= dt;
		if (s.freeze.remaining > 0) {
			if (--s.freeze.remaining == 0) {
				if (s.freeze.phase == DYING) {
					s.stage = 4;
				}
				s.freeze.phase = 0;
			} else if (s.freeze.phase == EATING) {
				this.game.queueEvent(6, false, null);
			}
			return;
		}
		if (!this.active || this.paused) {
			return;
		}
		int score = s.score;
		int keys = SystemData.heldKeys | SystemData.pressedKeys;
		if ((keys & (4 | 4096)) != 0) {
			this.wanted = 0;
		} else if ((keys & (1 | 1024)) != 0) {
			this.wanted = 1;
		} else if ((keys & (8 | 16384)) != 0) {
			this.wanted = 2;
		} else if ((keys & (2 | 65536)) != 0) {
			this.wanted = 3;
		}
		if (this.wanted == ((this.hero.dirIndex + 2) & 3) && (this.hero.targetX != 0 || this.hero.targetY != 0)) {
			this.hero.reverse();
		}
		this.hero.move(this.heroSpeed);
		for (int i = 0; i < 4; i++) {
			GhostAI g = this.ghosts[i];
			g.updateTimer();
			boolean tunnel = (g.tileY == TUNNELS[SystemData.gameType][0] || g.tileY == TUNNELS[SystemData.gameType][1])
					&& (g.tileX < 8 || g.tileX > 23);
			g.move(g.eyes ? 150 : g.outside == 0 ? 50 : tunnel ? 40 : g.frightTimer > 0 ? 50 : this.ghostSpeed);
		}

		boolean fruitOut = s.fruitSpawnTimer != 0;
		this.fruit.checkFruitSpawn();
		if (!fruitOut && s.fruitSpawnTimer != 0) {
			this.fruit.clearFlags();
			s.fruitShown = true;
			this.game.queueEvent(7, false, null);
		}
		if (s.fruitSpawnTimer != 0) {
			this.fruit.updateTimer();
			if (SystemData.gameType != 0) {
				this.fruit.move(40);
			}
			if (this.fruit.fruitGone) {
				s.fruitSpawnTimer = 0;
				this.game.queueEvent(16, false, null);
			} else if (this.touches(this.hero, this.fruit, 9)) {
				s.score += this.fruit.levelIcons[s.level][1];
				s.fruitSpawnTimer = 0;
				s.fruitEaten = true;
				s.fruitCount++;
				this.scoreTimer = 2000;
				this.game.queueEvent(16, false, null);
				this.game.addTask(new Task(2, 2000));
				SystemData.soundPlayer.playSound(SoundEngine.FRUIT_EATEN);
			} else {
				this.game.queueEvent(27, false, null);
			}
		}

		for (int i = 0; i < 4; i++) {
			GhostAI g = this.ghosts[i];
			if (g.outside == 0 || g.eyes || !this.touches(this.hero, g, 6)) {
				continue;
			}
			if (g.frightTimer > 0) {
				s.ghostEats++;
				s.eatCount++;
				s.score += 100 << Math.min(s.ghostEats, 4);
				s.ghostScoreFrame = Math.min(s.ghostEats, 4) - 1;
				s.ghostScoreX = g.pixelX;
				s.ghostScoreY = g.pixelY;
				g.eyes = true;
				g.frightTimer = 0;
				s.freeze.phase = EATING;
				s.freeze.remaining = EAT_FRAMES;
				this.game.queueEvent(6, false, null);
				SystemData.soundPlayer.playSound(SoundEngine.GHOST_EATEN);
			} else {
				s.freeze.phase = DYING;
				s.freeze.remaining = DEATH_FRAMES;
				SystemData.soundPlayer.playSound(SoundEngine.DEATH);
			}
			break;
		}

		this.blinkTimer += dt;
		if (this.blinkTimer >= 250) {
			this.blinkTimer = 0;
			this.blinkOn = !this.blinkOn;
			this.game.queueEvent(25, false, null);
		}
		if (s.score != score) {
			this.game.queueEvent(2, false, null);
		}
		this.game.queueEvent(24, false, null);
		if (this.scoreTimer > 0) {
			this.game.queueEvent(26, false, null);
		}
		if (this.dotsLeft == 0) {
			// the last dot: the maze flashes, then the clear time shows
			s.stage = 12;
			s.cleared = true;
			s.fruitSpawnTimer = 0;
		}
	}

	/** Maze pixel to screen pixel. */
	public int[] toScreen(int x, int y) {
		return new int[] { 8 + ((x - 16) >> 1), 19 + (y >> 1) };
	}

	/** Repaints the tiles under a screen box; wallsOnly draws the walls over what is there. */
	private void drawTiles(Graphics g, int x, int y, int w, int h, int wallColor, boolean wallsOnly) {
		g.setClip(x, y, w, h);
		g.clipRect(8, 19, 112, 124);
		g.setColor(0);
		if (!wallsOnly) {
			g.fillRect(x, y, w, h);
		}
		int c0 = Math.max(2, ((x - 8) >> 2) + 2);
		int c1 = Math.min(29, ((x + w - 9) >> 2) + 2);
		int r0 = Math.max(0, (y - 19) >> 2);
		int r1 = Math.min(ROWS - 1, (y + h - 20) >> 2);
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				int sx = 8 + (c - 2) * 4;
				int sy = 19 + r * 4;
				char ch = this.cells[r][c];
				if (ch == '#' || ch == '-') {
					g.setColor(ch == '#' ? wallColor : DOOR_COLOR);
					g.fillRect(sx, sy, 4, ch == '#' ? 4 : 2);
				} else if (wallsOnly) {
					continue;
				} else if (ch == '.') {
					g.setColor(DOT_COLOR);
					g.fillRect(sx + 1, sy + 1, 2, 2);
				} else if (ch == 'o' && this.blinkOn) {
					g.setColor(DOT_COLOR);
					g.fillRoundRect(sx, sy, 4, 4, 2, 2);
				}
			}
		}
	}

	/** The whole maze, or only the box that eraseRect left. */
	public void paint(Graphics g) {
		int[] box = this.dirty;
		this.dirty = null;
		if (box != null) {
			this.paintTiles(g, box[0], box[1], box[2], box[3]);
		} else {
			this.drawTiles(g, 8, 19, 112, 124, WALL_COLOR, false);
		}
	}

	public void paintWalls(Graphics g) {
		this.drawTiles(g, 8, 19, 112, 124, WALL_COLOR, true);
	}

	/** The maze over a screen box, so that what was drawn there is gone. */
	public void paintTiles(Graphics g, int x, int y, int w, int h) {
		this.drawTiles(g, x, y, w, h, WALL_COLOR, false);
	}

	/** Marks a box round maze pixel (x, y), w x h screen pixels, for the next paint. */
	public void eraseRect(int x, int y, int w, int h) {
		int[] p = this.toScreen(x, y);
		this.dirty = new int[] { p[0] - (w >> 1), p[1] - (h >> 1), w, h };
	}

	/** Event 20: the maze in its flash colour. */
	public void paintFlashMaze(Graphics g) {
		this.drawTiles(g, 8, 19, 112, 124, FLASH_COLOR, false);
	}

	/** Event 21: the maze in its own colour. */
	public void paintPlainMaze(Graphics g) {
		this.drawTiles(g, 8, 19, 112, 124, WALL_COLOR, false);
	}

	/** Event 25: the energizers, shown or hidden as they blink. */
	public void paintPowerPellets(Graphics g) {
		for (int r = 0; r < ROWS; r++) {
			for (int c = 2; c < 30; c++) {
				if (this.cells[r][c] == 'o') {
					this.drawTiles(g, 8 + (c - 2) * 4, 19 + r * 4, 4, 4, WALL_COLOR, false);
				}
			}
		}
	}

	/** Draws frame of an image strip (frames w wide) centred on screen point (x, y), inside the play area. */
	private void drawFrame(Graphics g, int image, int frame, int w, int x, int y) {
		Image img = this.game.settings.images[image];
		int h = img.getHeight();
		g.setClip(x - (w >> 1), y - (h >> 1), w, h);
		g.clipRect(8, 19, 112, 124);
		g.drawImage(img, x - (w >> 1) - frame * w, y - (h >> 1), Graphics.TOP | Graphics.LEFT);
	}

	private void drawActor(Graphics g, GhostAI a, int image, int frame) {
		int[] p = this.toScreen(a.pixelX, a.pixelY);
		a.screenX = p[0] - 4;
		a.screenY = p[1] - 4;
		this.drawFrame(g, image, frame, 8, p[0], p[1]);
	}

	private void drawHero(Graphics g) {
		GameSettings s = this.game.settings;
		if (s.freeze.phase == DYING) {
			this.drawActor(g, this.hero, DEATH_IMAGE, Math.max(0, 7 - s.freeze.remaining * 8 / DEATH_FRAMES));
		} else if (s.freeze.phase != EATING) {
			this.drawActor(g, this.hero, HERO_IMAGES[SystemData.gameType][this.hero.moveMode], (this.hero.stepCount >> 2) % 3);
		}
	}

	/** Event 23: the hero alone. */
	public void paintHero(Graphics g) {
		this.paintTiles(g, this.hero.screenX, this.hero.screenY, 8, 8);
		this.drawHero(g);
	}

	/** Event 24: the hero and the ghosts, frightened ones blue and flashing near the end. */
	public void paintActors(Graphics g) {
		GameSettings s = this.game.settings;
		this.paintTiles(g, this.hero.screenX, this.hero.screenY, 8, 8);
		for (int i = 0; i < 4; i++) {
			this.paintTiles(g, this.ghosts[i].screenX, this.ghosts[i].screenY, 8, 8);
		}
		for (int i = 0; i < 4 && s.freeze.phase != DYING; i++) {
			GhostAI a = this.ghosts[i];
			if (a.eyes) {
				if (s.freeze.phase != EATING) {
					this.drawActor(g, a, EYES_IMAGE, 0);
				}
			} else if (a.frightTimer > 0) {
				this.drawActor(g, a, a.frightTimer < 2000 && a.frameToggle == 1 ? FLASH_IMAGE : FRIGHT_IMAGE, a.frame);
			} else {
				this.drawActor(g, a, GHOST_IMAGES[i], a.frame);
			}
		}
		this.drawHero(g);
	}

	/** Event 6: the eaten ghost's score, frame of the 200/400/800/1600 strip, at maze pixel (x, y). */
	public void paintGhostScore(Graphics g, int frame, int x, int y) {
		int[] p = this.toScreen(x, y);
		this.drawFrame(g, GHOST_SCORE_IMAGE, frame, 12, p[0], p[1]);
	}

	public void drawScoreSprite(Graphics g, int image, int x, int y) {
		this.drawFrame(g, image, 0, this.game.settings.images[image].getWidth(), x, y);
	}

	/** Event 26: the eaten fruit's score. */
	public void paintFruitScore(Graphics g) {
		this.fruit.paintScoreValue(g);
	}

	/** Event 27: the fruit where its route and timer have taken it. */
	public void repaintFruit(Graphics g) {
		this.fruit.eraseFruit(g);
		this.fruit.paintFruit(g);
	}
}
