package com.mobclick.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Stand-in for the analytics SDK's device helpers: the app version and the device model.
 */
public final class n {
	public static String A(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String B(Context context) {
		return Build.MODEL;
	}
}
