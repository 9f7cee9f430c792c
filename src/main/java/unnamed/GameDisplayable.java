package unnamed;

/**
 * A game canvas (type 1) that records key state: kind 0 is a press and 1 a repeat.
 */
public interface GameDisplayable {
	/**
	 * Called once per key event; only kinds 0 and 1 are defined.
	 */
	public void updateKeyState(int kind, int keyCode);
}
