/*
 * Alert screen that carries a dismiss type, a timeout and a layout view. Display reads these to
 * show the alert as a dialog and to schedule its dismissal, using getDefaultTimeout's 2000 ms as
 * the shortest delay.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class AlertScreen extends ViewDisplayable {
	public static final int FOREVER = -2;
	public static final Command EMPTY_COMMAND = new Command("", Command.OK, 0);
	private DismissType type;
	private int timeout;
	private LinearLayout layout;
	protected static Context appContext = null;

	public static int getDefaultTimeout(){
		return 2000;
	}
	
	public final DismissType getDismissType() {
		return type;
	}
	
	public final int getTimeout() {
		return timeout;
	}

	@Override
	public final int getType() {
		return ALERT;
	}
	
	@Override
	public final View getView() {
		return layout;
	}
}
