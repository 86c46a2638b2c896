/*
 * Plays the current Playlist with one MediaPlayer at a time, driven from the main thread. Start
 * commands choose a track, and playCurrent announces it. startCurrent opens the asset, the cached
 * copy or the network uri and prepares it asynchronously. The player callbacks then start the
 * track, advance the list or retry. Every state change goes through setState, which mirrors it
 * into the playlist and broadcasts it. Playlist managers reach the running instance through static
 * calls posted to the main handler, and a download-and-play waits for its list in the pending
 * fields.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: bundled assets from the playlist folder,
 * remote files (the downloaded copy when the audio cache has one) and live streams. Screens bind
 * to it for its state and start it with the actions below; it tells them about changes through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State {
		Stopped, Preparing, Playing, Paused
	}

	static final String PREFIX = "com.sampledev.BLACKPINKKILLTHISLOVE.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	/** The cache file the screens select in AudioCacheService; its map tells about downloads. */
	static final String CACHE_FILE = "audio_cache.dat";

	/** How often a track that fails is tried again before ERROR is broadcast. */
	static final int MAX_RETRIES = 2;
	static final long RETRY_DELAY_MS = 1000L;

	/** The running service, for the playlist managers' static calls; null when none runs. */
	private static volatile AudioService instance;

	/** Failed tries of the current track; every new start of a track resets it. */
	public int retryCount = 0;

	/** Whether playback resumes when the audio focus comes back after a short loss. */
	private boolean autoResume = false;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private State state = State.Stopped;
	/**
	 * Set by startCurrent: false for assets and cached copies, true when the network uri is used.
	 */
	private boolean streaming;

	/** A download-and-play waiting for the playlist with this id to be loaded. */
	private String pendingPlaylistId;
	/**
	 * -1 means no index, so playTrack falls back to the current or the first track.
	 */
	private int pendingTrackIndex = -1;
	private String pendingTitle;

	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;

	private final Runnable retry = new Runnable() {
		@Override
		public void run() {
			// Runs only while still Preparing, since a stop clears the queue. startCurrent reopens
			// currentItem without resetting retryCount.
			if (state == State.Preparing) startCurrent();
		}
	};

	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				if (autoResume && state == State.Paused) resume();
				autoResume = false;
			} else if (state == State.Playing) {
				// A short loss (a call, a notification) pauses and comes back; a lasting one only
				// pauses.
				pause();
				// AUDIOFOCUS_LOSS gives false, and the transient losses, with or without ducking,
				// give true. Example: a call while Playing pauses, and the gain when it ends
				// resumes.
				autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Retries and handed-over playlists run through this main-looper handler, on the same
		// thread as the player callbacks.
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		instance = this;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(retry);
		releasePlayer();
		audioManager.abandonAudioFocus(focusListener);
		// Cleared only while it still points to this service, so a newer instance is not wiped.
		if (instance == this) instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			onPlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				// A result of -1 means no next track, and playback stops.
				if (playlist.next(Playlist.AdvanceReason.MANUAL) != -1)
					playCurrent();
				else
					stop();
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			// At the start of the list nothing happens and playback goes on.
			if ((playlist != null) && (playlist.previous() != -1)) playCurrent();
		}
		// START only creates the service.
		return START_NOT_STICKY;
	}

	/**
	 * PLAY plays TRACK_INDEX of the playlist (when it is not valid, the current track, or the first
	 * in play order when there is none). A download-and-play names its playlist by PLAYLIST_ID:
	 * when the service holds another list, PLAYLIST_LOAD_INTENT is sent, and the track plays once
	 * the manager reports that list.
	 */
	private void onPlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		String title = intent.getStringExtra(EXTRA_TITLE);
		// Without a load intent, a request for a list the service does not hold is dropped.
		if ((playlistId != null) && ((playlist == null) || (!playlistId.equals(playlist.id)))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				pendingTitle = title;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent clears the wait, so a later list with that id does
					// not start playback.
					pendingPlaylistId = null;
				}
			}
			return;
		}
		playTrack(index, title);
	}

	/**
	 * Plays the track at index. The title, when given, is the track's title at the time it was
	 * asked for: if the list changed since, the track is looked up by it.
	 */
	private void playTrack(int index, String title) {
		if (playlist == null) return;
		// Example: index 3 is asked for with title "A", but item 3 is now "B". The loop finds "A"
		// at 5 and plays 5; if no title matches, index 3 is kept.
		if ((title != null) && (playlist.getItem(index) != null) && (!title.equals(playlist.getItem(index).title))) {
			for (int i = 0; i < playlist.size(); i++)
				if (title.equals(playlist.getItem(i).title)) {
					index = i;
					break;
				}
		}
		// An invalid index keeps the current track, or advances to the first one in play order
		// when there is none.
		if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
		else if (playlist.getCurrentItem() == null) playlist.next(Playlist.AdvanceReason.MANUAL);
		AudioItem item = playlist.getCurrentItem();
		if (item == null) return;
		// The track already loaded goes on: a paused one resumes, a playing or preparing one is
		// left alone.
		if ((state != State.Stopped) && item.isSameAs(currentItem)) {
			if (state == State.Paused) resume();
			return;
		}
		playCurrent();
	}

	/** Starts the playlist's current track from the beginning. */
	private void playCurrent() {
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		if (item == null) {
			stop();
			return;
		}
		// Removing any retry queued for the previous track keeps it from reopening the new one;
		// retryCount restarts at 0 for each track.
		handler.removeCallbacks(retry);
		retryCount = 0;
		currentItem = item;
		// Preparing, the title and the index are broadcast before the player exists, so screens
		// can show the new track while it loads.
		setState(State.Preparing);
		broadcastNowPlayingText();
		Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
		trackIntent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		broadcast(trackIntent);
		startCurrent();
	}

	/** Opens currentItem in a new player and prepares it; onPrepared starts it. */
	private void startCurrent() {
		// The old player is released first, so its late callbacks fail the mp != player checks.
		releasePlayer();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist != null ? playlist.folder : null;
				// Example: folder "songs" and uri "a.mp3" open asset "songs/a.mp3"; an empty
				// folder opens "a.mp3".
				String path = (folder != null) && (folder.length() > 0) ? folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
				streaming = false;
			} else {
				String cached = getCachedPath(currentItem);
				// With no usable cached copy, the remote uri is streamed.
				streaming = cached == null;
				player.setDataSource(cached != null ? cached : currentItem.uri);
			}
			player.prepareAsync();
		} catch (IOException e) {
			// Failures to open go through onError like player errors, so they are retried too.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		} catch (RuntimeException e) {
			// setDataSource throws IllegalArgumentException, SecurityException or
			// IllegalStateException for sources it cannot open.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
		}
	}

	/** The downloaded copy of a remote file, or null when the cache has none on disk. */
	private static String getCachedPath(AudioItem item) {
		if (!item.isDownloadable()) return null;
		// Null while AudioCacheService holds no map under CACHE_FILE; the track is then streamed.
		AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
		if ((map == null) || (!map.isDownloaded(item.uri))) return null;
		String path = map.getPath(item.uri);
		// The downloaded flag alone is not enough: the file must still exist, or else the network
		// uri is used.
		return (path != null) && (path.length() > 0) && (new File(path).exists()) ? path : null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Drops callbacks from a released player and preparations that finish after playback has
		// left Preparing.
		if ((mp != player) || (state != State.Preparing)) return;
		audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) return;
		// next follows the repeat mode (the same track again with ONE_TRACK, a wrap with
		// ALL_TRACKS) and the shuffled order; -1 ends playback.
		if ((playlist != null) && (playlist.next(Playlist.AdvanceReason.COMPLETED) != -1)) {
			playCurrent();
		} else {
			stop();
		}
	}

	/**
	 * A failing track is tried again after RETRY_DELAY_MS until retryCount reaches MAX_RETRIES;
	 * then playback stops and ERROR carries the message.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		if (mp != player) return true;
		releasePlayer();
		// Example with MAX_RETRIES 2: the first failure sets retryCount to 1 and retries, and the
		// second sets 2 and retries. The third stops playback and broadcasts ERROR, so a track
		// gets three tries in all.
		if (retryCount < MAX_RETRIES) {
			retryCount++;
			// The state stays Preparing through the wait, which lets the queued retry run.
			setState(State.Preparing);
			handler.postDelayed(retry, RETRY_DELAY_MS);
		} else {
			String title = currentItem != null ? currentItem.title : "";
			stop();
			Intent errorIntent = new Intent(BROADCAST_ERROR);
			errorIntent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_error_playing, title));
			broadcast(errorIntent);
		}
		return true;
	}

	private void resume() {
		if ((player != null) && (state == State.Paused)) {
			// Focus is asked for again, because pausing does not give it up.
			audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			player.start();
			setState(State.Playing);
		}
	}

	private void pause() {
		if ((player != null) && (state == State.Playing)) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		handler.removeCallbacks(retry);
		releasePlayer();
		audioManager.abandonAudioFocus(focusListener);
		// Clearing the flag keeps a later focus gain from resuming anything.
		autoResume = false;
		setState(State.Stopped);
		// The service ends here; the next start command creates a new one, which has no playlist
		// until one is set.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		// Mirrored into the list, so the list carries the player state wherever it is handed.
		if (playlist != null) playlist.playerState = newState;
		Intent stateIntent = new Intent(BROADCAST_STATE_CHANGED);
		stateIntent.putExtra(EXTRA_STATE, newState.name());
		stateIntent.putExtra(EXTRA_PLAYER_TYPE, PodcastPreferences.getPlayerType(this).ordinal());
		broadcast(stateIntent);
	}

	private void broadcastNowPlayingText() {
		Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(textIntent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Called by the playlist managers (on their worker thread) when a list is loaded: the running
	 * service takes it when it holds the same list, keeping the track it plays, or when a
	 * download-and-play waits for it.
	 */
	public static void onPlaylistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	/** Called by the playlist managers when a list is expanded; see onPlaylistLoaded. */
	public static void onPlaylistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	private static void handOver(final Playlist newPlaylist) {
		// Read once into a local, because the volatile field can change before the posted code
		// runs.
		final AudioService service = instance;
		if ((service == null) || (newPlaylist == null)) return;
		// Posted because the managers call from their worker thread, while the playlist fields are
		// used on the main thread.
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				service.takePlaylist(newPlaylist);
			}
		});
	}

	private void takePlaylist(Playlist newPlaylist) {
		// A waiting download-and-play takes any list with its id and plays the saved track,
		// matched by title.
		if ((pendingPlaylistId != null) && (pendingPlaylistId.equals(newPlaylist.id))) {
			pendingPlaylistId = null;
			playlist = newPlaylist;
			playTrack(pendingTrackIndex, pendingTitle);
		} else if ((playlist != null) && (playlist != newPlaylist) && (playlist.isSameAs(newPlaylist))) {
			if (currentItem != null) {
				int index = newPlaylist.indexOf(currentItem);
				if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
				newPlaylist.setCurrentIndex(index);
			}
			// setState updated only the old object, so the new one is given the state here.
			newPlaylist.playerState = state;
			playlist = newPlaylist;
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The track loaded in the player, or null when none was started. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** True once the player is prepared: while playing or paused. */
	public boolean isPrepared() {
		return (state == State.Playing) || (state == State.Paused);
	}

	/** True when the current track comes from the network (a live stream or an uncached file). */
	public boolean isStreaming() {
		// streaming keeps its last value after a stop, hence the state check.
		return (state != State.Stopped) && streaming;
	}

	/** The playing position in ms, or -1 when the player is not prepared. */
	public int getPosition() {
		// A stopped service has no player, so only the prepared states read it.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** The track length in ms, or -1 when unknown (not prepared, or a live stream). */
	public int getDuration() {
		if (!isPrepared()) return -1;
		int duration = player.getDuration();
		// Live streams report no positive length, so they give -1.
		return duration > 0 ? duration : -1;
	}

	public void seekTo(int position) {
		// Ignored while preparing or stopped. The broadcast carries the position asked for, not
		// one read back from the player.
		if (isPrepared()) {
			player.seekTo(position);
			Intent positionIntent = new Intent(BROADCAST_POSITION_CHANGED);
			positionIntent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcast(positionIntent);
		}
	}

	/** The title of the current track, or the no_track text when there is none. */
	public String getNowPlayingText() {
		if ((currentItem != null) && (currentItem.title != null) && (currentItem.title.length() > 0)) return currentItem.title;
		return getString(R.string.no_track);
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Without a playlist nothing is stored, and getRepeatMode reads OFF.
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}
}
