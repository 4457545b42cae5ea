/**
 * Key state lives in SystemData; GameCanvas fills the masks each frame.
 */
public class Input {
	public void initInput() {
		SystemData.pressedKeys = 0;
		SystemData.heldKeys = 0;
	}
}
