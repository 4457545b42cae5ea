import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas runs: update() once a frame, then paint(). GameCanvas.pauseScreen
 * calls onPause and resumeScreen calls onResume.
 */
public interface BasicScreen {
	public void update();

	public void paint(Graphics g);

	public void onPause();

	public void onResume();
}
