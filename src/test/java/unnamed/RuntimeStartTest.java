/*
 * Starts the app and takes one test through the runtime's lifecycle, in order, on the same
 * Session. It checks that flushed drawing reaches the surface, then the two-item options menu,
 * then the about and exit dialogs with the pause and resume of graphics. It ends with a confirmed
 * exit, caught by ExitGuard, followed by a restart of the message dispatcher.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Bitmap;
import android.view.Menu;

import java.util.concurrent.atomic.AtomicBoolean;

import org.briviro.plugin.device.MIDPDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import com.androidbox.g4mhsg2stjcn.R;

@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RuntimeStartTest {
	/**
	 * Reads the message text through Robolectric's shadow, since AlertDialog has no public getter
	 * for it.
	 */
	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void startBringsUpRuntimeMenuAndExitDialog() {
		Session s = Session.start();
		assertNotNull(SystemManager.getHandler());
		MIDPDevice device = (MIDPDevice) DeviceManager.device;
		assertNotNull(device);

		// The device draws what was flushed onto the surface canvas.
		Graphics g = device.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 240, 320);
		device.flushGraphics();
		// The surface is twice the 240x320 screen on each axis. Its centre pixel, (240,320), shows
		// that the red frame was drawn onto it.
		Bitmap surface = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		device.onDraw(new Canvas(surface));
		assertEquals(0xFFFF0000, surface.getPixel(240, 320));

		Menu menu = new RoboMenu(s.activity);
		s.activity.onPrepareOptionsMenu(menu);
		assertEquals(2, menu.size());
		assertEquals(s.activity.getString(R.string.about), menu.getItem(0).getTitle());
		assertEquals(s.activity.getString(R.string.exit), menu.getItem(1).getTitle());

		s.activity.onOptionsItemSelected(menu.getItem(0));
		assertEquals(s.activity.getString(R.string.about_dialog), message(ShadowAlertDialog.getLatestAlertDialog()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		s.activity.onOptionsItemSelected(menu.getItem(1));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.activity.getString(R.string.exit_dialog), message(exit));
		// The pause comes after the dialog opens, so the looper is pumped before the flag is
		// checked.
		s.pump(200);
		assertTrue(GraphicsManager.paused);
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		s.pump(200);
		assertFalse(exit.isShowing());
		assertFalse(GraphicsManager.paused);

		// BACK must open the same exit dialog as the Exit menu item.
		s.press("BACK");
		exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals(s.activity.getString(R.string.exit_dialog), message(exit));
		ExitGuard.install();
		try {
			exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			s.pump(300);
		} finally {
			ExitGuard.remove();
		}
		// The exit call was caught by ExitGuard, yet the activity had already been asked to
		// finish.
		assertTrue(ExitGuard.exited);
		assertTrue(s.activity.isFinishing());

		// Created again after the destroy, the dispatcher hands on messages once more.
		MessageManager.onCreate();
		AtomicBoolean seen = new AtomicBoolean();
		MessageManager.addHandler(m -> {
			seen.set(m.what == 12345);
			return true;
		});
		MessageManager.postMessage(12345);
		// The handler runs when the dispatcher delivers the message, so the flag is polled instead
		// of read once.
		s.until("the restarted dispatcher", seen::get, 5000);
	}
}
