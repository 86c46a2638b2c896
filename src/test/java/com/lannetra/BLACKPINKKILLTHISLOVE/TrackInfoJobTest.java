/*
 * Drives the track info entry of both screens and checks the dialogs that come back. Each test
 * starts the screens, finds a track of the needed type with indexOf, picks the entry with
 * askTrackInfo, and waits in awaitInfoDialog for the info dialog to replace the progress dialog.
 * Metadata for bundled files is registered with ShadowMediaMetadataRetriever. Stream status comes
 * from the server on port 8765, which one test replaces with a socket that drops every connection.
 * tearDown resets the AsyncTask executor and the DataSource transform that tests change.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The track info dialog through both screens: the context menu's track info entry starts
 * the lookup behind the progress dialog (3) and its result fills the info dialog (2).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoJobTest {
	/**
	 * Lines in the dialog texts are joined with the platform line separator.
	 */
	private static final String NL = System.getProperty("line.separator");
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// The host serves the remote playlist that Audio521643 expands when it starts.
		server = TestSupport.startServer();
		TestSupport.bindRealServices();
	}

	@After
	public void tearDown() {
		server.stop();
		ShadowPausedAsyncTask.reset();
		DataSource.reset();
	}

	@Test
	public void bundledTrackShowsItsTags() throws Exception {
		// The asset descriptors the screens open are told apart by their offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (Class<? extends Activity> type : screens()) {
			Activity screen = start(type);
			int index = indexOf(screen, AudioItem.TrackType.ASSET);
			AudioItem item = item(screen, index);
			String tag = type.getSimpleName();
			// Opens the same asset the screen plays: for Audio521639, substring(5) gives 521639,
			// so the path is Audio521639/playlist_961281_799988_521639/ followed by the item's
			// file name.
			AssetFileDescriptor file = screen.getAssets().openFd(tag + "/playlist_961281_799988_" + tag.substring(5) + "/" + item.uri);
			// Metadata is keyed by the data source built from this descriptor; with the offset
			// transform, the screen's own open of the same asset finds it.
			DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			file.close();
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, tag + " title");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

			askTrackInfo(screen, index);
			Dialog info = awaitInfoDialog();
			assertEquals(tag + " title", text(info, R.id.title_text));
			assertEquals("An Artist", text(info, R.id.artist_text));
			assertEquals("An Album", text(info, R.id.album_text));
			assertEquals("2019", text(info, R.id.year_text));
			assertEquals(item.description, text(info, R.id.description_text));
			// A bundled file has no station status, so that view stays hidden.
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		}
	}

	@Test
	public void lookupCutShortByRotationRestartsBeforeTheListIsBack() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Built by hand so the same controller can recreate the screen later.
		ActivityController<Audio521643> controller = Robolectric.buildActivity(Audio521643.class).setup();
		TestSupport.runStartedServices();
		Activity screen = controller.get();
		int index = indexOf(screen, AudioItem.TrackType.ASSET);
		AssetFileDescriptor file = screen.getAssets().openFd("Audio521643/playlist_961281_799988_521643/" + item(screen, index).uri);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
		file.close();
		// The lookup waits; the screen is turned while the progress dialog shows.
		ShadowPausedAsyncTask.overrideExecutor(command -> { });
		askTrackInfo(screen, index);
		// The default executor is back before the screen is recreated, so the restarted lookup
		// actually runs.
		ShadowPausedAsyncTask.reset();
		controller.recreate(); // the expandable list comes back from the manager only later
		// The system restores the progress dialog (3) as Activity.restoreManagedDialogs does;
		// Robolectric keeps no managed dialogs.
		Audio521643 restored = controller.get();
		// Creating and preparing dialog 3 on the new screen starts the lookup again, and its
		// result shows the registered title.
		restored.onPrepareDialog(3, restored.onCreateDialog(3));
		assertEquals("Tagged title", text(awaitInfoDialog(), R.id.title_text));
	}

	@Test
	public void liveStreamShowsStatusOfTheStation() throws Exception {
		// An open connection to the station's stream makes it count one listener; reading a byte
		// shows the stream has begun.
		HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8765/stream").openConnection();
		InputStream in = listener.getInputStream();
		assertTrue(in.read() >= 0);
		try {
			for (Class<? extends Activity> type : screens()) {
				Activity screen = start(type);
				int index = indexOf(screen, AudioItem.TrackType.LIVE_STREAM);
				AudioItem item = item(screen, index);

				askTrackInfo(screen, index);
				Dialog info = awaitInfoDialog();
				// The title text holds the track's title, an empty line, then the song the station
				// reports.
				assertEquals(item.title + NL + NL + "stream.wav", text(info, R.id.title_text));
				// One listener (one address), the most at once, the station's limit, 8 kHz 8-bit mono.
				assertEquals(screen.getString(R.string.metadata_status_online) + NL
						+ screen.getString(R.string.metadata_current_listeners, 1, 1) + NL
						+ screen.getString(R.string.metadata_peak_listeners, 1) + NL
						+ screen.getString(R.string.metadata_max_listeners, 32) + NL
						+ screen.getString(R.string.metadata_bitrate, 64), text(info, R.id.shoutcast_text));
				assertEquals(item.description, text(info, R.id.description_text));
			}
		} finally {
			// Closed in finally so the station drops the listener even when an assertion fails.
			listener.disconnect();
		}
	}

	@Test
	public void stationDownStillShowsTheDialogAndIsNotAskedAgain() throws Exception {
		// The lists are built while the host is up; then the station goes down.
		List<Activity> started = new ArrayList<>();
		// Both screens build their lists now, because Audio521643 fetches its remote playlist
		// while starting.
		for (Class<? extends Activity> type : screens())
			started.add(start(type));
		server.stop();
		// Down: the port drops every connection (held so that no other test run here takes it;
		// waits while one has).
		ServerSocket held = null;
		// Binds the loopback port, retrying every 200 ms for up to five minutes while another
		// process holds it.
		for (long end = System.currentTimeMillis() + 300000; held == null; Thread.sleep(200)) {
			try {
				held = new ServerSocket(8765, 50, InetAddress.getLoopbackAddress());
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) throw e;
			}
		}
		final ServerSocket down = held;
		// Accepts each connection and closes it at once; the loop ends when closing the socket
		// makes accept throw.
		new Thread() {
			@Override
			public void run() {
				try {
					while (true) down.accept().close();
				} catch (IOException e) {
					// closed
				}
			}
		}.start();
		try {
			for (Activity screen : started) {
				int index = indexOf(screen, AudioItem.TrackType.LIVE_STREAM);
				AudioItem item = item(screen, index);

				askTrackInfo(screen, index);
				Dialog info = awaitInfoDialog();
				assertEquals(item.title, text(info, R.id.title_text));
				assertEquals(item.description, text(info, R.id.description_text));
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
				// The screen records the stream whose status lookup failed, and the second ask
				// depends on that record.
				assertEquals(item.uri, lastBadStream(screen));
				info.cancel();

				// The second ask opens the dialog without a lookup.
				askTrackInfo(screen, index);
				// No task is created the second time, because the failed stream is remembered.
				assertNull(task(screen));
				assertTrue(awaitInfoDialog().isShowing());
			}
		} finally {
			down.close();
		}
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
		for (Class<? extends Activity> type : screens()) {
			Activity screen = start(type);
			// The lookup waits in this list instead of running.
			final List<Runnable> waiting = new ArrayList<>();
			// Queued commands never run, so the task stays pending while the progress dialog
			// shows.
			ShadowPausedAsyncTask.overrideExecutor(new Executor() {
				@Override
				public void execute(Runnable command) {
					waiting.add(command);
				}
			});
			askTrackInfo(screen, indexOf(screen, AudioItem.TrackType.ASSET));
			TrackInfoTask<?, ?> task = task(screen);
			assertNotNull(task);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);

			// Cancelling the progress dialog must cancel the task and clear the screen's reference
			// to it; idle lets the posted cancel handling run first.
			progress.cancel();
			TestSupport.idle();
			assertTrue(task.isCancelled());
			assertNull(task(screen));
			assertFalse(progress.isShowing());
			// Reset inside the loop so the next screen starts with the default executor.
			ShadowPausedAsyncTask.reset();
		}
	}

	@Test
	public void statusPageTitleKeepsItsCommasAndBadPagesGiveNull() {
		// Fields in order are current listeners 3, online 1, peak 5, max 32, unique 2 and bitrate
		// 128; everything after the sixth comma is the title, commas included.
		StreamMetadata metadata = StreamMetadataTask.parse("<HTML><BODY>3,1,5,32,2,128,Artist, Song, Live</BODY></HTML>");
		assertEquals("Artist, Song, Live", metadata.getTitle());
		assertEquals("3 1 5 32 2 128", metadata.currentListeners + " " + metadata.online + " " + metadata.peakListeners + " "
				+ metadata.maxListeners + " " + metadata.uniqueListeners + " " + metadata.bitrate);
		// Six fields with no title give null, and so does a field that is not a number.
		assertNull(StreamMetadataTask.parse("<html><body>3,1,5,32,2,128</body></html>"));
		assertNull(StreamMetadataTask.parse("<html><body>3,1,five,32,2,128,Song</body></html>"));
	}

	/** Starts a screen; its playlist manager loads (Audio521643: expands) the list it shows. */
	private static Activity start(Class<? extends Activity> type) throws Exception {
		Activity screen = Robolectric.buildActivity(type).setup().get();
		TestSupport.runStartedServices();
		return screen;
	}

	private static List<Class<? extends Activity>> screens() {
		List<Class<? extends Activity>> screens = new ArrayList<>();
		screens.add(Audio521639.class);
		screens.add(Audio521643.class);
		return screens;
	}

	/** Picks the track info entry of the track's context menu as the screen builds it. */
	private static void askTrackInfo(Activity screen, int index) {
		// Fills the menu through the screen's own onCreateTrackContextMenu rather than a row view,
		// so no layout is needed.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		((TrackListAdapter.TrackContextMenuListener) screen).onCreateTrackContextMenu(menu, index);
		// Group 6 is track info, and its item id carries the track index.
		MenuItem trackInfo = null;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == 6) trackInfo = menu.getItem(i);
		assertNotNull(trackInfo);
		assertEquals(index, trackInfo.getItemId());
		assertTrue(screen.onContextItemSelected(trackInfo));
	}

	private static Dialog awaitInfoDialog() throws Exception {
		// Waits up to 10 seconds for a showing dialog that is not the progress dialog.
		TestSupport.idleUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
		}, 10000);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Fails on a hidden view, so a text is read only where the dialog shows it.
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	private static TrackListAdapter adapter(Activity screen) {
		return (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	private static AudioItem item(Activity screen, int index) {
		return adapter(screen).getItem(index);
	}

	private static int indexOf(Activity screen, AudioItem.TrackType type) {
		// Returns the first track of the type, or fails the test when the list has none.
		for (int i = 0; i < adapter(screen).getItemCount(); i++)
			if (item(screen, i).type == type) return i;
		throw new AssertionError("no " + type + " track");
	}

	private static TrackInfoTask<?, ?> task(Activity screen) {
		// The two screens name the task field differently; any screen that is not Audio521639 is
		// treated as Audio521643.
		return screen instanceof Audio521639 ? ((Audio521639) screen).infoTask : ((Audio521643) screen).trackInfoTask;
	}

	private static String lastBadStream(Activity screen) {
		// The field holding the failed stream is also named differently on each screen.
		return screen instanceof Audio521639 ? ((Audio521639) screen).lastErrorHtml : ((Audio521643) screen).lastBadHtml;
	}
}
