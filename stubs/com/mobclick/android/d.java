package com.mobclick.android;

/**
 * Stand-in for the analytics SDK's network kinds; q is Wi-Fi.
 */
public final class d {
	public static final d q = new d();
	public static final d r = new d();
}
