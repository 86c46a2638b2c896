/*
 * Follows each screen's playlist through several starts, a refresh and a broken saved file. It
 * counts every expansion broadcast that Audio521643_PlaylistManager sends. start always ends the
 * previous screen first and runs the work its stop queues, so each new start sees what the last
 * one saved. The steps are ordered so the count rises only when no usable saved list exists or a
 * refresh is asked for.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Refresh through both screens and their playlist managers: Audio521643's list is expanded from the
 * remote playlist and saved, a later start loads the saved JSON, refresh expands again and a broken
 * file falls back to expanding; Audio521639's plain list needs no manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobTest {
	private StandInServer server;
	private ActivityController<? extends Activity> controller;
	/**
	 * Number of expansion broadcasts received; the receiver is registered before any screen
	 * starts, so the first expansion is counted.
	 */
	private int expansions;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.bindRealServices();
		IntentFilter filter = new IntentFilter(Audio521643_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		// An intent's categories must all appear in the filter, so adding this lets intents
		// carrying CATEGORY_DEFAULT match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(TestSupport.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				expansions++;
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Ends the running screen, and the work its stop starts (Audio521643 saves its list). */
	private void finish() throws Exception {
		// controller is null on the first call, when no screen has started yet.
		if (controller != null) controller.pause().stop().destroy();
		controller = null;
		TestSupport.runStartedServices();
	}

	private Activity start(Class<? extends Activity> screen) throws Exception {
		finish();
		controller = Robolectric.buildActivity(screen).setup();
		TestSupport.runStartedServices();
		return controller.get();
	}

	private static int tracks(Activity activity) {
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	@Test
	public void refreshExpandsAndSavesAndALaterStartLoadsTheSavedList() throws Exception {
		assertEquals(4, tracks(start(Audio521639.class)));
		// No saved file is ever written for Audio521639's plain list.
		assertFalse(new File(TestSupport.app().getFilesDir(), "Audio521639_playlist.json").exists());

		File saved = new File(TestSupport.app().getFilesDir(), "Audio521643_playlist.json");
		// No saved list yet: the manager expands the remote playlist and saves the result.
		assertEquals(4, tracks(start(Audio521643.class)));
		assertEquals(1, expansions);
		assertTrue(saved.exists());
		assertEquals("Remote Tone Two", Audio521643_PlaylistManager.getLoadedPlaylist().getItem(2).title);

		// With the server gone only the saved JSON can give the list.
		server.stop();
		Activity activity = start(Audio521643.class);
		assertEquals(4, tracks(activity));
		// Still 1: the list came from the saved JSON, not from a new expansion.
		assertEquals(1, expansions);

		// A server is needed again because refresh expands from the remote playlist.
		server = TestSupport.startServer();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		TestSupport.runStartedServices();
		assertEquals(2, expansions);
		// After the refresh expands the list again, its status reads SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio521643_PlaylistManager.readStatus(activity));

		// A broken saved file is expanded again and overwritten.
		finish();
		FileOutputStream out = new FileOutputStream(saved);
		// Invalid JSON makes the load fail, so the manager expands instead, as the third broadcast
		// shows.
		out.write("{ broken".getBytes("UTF-8"));
		out.close();
		assertEquals(4, tracks(start(Audio521643.class)));
		assertEquals(3, expansions);
		// Reading the file back with a PlaylistLoader proves it was overwritten with the
		// four-track list.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(TestSupport.app(), saved.getName());
		assertEquals(4, loader.build(TestSupport.app()).size());
	}
}
