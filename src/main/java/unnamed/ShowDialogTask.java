/*
 * Runnable that creates and shows an AlertDialog from a stored builder, for posting to a Handler.
 */
package unnamed;

import android.app.AlertDialog;

final class ShowDialogTask implements Runnable {
	final AlertDialog.Builder builder;

	ShowDialogTask(AlertDialog.Builder builder) {
		this.builder = builder;
	}

	public void run() {
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
