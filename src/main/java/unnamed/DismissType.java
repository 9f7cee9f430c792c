/*
 * Five distinct instances act as an enumeration compared by reference; Display uses them to choose
 * how an alert is auto-dismissed.
 */
package unnamed;

public final class DismissType {
	public final static DismissType DEFAULT = new DismissType();
	public final static DismissType TIMED = new DismissType();
	public final static DismissType MANUAL = new DismissType();
	public final static DismissType TIMED_CANCELLABLE = new DismissType();
	public final static DismissType TIMED_AUTO = new DismissType();

	protected DismissType() {

	}
}
