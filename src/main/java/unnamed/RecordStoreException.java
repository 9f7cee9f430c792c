package unnamed;

/**
 * Checked failure of the record store.
 */
public class RecordStoreException extends Exception {
	/**
	 * The message carries either the missing store's name or the IOException text.
	 */
	private static final long serialVersionUID = 1L;

	public RecordStoreException() {
	}

	public RecordStoreException(String message) {
		super(message);
	}
}
