/*
 * Runs SDK listener classes and a feedback activity under Robolectric's default runner, and checks
 * what each one hands on: a report added to an outbox list, an install intent, a submitted
 * feedback record, and the update-check result for three owner setups.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mobclick.android.UmengFeedback;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The four SDK listeners run against the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkStandInTest {
	@Test
	public void reportIsHandedOn() {
		Context c = RuntimeEnvironment.getApplication();
		new ReportSendListener(c, "key", "crash log").onClick(null, 0);
		// The newest outbox entry is the one this click added.
		com.mobclick.android.a sent = com.mobclick.android.a.outbox.get(com.mobclick.android.a.outbox.size() - 1);
		assertEquals("key", sent.appKey);
		assertEquals("crash log", sent.content);
	}

	@Test
	public void apkListenerAsksAndroidToInstall() {
		Context c = RuntimeEnvironment.getApplication();
		File apk = new File(c.getFilesDir(), "update.apk");
		new ApkInstallListener(c, apk).onClick(null, 0);
		// Robolectric records started activities instead of launching them, so the intent is read
		// back from the application's shadow.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(apk.getAbsolutePath(), i.getData().getPath());
		assertEquals("application/vnd.android.package-archive", i.getType());
	}

	@Test
	public void feedbackIsSubmittedAndTheScreenCloses() {
		UmengFeedback f = Robolectric.buildActivity(UmengFeedback.class).setup().get();
		UmengFeedback.b(f).setSelection(2);
		UmengFeedback.c(f).setText("too hard");
		LinearLayout layout = (LinearLayout) UmengFeedback.c(f).getParent();
		((Button) layout.getChildAt(3)).performClick();
		assertTrue(UmengFeedback.A().sent.contains("0,2,too hard"));
		assertTrue(f.isFinishing());
	}

	@Test
	public void updateCheckRunsByNetwork() throws Exception {
		// Three setups give three results: allowing the update gives FALSE, a fresh owner leaves
		// null, and setting network gives TRUE.
		com.mobclick.android.a owner = new com.mobclick.android.a(null, "k", "", "", "", "");
		owner.updateAllowed = true;
		runCheck(owner);
		assertEquals(Boolean.FALSE, owner.updateChecked);
		owner = new com.mobclick.android.a(null, "k", "", "", "", "");
		runCheck(owner);
		assertNull(owner.updateChecked);
		owner.network = com.mobclick.android.d.r;
		runCheck(owner);
		assertEquals(Boolean.TRUE, owner.updateChecked);
	}

	/**
	 * Joining the thread makes sure the check has finished before the caller asserts on the owner.
	 */
	private static void runCheck(com.mobclick.android.a owner) throws InterruptedException {
		Thread t = new UpdateCheckThread(owner);
		t.start();
		t.join();
	}
}
