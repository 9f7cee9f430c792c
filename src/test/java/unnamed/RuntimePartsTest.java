/*
 * Exercises record storage, media playback, SMS, alerts and the on-screen exit button against one
 * started app, which the tests share through app(). Each test calls app() first, so whichever test
 * runs first starts MainActivity and the later ones reuse that Session.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.androidbox.g4mhsg2stjcn.R;

/** Storage, sound, SMS and the on-screen keypad, in one started app. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RuntimePartsTest {
	/**
	 * Set by the first app() call; later calls return it for as long as it is non-null.
	 */
	private static Session session;

	private static Session app() {
		if (session == null)
			session = Session.start();
		return session;
	}

	@Test
	public void recordStoreReadsBackWhatWasSaved() throws Exception {
		app();
		try {
			RecordStore.open("save_test", false);
			fail("an absent store opens only with create");
		} catch (RecordStoreException expected) {
		}
		RecordStore rs = RecordStore.open("save_test", true);
		// addRecord copies only bytes 1..2, which are {1, 2}, and record ids count up from 1.
		assertEquals(1, rs.addRecord(new byte[] { 9, 1, 2 }, 1, 2));
		assertEquals(2, rs.addRecord(new byte[] { 0 }, 0, 1));
		// setRecord replaces record 2's single byte with three bytes, so its size becomes 3.
		rs.setRecord(2, new byte[] { 7, 8, 9 }, 0, 3);
		rs.close();

		// Reopening after close, without create, shows that the records were kept under the
		// store's name.
		RecordStore again = RecordStore.open("save_test", false);
		assertEquals(2, again.getNumRecords());
		assertArrayEquals(new byte[] { 1, 2 }, again.getRecord(1));
		assertEquals(3, again.getRecordSize(2));
		assertArrayEquals(new byte[] { 7, 8, 9 }, again.getRecord(2));
	}

	@Test
	public void soundClipPlaysLoopsChangesVolumeAndStops() throws Exception {
		app();
		byte[] clip = new byte[37];
		Arrays.fill(clip, (byte) 1);
		String path = SystemManager.getActivity().getFilesDir().getAbsolutePath() + "/temp37.mid";
		// Registers one-second media info for the file path the player is expected to use, so
		// Robolectric's shadow MediaPlayer can prepare it. The same name, temp37, is the key read
		// from the players map below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Player player = Manager.createPlayer(new ByteArrayInputStream(clip), "audio/midi");
		player.realize();
		player.prefetch();
		assertEquals(Player.PREFETCHED, player.getState());
		// In MIDP a loop count of -1 means playing without end, and here it must turn on
		// MediaPlayer looping.
		player.setLoopCount(-1);
		player.start();
		MediaPlayer mp = ((MediaManager.MediaEntry) MediaManager.getPlayers().get("temp37")).player;
		assertTrue(mp.isPlaying());
		assertTrue(mp.isLooping());
		((VolumeControl) player.getControls()[0]).setLevel(66);
		// Level 66 on MIDP's 0..100 scale must become a MediaPlayer volume of 0.66.
		assertEquals(0.66f, org.robolectric.Shadows.shadowOf(mp).getLeftVolume(), 0.001f);
		player.stop();
		assertFalse(mp.isPlaying());
		player.close();
		// A closed player's MediaPlayer is reset for reuse, not released.
		Player again = Manager.createPlayer(new ByteArrayInputStream(clip), "audio/midi");
		again.start();
		assertTrue(mp.isPlaying());
	}

	@Test
	public void smsPurchaseIsRefusedByTheStandIn() throws Exception {
		app();
		MessageConnection conn = (MessageConnection) Connector.openConnection("sms://10086");
		LabeledAddress msg = (LabeledAddress) conn.newMessage("text");
		msg.setAddressLabel("X13");
		try {
			conn.send(msg);
			fail("billing answers unpaid");
		} catch (IOException expected) {
		}
		try {
			// Any scheme other than sms must already fail when the connection is opened.
			Connector.openConnection("http://example.invalid/");
			fail("only sms is served");
		} catch (IOException expected) {
		}
	}

	@Test
	public void alertWithoutTitleIsShown() {
		Session s = app();
		Display.INSTANCE.setCurrent(new AlertScreen());
		// The dialog is shown from the UI thread, so the main looper is pumped before the test
		// looks for it.
		s.pump(100);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		assertTrue(d.isShowing());
		// Dismissing the dialog keeps it from staying open in the app the other tests share.
		d.dismiss();
	}

	@Test
	public void onScreenExitButtonOpensTheExitDialog() {
		Session s = app();
		// These are view coordinates passed straight to the surface, so they skip the MIDP-to-view
		// scaling that touch() applies.
		s.touchView(MotionEvent.ACTION_DOWN, 300, 10);
		s.touchView(MotionEvent.ACTION_UP, 300, 10);
		s.pump(100);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		assertTrue(d.isShowing());
		assertEquals(s.activity.getString(R.string.exit_dialog), org.robolectric.Shadows.shadowOf(d).getMessage().toString());
		// The negative button closes the dialog without exiting, so the shared app keeps running.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}
}
