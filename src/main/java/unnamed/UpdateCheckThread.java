/*
 * Compares d(owner) with com.mobclick.android.d.q. If equal, it calls b(owner, false) only when
 * e(owner) holds; otherwise it calls b(owner, true).
 */
package unnamed;

public final class UpdateCheckThread extends Thread {
	final com.mobclick.android.a owner;

	public UpdateCheckThread(com.mobclick.android.a owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		if(com.mobclick.android.a.d(this.owner) == com.mobclick.android.d.q) {
			if(com.mobclick.android.a.e(this.owner)) {
				com.mobclick.android.a.b(this.owner, false);
			}
		} else {
			com.mobclick.android.a.b(this.owner, true);
		}

	}
}
