/*
 * Drives the set-as-sound entries of both screens through their context menus and checks the
 * results in the system settings and in MediaStoreStandIn, which Robolectric registers as the
 * media content provider. Each test starts a screen, picks an entry with entry(), runs the
 * services it starts through TestSupport, and then asserts the default sound, the copied file or
 * the toast. Storage permission is either granted up front or answered through
 * onRequestPermissionsResult. The write-settings app op is allowed in setUp so that a default
 * sound can be changed.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Set as sound through both screens: the context menu's ringtone, notification and alarm entries, with
 * the permission steps, end with the system default pointing at the copied track.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneJobTest {
	/**
	 * Roots of the source files the cases compare copies against: bundled assets, and the files
	 * the server on port 8765 serves.
	 */
	private static final String ASSETS = "src/main/assets/";
	private static final String WWW = "stubs/www/";
	/**
	 * Indexed by menu group minus one: groups 1, 2 and 3 are the ringtone, notification and alarm
	 * entries.
	 */
	private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
	/**
	 * The public folder of each type, in the same order as TYPES; assertDefaultIsCopyOf picks the
	 * index from the type.
	 */
	private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

	/** The MediaStore of the device: keeps the rows the service inserts. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Inserted values by their returned row Uri, so a default sound Uri looks up exactly what
		 * the service inserted.
		 */
		final Map<Uri, ContentValues> rows = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Row ids count up from 1 with each insert; delete removes nothing, so ids never
			// repeat within a test.
			Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
			rows.put(row, values);
			return row;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private StandInServer server;
	private MediaStoreStandIn media;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.bindRealServices();
		// Registered under the media authority, so the app's MediaStore inserts land in this
		// provider.
		media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// Mounted external storage lets the copies go to the public folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = TestSupport.app();
		// Allows the write-settings app op for this app, so a system default sound may be changed.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Activity start(Class<? extends Activity> screen) throws Exception {
		// setup takes the activity through create, start, resume and visible; the services it
		// started then run, which fills the track list.
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		TestSupport.runStartedServices();
		return activity;
	}

	/** The entry of the group in the track's context menu, opened as a long press opens it; null when absent. */
	private MenuItem entry(Activity activity, int index, int group) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// The list has no rows until it is measured and laid out; 480 by 800 pixels holds all four
		// rows, so a view holder exists for every index the tests use.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// createContextMenu lets the row's listener fill the menu as a long press would.
		list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}
		return null;
	}

	/** The default sound of the type is a MediaStore row whose file is a copy of the source in the type's folder. */
	private void assertDefaultIsCopyOf(int type, String source) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(TestSupport.app(), type);
		assertNotNull(uri);
		ContentValues row = media.rows.get(uri);
		// A device ignores a default whose MediaStore type is not audio (Robolectric skips that check).
		assertTrue(row.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
		File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
		// RingtoneManager types are 1, 2 and 4, so type - 1 indexes ringtone and notification,
		// while the alarm, 4, maps to index 2 instead of 3.
		String folder = FOLDERS[type == RingtoneManager.TYPE_ALARM ? 2 : type - 1];
		assertEquals(Environment.getExternalStoragePublicDirectory(folder), copy.getParentFile());
		// The same name and the same length show that the file was copied from this source.
		assertEquals(new File(source).getName(), copy.getName());
		assertEquals(new File(source).length(), copy.length());
	}

	@Test
	public void eachEntrySetsTheDefaultToTheCopiedTrack() throws Exception {
		shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Per screen, the track of the ringtone, notification and alarm entries: bundled tones
		// and remote files.
		Object[][] cases = {
				{Audio521639.class, new int[] {0, 2, 1}, new String[] {ASSETS + "Audio521639/playlist_961281_799988_521639/tone1.wav",
						WWW + "remote1.wav", ASSETS + "Audio521639/playlist_961281_799988_521639/tone2.wav"}},
				{Audio521643.class, new int[] {0, 1, 2}, new String[] {ASSETS + "Audio521643/playlist_961281_799988_521643/tone3.wav",
						WWW + "remote1.wav", WWW + "remote2.wav"}}};
		for (Object[] c : cases) {
			Activity activity = start((Class<? extends Activity>) c[0]);
			for (int group = 1; group <= 3; group++) {
				// Each pick starts exactly one service run, and its result is checked before the
				// next group.
				activity.onContextItemSelected(entry(activity, ((int[]) c[1])[group - 1], group));
				assertEquals(1, TestSupport.runStartedServices());
				assertDefaultIsCopyOf(TYPES[group - 1], ((String[]) c[2])[group - 1]);
			}
		}
	}

	@Test
	public void storagePermissionIsAskedAndTheAnswerResumesOrClearsTheAction() throws Exception {
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		for (Class<? extends Activity> screen : new Class[] {Audio521639.class, Audio521643.class}) {
			Activity activity = start(screen);
			ShadowActivity shadow = shadowOf(activity);
			// No storage permission yet: the notification entry, group 2, asks for it with request
			// code 2 and starts nothing.
			activity.onContextItemSelected(entry(activity, 0, 2));
			assertEquals(2, shadow.getLastRequestedPermission().requestCode);
			assertEquals(0, TestSupport.runStartedServices());
			// The grant resumes the parked action, so one service runs and the notification
			// default is set.
			activity.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_GRANTED});
			assertEquals(1, TestSupport.runStartedServices());
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

			// A refusal drops the parked alarm action: a later grant finds nothing to resume.
			activity.onContextItemSelected(entry(activity, 0, 3));
			// The alarm entry asks with request code 3.
			assertEquals(3, shadow.getLastRequestedPermission().requestCode);
			activity.onRequestPermissionsResult(3, storage, new int[] {PackageManager.PERMISSION_DENIED});
			activity.onRequestPermissionsResult(3, storage, new int[] {PackageManager.PERMISSION_GRANTED});
			assertEquals(0, TestSupport.runStartedServices());
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
		}
	}

	@Test
	public void liveStreamIsRefusedAndRingtoneNeedsAPhoneRadio() throws Exception {
		shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		for (Class<? extends Activity> screen : new Class[] {Audio521639.class, Audio521643.class}) {
			Activity activity = start(screen);
			// The stream is the last track of both lists.
			activity.onContextItemSelected(entry(activity, 3, 2));
			assertEquals(0, TestSupport.runStartedServices());
			// Nothing starts for the stream; a toast names the notification sound instead.
			assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
					ShadowToast.getTextOfLatestToast());

			assertNotNull(entry(activity, 0, 1));
			// With no phone radio the ringtone entry, group 1, is left out, while the notification
			// entry stays.
			shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			assertNull(entry(activity, 0, 1));
			assertNotNull(entry(activity, 0, 2));
			// Set back to GSM so the next screen in the loop has its ringtone entry again.
			shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		}
	}
}
