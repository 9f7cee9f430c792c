/*
 * Entry Activity: it initialises the runtime, launches and starts the MIDlet, and passes pause,
 * resume, menu and trackball events on to the runtime managers. The back key opens an exit dialog
 * unless a view is blocking.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.androidbox.g4mhsg2stjcn.R;

/**
 * The Activity Android starts: brings up the runtime, then launches and starts the MIDlet.
 */
public class MainActivity extends Activity {
	public static final String MIDLET_CLASS = "com.yesky.midlet.XMIDlet";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ViewManager sets its own root layout on the first setView.
		SystemManager.init(this);
		// Set before launch, so the MIDlet's getAppProperty("MIDlet-Name") sees it from the start.
		ApplicationManager.setProperty("MIDlet-Name", getString(R.string.app_name));
		ApplicationManager.launch(MIDLET_CLASS);
		ApplicationManager.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SystemManager.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SystemManager.resume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true so a menu exists; its items are filled in by onPrepareOptionsMenu each time
		// it opens.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuManager.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MenuManager.onMenuItemSelected(item);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While ViewManager reports a blocking view, back falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && !ViewManager.isBlocking()) {
			SystemManager.showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return InputManager.onTrackballEvent(event);
	}
}
