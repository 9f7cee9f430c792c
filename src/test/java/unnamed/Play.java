package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command: runs the app and plays the steps of -Dkeys, separated by spaces:
 * a MIDP key by name or code (UP DOWN LEFT RIGHT FIRE SOFT1 SOFT2 0-9 STAR POUND BACK, or -6, 53),
 * optionally repeated as KEY*n; hold:KEY:ms; tap:x,y (a MIDP screen point); wait:ms;
 * shot:name (writes target/shots/name.png); menu:N (options menu item N, 0 = About, 1 = Exit);
 * button:yes|no (the open dialog's buttons). The screen is written to target/shots/end.png at the end.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	@Test
	public void play() throws Exception {
		Session s = Session.start();
		// startWait, 3000 ms unless set, lets the app start before the first step.
		s.pump(Long.getLong("startWait", 3000));
		// An empty keys property gives one empty step, which is skipped.
		for (String step : System.getProperty("keys", "").trim().split("\\s+")) {
			if (step.isEmpty())
				continue;
			System.out.println("[play] " + step);
			// A limit of 2 keeps the rest whole, so hold:KEY:ms is split again below.
			String[] p = step.split(":", 2);
			if (p[0].equals("wait")) {
				s.pump(Long.parseLong(p[1]));
			} else if (p[0].equals("shot")) {
				System.out.println("[play] wrote " + s.shot(p[1]));
			} else if (p[0].equals("tap")) {
				String[] xy = p[1].split(",");
				s.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			} else if (p[0].equals("hold")) {
				String[] k = p[1].split(":");
				s.hold(k[0], Long.parseLong(k[1]));
			} else if (p[0].equals("menu")) {
				// A new menu each time, filled by the activity as the options key would fill it.
				Menu menu = new RoboMenu(s.activity);
				s.activity.onPrepareOptionsMenu(menu);
				for (int i = 0; i < menu.size(); i++)
					System.out.println("[play] menu " + i + ": " + menu.getItem(i).getTitle());
				s.activity.onOptionsItemSelected(menu.getItem(Integer.parseInt(p[1])));
				s.pump(300);
			} else if (p[0].equals("button")) {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// Yes on the exit dialog ends in System.exit; the guard turns that into a flag and
				// is removed even if the click throws.
				ExitGuard.install();
				try {
					d.getButton(p[1].equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
					s.pump(500);
				} finally {
					ExitGuard.remove();
				}
				// Nothing is left to drive after an exit; the end shot is still written.
				if (ExitGuard.exited) {
					System.out.println("[play] the app exited");
					break;
				}
			} else {
				// KEY*n presses the key n times; a bare key once.
				String[] k = step.split("\\*");
				for (int n = k.length > 1 ? Integer.parseInt(k[1]) : 1; n > 0; n--)
					s.press(k[0]);
			}
			// Any dialog left open is logged after each step.
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d.isShowing())
				System.out.println("[play] dialog: " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
		}
		System.out.println("[play] wrote " + s.shot("end"));
	}
}
