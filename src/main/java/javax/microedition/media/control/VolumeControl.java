package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Volume of one player, 0..100.
 */
public interface VolumeControl extends Control {
	/**
	 * Sets the level. Player clamps it to 0..100 but returns the value passed in.
	 */
	public int setLevel(int level);
}
