/*
 * Exercises the first list's long-press menu end to end: setUp builds the activity, waits for its
 * four rows and records each local broadcast from SetRingtoneService into heard. Every test goes
 * through choose(), which opens a row's context menu and picks an entry. answer() then plays the
 * system permission screen, and Host.run gives the service its turn before heard or the default
 * sounds are checked. assertSetTo reads the result back through RingtoneManager and the content
 * resolver.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Set as ringtone, notification or alarm sound, from the first list's row context menu through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Shared prefix of the broadcast actions and intent extras; the receiver strips it, so heard
	 * holds bare suffixes such as RINGTONE_SET.
	 */
	private static final String ACTION = "com.example.dj_remix_dangdut.offline.SetRingtoneService.";
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private Application app;
	private Audioplayer_1590155280_11b42aaec4 screen;
	/**
	 * Grows across a whole test and is never cleared, so the remote test expects both runs in
	 * order: [ERROR, RINGTONE_SET].
	 */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.start();
		// Mounted storage is the default here, so only the test that sets MEDIA_REMOVED hits the
		// no-external-storage refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter(ACTION + "RINGTONE_SET");
		filter.addAction(ACTION + "ERROR");
		// Registered before the activity is built, so no broadcast can be sent before the receiver
		// exists.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction().substring(ACTION.length()));
			}
		}, filter);
		screen = Robolectric.buildActivity(Audioplayer_1590155280_11b42aaec4.class).setup().get();
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// Four rows are expected. From the tests' use, row 1 is dangdut_2.mp3, row 2 is
		// dangdut_3.mp3 and row 3 is the live stream.
		Host.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
	}

	// Long-presses the row and picks the menu entry with that title
	private void choose(int row, String title) {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so the row
		// is scrolled in and the looper idled first.
		recycler.scrollToPosition(row);
		shadowOf(Looper.getMainLooper()).idle();
		recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The row menu is a framework AlertDialog whose entries are matched by their toString
		// text.
		ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(list.getAdapter().getItem(i).toString())) {
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no menu entry " + title);
	}

	// Answers the pending permission request as the system's permission screen does
	private void answer(boolean grant) {
		if (grant) {
			// Grants the permission to the application as well as reporting it, so later
			// permission checks in the code also see it granted.
			shadowOf(app).grantPermissions(STORAGE);
		}
		// These extras are the names and results the framework's permission request hands back, so
		// receiving them ends in the activity's permission result callback.
		Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
		// Takes the permission request the activity started for a result and answers it with that
		// same intent, so the request code matches.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The type's default sound is a media entry flagged as that kind of sound, holding these bytes
	private void assertSetTo(int type, byte[] expected) throws Exception {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// Picks the media column for the type: TYPE_RINGTONE checks is_ringtone, TYPE_ALARM checks
		// is_alarm, and anything else checks is_notification.
		String flag = type == RingtoneManager.TYPE_RINGTONE ? "is_ringtone" : type == RingtoneManager.TYPE_ALARM ? "is_alarm" : "is_notification";
		try (Cursor row = app.getContentResolver().query(uri, new String[] {flag}, null, null, null);
				InputStream in = app.getContentResolver().openInputStream(uri)) {
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(0));
			assertArrayEquals(expected, in.readAllBytes());
		}
	}

	private byte[] asset(String name) throws Exception {
		try (InputStream in = app.getAssets().open("Audioplayer_1590155280_11b42aaec4/playlist_0/" + name)) {
			return in.readAllBytes();
		}
	}

	// Job 1: with the permission, each choice makes the second track that default sound
	@Test
	public void grantedChoiceSetsEachKindOfSound() throws Exception {
		// Granted up front, so the choice skips the request and goes straight to the service.
		shadowOf(app).grantPermissions(STORAGE);
		byte[] track = asset("dangdut_2.mp3");
		choose(1, "Set as notification sound");
		Host.run();
		assertEquals("[RINGTONE_SET]", heard.toString());
		assertSetTo(RingtoneManager.TYPE_NOTIFICATION, track);
		// Setting the notification sound must leave the alarm default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		choose(1, "Set as ringtone");
		// Both choices are queued before a single Host.run, and both must take effect.
		choose(1, "Set as alarm sound");
		Host.run();
		assertSetTo(RingtoneManager.TYPE_RINGTONE, track);
		assertSetTo(RingtoneManager.TYPE_ALARM, track);
	}

	// Job 2: without it the request goes out; a grant carries on with the pending type and row
	@Test
	public void grantCarriesPendingChoiceOn() throws Exception {
		choose(2, "Set as alarm sound");
		// The request code tells which sound type is waiting: 3 here for an alarm, and 1 for a
		// ringtone in the denial test.
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		answer(true);
		Host.run();
		assertSetTo(RingtoneManager.TYPE_ALARM, asset("dangdut_3.mp3"));
	}

	// Job 2: a denial, or a rationale dialog cancelled, drops the pending choice; its OK asks again
	@Test
	public void denialOrCancelledRationaleDropsChoice() {
		choose(1, "Set as notification sound");
		answer(false);
		// -1 in pendingItemIndex means no choice is waiting for the permission.
		assertEquals(-1, (int) ReflectionHelpers.getField(screen, "pendingItemIndex"));

		// With a rationale due, the choice first shows a support-library AlertDialog instead of
		// requesting at once.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		choose(1, "Set as notification sound");
		Dialog rationale = ShadowDialog.getLatestDialog();
		// Cancels the dialog, as by back or an outside touch, rather than pressing a button.
		rationale.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, (int) ReflectionHelpers.getField(screen, "pendingItemIndex"));
		assertEquals(-1, (int) ReflectionHelpers.getField(screen, "permissionRequestCode"));

		choose(0, "Set as ringtone");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The rationale's OK requests the permission with the ringtone's code 1 and keeps row 0
		// waiting.
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		assertEquals(0, (int) ReflectionHelpers.getField(screen, "pendingItemIndex"));
		Host.run();
		// The request is never answered, so the service never runs.
		assertTrue(heard.isEmpty());
	}

	// Job 3: refusals before the service: ringtone without telephony, live stream, no external storage
	@Test
	public void refusalsToastAndStartNothing() {
		choose(0, "Set as ringtone");
		// Telephony is switched off before the grant arrives, so the ringtone check runs after the
		// permission is given.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		answer(true);
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

		// answer(true) left the permission granted, so this and the next choice reach their checks
		// without a request.
		choose(3, "Set as notification sound");
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, "notification sound"), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(0, "Set as alarm sound");
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, "alarm sound"), ShadowToast.getTextOfLatestToast());
		Host.run();
		// None of the three refusals started the service.
		assertTrue(heard.isEmpty());
	}

	// A remote item is copied from its downloaded cache file; one not downloaded ends in ERROR
	@Test
	public void remoteItemComesFromCacheOrFails() throws Exception {
		String uri = "http://127.0.0.1/tones/remote.mp3";
		// The item is built directly and handed to the service, bypassing the activity.
		AudioItem item = new AudioItem("Remote", "", uri, AudioItem.Type.FILE);
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(ACTION + "AUDIO_ITEM", item);
		intent.putExtra(ACTION + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		app.startService(intent);
		Host.run();
		// With no cache entry for the URI, the service can only report ERROR.
		assertEquals("[ERROR]", heard.toString());

		File file = new File(app.getFilesDir(), "remote.mp3");
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		// Registers the written file under the URI in the cache map the service looks up by this
		// name, marked as downloaded.
		AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
		cache.setFilePath(uri, file.getAbsolutePath());
		cache.setDownloaded(uri, true);
		app.startService(intent);
		Host.run();
		assertEquals("[ERROR, RINGTONE_SET]", heard.toString());
		assertSetTo(RingtoneManager.TYPE_NOTIFICATION, new byte[] {1, 2, 3});
		AudioCacheService.registerCache("audio_cache.dat", null);
	}
}
