/*
 * Exception type extending RecordStoreException that adds nothing beyond a serial version.
 */
package unnamed;

public final class DisplayError extends RecordStoreException {
	private static final long serialVersionUID = 1L;
}
