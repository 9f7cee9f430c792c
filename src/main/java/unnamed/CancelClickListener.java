/*
 * Dialog button handler that cancels its dialog, whichever button fired.
 */
package unnamed;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
