/**
 * A timed job for GameScreen.runTask: its kind runs once the delay in ms has been spent.
 */
public class Task {
	private int kind;
	private long delay;

	public Task(int kind, int delayMs) {
		this.kind = kind;
		this.delay = delayMs;
	}

	/** Counts the delay down by the elapsed ms; true once it is spent. */
	public boolean isDue(long elapsed) {
		this.delay -= elapsed;
		return this.delay <= 0;
	}

	public int getKind() {
		return this.kind;
	}
}
