import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

/**
 * Plays the game's sounds as tones through javax.microedition.media while sound is on, and
 * vibrates the phone when the hero dies while vibration is on.
 */
public class SoundEngine implements Runnable {
	public static final int DOT = 0;
	public static final int ENERGIZER = 1;
	public static final int GHOST_EATEN = 2;
	public static final int DEATH = 3;
	public static final int START = 4;
	public static final int FRUIT_EATEN = 5;

	/** Each sound is pairs of note (60 = middle C) and length in ms. */
	private static final int[][] SOUNDS = {
		{ 72, 40, 67, 40 },
		{ 60, 60, 64, 60, 67, 60, 72, 120 },
		{ 84, 50, 88, 50, 91, 80 },
		{ 71, 120, 69, 120, 67, 120, 65, 120, 64, 120, 62, 120, 60, 300 },
		{ 71, 150, 83, 150, 78, 150, 75, 150, 83, 75, 78, 225, 75, 300,
		  72, 150, 84, 150, 79, 150, 76, 150, 84, 75, 79, 225, 76, 300,
		  71, 150, 83, 150, 78, 150, 75, 150, 83, 75, 78, 225, 75, 300,
		  75, 75, 76, 75, 77, 150, 77, 75, 78, 75, 79, 150, 79, 75, 80, 75, 81, 150, 83, 300 },
		{ 76, 60, 79, 60, 84, 120 },
	};

	private int[] playing;
	private volatile Thread thread;

	public void playSound(int id) {
		if (id == DEATH && SystemData.vibrationOn) {
			Display.getDisplay(SystemData.midlet).vibrate(500);
		}
		if (!SystemData.soundOn) {
			return;
		}
		this.stopSound();
		this.playing = SOUNDS[id];
		this.thread = new Thread(this);
		this.thread.start();
	}

	public void run() {
		int[] tune = this.playing;
		Thread me = Thread.currentThread();
		try {
			for (int i = 0; tune != null && i < tune.length && this.thread == me; i += 2) {
				Manager.playTone(tune[i], tune[i + 1], 80);
				Thread.sleep(tune[i + 1]);
			}
		} catch (Exception e) {
			// no tone device: stay silent
		}
	}

	/** Ends the tune at its next note. */
	public void stopSound() {
		this.thread = null;
	}

	public void releaseSound() {
		this.stopSound();
		this.playing = null;
	}

	public void setSoundOn(boolean on) {
		SystemData.soundOn = on;
		if (!on) {
			this.releaseSound();
		}
	}

	public void setVibrationOn(boolean on) {
		SystemData.vibrationOn = on;
	}
}
