/*
 * Dialog button handler that, on click, builds a com.mobclick.android.a from the stored context,
 * app key and content, plus two values from com.mobclick.android.n, and calls its c method.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

public final class ReportSendListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final String appKey;
	private final String content;

	public ReportSendListener(Context context, String appKey, String content) {
		this.context = context;
		this.appKey = appKey;
		this.content = content;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		(new com.mobclick.android.a(this.context, this.appKey, com.mobclick.android.n.A(this.context), com.mobclick.android.n.B(this.context), "", this.content)).c();
	}
}
