import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Moves the bonus fruit along a route of tiles in targetTiles, which frameIndex walks in order.
 */
public class FruitAI extends GhostAI  {
	private byte frameIndex;
	private int flashTimer;
	/**
	 * Rows 0 to 2 are fixed waypoints. Row 3 is the exit tile, rewritten by checkFruitSpawn on
	 * each spawn.
	 */
	private final byte[][] targetTiles = new byte[][] { {11, 18}, {20, 12}, {11, 18}, {0, 0} };
	/**
	 * Each row holds sprite index, spawn timer and score sprite index. It is picked by 1 -
	 * gameType, so type 0 uses row 1 and type 1 uses row 0.
	 */
	public final int[][] fruitInfo = new int[][] { {5, 6, 10}, {5, 6, 11} };
	/** Each level's fruit: its icon image and its points. */
	public final int[][] levelIcons = new int[][] { {5, 100}, {5, 300}, {5, 500}, {5, 500}, {5, 700}, {5, 700},
		{5, 1000}, {5, 1000}, {5, 2000}, {5, 2000}, {5, 3000}, {5, 3000}, {5, 5000}, {5, 5000}, {5, 5000},
		{5, 5000}, {5, 5000}, {5, 5000}, {5, 5000}, {5, 5000}, {5, 5000} };

	public FruitAI  (byte b, Maze m) {
		super  (b,m);
		frameIndex = 0;
	}

	public void resetToStart() {
		moveTimer = 0;
		if(SystemData.gameType == 0) {
			pixelX = 128;
			pixelY = 148;
			// Tiles are 8 px, so 128>>3 = 16 and 148>>3 = 18.
			tileX = pixelX >> 3;
			tileY = pixelY >> 3;
		} else {
			// pick up one of the level coordinates to use to start the fruit off at
			// the correct place...
			pixelX = maze.game.settings.levelTable[0][0][0];
			pixelY = maze.game.settings.levelTable[0][0][2];
			tileX = startX = (pixelX-30)<<3;
			tileY = startY = (pixelX-32)<<3;
		}
		moveMode = 2;
		dirIndex = 2;
		flashTimer = 0;
		targetX = routeX = Maze.directionTable[dirIndex][0];
		targetY = routeY = Maze.directionTable[dirIndex][1];
	}

	public void clearFlags  () {
		// clear out all flags specific to the fruit...
		moveTimer = 0;
		stepCount = 0;	
		chaseCount = 0;
		frightTimer = 0;
		scatterTimer = 0;
		releaseTimer = 0;
		frameCounter = 0;
		spawned = false;
		fruitGone = false;
	}

	public void advanceTarget  () {
		if(tileX == targetTiles[frameIndex][0] && 
			tileY == targetTiles[frameIndex][1]) {
			// After waypoint 3 the route wraps to 0, the spawn timer clears and event 16 is
			// queued.
			if(frameIndex < 3)
				frameIndex += 1;
			else {
				frameIndex = 0;
				maze.game.settings.fruitSpawnTimer = 0;
				maze.game.queueEvent(16, false, null);
			}
		}
		// Any of bits 1, 5, 9 ... 29 set in pelletMask ends the fruit's run outside game type 0.
		if((0x22222222&maze.game.settings.pelletMask) != 0) {
			if(SystemData.gameType != 0)
				endRun();
		}
	}

	public void steerTowardTarget  () {
		byte tx = targetTiles[frameIndex][0];
		byte ty = targetTiles[frameIndex][1];
		// chooseStep returns the next x, the next y and the new direction index in slots 0 to 2.
		int[] coord = maze.chooseStep(tileX, tileY, dirIndex, tx, ty);
		targetX = coord[0];
		targetY = coord[1];
		dirIndex = (byte)coord[2];
	}
    
