/*
 * Abstract base that is at once a message handler, a callback and a payment. It declares two
 * message codes and five launch parameter constants.
 */
package org.briviro.plugin.sns;

import org.briviro.plugin.feature.AbstractPaymentManager;

import unnamed.Callback;
import unnamed.MessageManager;

public abstract class SocialNetworkPlatform
		implements
			MessageManager.MessageHandler,
			Callback,
			AbstractPaymentManager.Payment {

	public static final int MSG_SOCIAL_PLATFORM_LAUNCH = 0x000F7601;
	
	public static final int MSG_SOCIAL_PLATFORM_UPDATE = 0x000F7602;
	
	public static final int LAUNCH_PARAM_NONE = -1;
	public static final int DASHBOARD = 0;
	public static final int GAMEDETAIL = 1;
	public static final int LEADERBOARDS = 2;
	public static final int ACHIEVEMENTS = 3;
}
