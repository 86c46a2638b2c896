/*
 * Runs playback through each screen, one test instance per screen with the titles of its first two
 * tracks, against the real AudioService and Robolectric's MediaPlayer. setUp registers each
 * bundled tone and the remote track with a fixed length and preparation time. As a result,
 * playback time moves only when a test idles the main looper with pass. The helpers press buttons,
 * rows and menu entries, then run the services those presses start. assertPlaying checks that the
 * service and the screen's controls agree. start and finish bracket every test and the restart in
 * the shuffle test.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * Playback, its controls, shuffle and repeat, the menus and the kept state through each screen as
 * the app joins it: the screen binds the real AudioService, its buttons and menus start it, and its
 * controls follow the service's broadcasts.
 * The MediaPlayer is Robolectric's: every track is registered with a length and a preparation time.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackJobTest {
	/**
	 * Track length in milliseconds; it shows as 0:05 and becomes the seek bar's max.
	 */
	private static final int LENGTH = 5000;
	/**
	 * Preparation time in milliseconds; a track stays in Preparing until this much looper time has
	 * passed.
	 */
	private static final int PREPARE = 100;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// The first two tracks of each list: two tones for Audio521639; a tone and the first
		// entry of the expanded remote playlist for Audio521643.
		return Arrays.asList(new Object[][] {
				{Audio521639.class, "Tone One", "Tone Two"},
				{Audio521643.class, "Tone Three", "Remote Tone One"}});
	}

	private final Class<? extends Activity> screen;
	private final String first;
	private final String second;
	private StandInServer server;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private AudioService service;

	public PlaybackJobTest(Class<? extends Activity> screen, String first, String second) {
		this.screen = screen;
		this.first = first;
		this.second = second;
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		// A bundled file is opened as a part of the app's package: it is known by its offset there.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Each asset is described by the same descriptor, offset and length the app gets from
		// openFd, so the registered source matches what the player is given.
		for (String asset : new String[] {"Audio521639/playlist_961281_799988_521639/tone1.wav",
				"Audio521639/playlist_961281_799988_521639/tone2.wav", "Audio521643/playlist_961281_799988_521643/tone3.wav"}) {
			AssetFileDescriptor fd = TestSupport.app().getAssets().openFd(asset);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
					new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARE));
			// The registration is keyed by the transformed string, so the descriptor can be closed
			// right away.
			fd.close();
		}
		// The remote track is opened by its URL, so the URL itself is its source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/files/remote1.wav"), new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARE));
		start();
	}

	@After
	public void tearDown() {
		finish();
		// Undoes the descriptor transform set in setUp.
		DataSource.reset();
		server.stop();
	}

	/** A fresh start of the screen with fresh services. */
	private void start() throws Exception {
		TestSupport.bindRealServices();
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		TestSupport.runStartedServices();
		service = TestSupport.service(AudioService.class);
	}

	/** Ends the screen and the services: LocalBroadcastManager outlives the test, their receivers must go. */
	private void finish() {
		controller.pause().stop().destroy();
		service.onDestroy();
		TestSupport.service(AudioCacheService.class).onDestroy();
	}

	private void pass(int millis) {
		// Moves the main looper's clock forward and runs what falls due, which is what moves
		// preparation, position updates and broadcasts forward.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		// A click may start services; running them here means each helper returns with the command
		// handled.
		TestSupport.runStartedServices();
	}

	private void tap(int track) throws Exception {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(track).itemView.performClick();
		TestSupport.runStartedServices();
	}

	/** Long-presses a row and picks the context-menu entry of the given group. */
	private void contextMenu(int track, int group) throws Exception {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// The long press opens the row's menu as a dialog, which is read back as the latest
		// AlertDialog.
		list.findViewHolderForAdapterPosition(track).itemView.performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		int position = -1;
		// The last entry whose group matches decides the clicked position.
		for (int i = 0; i < entries.getCount(); i++)
			if (((MenuItem) entries.getItem(i)).getGroupId() == group) position = i;
		shadowOf(menu).clickOnItem(position);
		TestSupport.runStartedServices();
	}

	private void optionsMenu(int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		TestSupport.runStartedServices();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shows(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Playing the named track, with pause offered instead of play. */
	private void assertPlaying(String title) {
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(title, service.getCurrentItem().title);
		assertEquals(title, text(R.id.track_title));
		assertEquals(true, shows(R.id.pause));
		assertEquals(false, shows(R.id.play));
	}

	@Test
	public void tappedTrackPlaysAndControlsFollow() throws Exception {
		tap(0);
		// Right after the tap the service is still preparing, yet the title already names the
		// chosen track.
		assertEquals(AudioService.State.Preparing, service.getState());
		assertEquals(first, text(R.id.track_title));
		pass(PREPARE);
		assertPlaying(first);
		assertEquals("0:05", text(R.id.time_total));
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(LENGTH, bar.getMax());
		// The bar and the time follow the position once a second (UI steps cost a few ms of clock).
		pass(2500);
		// After PREPARE, about 2500 ms of playing time has passed, which TimeFormatter shows as
		// 0:02, and the bar has followed.
		assertEquals("0:02", TimeFormatter.format(bar.getProgress()));
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void buttonsAndDraggingTheBar() throws Exception {
		// Play on a fresh screen, no track chosen yet, starts the first one.
		click(R.id.play);
		pass(PREPARE);
		assertPlaying(first);
		// 1500 ms played before the pause, so the resumed position reads 0:01.
		pass(1500);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		assertEquals(true, shows(R.id.play));
		click(R.id.play);
		// The paused track goes on where it was.
		assertPlaying(first);
		assertEquals("0:01", TimeFormatter.format(service.getPosition()));
		// next and prev each start a new preparation, so each needs PREPARE of clock before the
		// track counts as playing.
		click(R.id.next);
		pass(PREPARE);
		assertPlaying(second);
		click(R.id.prev);
		pass(PREPARE);
		assertPlaying(first);

		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Called with fromUser true, as a drag would be, so the service seeks to 3000 and the bar
		// and time follow.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		TestSupport.idle();
		assertEquals(3000, service.getPosition());
		assertEquals(3000, bar.getProgress());
		assertEquals("0:03", text(R.id.time_current));

		// Stop resets the shown time to 0:00 and offers play again.
		click(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(true, shows(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreKeptForTheNextStart() throws Exception {
		// One click on each indicator sets SHUFFLE and ONE_TRACK; the options menu then sets the
		// modes directly.
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		optionsMenu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		optionsMenu(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
		// The last choices before the restart are SHUFFLE and ALL_TRACKS, which the new start must
		// read back.
		optionsMenu(R.id.shuffle_mode_on);

		// finish ends the services too, so the modes after start come from what was kept, not from
		// a live service.
		finish();
		start();
		assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}

	@Test
	public void contextMenuAndOptionsMenuControlPlayback() throws Exception {
		// Each entry of groups 14 to 18 on the second row is checked by the state that follows it.
		contextMenu(1, 14);
		// The track plays for a while before the group 18 entry, so the 0:00 check that follows it
		// shows a real move back.
		pass(PREPARE + 2000);
		assertPlaying(second);
		contextMenu(1, 18);
		assertEquals("0:00", TimeFormatter.format(service.getPosition()));
		contextMenu(1, 16);
		assertEquals(AudioService.State.Paused, service.getState());
		contextMenu(1, 15);
		assertPlaying(second);
		contextMenu(1, 17);
		assertEquals(AudioService.State.Stopped, service.getState());

		// After a stop, the first row starts again from Preparing, hence the PREPARE wait.
		contextMenu(0, 14);
		pass(PREPARE);
		assertPlaying(first);
		optionsMenu(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(true, shows(R.id.play));
	}

	@Test
	public void stateKeptAcrossRecreateAndStop() throws Exception {
		tap(1);
		pass(PREPARE);
		// recreate replaces the activity object, so the field is refreshed and the new screen's
		// bind handled before the check.
		controller.recreate();
		activity = controller.get();
		TestSupport.runStartedServices();
		assertPlaying(second);

		controller.pause().stop();
		TestSupport.runStartedServices();
		SharedPreferences saved = activity.getPreferences(Context.MODE_PRIVATE);
		// Stopping the screen writes the current index and state to its preferences; 1 is the
		// tapped second row.
		assertEquals(1, saved.getInt("currentTrack", -1));
		assertEquals("Playing", saved.getString("playerState", null));
		// The service plays on while the screen is away, and the screen shows it again.
		pass(1000);
		// The screen shows the service's state again after it comes back.
		controller.restart().resume();
		TestSupport.runStartedServices();
		assertPlaying(second);
	}
}
