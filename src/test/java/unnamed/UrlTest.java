/*
 * Checks how the game's URL requests reach Android. openUrl returns false at once and the activity
 * starts later, so each start is awaited in the shadow's queue of started intents. Web links give
 * a view intent, tel links give a dial intent, and other schemes give nothing.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import com.yesky.midlet.XMIDlet;

/** The engine's URL call: MIDlet.platformRequest hands it to the system, which opens web and phone links only. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UrlTest {
	@Test
	public void urlOpensTheBrowserOrTheDialerOnly() {
		Session s = Session.start();
		s.until("the game's engine", () -> XMIDlet.engine != null, 10000);
		ShadowActivity shadow = shadowOf(s.activity);
		assertFalse("the request is handed on and the game goes on", UrlLauncher.openUrl("http://example.invalid/more"));
		s.until("the browser", () -> shadow.peekNextStartedActivity() != null, 5000);
		Intent web = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://example.invalid/more", web.getDataString());
		UrlLauncher.openUrl("tel:10086");
		s.until("the dialer", () -> shadow.peekNextStartedActivity() != null, 5000);
		assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());
		UrlLauncher.openUrl("sms:10086");
		// Nothing is awaited here, so a fixed pump gives the request time before the queue is
		// checked.
		s.pump(500);
		assertNull("other schemes start nothing", shadow.getNextStartedActivity());
		// A link that no app opens is refused, and later requests are still handled.
		shadowOf(s.activity.getApplication()).checkActivities(true);
		assertFalse(SystemManager.openUri("tel:10086"));
		UrlLauncher.openUrl("tel:10086");
		s.pump(500);
		shadowOf(s.activity.getApplication()).checkActivities(false);
		UrlLauncher.openUrl("http://example.invalid/again");
		s.until("the browser after a refused link", () -> shadow.peekNextStartedActivity() != null, 5000);
	}
}
