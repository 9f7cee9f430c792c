/*
 * Checked exception with no members beyond a serial version identifier.
 */
package unnamed;

public final class DisplayException extends Exception {
	private static final long serialVersionUID = 1L;
}
