/*
 * A SimpleButton whose click opens the system exit dialog.
 */
package org.briviro.plugin.vd;

import unnamed.SystemManager;

public final class ExitButton extends SimpleButton {

	@Override
	public final void onClick() {
		SystemManager.showExitDialog();
	}
}
