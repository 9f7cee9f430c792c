package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.briviro.plugin.device.MIDPDevice;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Drives the app as a user does: starts MainActivity, presses keys and taps, and reads what the
 * MIDP screen shows. Robolectric's main looper is paused, so it is idled while the app's own
 * threads run.
 */
public class Session {
	public MainActivity activity;
	public org.robolectric.android.controller.ActivityController<MainActivity> controller;

	public static Session start() {
		// The host plays no sound: every clip the app writes is a one-second silence.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Session s = new Session();
		// setup runs create, start and resume.
		s.controller = Robolectric.buildActivity(MainActivity.class).setup();
		s.activity = s.controller.get();
		// A short pump lets the app run the work it posts while starting.
		s.pump(300);
		return s;
	}

	/** Lets the app run for ms of real time, running what it posts to the UI thread. */
	public void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			// The main looper is paused, so posted UI work runs only when it is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// 5 ms sleeps give the app's own threads real time between idles.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		// A last idle runs what was posted during the final sleep; the loop runs at least once,
		// even for 0 ms.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps until cond holds; fails after ms. */
	public void until(String what, java.util.function.BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				try {
					// A screenshot of the stuck state is written first; a write error is ignored
					// so the failure still names what was awaited.
					shot("timeout");
				} catch (IOException e) {
				}
				throw new AssertionError("timed out waiting for " + what);
			}
			pump(50);
		}
	}

	/** The colour the MIDP screen shows at (x, y), without alpha. */
	public int pixel(int x, int y) {
		// Alpha is masked off so callers compare plain 0xRRGGBB.
		return screen().getPixel(x, y) & 0xFFFFFF;
	}

	/** Starts the app, answers the music prompt with soft key (SOFT1 on, SOFT2 off) and waits for the title menu. */
	public static Session toTitle(String music) {
		Session s = start();
		// The prompt: a black screen with its two answers in the bottom corners.
		s.until("the music prompt", () -> s.pixel(120, 160) == 0 && s.pixel(120, 200) == 0 && s.anyLight(0, 295, 30, 25), 30000);
		s.press(music);
		s.until("the title menu", s::onTitle, 10000);
		return s;
	}

	/** Whether the map's grass shows at (x, y), as it does with no menu over the map. */
	public boolean grassAt(int x, int y) {
		int c = pixel(x, y);
		// Each channel within 7 of 7C, B3 and 42.
		return Math.abs((c >> 16) - 0x7C) < 8 && Math.abs((c >> 8 & 0xFF) - 0xB3) < 8 && Math.abs((c & 0xFF) - 0x42) < 8;
	}

	public boolean onTitle() {
		return pixel(120, 160) == 0x263238;
	}

	/** Whether some pixel in the box is light (text). */
	public boolean anyLight(int x, int y, int w, int h) {
		Bitmap b = screen();
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if ((b.getPixel(i, j) & 0xFF) > 0xC0)
					return true;
		return false;
	}

	/** From the title menu: a new game, waiting until the first map runs. */
	public void newGame() {
		press("FIRE");
		// Needs a scene, a player and at least one frame counted.
		until("the first map", () -> GameWorld.getScene() != null && GameWorld.getScene().getPlayer() != null && GameWorld.getFrameCount() > 0, 15000);
		pump(1500);
	}

	public Actor player() {
		return GameWorld.getScene().getPlayer();
	}

	/** Holds a direction key until cond holds (or ms pass). */
	public void walk(String key, java.util.function.BooleanSupplier cond, long ms) {
		keyDown(key);
		long end = System.currentTimeMillis() + ms;
		// ms only bounds the walk: when time runs out it ends without failing.
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end)
			pump(10);
		keyUp(key);
		pump(300);
	}

	/** Walks into the first map's enemy until its battle starts. */
	public void touchEnemy() {
		// Either walk stops as soon as a battle begins, so the player never walks past the enemy.
		walk("RIGHT", () -> player().posX >= 236 || Battle.instance != null, 4000);
		walk("DOWN", () -> Battle.instance != null, 6000);
		until("the battle", () -> Battle.instance != null, 8000);
	}

	/** Fire talks to the NPC in reach and turns the pages until a story battle starts. */
	public void talkUntilBattle() {
		// At most 10 presses; the wait below fails if no battle starts.
		for (int i = 0; i < 10 && Battle.instance == null; i++)
			press("FIRE");
		until("a story battle", () -> Battle.instance != null, 8000);
	}

	/** Takes the tutorial battle through the keys it teaches: 1, 1, 1, then 2, then 3. */
	public void tutorialKeys() {
		// The same round of keys repeats, at most 10 times, until SkillMenu.initialized.
		for (int i = 0; i < 10 && !SkillMenu.initialized; i++)
			for (String key : new String[] { "FIRE", "1", "1", "1", "2", "3" })
				press(key);
	}

	/** Enters attacks and runs them (fire passes the notices) until the battle is over. */
	public void fight() {
		// Rounds of 1, SOFT1, FIRE for up to 90 s; each key is pressed only while the battle
		// lasts, so none falls on the map. A timeout ends quietly, leaving callers to check.
		long end = System.currentTimeMillis() + 90000;
		while (Battle.instance != null && System.currentTimeMillis() < end)
			for (String key : new String[] { "1", "SOFT1", "FIRE" })
				if (Battle.instance != null)
					press(key);
	}

	/** The Android key code of a MIDP key name (UP, FIRE, SOFT1, 5, ...) or a MIDP code (-6, 53). */
	public static int keyCode(String name) {
		switch (name.toUpperCase()) {
		case "UP": case "-1": return KeyEvent.KEYCODE_DPAD_UP;
		case "DOWN": case "-2": return KeyEvent.KEYCODE_DPAD_DOWN;
		case "LEFT": case "-3": return KeyEvent.KEYCODE_DPAD_LEFT;
		case "RIGHT": case "-4": return KeyEvent.KEYCODE_DPAD_RIGHT;
		case "FIRE": case "-5": return KeyEvent.KEYCODE_DPAD_CENTER;
		case "SOFT1": case "LSK": case "-6": return KeyEvent.KEYCODE_SOFT_LEFT;
		case "SOFT2": case "RSK": case "-7": return KeyEvent.KEYCODE_SOFT_RIGHT;
		case "STAR": case "*": case "42": return KeyEvent.KEYCODE_STAR;
		case "POUND": case "#": case "35": return KeyEvent.KEYCODE_POUND;
		case "BACK": return KeyEvent.KEYCODE_BACK;
		}
		// Any other name must be a number, or parseInt throws.
		int n = Integer.parseInt(name);
		// Digits 0-9 as they stand, or MIDP codes 48-57; 53 gives KEYCODE_0 + 5.
		return KeyEvent.KEYCODE_0 + (n >= 48 ? n - 48 : n);
	}

	public void keyDown(String name) {
		activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, keyCode(name), 0));
	}

	public void keyUp(String name) {
		activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode(name), 0));
	}

	/** Presses and releases a key, then lets a few frames pass. */
	public void press(String name) {
		keyDown(name);
		// The key stays down 150 ms so the game sees it held for some frames.
		pump(150);
		keyUp(name);
		pump(250);
	}

	/** Holds a key down for ms. */
	public void hold(String name, long ms) {
		keyDown(name);
		pump(ms);
		keyUp(name);
		pump(150);
	}

	/** Taps the view at the point that shows MIDP screen point (x, y). */
	public void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		pump(150);
		touch(MotionEvent.ACTION_UP, x, y);
		pump(250);
	}

	public void touch(int action, int x, int y) {
		android.view.View v = GraphicsManager.surfaceView;
		// The 240x320 screen is scaled evenly to fit the view and centred; +0.5 aims at the
		// pixel's middle. A 480x800 view gives scale 2, y offset 80, and puts point (0,0) at (1,
		// 81).
		float scale = Math.min(v.getWidth() / 240f, v.getHeight() / 320f);
		float vx = (v.getWidth() - 240 * scale) / 2 + (x + 0.5f) * scale;
		float vy = (v.getHeight() - 320 * scale) / 2 + (y + 0.5f) * scale;
		touchView(action, vx, vy);
	}

	/** Touches the surface at view coordinates. */
	public void touchView(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A single pointer at view coordinates; the event goes back to the pool after dispatch.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		GraphicsManager.surfaceView.dispatchTouchEvent(e);
		e.recycle();
	}

	/** What the MIDP screen shows now. */
	public Bitmap screen() {
		// At 240x320, one bitmap pixel is one screen pixel.
		Bitmap b = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
		((MIDPDevice) DeviceManager.device).onDraw(new Canvas(b));
		return b;
	}

	public File shot(String name) throws IOException {
		// Relative to the working directory; the folder is made if missing.
		File f = new File("target/shots/" + name + ".png");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}
}
