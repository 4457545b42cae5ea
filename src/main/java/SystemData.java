import javax.microedition.lcdui.Image;

/**
 * Shared state of the MIDlet: the canvas, sound, key masks of the frame, the chosen game and its
 * settings, and the help texts.
 */
public class SystemData {
	/** How many images /0.png ... /49.png the games may draw; a missing one stays null. */
	private static final int IMAGE_COUNT = 50;

	public static CombineDemo midlet;
	public static GameCanvas gameCanvas;
	public static Input input = new Input();
	public static SoundEngine soundPlayer;
	public static GameFont gameFont;
	public static GameSettings settings;
	/** -1 lets the user pick the game; 0 or 1 is the game that Demo-Type forces. */
	public static int startState = -1;
	public static int gameType = 0;
	public static boolean paused = false;
	public static boolean exiting = false;
	/** Keys pressed in this frame, and keys held down; bits as GameCanvas sets them. */
	public static int pressedKeys = 0;
	public static int heldKeys = 0;
	/** Length of the last frame in ms. */
	public static long frameTime = 0;
	/** 2 gives five lives instead of three. */
	public static int difficulty = 0;
	/** Sprites are 8 + 2 * spriteScale pixels wide on screen. */
	public static int spriteScale = 0;
	public static boolean soundOn = true;
	public static boolean vibrationOn = true;

	private static final String KEYS = "MOVE WITH THE JOYSTICK OR 2, 4, 6 AND 8. THE HERO KEEPS GOING UNTIL A WALL STOPS IT, AND TURNS AT THE NEXT CORNER THAT IS OPEN.<BR>"
			+ "LEFT SOFT KEY: MENU. RIGHT SOFT KEY: PAUSE AND RESUME.<BR>* TURNS THE SOUND ON OR OFF, # THE VIBRATION.";
	private static final String ABOUT = "A TIMED TRIAL: EACH GAME LASTS 30 SECONDS. CHOOSE BUY IN THE MENU TO GET THE FULL VERSION.";

	/** [gameType][topic]: INTRO, GOAL, RULES, CONTROLS, HINTS & TIPS, ABOUT; ABOUT ends with a slot for the version. */
	public static String[][][] helpTexts = {
		{
			{ "GUIDE THE HERO THROUGH THE MAZE AND CLEAR IT OF DOTS WHILE FOUR GHOSTS HUNT YOU DOWN." },
			{ "EAT EVERY DOT IN THE MAZE BEFORE THE CLOCK RUNS OUT, WITHOUT BEING CAUGHT." },
			{ "A DOT IS WORTH 10 POINTS AND AN ENERGIZER 50. AFTER AN ENERGIZER THE GHOSTS TURN BLUE FOR A WHILE: EAT THEM FOR 200, 400, 800 AND 1600. THEIR EYES RUN BACK TO THE HOUSE.<BR>"
				+ "AFTER 70 AND 170 DOTS A FRUIT WAITS BELOW THE GHOST HOUSE FOR 10 SECONDS.<BR>"
				+ "A GHOST'S TOUCH COSTS A LIFE. THE GAME ENDS WITH THE LAST LIFE, OR WHEN THE 30 SECONDS ARE UP.", },
			{ KEYS },
			{ "THE TUNNEL AT THE SIDES SLOWS THE GHOSTS DOWN.<BR>EACH GHOST HUNTS IN ITS OWN WAY: ONE FOLLOWS YOU, TWO TRY TO CUT YOU OFF, AND ONE KEEPS ITS DISTANCE.<BR>SAVE THE ENERGIZERS FOR WHEN THE GHOSTS ARE CLOSE." },
			{ ABOUT, "" },
		},
		{
			{ "GUIDE THE HEROINE THROUGH HER MAZE AND CLEAR IT OF DOTS WHILE FOUR GHOSTS HUNT HER DOWN." },
			{ "EAT EVERY DOT IN THE MAZE BEFORE THE CLOCK RUNS OUT, WITHOUT BEING CAUGHT." },
			{ "A DOT IS WORTH 10 POINTS AND AN ENERGIZER 50. AFTER AN ENERGIZER THE GHOSTS TURN BLUE FOR A WHILE: EAT THEM FOR 200, 400, 800 AND 1600. THEIR EYES RUN BACK TO THE HOUSE.<BR>"
				+ "AFTER 70 AND 170 DOTS A FRUIT COMES IN THROUGH A TUNNEL, BOUNCES AROUND THE MAZE AND LEAVES BY A TUNNEL. CATCH IT FOR POINTS.<BR>"
				+ "A GHOST'S TOUCH COSTS A LIFE. THE GAME ENDS WITH THE LAST LIFE, OR WHEN THE 30 SECONDS ARE UP.", },
			{ KEYS },
			{ "THE TUNNEL AT THE SIDES SLOWS THE GHOSTS DOWN, AND THE FRUIT COMES AND GOES THROUGH IT.<BR>THE GHOSTS DO NOT ALL HUNT THE SAME WAY: WATCH WHICH ONES FOLLOW AND WHICH ONES CUT YOU OFF.<BR>SAVE THE ENERGIZERS FOR WHEN THE GHOSTS ARE CLOSE." },
			{ ABOUT, "" },
		},
	};

	public static void selectGame(int type) {
		gameType = type;
	}

	public static void setState(int mode) {
		settings.mode = mode;
	}

	/** Loads /0.png ... in order; the load bar moves on by span in all. */
	public static Image[] loadImages(int span) {
		Image[] images = new Image[IMAGE_COUNT];
		int start = GameCanvas.loadProgress;
		for (int i = 0; i < IMAGE_COUNT; i++) {
			try {
				images[i] = Image.createImage("/" + i + ".png");
			} catch (Exception e) {
				// an image the games never draw has no file
			}
			gameCanvas.setLoadProgress(start + span * (i + 1) / IMAGE_COUNT);
		}
		return images;
	}
}
