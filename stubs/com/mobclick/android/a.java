package com.mobclick.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics SDK's report and update session (the real SDK can't be had here).
 * A report is handed on to the outbox instead of a server; the update check records its answer.
 */
public class a {
	/** Reports handed on by c(), oldest first. */
	public static final List<a> outbox = new ArrayList<a>();

	public final Context context;
	public final String appKey;
	public final String appVersion;
	public final String device;
	public final String content;
	/** The network the update check runs on. */
	public d network = d.q;
	/** Whether an update may be fetched on that network. */
	public boolean updateAllowed;
	/** The last answer of the update check, null before it ran. */
	public Boolean updateChecked;

	public a(Context context, String appKey, String appVersion, String device, String tag, String content) {
		this.context = context;
		this.appKey = appKey;
		this.appVersion = appVersion;
		this.device = device;
		this.content = content;
	}

	public void c() {
		synchronized (outbox) {
			outbox.add(this);
		}
	}

	public static d d(a session) {
		return session.network;
	}

	public static boolean e(a session) {
		return session.updateAllowed;
	}

	public static void b(a session, boolean silent) {
		session.updateChecked = Boolean.valueOf(silent);
	}
}
