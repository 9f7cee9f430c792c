/*
 * Checked media error that Manager and Player throw on failure.
 */
package javax.microedition.media;

public class MediaException extends Exception {
	private static final long serialVersionUID = 1L;

	public MediaException(String message) {
		super(message);
	}
}
