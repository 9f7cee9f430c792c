package unnamed;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The app's own threads (messages, rendering, the game) pace themselves with SystemClock.sleep.
 * Robolectric's clock would only jump ahead there, so those threads would spin; off the main
 * thread they sleep for real.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		// On the main thread Robolectric's behaviour stays: its clock moves ahead with no real
		// wait.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the thread's own code can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
