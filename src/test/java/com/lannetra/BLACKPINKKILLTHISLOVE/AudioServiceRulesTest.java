/*
 * Drives a real AudioService under Robolectric, with ShadowMediaPlayer standing in for playback:
 * every media address is registered with a duration, so no network or file is opened. Time moves
 * only when a test idles the main looper, which makes completions, errors and retries happen at
 * known moments. The service's local broadcasts are collected in order for assertions, and the
 * shadow of every MediaPlayer the service creates is recorded, so the number of players shows how
 * often a track was started.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService's own rules: advancing on completion, retrying a failing track, cached copies, lists handed over. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceRulesTest {
	/**
	 * The addresses are never fetched; they only key the shadow media info registered for them.
	 */
	private static final String A = "http://localhost:8765/files/a.wav";
	private static final String B = "http://localhost:8765/files/b.wav";
	private static final String C = "http://localhost:8765/files/c.wav";

	private AudioService service;
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Filled by the create listener in creation order, so index 3 is the fourth player the service
	 * made.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Lists CATEGORY_DEFAULT so broadcasts that carry that category still match the filter.
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
		service.onDestroy();
		// Clears the map stored under the service's cache file so a map put by one test is not
		// seen by the next.
		AudioCacheService.putCacheMap(AudioService.CACHE_FILE, null);
	}

	/** Remote files of one second, named after their file. */
	private static Playlist playlist(String id, String... uris) {
		List<AudioItem> items = new ArrayList<>();
		for (String uri : uris) {
			items.add(new AudioItem(uri, uri.substring(uri.lastIndexOf('/') + 1), "", AudioItem.TrackType.REMOTE_FILE));
			// MediaInfo(1000, 0) gives a duration of 1000 ms and no preparation delay, so a track
			// ends after pass(1000).
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		Playlist playlist = new Playlist(items);
		playlist.id = id;
		return playlist;
	}

	private Intent playIntent(int index) {
		// Explicit intent for the service's play action, with the track index to start from.
		return new Intent(service.getPlayAction(), null, service, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, index);
	}

	private void play(Playlist playlist, int index) {
		service.setPlaylist(playlist);
		service.onStartCommand(playIntent(index), 0, 1);
		// Runs tasks already due on the main looper so preparation and start complete before the
		// test checks state.
		pass(0);
	}

	private void pass(int millis) {
		// Advances the paused main looper's clock and runs every task due by then, such as a
		// track's completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Scans all broadcasts so the latest one with the action wins; null when none was sent.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts)
			if (action.equals(intent.getAction())) found = intent;
		return found;
	}

	@Test
	public void completionAdvancesByRepeatMode() {
		Playlist list = playlist("rules", A, B);
		// Player 0 plays A, and its completion creates player 1 for B.
		play(list, 0);
		pass(1000);
		assertEquals("b.wav", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		pass(1000);
		// The end of the list without repeat stops.
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(list, 0);
		pass(1000);
		// The same track again, in a new player.
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());
		// Four players: A and B from the first run, A again from play, and the repeat of A.
		assertEquals(4, players.size());
		assertEquals(DataSource.toDataSource(A), players.get(3).getDataSource());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(list, 1);
		// Completing B, the last track, wraps to index 0 under ALL_TRACKS.
		pass(1000);
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void failingTrackIsRetriedThenErrorIsBroadcast() {
		Playlist list = playlist("rules", C);
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
		broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// Registered after playlist(), so this failing info replaces the plain one for C; the
		// error fires 500 ms into playback.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(C), broken);
		play(list, 0);
		// 600 ms passes the error at 500 ms.
		pass(600);
		// The first failure only leads to a new try.
		assertEquals(AudioService.State.Preparing, service.getState());
		assertEquals(null, last(AudioService.BROADCAST_ERROR));
		// Each try uses a new player, so after every retry has failed there are 1 + MAX_RETRIES of
		// them.
		pass(4000);
		assertEquals(1 + AudioService.MAX_RETRIES, players.size());
		assertTrue(service.isStopped());
		assertEquals("Stopped", last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE));
		assertEquals(service.getString(R.string.audio_service_error_playing, "c.wav"),
				last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void shortFocusLossPausesAndResumesUnlessAutoResumeIsTurnedOff() {
		play(playlist("rules", A), 0);
		// The listener the service passed with its audio focus request, called directly to
		// simulate focus changes.
		AudioManager.OnAudioFocusChangeListener focus =
				shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// A user action in between (the screens turn auto-resume off) keeps it paused.
		service.setAutoResume(false);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}

	@Test
	public void remoteFilePlaysItsDownloadedCopy() throws Exception {
		Playlist list = playlist("rules", A);
		File copy = new File(service.getCacheDir(), "a.wav");
		// The copy must exist on disk and have media info registered for its path before the
		// service can play it.
		copy.createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioCacheMap map = new AudioCacheMap(null);
		map.setDownloaded(A, true);
		map.setPath(A, copy.getPath());
		AudioCacheService.putCacheMap(AudioService.CACHE_FILE, map);
		play(list, 0);
		assertEquals(DataSource.toDataSource(copy.getPath()), players.get(0).getDataSource());
		assertFalse(service.isStreaming());

		// Without the file on disk the track streams from its address.
		copy.delete();
		// Stop, then play again, so the service chooses the source afresh; the new player is index
		// 1.
		service.onStartCommand(new Intent(service.getStopAction()), 0, 2);
		play(list, 0);
		assertEquals(DataSource.toDataSource(A), players.get(1).getDataSource());
		assertTrue(service.isStreaming());
	}

	@Test
	public void loadedListsAreTakenWhenTheSameOrAwaited() {
		Playlist list = playlist("rules", A, B);
		play(list, 1);
		// A reloaded copy of the list replaces it and keeps the playing track current.
		Playlist reloaded = playlist("rules", A, B);
		reloaded.setCurrentIndex(0);
		// The change only shows after pass(0), so the service applies it on the main looper.
		AudioService.onPlaylistLoaded(reloaded);
		pass(0);
		assertSame(reloaded, service.getPlaylist());
		// The playing index 1 wins over the reloaded list's own index 0.
		assertEquals(1, reloaded.getCurrentIndex());
		assertEquals(AudioService.State.Playing, reloaded.playerState);
		// Another list is left alone.
		AudioService.onPlaylistExpanded(playlist("other", C));
		pass(0);
		// Still the reloaded list, because the expanded list's id "other" differs from "rules".
		assertSame(reloaded, service.getPlaylist());

		// A download-and-play for another list asks for that list and plays once it arrives.
		Intent load = new Intent("load", null, service, Audio521639_PlaylistManager.class);
		// The PendingIntent targets the playlist manager service with action "load"; the service
		// sends it, which the shadow records as the next started service.
		service.onStartCommand(playIntent(0).putExtra(AudioService.EXTRA_PLAYLIST_ID, "other")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(service, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 2);
		assertEquals("load", shadowOf(service.getApplication()).getNextStartedService().getAction());
		// Until "other" arrives, the current list keeps playing b.wav.
		assertEquals("b.wav", service.getCurrentItem().title);
		Playlist other = playlist("other", C);
		AudioService.onPlaylistLoaded(other);
		pass(0);
		assertSame(other, service.getPlaylist());
		assertEquals("c.wav", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}
}
