/*
 * Dialog button handler that, when clicked, hands the stored context and APK file to
 * MobclickAgent.a, ignoring which button fired.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.mobclick.android.MobclickAgent;

import java.io.File;

public final class ApkInstallListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final File apkFile;

	public ApkInstallListener(Context context, File apkFile) {
		this.context = context;
		this.apkFile = apkFile;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MobclickAgent.a(this.context, this.apkFile);
	}
}
