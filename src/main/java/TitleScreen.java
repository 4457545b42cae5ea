import javax.microedition.lcdui.Graphics;

/**
 * Lists the games, only the one that Demo-Type forces when it does, and MORE GAMES when the
 * descriptor has a link for it. Select starts the chosen game with new settings.
 */
public class TitleScreen implements BasicScreen {
	private static final String[] GAMES = { "PAC-MAN", "Ms. PAC-MAN" };
	private static final int MORE_GAMES = 2;

	private GameCanvas canvas;
	private MenuOverlay menu;
	/** What each row does: a game type, or MORE_GAMES. */
	private int[] choices;

	public TitleScreen(GameCanvas canvas, int param) {
		this.canvas = canvas;
		this.canvas.setLoadProgress(0);
		int games = SystemData.startState >= 0 ? 1 : 2;
		int rows = games + (CombineDemo.moreGamesAvailable ? 1 : 0);
		String[] names = new String[rows];
		this.choices = new int[rows];
		for (int i = 0; i < games; i++) {
			this.choices[i] = games == 1 ? SystemData.startState : i;
			names[i] = GAMES[this.choices[i]];
		}
		if (rows > games) {
			this.choices[games] = MORE_GAMES;
			names[games] = "MORE GAMES";
		}
		this.menu = new MenuOverlay("SELECT GAME", names, null, 56);
		this.canvas.setLoadProgress(100);
	}

	public void update() {
		if (!this.canvas.hasCommands()) {
			this.canvas.setCommands("Select", null);
		}
		int keys = SystemData.pressedKeys;
		if (keys == 1 || keys == 2) {
			this.menu.moveCursor(keys == 1 ? -1 : 1);
		} else if ((keys & (0x100000 | 0x20)) != 0) {
			int choice = this.choices[this.menu.getSelected()];
			if (choice == MORE_GAMES) {
				SystemData.midlet.openMoreGames();
			} else {
				SystemData.settings = new GameSettings();
				SystemData.selectGame(choice);
				this.canvas.requestScreen(1, 0);
			}
		}
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, 128, 150);
		g.setColor(0);
		g.fillRect(0, 0, 128, 150);
		GameFont.drawText(-1, "TRIAL VERSION", g, 64, 20, Graphics.TOP | Graphics.HCENTER);
		this.menu.paint(g);
	}

	/** The title has nothing to stop or restore: it is drawn anew each frame. */
	public void onPause() {
	}

	public void onResume() {
	}
}