	public void checkFruitSpawn  () {
		boolean flag;
		// fruit only spawns during the normal game-play phase...
		if(maze.game.settings.freeze.phase != 0) 
			return;
		// skip while the fruit timer is running...
		if(maze.game.settings.fruitSpawnTimer != 0)
			return;
		flag = false;
		// The spawned flags make each of the 70 and 170 dot counts spawn fruit once, even while
		// dotsEaten stays at that value for several frames.
		if(maze.game.settings.dotsEaten == 70) {
			if(!maze.game.settings.fruit70Spawned) {
				maze.game.settings.fruit70Spawned = true;
				flag = true;
			}
		} else if(maze.game.settings.dotsEaten == 170) {
			if(!maze.game.settings.fruit170Spawned) {
				maze.game.settings.fruit170Spawned = true;
				flag = true;
			}
		}
		if(flag) {
			if(SystemData.gameType == 0) {
				maze.game.addTask  (new Task  (1, 10000));
			} else {
				this.frameIndex = 0;
				// pick a random starting side and a random exit target
				// on the left or right side of the screen...
				short level = maze.game.settings.level;
				Random r = new Random();
				if(level >= 7) {
					int t = Math.abs  (r.nextInt  ()) % 7;
				}
				// The &1 yields 0 or 1 even when Math.abs returns a negative for
				// Integer.MIN_VALUE.
				int choice = Math.abs  (r.nextInt  ()) & 1;
				flag = (Math.abs  (r.nextInt  ()) & 1) == 0;
				if(flag) {
					// choosing left side
					tileX = 2;
					pixelX = tileX << 3;
					moveMode = 2;
					dirIndex = 2;
				} else {
					// choosing right side
					tileX = 31;
					pixelX = 252;
					moveMode = 0;
					dirIndex = 0;
				}

				tileY = maze.game.settings.levelTable[maze.game.settings.levelIndex][choice][2];
				targetX = routeX = Maze.directionTable[dirIndex][0];
				targetY = routeY = Maze.directionTable[dirIndex][1];

				// Row values carry a 32 offset. For example tileY 45 gives (13<<3)+4 = 108, the
				// middle of the tile.
				pixelY = ((tileY-32)<<3) + 4;

				choice = Math.abs  (r.nextInt  ()) & 1;
				flag = (Math.abs  (r.nextInt  ()) & 1) == 0;
				if(flag) {
					// The exit column is 0 or 32, just past one side or the other.
					targetTiles[3][0] = 0;
				} else {
					targetTiles[3][0] = 32;
				}
				targetTiles[3][1] = (byte) (maze.game.settings.levelTable[maze.game.settings.levelIndex][choice][2] - 32); 
			}
			maze.game.settings.fruitSpriteIndex = fruitInfo[1 - SystemData.gameType][0];
			maze.game.settings.fruitSpawnTimer = fruitInfo[1 - SystemData.gameType][1];
			maze.game.settings.scoreSpriteIndex = fruitInfo[1 - SystemData.gameType][2];
		}
	}

	public void updateTimer  () {
		flashTimer -= SystemData.frameTime;
		// frameToggle flips every 150 ms of accumulated frame time.
		if(flashTimer <= 0) {
			flashTimer = 150;
			frameToggle ^= 1;
		}
	}

	public void paintFruit  (Graphics g) {
		int[] pos = maze.toScreen(pixelX, pixelY);
		int gap = 8 - maze.game.settings.images[maze.game.settings.fruitSpriteIndex].getHeight();
		// This centres sprites shorter than 8 px. Height 6 gives gap = 2 and a 1 px lift. In game
		// type 1, frameToggle adds gap to make the fruit bob.
		pos[1] -= gap>>1;
		if(SystemData.gameType != 0)
			pos[1] += gap*frameToggle;
		screenX = pos[0] - 4;
		screenY = pos[1] - 4;
		// draw the fruit...
		int t = 0;
		int clipX = screenX;
		int width = 8;

		// The clip keeps drawing inside x 8 to 120. At screenX 4, t = 4 and 4 px are drawn from x
		// 8. At screenX 116, t = 4 and 4 px are drawn from x 116.
		if (screenX < 8) {
			t = 8 - screenX;
			clipX = 8;
		}
		else if (screenX > 112) {
			t = 8 - (120 - screenX);
		}

		g.setClip(clipX, screenY, width - t, 8);
		// With a VCENTER anchor, y is the centre pos[1], not screenY.
		g.drawImage  (maze.game.settings.images[maze.game.settings.fruitSpriteIndex], screenX, pos[1], Graphics.LEFT | Graphics.VCENTER);
	}

	public void eraseFruit  (Graphics g) {
		maze.paintTiles  (g, screenX, screenY, 8, 8);
	}

	public void paintScoreValue  (Graphics g) {
		int[] pos = maze.toScreen(pixelX, pixelY);
		maze.drawScoreSprite  (g, maze.game.settings.scoreSpriteIndex, pos[0], pos[1]);
	}

	/** The fruit icons of the levels played so far, the current one at the bottom right. */
	public void paintLevelIcons  (Graphics g) {
		int level = maze.game.settings.level;
		for (int i = 0; i <= level && i < 5; i++) {
			g.drawImage  (maze.game.settings.images[levelIcons[level - i][0]], 121, 135 - 9 * i, Graphics.LEFT | Graphics.TOP);
		}
	}

	public void eraseScoreValue  (Graphics g) {
		int width = maze.game.settings.images[maze.game.settings.scoreSpriteIndex].getWidth();
		int height = maze.game.settings.images[maze.game.settings.scoreSpriteIndex].getHeight();
		maze.eraseRect  (pixelX, pixelY, width, height);
		maze.game.queueEvent  (0, true, null);
	}
}
