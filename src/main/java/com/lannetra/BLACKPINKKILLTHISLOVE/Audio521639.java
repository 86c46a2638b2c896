/*
 * Shows a list of audio tracks with a player bar, and drives playback through a bound audio
 * service and downloads through a bound cache service. onStart binds both services and registers
 * local broadcast receivers, and onStop releases them all. When the audio service connects, the
 * activity's playlist is handed to it or replaced by the service's equal one. When the cache
 * service connects, a background task checks cache entries against the files on disk. The playlist
 * is either built at once from resource arrays in onCreate or loaded and expanded by
 * Audio521639_PlaylistManager, whose broadcasts replace it. Context menu entries, keyed by group
 * id, lead to ringtone setting, sharing, track info dialogs and cache actions.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity holding one playlist that is shared with AudioService once both agree on it. It listens
 * to clicks on the player bar and to row clicks and long-press menus from TrackListAdapter.
 */
public class Audio521639 extends AndromoActivity
	implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
	private static boolean enabledFlag = true;

	/**
	 * -1 means the brand id has not been looked up yet; onCreate fills it once, and the share
	 * actions use it to build their fallback text.
	 */
	int brandId = -1;

	/**
	 * Static, so every instance of this activity uses one checker; isParentReachable asks it with
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * pendingRequestCode holds the context menu group (1 ringtone, 2 notification, 3 alarm) and
	 * pendingTrackIndex the row, across a permission dialog or the system settings screen. -1 in
	 * either means nothing is pending, and every result path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private int toolbarColor;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	protected LinearLayoutManager layoutManager;
	/**
	 * Starting tints, kept whenever the theme has no toolbar_theme attribute. primaryColor tints
	 * the transport buttons and time and title texts and marks an active shuffle or repeat mode;
	 * iconTintColor marks an inactive one.
	 */
	private int primaryColor = -536870913;
	private int iconTintColor = -536870913;
	/**
	 * audioServiceBinding is set before bindService and audioServiceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * When one of these flags is false, its entry is neither added to the context menu nor acted
	 * on in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	private TextView trackTitleView;
	/**
	 * Next visibility the blink runnable will apply to the current-time label; it flips on each
	 * tick.
	 */
	private boolean timeVisible = false;
	/**
	 * Created with the activity, so posted runnables run on its thread; task callbacks use it to
	 * change dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, by
	 * onServiceConnected or updateListAdapter, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Last text given to setTrackTitle, saved in the instance state and compared with the no_track
	 * string to decide whether the title may be replaced.
	 */
	private String statusText;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Content of track info dialog 2. The strings and scroll offset are saved in
	 * onSaveInstanceState and read back in onCreate, so the dialog can be rebuilt after the
	 * activity is recreated.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info dialog 3 is fetching; it is saved as "GettingTrackInfo" so a recreated
	 * activity restarts the fetch.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Fetch that is running now; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose metadata request returned null; isNewErrorHtml compares
	 * against it so that stream is not asked again.
	 */
	volatile String lastErrorHtml;

	private PlaylistCacheTask cacheTask;

	private Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the service and the playlist are ready;
	 * onServiceConnected and updateListAdapter clear it.
	 */
	private boolean pendingRefresh;
	private int rotation = -1;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	/**
	 * refreshItem is the toolbar refresh action, or null when it was removed or the menu is not
	 * built yet. startProgressWhenActionReady records a progress request made before it existed,
	 * and needRefreshAction says whether the menu keeps the action.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenActionReady;
	private boolean needRefreshAction;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheApi cacheConnectionRef;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	boolean showingTrackInfo;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName paramComponentName, IBinder binder) {
			// The binder carries a reference to the service whose get() may yield null, which the
			// steps below check before use.
			Audio521639.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio521639.this.audioServiceBound = true;
			Audio521639.this.refreshPlayerUi();

			// A track paused on this list makes the time label blink, the same as a Paused
			// broadcast does.
			if ((Audio521639.this.audioService != null) && (Audio521639.this.isPlayingCurrentPlaylist())
					&& (Audio521639.this.audioService.getState() == AudioService.State.Paused)) {
				if (Audio521639.this.blinkTimer != null) Audio521639.this.blinkTimer.start();
			}

			// If the service already holds a non-empty list equal to this one, the service's
			// object is adopted, so its current index and state are shared. If the service holds
			// nothing, this list is handed to it. A different non-empty list in the service is
			// left alone.
			if ((Audio521639.this.playlist != null) && (Audio521639.this.audioService != null)) {
				Playlist localPlaylist = Audio521639.this.audioService.getPlaylist();
				if ((localPlaylist != null) && (localPlaylist.size() != 0)) {
					if (Audio521639.this.playlist.isSameAs(localPlaylist)) {
						Audio521639.this.playlist = localPlaylist;
						Audio521639.this.audioService.retryCount = 0;
						Audio521639.this.audioService.setAutoResume(false);

						TrackListAdapter localAudioListAdapter = (TrackListAdapter) Audio521639.this.recyclerView.getAdapter();
						if (localAudioListAdapter != null) localAudioListAdapter.setPlaylist(localPlaylist);
					}
				} else {
					Audio521639.this.audioService.setPlaylist(Audio521639.this.playlist);
					Audio521639.this.audioService.retryCount = 0;
					Audio521639.this.audioService.setAutoResume(false);
				}

				// A track asked for by the launching intent wins over a pending refresh; both
				// markers are cleared so each starts playback only once.
				if (Audio521639.this.autoPlayTrack >= 0) {
					Audio521639.this.playTrackAt(Audio521639.this.autoPlayTrack);
					Audio521639.this.autoPlayTrack = -1;
					Audio521639.this.pendingRefresh = false;
				} else if (Audio521639.this.pendingRefresh) {
					Audio521639.this.playTrackAt(0);
					Audio521639.this.pendingRefresh = false;
				}
			}

			// The indicators follow the saved preferences rather than the service's list.
			Audio521639.this.updateShuffleIndicator(Audio521639.this.getSavedShuffleMode());
			Audio521639.this.updateRepeatIndicator(Audio521639.this.getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName paramComponentName) {
			// Only the flag is cleared; audioService keeps its last value.
			Audio521639.this.audioServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName paramComponentName, IBinder binder) {
			// The cache file is switched before the per-activity cache file is merged into it, and
			// the reconciliation task starts only after cacheService is set, because the task
			// reads it.
			Audio521639.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio521639.this.cacheServiceBound = true;
			Audio521639.this.cacheService.switchFile("audio_cache.dat");
			Audio521639.this.cacheService.mergeCacheFile("Audio521639_cache.dat");
			Audio521639.this.cacheTask = new PlaylistCacheTask();
			Audio521639.this.cacheTask.activity = Audio521639.this;
			Audio521639.this.cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName paramComponentName) {
			Audio521639.this.cacheServiceBound = false;
			Audio521639.this.cacheConnectionRef = null;
		}
	};

	// Toggles the current time label while playback is paused
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Starting from timeVisible false, the first tick hides the label and the second shows
			// it again, so the label blinks while the timer runs.
			if (Audio521639.this.currentTimeView != null) {
				Audio521639.this.currentTimeView.setVisibility(Audio521639.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
				Audio521639.this.timeVisible = (!Audio521639.this.timeVisible);
			}

		}
	});
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Polls the service once a second and reposts itself only while it is playing, so
			// polling stops on pause or stop. A position of -1 shows "0:00".
			if (Audio521639.this.audioService != null) {
				if (Audio521639.this.seekBar != null) {
					int i = Audio521639.this.audioService.getPosition();
					if (i != -1) {
						Audio521639.this.seekBar.setProgress(i);
						Audio521639.this.setCurrentTimeText(Audio521639.this.formatPosition(i));
					} else {
						Audio521639.this.seekBar.setProgress(i);
						Audio521639.this.setCurrentTimeText("0:00");
					}

					if (Audio521639.this.audioService.isPlaying()) Audio521639.this.seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio521639_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (-1 from the layout
	 * manager), with the player state and current track, into this activity's private preferences.
	 * updateListAdapter scrolls back to "listIndex". commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int j = layoutManager.findFirstCompletelyVisibleItemPosition();
			int k = j == -1 ? 0 : j;

			SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
			if (localSharedPreferences != null) {
				SharedPreferences.Editor localEditor = localSharedPreferences.edit();
				if (localEditor != null) {
					localEditor.putInt("listIndex", k);
					if (playlist != null) {
						localEditor.putString("playerState", playlist.playerState.name());
						localEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					localEditor.commit();
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private boolean isPlayingCurrentPlaylist() {
		// Many updates are gated on this: it is true only when the service's playlist is the same
		// list as this one.
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	private String describeItem(AudioItem paramAudioItem) {
		// Builds the "listening to" text. With a title, non-empty artist, album and year follow in
		// brackets, separated by commas. Title "Intro" with artist "Band" and album "Live" gives
		// "Intro (Band, Live)", and the uri is appended after a space for remote items. Without a
		// title, the uri alone is used. A null item leaves the text empty.
		String text = "";
		if (paramAudioItem != null) {
			String title = paramAudioItem.title;
			if ((title == null) || (title.length() <= 0)) {
				String uri = paramAudioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = paramAudioItem.uri;
				}
			} else {
				String artist = paramAudioItem.artist;
				String album = paramAudioItem.album;
				String year = paramAudioItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) title = title + ", " + year;
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) title = title + ", " + year;
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				text = title;

				if (paramAudioItem.isRemote()) {
					if (text.length() > 0) text = text + " ";
					text = text + paramAudioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 50 comes back from the system write-settings screen opened by
		// requestWriteSettingsPermission. If writing is now allowed, the pending entry moves on to
		// the storage permission step; otherwise it is dropped.
		if (requestCode == 50)
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					setTrackWithPermission(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View paramView) {
		if (paramView != null) {
			int i = paramView.getId();
			// Play hands this list to the service and starts the service's play action at the
			// current index, or at 0 without a playlist.
			if (i == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					localIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					localIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.PLAYER_TYPE", 0);
					startService(localIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (i == R.id.pause) {
				if (audioService != null) {
					Intent localIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(localIntent);
				}
			} else if (i == R.id.stop) {
				if (audioService != null) {
					Intent localIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(localIntent);
				}
			} else if (i == R.id.prev) {
				// With the service on another list, previous and next only move this list's index
				// and redraw the rows; no playback starts.
				if (isPlayingCurrentPlaylist()) {
					Intent localIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(localIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (i == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent localIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(localIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (i == R.id.indicator_shuffle) {
				// Toggles from the saved mode, not from the playlist's own field, so the button
				// follows what getSavedShuffleMode returns.
				if (getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (i == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; each step shows a
				// toast naming the new mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}

			}

		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu paramContextMenu, int paramInt) {
		// Each entry's item id is the row index and its group id selects the action handled in
		// onContextItemSelected. Track info (group 6) is offered only when the item exists, and
		// the ringtone entry only on devices with a phone radio.
		if ((playlist != null) && (playlist.isValidIndex(paramInt))) {
			AudioItem localAudioItem = playlist.getItem(paramInt);
			if (localAudioItem == null) {
				paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			} else {
				paramContextMenu.setHeaderTitle(localAudioItem.title);
				paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
			}

			if ((ringtoneMenuEnabled) && (hasPhoneCapability()))
				paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled) paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled) paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled) paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
			addCacheAndPlayerEntries(paramContextMenu, paramInt, localAudioItem);
		}
	}

	/**
	 * Adds the download, cancel, play, pause, stop, rewind and delete entries (groups 11 to 19)
	 * where onContextItemSelected acts on them.
	 */
	private void addCacheAndPlayerEntries(ContextMenu menu, int index, AudioItem item) {
		// Download entries appear only for downloadable non-live items that are neither queued,
		// downloading nor downloaded. Play, resume or pause depends on whether this row is the
		// service's current, not stopped track on this list. Rewind needs that track or a cache
		// entry, and delete a finished download.
		if (item == null) return;
		CacheItem.CacheState cacheState = cacheService != null ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
		boolean downloading = (cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING);
		boolean downloaded = (cacheService != null) && cacheService.isDownloaded(item.uri);
		if ((item.isDownloadable()) && (!item.type.isLiveStream()) && (!downloading) && (!downloaded)) {
			menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, index, 0, R.string.audio_context_menu_download);
		}
		if (downloading) menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
		boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index) && (!audioService.isStopped());
		if (!current) menu.add(14, index, 0, R.string.audio_context_menu_play);
		else if (audioService.isPaused()) menu.add(15, index, 0, R.string.audio_context_menu_resume);
		else menu.add(16, index, 0, R.string.audio_context_menu_pause);
		if (current) menu.add(17, index, 0, R.string.audio_context_menu_stop);
		if (current || ((cacheService != null) && cacheService.hasItem(item.uri))) menu.add(18, index, 0, R.string.audio_context_menu_rewind);
		if (downloaded) menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
	}

	@Override
	public boolean onContextItemSelected(MenuItem paramMenuItem) {
		// Item id -1 goes to the superclass. Group 6 shows progress dialog 3, whose preparation
		// starts the info fetch. Every group that ends in break still returns true below; only
		// unknown groups go to the superclass.
		int i = paramMenuItem.getItemId();
		if (i != -1) {
			int groupId = paramMenuItem.getGroupId();
			if (groupId != 6) {
				String shareText;
				String uri;
				String title;
				Intent localIntent;
				switch (groupId) {
					case 1:
						// Groups 1 to 3 first need the system write-settings grant; with it,
						// setTrackWithPermission goes on to the storage permission, and without it
						// a dialog explains and opens the settings screen.
						if (ringtoneMenuEnabled) {
							if (canWriteSettings())
								setTrackWithPermission(1, i);
							else
								requestWriteSettingsPermission(1, i);
							return true;
						}
						break;
					case 2:
						if (notificationMenuEnabled) {
							if (canWriteSettings())
								setTrackWithPermission(2, i);
							else
								requestWriteSettingsPermission(2, i);
							return true;
						}
						break;
					case 3:
						if (alarmMenuEnabled) {
							if (canWriteSettings())
								setTrackWithPermission(3, i);
							else
								requestWriteSettingsPermission(3, i);
							return true;
						}
						break;
					case 4:
						if (shareMenuEnabled) {
							localIntent = null;
							if (playlist != null) {
								AudioItem localAudioItem = playlist.getItem(i);
								if (localAudioItem != null) {
									String description = describeItem(localAudioItem);
									// Falls back to the "listening to" text with the brand name
									// when the description is empty.
									shareText = description.length() == 0 ? getString(R.string.listening_to, Branding.getBrandName(this, brandId)) : description;
									localIntent = new Intent("android.intent.action.SEND");
									localIntent.setType("text/plain");
									localIntent.putExtra("android.intent.extra.TEXT", shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (localIntent != null) {
								startActivity(localIntent);
								return true;
							}
						}
						break;
					case 11:
						if (playlist != null) {
							AudioItem localAudioItem1 = playlist.getItem(i);
							if ((localAudioItem1 != null) && (localAudioItem1.isDownloadable()) && (!localAudioItem1.type.isLiveStream())) {
								// Download and play: the cache service gets a PendingIntent that
								// starts AudioService's PLAY action at this row, carrying the
								// playlist id, the manager's action prefix, the title and a nested
								// PendingIntent that loads the saved playlist file. Each
								// PendingIntent gets its own code from
								// RequestCodeGenerator.next().
								int requestCode = RequestCodeGenerator.next();
								Playlist currentPlaylist = playlist;
								uri = localAudioItem1.uri;
								title = localAudioItem1.title;

								Intent playIntent = new Intent("com.sampledev.BLACKPINKKILLTHISLOVE.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.TRACK_INDEX", i);
								playIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null)
									playIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.PLAYLIST_ID", currentPlaylist.id);
								playIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.PLAYLIST_MANAGER_PREFIX", Audio521639_PlaylistManager.getActionPrefix());
								if ((title != null) && (!title.isEmpty())) {
									playIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.TITLE", title);
								}
								Intent loadIntent = Audio521639_PlaylistManager.createLoadIntent(this, "Audio521639_playlist.json");
								playIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
								PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (localPendingIntent == null) {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
								// With the cache service bound the download is requested directly;
								// otherwise a DOWNLOAD intent with the same uri and autoplay
								// intent starts the service.
								if (cacheService != null) {
									cacheService.download(uri, false, true, localPendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.example.BLACKPINKKILLTHISLOVE.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI", uri);
									downloadIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.AUTOPLAY_INTENT", localPendingIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}
						}
						break;
					case 12:
						if (playlist != null) {
							AudioItem localAudioItem1 = playlist.getItem(i);
							if ((localAudioItem1 != null) && (localAudioItem1.isDownloadable()) && (!localAudioItem1.type.isLiveStream())) {
								// Plain download, without autoplay, by the same two routes as
								// group 11.
								if (cacheService != null) {
									cacheService.download(localAudioItem1.uri);
									return true;
								}
								uri = localAudioItem1.uri;
								localIntent = new Intent("com.example.BLACKPINKKILLTHISLOVE.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								localIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI", uri);
								localIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.AUTOPLAY", false);
								startService(localIntent);
								return true;
							}
						}
						break;
					case 13:
						if ((playlist != null) && (cacheService != null)) {
							AudioItem localAudioItem1 = playlist.getItem(i);
							if (localAudioItem1 != null) {
								uri = localAudioItem1.uri;
								cacheService.cancelDownload(uri);
								return true;
							}
						}
						break;
					case 14:
					// Resume (15) goes through playTrackAt like play (14), which restarts the
					// service's play action at that row.
					case 15:
						playTrackAt(i);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					case 16:
						// Pause and stop act only when this row is the current track of the list
						// the service plays; otherwise they fall through and nothing happens.
						if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(i))) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							localIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(localIntent);
							return true;
						}
						break;
					case 17:
						if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(i))) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							localIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(localIntent);
							return true;
						}
						break;
					case 18:
						// Rewind on the current track seeks the service to 0 and resets the saved
						// cache progress; on any other track only the cache progress is reset,
						// which needs the cache service.
						if ((audioService != null) && (playlist != null)) {
							boolean handled = false;
							if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(i))) {
								audioService.retryCount = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (cacheService != null) cacheService.setProgress(playlist.getUri(i), 0);
								handled = true;
							} else if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(i), 0);
								handled = true;
							}
							if (handled) {
								RecyclerView.Adapter localAudioListAdapter = recyclerView.getAdapter();
								if (localAudioListAdapter != null) {
									localAudioListAdapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;
					case 19:
						if (playlist != null) {
							AudioItem localAudioItem1 = playlist.getItem(i);
							if (localAudioItem1 != null) {
								// Deletes through the bound service, or by starting the service's
								// DELETE action when it is not bound.
								if (cacheService != null) {
									cacheService.delete(localAudioItem1.uri);
									return true;
								}
								uri = localAudioItem1.uri;
								localIntent = new Intent("com.example.BLACKPINKKILLTHISLOVE.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								localIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI", uri);
								startService(localIntent);
								return true;
							}
						}
						break;
					default:
						return super.onContextItemSelected(paramMenuItem);
				}
			} else if (playlist != null) {
				// The selected item is stored before showDialog(3), because onPrepareDialog reads
				// pendingInfoItem to start the fetch.
				AudioItem localAudioItem1 = playlist.getItem(i);
				if (localAudioItem1 != null) {
					localAudioItem1.type.isLiveStream();
					pendingInfoItem = localAudioItem1;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(paramMenuItem);
	}

	@Override
	public void onCreate(Bundle paramBundle) {
		// The local broadcast manager is fetched first; onStart registers every receiver on it.
		super.onCreate(paramBundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio521639_activity_title);

		ViewStub localViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (localViewStub != null) {
			// The music_controls layout is put into the stub before the buttons below are looked
			// up, since they live in that layout.
			localViewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id the inflated root has in music_controls;
			// onToolbarSwatchReady looks it up by that id.
			localViewStub.setInflatedId(View.NO_ID);
			// A failed inflation takes no space.
			if (localViewStub.inflate() == null) localViewStub.setVisibility(View.GONE);
		}

		// Buttons already found are kept; each one that exists sends its clicks to onClick.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton localImageButton = (ImageButton) findViewById(R.id.prev);
		if (localImageButton != null) localImageButton.setOnClickListener(this);

		localImageButton = (ImageButton) findViewById(R.id.next);
		if (localImageButton != null) localImageButton.setOnClickListener(this);

		localImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (localImageButton != null) localImageButton.setOnClickListener(this);

		localImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (localImageButton != null) localImageButton.setOnClickListener(this);

		recyclerView = ((RecyclerView) findViewById(R.id.recycler));

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The brand id is looked up only once per instance.
		if (brandId == -1) brandId = Branding.getBrandId(this);

		boolean restoringTrackInfo = false;
		// Restores the dialog texts, the stream to skip, the pending info item, the status text
		// and the refresh flags written by onSaveInstanceState. A restored pending item counts as
		// restoring track info, which changes the load age below.
		if (paramBundle != null) {
			showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
			lastErrorHtml = paramBundle.getString("LastBad7Html");
			pendingInfoItem = ((AudioItem) paramBundle.getParcelable("GettingTrackInfo"));
			if (pendingInfoItem != null) restoringTrackInfo = true;

			trackInfoTitle = paramBundle.getString("TrackInfoTitle");
			trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
			trackInfoArtist = paramBundle.getString("TrackInfoArtist");
			trackInfoYear = paramBundle.getString("TrackInfoYear");
			trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
			trackInfoDescription = paramBundle.getString("TrackInfoDescription");
			trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);

			statusText = paramBundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenActionReady = paramBundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
			playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
		}

		Intent localIntent = getIntent();
		if (localIntent != null) {
			// -1 when the intent has no AutoPlayTrack extra.
			autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingRefresh = false;
		// While the playlist manager is loading or expanding, no new request is made; its
		// broadcast will deliver the list. Otherwise an expandable list is requested from the
		// manager, and a fixed one is built at once from the resource arrays.
		if (!Audio521639_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio521639_track_types, R.array.Audio521639_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// The list may be a day old. 0 is used while track info is shown or being
				// restored.
				long maxAgeMillis = (showingTrackInfo) || (restoringTrackInfo) ? 0L : AlarmManager.INTERVAL_DAY;
				requestPlaylistLoad(maxAgeMillis);
			} else {
				// Builds the playlist from the files, titles, descriptions and types arrays under
				// the asset path, with the saved shuffle and repeat modes, then shows it.
				Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
				localPlaylistExpander.path = "Audio521639/playlist_961281_799988_521639";
				localPlaylistExpander = localPlaylistExpander.addTracks(this, R.array.Audio521639_track_files, R.array.Audio521639_track_titles, R.array.Audio521639_track_descriptions, R.array.Audio521639_track_types);
				localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

				localPlaylistExpander.playlistMode = getSavedShuffleMode();
				localPlaylistExpander.repeatMode = getSavedRepeatMode();
				localPlaylistExpander.id = getClass().getName();
				playlist = localPlaylistExpander.build();

				updateListAdapter();
			}
		} else {
			// A fresh start computes expandability itself; after recreation the restored flags
			// stay.
			if (paramBundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio521639_track_types, R.array.Audio521639_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio521639_PlaylistManager.isExpanding(this)) showRefreshProgress();
		}

		// The volume keys change music volume here.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, localLinearLayout);

		// The display rotation is recorded once at creation.
		WindowManager localWindowManager = (WindowManager) getSystemService("window");
		Display localDisplay = localWindowManager.getDefaultDisplay();
		if (localDisplay != null) rotation = localDisplay.getRotation();

		// -1 makes applyToolbarTheme read the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int paramInt) {
		Dialog localDialog;
		// Dialog 2 shows the collected track info; dialog 3 is the indeterminate progress shown
		// while it is fetched.
		switch (paramInt) {
			case 2:
				LayoutInflater localLayoutInflater = LayoutInflater.from(this);

				trackInfoView = localLayoutInflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);

				localBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);

				// Both closing paths clear showingTrackInfo, so onSaveInstanceState stops carrying
				// the dialog over to a recreated activity.
				localBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
						showingTrackInfo = false;
					}
				});
				localBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface paramAnonymousDialogInterface) {
						showingTrackInfo = false;
					}
				});
				localDialog = localBuilder.create();
				break;
			case 3:
				ProgressDialog localProgressDialog = new ProgressDialog(this);
				localProgressDialog.setMessage(getString(R.string.getting_track_info));
				localProgressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
				// builds a fresh one and prepares it again.
				localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface paramAnonymousDialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				localDialog = localProgressDialog;
				break;
			default:
				localDialog = super.onCreateDialog(paramInt);
		}

		return localDialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		MenuInflater localMenuInflater = getMenuInflater();
		localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
		// The share action is forced onto the toolbar with its own icon, or removed when sharing
		// is off.
		if (showShareAction) {
			MenuItem shareItem = paramMenu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			paramMenu.removeItem(R.id.share);
		}

		// The refresh action stays only for expandable lists. A progress request made before the
		// menu existed is applied now that the item is known.
		if (needRefreshAction) {
			refreshItem = paramMenu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) showRefreshProgress();
		} else {
			refreshItem = null;
			paramMenu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		boolean handled;
		switch (paramMenuItem.getItemId()) {
			// Refresh saves the scroll position and player state, then asks the manager to expand
			// the playlist again.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent localIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(localIntent);
				}
				handled = true;
				break;
			case R.id.share:
				String shareText = "";

				// Share prefers the service's now-playing text when a track is prepared and
				// appends the uri of a remote track. Without that it describes this list's current
				// item, and with nothing at all it falls back to the brand name.
				if ((audioService != null) && (audioService.isPrepared())) {
					String nowPlayingText = audioService.getNowPlayingText();
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track))))
						shareText = getString(R.string.listening_to, nowPlayingText);
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote())) {
						if (shareText.length() > 0) shareText = shareText + " ";
						shareText = shareText + currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = describeItem(playlist.getCurrentItem());
				}
				String text = shareText.length() == 0 ? getString(R.string.listening_to, Branding.getBrandName(this, brandId)) : shareText;
				Intent localIntent2 = new Intent("android.intent.action.SEND");
				localIntent2.setType("text/plain");
				localIntent2.putExtra("android.intent.extra.TEXT", text);
				startActivity(localIntent2);
				handled = true;
				break;
			// The shuffle items set the mode but report unhandled, so the superclass also receives
			// them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_all:
				// Repeat items only count as handled when a playlist exists, although the mode is
				// applied either way when it does.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
		}

		if (!handled) {
			return super.onOptionsItemSelected(paramMenuItem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the scroll row and track current whenever the activity leaves the
		// foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int paramInt, Dialog paramDialog) {
		super.onPrepareDialog(paramInt, paramDialog);
		// For dialog 2 each view is filled from the stored strings. For dialog 3 the fetch starts
		// here, so a dialog restored by the system also restarts its fetch.
		if (paramInt == 2) {
			// Each section below is shown only when its text is non-empty: artist, album, year,
			// stream status and description.
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(R.string.track_has_no_title);
				View localArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View localArtistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView localArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
					if (localArtistHeadingView != null) localArtistHeadingView.setVisibility(View.GONE);
					if (localArtistLineView != null) localArtistLineView.setVisibility(View.GONE);
					if (localArtistTextView != null) localArtistTextView.setVisibility(View.GONE);
				} else {
					if (localArtistHeadingView != null) localArtistHeadingView.setVisibility(View.VISIBLE);
					if (localArtistLineView != null) localArtistLineView.setVisibility(View.VISIBLE);
					if (localArtistTextView != null) {
						localArtistTextView.setText(trackInfoArtist);
						localArtistTextView.setVisibility(View.VISIBLE);
					}
				}
				View localAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View localAlbumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView localAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
					if (localAlbumHeadingView != null) localAlbumHeadingView.setVisibility(View.GONE);
					if (localAlbumLineView != null) localAlbumLineView.setVisibility(View.GONE);
					if (localAlbumTextView != null) localAlbumTextView.setVisibility(View.GONE);
				} else {
					if (localAlbumHeadingView != null) localAlbumHeadingView.setVisibility(View.VISIBLE);
					if (localAlbumLineView != null) localAlbumLineView.setVisibility(View.VISIBLE);
					if (localAlbumTextView != null) {
						localAlbumTextView.setText(trackInfoAlbum);
						localAlbumTextView.setVisibility(View.VISIBLE);
					}
				}
				View localYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View localYearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView localYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
					if (localYearHeadingView != null) localYearHeadingView.setVisibility(View.GONE);
					if (localYearLineView != null) localYearLineView.setVisibility(View.GONE);
					if (localYearTextView != null) localYearTextView.setVisibility(View.GONE);
				} else {
					if (localYearHeadingView != null) localYearHeadingView.setVisibility(View.VISIBLE);
					if (localYearLineView != null) localYearLineView.setVisibility(View.VISIBLE);
					if (localYearTextView != null) {
						localYearTextView.setText(trackInfoYear);
						localYearTextView.setVisibility(View.VISIBLE);
					}
				}
				View localShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View localShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView localShoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
					if (localShoutcastHeadingView != null) localShoutcastHeadingView.setVisibility(View.GONE);
					if (localShoutcastLineView != null) localShoutcastLineView.setVisibility(View.GONE);
					if (localShoutcastTextView != null) localShoutcastTextView.setVisibility(View.GONE);
				} else {
					if (localShoutcastHeadingView != null) localShoutcastHeadingView.setVisibility(View.VISIBLE);
					if (localShoutcastLineView != null) localShoutcastLineView.setVisibility(View.VISIBLE);
					if (localShoutcastTextView != null) {
						localShoutcastTextView.setText(trackInfoShoutcast);
						localShoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				View localDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View localDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView localDescriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
					if (localDescriptionHeadingView != null) localDescriptionHeadingView.setVisibility(View.GONE);
					if (localDescriptionLineView != null) localDescriptionLineView.setVisibility(View.GONE);
					if (localDescriptionTextView != null) localDescriptionTextView.setVisibility(View.GONE);
				} else {
					if (localDescriptionHeadingView != null) localDescriptionHeadingView.setVisibility(View.VISIBLE);
					if (localDescriptionLineView != null) localDescriptionLineView.setVisibility(View.VISIBLE);
					if (localDescriptionTextView != null) {
						localDescriptionTextView.setText(trackInfoDescription);
						localDescriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog's layout; the offset
						// comes from the saved instance state, or 0 for fresh info.
						final ScrollView localScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (localScrollView != null) localScrollView.post(new Runnable() {
							@Override
							public void run() {
								localScrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (paramInt == 3) {
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				// A live stream gets a metadata request unless its uri is the last one that
				// failed; a failed stream shows empty metadata at once.
				if (item.type.isLiveStream()) {
					if (isNewErrorHtml(item.uri)) {
						pendingInfoItem = item;
						StreamMetadataTask.Listener localMetadataListener = new StreamMetadataTask.Listener() {
							@Override
							public void onMetadataReceived(StreamMetadata metadata) {
								// A stream whose status page could not be read is not asked again
								if (metadata == null) Audio521639.this.lastErrorHtml = item.uri;
								showTrackInfo(item, metadata);
							}
						};
						StreamMetadataTask task = new StreamMetadataTask(localMetadataListener);
						infoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingInfoItem = item;
					TrackInfoTask.Listener localTrackInfoListener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoReceived(final String title, final String album, final String artist, final String year) {
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									// An empty or missing tag title falls back to the playlist
									// title; the shoutcast section is cleared because it applies
									// only to streams.
									trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					};
					// Asset tracks are opened from the app's assets under the playlist folder:
					// folder "f" and uri "t.mp3" open "f/t.mp3", and no folder opens "t.mp3". If
					// opening fails, the dialog falls back to the basic info.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(localTrackInfoListener);
						infoTask = task;
						try {
							String uri = item.uri;
							String folder = playlist.folder;
							String path;
							if ((folder != null) && (!"".equals(folder)))
								path = folder + "/" + uri;
							else {
								path = uri;
							}
							task.execute(getAssets().openFd(path));
						} catch (IOException localIOException) {
							localIOException.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, StreamMetadata.empty());
								}
							});
						}
					} else {
						// Other tracks are read from their uri by a remote task sharing the same
						// listener.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(localTrackInfoListener);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						showToast(getString(R.string.error_could_not_get_selected_item));
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu paramMenu) {
		// Each time the menu opens, the submenu entry matching the saved shuffle and repeat modes
		// is checked.
		MenuItem localShuffleItem = paramMenu.findItem(R.id.shuffle_mode);
		if (localShuffleItem != null) {
			SubMenu localSubMenu = localShuffleItem.getSubMenu();
			if (localSubMenu != null) {
				MenuItem localCheckedItem = localSubMenu.findItem(getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (localCheckedItem != null) localCheckedItem.setChecked(true);
			}
		}
		MenuItem localRepeatItem = paramMenu.findItem(R.id.repeat_mode);
		if (localRepeatItem != null) {
			SubMenu localSubMenu = localRepeatItem.getSubMenu();
			if (localSubMenu != null) {
				Playlist.RepeatMode localRepeatMode = getSavedRepeatMode();
				int i = R.id.repeat_mode_off;
				switch (localRepeatMode) {
					case ONE_TRACK:
						i = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						i = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem localCheckedItem = localSubMenu.findItem(i);
				if (localCheckedItem != null) localCheckedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(paramMenu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the context menu groups and map to the ringtone, notification
		// and alarm types. A denied or empty result does nothing, and pending state is cleared for
		// every code.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus localPlaylistStatus = Audio521639_PlaylistManager.getStatus(this);
			// An expanded list is expanded again. A saved one is reloaded with a max age of one
			// day.
			if (localPlaylistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (localPlaylistStatus == PlaylistStatus.SAVED) requestPlaylistLoad(AlarmManager.INTERVAL_DAY);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle paramBundle) {
		super.onSaveInstanceState(paramBundle);

		// The keys here must match those read in onCreate. The scroll offset is read from the live
		// dialog only while it is shown; otherwise the last stored value is written.
		if (pendingInfoItem != null) paramBundle.putParcelable("GettingTrackInfo", pendingInfoItem);

		paramBundle.putString("LastBad7Html", lastErrorHtml);
		paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View localView = trackInfoView.findViewById(R.id.scrollview);
			if (localView != null) {
				trackInfoScrollY = localView.getScrollY();
				paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		paramBundle.putString("TrackInfoTitle", trackInfoTitle);
		paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		paramBundle.putString("TrackInfoArtist", trackInfoArtist);
		paramBundle.putString("TrackInfoYear", trackInfoYear);
		paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		paramBundle.putString("TrackInfoDescription", trackInfoDescription);

		paramBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		paramBundle.putBoolean("NeedRefreshAction", needRefreshAction);
		paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		paramBundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from the podcast preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// The binding flag is set before bindService, so a second start before the connection
		// arrives does not bind again.
		if ((!audioServiceBound) && (!audioServiceBinding)) {
			audioServiceBinding = true;
			// BIND_AUTO_CREATE creates the service if needed; the connection callbacks above set
			// up the playlist and cache task.
			Intent localIntent = new Intent("com.sampledev.BLACKPINKKILLTHISLOVE.audio.action.START", null, this, AudioService.class);
			localIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.PLAYER_TYPE", 0);
			bindService(localIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if ((!cacheServiceBound) && (!cacheServiceBinding)) {
			cacheServiceBinding = true;
			bindService(new Intent("com.example.BLACKPINKKILLTHISLOVE.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when none is held; onStop unregisters and
		// clears it, so one registration lasts per start.
		if (audioServiceReceiver == null) {
			IntentFilter localIntentFilter1 = new IntentFilter("com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.STATE_CHANGED");
			localIntentFilter1.addAction("com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localIntentFilter1.addAction("com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.POSITION_CHANGED");
			localIntentFilter1.addAction("com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.TRACK_CHANGED");
			localIntentFilter1.addAction("com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.ERROR");
			localIntentFilter1.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter1);
		}
		if (ringtoneReceiver == null) {
			IntentFilter localIntentFilter1 = new IntentFilter("com.sampledev.BLACKPINKKILLTHISLOVE.SetRingtoneService.RINGTONE_SET");
			localIntentFilter1.addAction("com.sampledev.BLACKPINKKILLTHISLOVE.SetRingtoneService.ERROR");
			localIntentFilter1.addCategory("android.intent.category.DEFAULT");

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, localIntentFilter1);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter localIntentFilter1 = new IntentFilter("com.sampledev.BLACKPINKKILLTHISLOVE.Audio521639.PlaylistManager.broadcast.PLAYLIST_LOADED");
			localIntentFilter1.addAction("com.sampledev.BLACKPINKKILLTHISLOVE.Audio521639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			localIntentFilter1.addAction("com.sampledev.BLACKPINKKILLTHISLOVE.Audio521639.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localIntentFilter1.addAction("com.sampledev.BLACKPINKKILLTHISLOVE.Audio521639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localIntentFilter1.addAction("com.sampledev.BLACKPINKKILLTHISLOVE.Audio521639.PlaylistManager.broadcast.ERROR");
			localIntentFilter1.addCategory("android.intent.category.DEFAULT");

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, localIntentFilter1);
		}

		// Updates the player bar with what is already known before the service connects.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable)
			if (!Audio521639_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		// The cache task reads this activity's fields, so it is cancelled before the services are
		// unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind that has not connected yet, or whose service disconnected, is released too.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}
		// Stops the blinking; onServiceConnected starts it again for a paused track.
		stopBlinking();

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so later updates look them up again; a null trackTitleView also
		// lets refreshPlayerUi rewrite the title.
		trackTitleView = null;

		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no background swatch, so only the text color is applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (localLinearLayout != null) localLinearLayout.setBackgroundColor(toolbarColor);

		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled so its callback does not show dialogs on a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	private void applyToolbarTheme(int paramInt) {
		// -1 takes the text color of the toolbar_theme style, any other value is used as is.
		// iconTintColor is then the theme's secondary text color derived from primaryColor, or
		// primaryColor itself when no style is found.
		if (paramInt == -1) {
			int i = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
			if (i != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, i));
			}
		} else {
			primaryColor = paramInt;
		}

		iconTintColor = primaryColor;
		int i = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
		if (i != 0) {
			iconTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, i), primaryColor);
		}

		ImageView localImageView = (ImageView) findViewById(R.id.play);
		if (localImageView != null) localImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		localImageView = (ImageView) findViewById(R.id.pause);
		if (localImageView != null) localImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView localTextView = (TextView) findViewById(R.id.track_title);
		if (localTextView != null) localTextView.setTextColor(primaryColor);

		localTextView = (TextView) findViewById(R.id.time_current);
		if (localTextView != null) localTextView.setTextColor(primaryColor);

		localImageView = (ImageView) findViewById(R.id.prev);
		if (localImageView != null) localImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		localImageView = (ImageView) findViewById(R.id.next);
		if (localImageView != null) localImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		localImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (localImageView != null) localImageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		localImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (localImageView != null) localImageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);

		localTextView = (TextView) findViewById(R.id.time_total);
		if (localTextView != null) localTextView.setTextColor(primaryColor);
	}

	private void stopBlinking() {
		// Does nothing until currentTimeView has been found by setCurrentTimeText; it leaves the
		// label visible.
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void refreshPlayerUi() {
		// The seek bar is looked up again on every call because onStop clears it. With the service
		// playing this list, it gets the duration as its maximum and the current position;
		// otherwise the bar resets to an idle "0:00" state and the rows are redrawn.
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The now-playing text replaces the title only when the view is not cached,
					// nothing is shown yet or "no track" is shown, so a text such as an error
					// message stays.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int i = audioService.getPosition();
					if (i != -1) {
						seekBar.setProgress(i);
						setCurrentTimeText(formatPosition(i));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int j = audioService.getDuration();
					if (j != -1) {
						setTotalTimeText(formatPosition(j));
					} else
						setTotalTimeText("0:00");
					// The one-second polling starts only while playing; progressUpdater reposts
					// itself from then on.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean) {
						// Only user drags seek, and only on this list; progress set by code also
						// calls this but with fromUser false.
						if ((paramAnonymousBoolean) && (audioService != null)) {
							if (Audio521639.this.isPlayingCurrentPlaylist()) {
								Audio521639.this.audioService.seekTo(paramAnonymousInt);
							}
							Audio521639.this.setCurrentTimeText(Audio521639.this.formatPosition(paramAnonymousInt));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter localAudioListAdapter = recyclerView.getAdapter();
				if (localAudioListAdapter != null) {
					localAudioListAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setShuffleMode(Playlist.PlaylistMode paramPlaylistModeEnum, String paramString) {
		// This list is shuffled when shuffle is turned on. The service's list is shuffled as well
		// only when its tracks differ, so a list sharing the same tracks is not shuffled twice.
		if (playlist != null) {
			playlist.playlistMode = paramPlaylistModeEnum;
			if (paramPlaylistModeEnum == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}

		}

		Playlist localPlaylist = null;
		if (audioService != null) localPlaylist = audioService.getPlaylist();

		if (localPlaylist != null) {
			localPlaylist.playlistMode = paramPlaylistModeEnum;
			if ((paramPlaylistModeEnum == Playlist.PlaylistMode.SHUFFLE) && ((playlist == null) || (!localPlaylist.hasSameTracks(playlist)))) {
				localPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(paramPlaylistModeEnum);

		// The mode is saved in the app preferences, which getSavedShuffleMode reads on the next
		// start.
		SharedPreferences localSharedPreferences = getAppPreferences();
		if (localSharedPreferences != null) {
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null) {
				localEditor.putString("PLAYLIST_MODE", paramPlaylistModeEnum.name());
				localEditor.commit();
			}
		}

		if ((paramString != null) && (paramString.length() > 0)) showToast(paramString);
	}

	private void setRepeatMode(Playlist.RepeatMode paramPlaylistRepeatModeEnum, String paramString) {
		// Applied to the service and this list alike, then saved as "REPEAT_MODE".
		if (audioService != null) audioService.setRepeatMode(paramPlaylistRepeatModeEnum);
		if (playlist != null) playlist.repeatMode = paramPlaylistRepeatModeEnum;
		updateRepeatIndicator(paramPlaylistRepeatModeEnum);

		SharedPreferences localSharedPreferences = getAppPreferences();
		if (localSharedPreferences != null) {
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null) {
				localEditor.putString("REPEAT_MODE", paramPlaylistRepeatModeEnum.name());
				localEditor.commit();
			}
		}

		if ((paramString != null) && (paramString.length() > 0)) showToast(paramString);
	}

	private void updateShuffleIndicator(Playlist.PlaylistMode paramPlaylistModeEnum) {
		ImageButton localImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (localImageButton != null) {
			int k;
			// Shuffle on is tinted primaryColor and shuffle off iconTintColor, the same tint as
			// the repeat icon when repeat is off.
			switch (paramPlaylistModeEnum) {
				case SEQUENTIAL:
					localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					k = iconTintColor;
					break;
				case SHUFFLE:
					k = primaryColor;
					break;
				default:
					localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					localImageButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			localImageButton.setColorFilter(k, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode paramPlaylistRepeatModeEnum) {
		ImageView localImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (localImageView != null) {
			int i;
			// ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted
			// primaryColor, OFF iconTintColor.
			switch (paramPlaylistRepeatModeEnum) {
				case OFF:
					localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					i = iconTintColor;
					break;
				case ONE_TRACK:
					localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					i = primaryColor;
					break;
				case ALL_TRACKS:
					localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					localImageView.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
					i = primaryColor;
					break;
				default:
					localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					localImageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			localImageView.setColorFilter(i, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateListAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later only given the new playlist; the list then scrolls
		// to the row saved by savePlaybackState.
		if (recyclerView.getAdapter() == null) {
			TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521639);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);

		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int i = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(i);
		}

		if ((playlist != null) && (audioService != null)) {
			boolean samePlaylist;
			// An auto-play track starts only if the service is stopped, or paused on another list;
			// a service already playing is left alone. The request is cleared either way.
			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) playTrackAt(autoPlayTrack);

				autoPlayTrack = -1;
			} else {
				// Without a pending refresh nothing else happens here.
				if (!pendingRefresh) {
					return;
				}

				samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) playTrackAt(0);

			}
			pendingRefresh = false;
		}
	}

	private void expandPlaylist() {
		// Stages an empty playlist with the saved modes on the manager, then sends the resource
		// array ids and file name. SAVE_AFTER_EXPANDING asks the manager to write the result, and
		// PLAYLIST_EXPANDED in PlaylistManagerReceiver takes the new list and hides the progress.
		Intent localIntent1 = new Intent("com.sampledev.BLACKPINKKILLTHISLOVE.Audio521639.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521639_PlaylistManager.class);

		Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
		localPlaylistExpander.path = "Audio521639/playlist_961281_799988_521639";
		localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

		localPlaylistExpander.playlistMode = getSavedShuffleMode();
		localPlaylistExpander.repeatMode = getSavedRepeatMode();
		localPlaylistExpander.id = getClass().getName();

		Audio521639_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());

		localIntent1.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521639_track_files);
		localIntent1.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521639_track_titles);
		localIntent1.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521639_track_descriptions);
		localIntent1.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521639_track_types);
		localIntent1.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.FILENAME", "Audio521639_playlist.json");

		localIntent1.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(localIntent1);

		showRefreshProgress();
	}

	@Override
	public void onTrackClick(int paramInt) {
		// Negative positions are ignored.
		if (paramInt < 0) return;
		playTrackAt(paramInt);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void setCurrentTimeText(String paramString) {
		// The view is looked up on first use and cached; nothing is shown while it is missing.
		if (currentTimeView == null) currentTimeView = ((TextView) findViewById(R.id.time_current));
		if (currentTimeView != null) currentTimeView.setText(paramString);
	}

	private void setTotalTimeText(String paramString) {
		if (totalTimeView == null) totalTimeView = ((TextView) findViewById(R.id.time_total));
		if (totalTimeView != null) totalTimeView.setText(paramString);
	}

	private void setTrackTitle(String paramString) {
		// statusText is kept even when the view cannot be found, so it is still saved and compared
		// later.
		statusText = paramString;

		if (trackTitleView == null) trackTitleView = ((TextView) findViewById(R.id.track_title));
		if (trackTitleView != null) trackTitleView.setText(paramString);
	}

	private void playTrackAt(int paramInt) {
		// The index is set before the list is handed to the service. Without an adapter, or when
		// the row has no item, nothing is started.
		if (playlist != null) playlist.setCurrentIndex(paramInt);
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem localAudioItem;
		if (adapter != null)
			localAudioItem = adapter.getItem(paramInt);
		else {
			localAudioItem = null;
		}
		if ((localAudioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			localIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.TRACK_INDEX", paramInt);
			startService(localIntent);
			// Clearing the cached title view makes refreshPlayerUi write the new now-playing text.
			// When the service is not bound, the play intent is used to bind it, and
			// onServiceConnected refreshes the player bar.
			trackTitleView = null;
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(localIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	private void savePlaylist() {
		// The manager reads the staged playlist, so it is set before the SAVE intent is started.
		Intent localIntent = new Intent("com.sampledev.BLACKPINKKILLTHISLOVE.Audio521639.PlaylistManager.action.SAVE", null, this, Audio521639_PlaylistManager.class);
		localIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.FILENAME", "Audio521639_playlist.json");

		Audio521639_PlaylistManager.setCurrentPlaylist(playlist);
		startService(localIntent);
	}

	private SharedPreferences getAppPreferences() {
		// A named preferences file for the modes, separate from this activity's own preferences,
		// which hold the scroll row.
		return getSharedPreferences("com.sampledev.BLACKPINKKILLTHISLOVE.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.PlaylistMode getSavedShuffleMode() {
		// SEQUENTIAL is the default when nothing was saved. A stored name that is no enum constant
		// makes valueOf throw IllegalArgumentException.
		Playlist.PlaylistMode mode = null;
		SharedPreferences localSharedPreferences = getAppPreferences();
		if (localSharedPreferences != null)
			mode = Playlist.PlaylistMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));

		if (mode == null) {
			if (playlist != null) return playlist.playlistMode;
			if (audioService != null) return audioService.getPlaylistMode();
			mode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		// OFF is the default when nothing was saved; like the shuffle mode, the value comes from
		// "REPEAT_MODE" in the app preferences.
		Playlist.RepeatMode mode = null;
		SharedPreferences localSharedPreferences = getAppPreferences();
		if (localSharedPreferences != null) {
			mode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) return playlist.repeatMode;
			if (audioService != null) return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private void requestPlaylistLoad(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
		// expandPlaylist. onCreate passes 0 while track info is shown or restored, and otherwise a
		// day.
		Intent localIntent = new Intent("com.sampledev.BLACKPINKKILLTHISLOVE.Audio521639.PlaylistManager.action.LOAD", null, this, Audio521639_PlaylistManager.class);
		localIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.FILENAME", "Audio521639_playlist.json");
		localIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(localIntent);
	}

	// Without a refresh item yet, the progress is shown once the options menu is created
	private void showRefreshProgress() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}

		startProgressWhenActionReady = pending;
	}

	private void hideRefreshProgress() {
		// Also clears any pending request, so a menu built later does not start the progress.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	private void showToast(String paramString) {
		// One Toast is reused, so a new message replaces the previous text; empty or null messages
		// are skipped.
		if ((paramString != null) && (paramString.length() > 0)) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(paramString);
				toast.show();
			}
		}
	}

	private String formatPosition(int paramInt) {
		return TimeFormatter.format(paramInt);
	}

	void showTrackInfo(AudioItem paramAudioItem, StreamMetadata metadata) {
		final AudioItem theItem = paramAudioItem;
		final StreamMetadata streamMetadata = metadata;

		infoTask = null;
		pendingInfoItem = null;
		// Dialog work is posted to the handler. With stream metadata, the title gets the stream's
		// current title after a blank line, and the shoutcast section lists online status, current
		// and unique listeners, peak, maximum and bitrate. Without it only the item title is used
		// and the section is emptied.
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);

				if ((streamMetadata != null) && (streamMetadata != StreamMetadata.empty())) {
					String lineSeparator = System.getProperty("line.separator");
					if (streamMetadata.getTitle().length() > 0)
						trackInfoTitle = theItem.title + lineSeparator + lineSeparator + streamMetadata.getTitle();
					else {
						trackInfoTitle = theItem.title;
					}
					int online = streamMetadata.online;
					String status = online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
					int currentListeners = streamMetadata.currentListeners;
					int uniqueListeners = streamMetadata.uniqueListeners;
					String text = status + lineSeparator + getString(R.string.metadata_current_listeners, new Object[] {Integer.valueOf(currentListeners), Integer.valueOf(uniqueListeners)});

					text = text + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[] {Integer.valueOf(streamMetadata.peakListeners)});

					text = text + lineSeparator + getString(R.string.metadata_max_listeners, new Object[] {Integer.valueOf(streamMetadata.maxListeners)});

					int bitrate = streamMetadata.bitrate;
					trackInfoShoutcast = (text + lineSeparator + getString(R.string.metadata_bitrate, new Object[] {Integer.valueOf(bitrate)}));
				} else {
					trackInfoTitle = theItem.title;
					trackInfoShoutcast = "";
				}

				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = theItem.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(2);

				isNewErrorHtml(theItem.uri);
			}
		});
	}

	private boolean isNewErrorHtml(String paramString) {
		// Null uri gives false; any other uri is new when it differs from lastErrorHtml.
		boolean isNew = false;
		if (paramString != null)
			isNew = !paramString.equals(lastErrorHtml);
		return isNew;
	}

	private boolean isCachedFilePresent(String paramString) {
		// Takes a cache path, maps it to a local file path through the cache service and checks
		// that the file exists.
		return (cacheService != null) && (paramString != null) && (paramString.length() > 0)
				&& new File(cacheService.getLocalPath(paramString)).exists();
	}

	// Hands the new playlist to the service, keeping the current track when the service plays the same list
	private void syncServicePlaylist(Playlist paramPlaylist) {
		// prepareComparison runs before matches. If the service's list does not match this one and
		// is not the same as the new list, the service keeps its own list. Otherwise the service's
		// current item is found in the new list, by item and then by uri, so that a track at index
		// 3 before and 5 after becomes index 5. The player state is copied before the list is
		// handed over.
		if ((audioService != null) && (paramPlaylist != null)) {
			Playlist localPlaylist = audioService.getPlaylist();
			if (localPlaylist != null) {
				Playlist.prepareComparison();
				if (!localPlaylist.matches(playlist)) {
					if (!localPlaylist.isSameAs(paramPlaylist)) {
						return;
					}
					int i = localPlaylist.getCurrentIndex();
					if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), audioService.getCurrentItem()))) {
						AudioItem localAudioItem = audioService.getCurrentItem();
						if (localAudioItem != null) {
							i = paramPlaylist.indexOf(localAudioItem);
							if (i == -1) i = paramPlaylist.indexOfUri(localAudioItem.uri);
						} else {
							i = -1;
						}
					}
					if (paramPlaylist.isValidIndex(i)) paramPlaylist.setCurrentIndex(i);
				}
				paramPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(paramPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void startSetRingtoneService(int index, int type) {
		// Setting a sound needs mounted external storage, a valid row and a non-live track, and a
		// ringtone also needs a phone radio; each failure shows a toast instead.
		String storageState = Environment.getExternalStorageState();
		if ("mounted".equals(storageState)) {
			if (playlist != null) {
				AudioItem localAudioItem = null;
				if (playlist.isValidIndex(index)) localAudioItem = playlist.getItem(index);
				if (localAudioItem != null) {
					if (localAudioItem.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {getSetTypeLabel(type)}), Toast.LENGTH_LONG).show();
					else if ((!hasPhoneCapability()) && (type == RingtoneManager.TYPE_RINGTONE))
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						Intent localIntent = new Intent(this, SetRingtoneService.class);
						localIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.SetRingtoneService.AUDIO_ITEM", localAudioItem);
						localIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						localIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.SetRingtoneService.RINGTONE_TYPE", type);
						startService(localIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {getSetTypeLabel(type)}), Toast.LENGTH_LONG).show();
	}

	private String getSetTypeLabel(int paramInt) {
		// Maps RingtoneManager's ringtone, notification and alarm types to their labels; any other
		// value throws IllegalArgumentException.
		int i;
		switch (paramInt) {
			case RingtoneManager.TYPE_RINGTONE:
				i = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				i = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				i = R.string.alarm_sound;
				break;
			case 3:
			default:
				throw new IllegalArgumentException("Invalid type: " + paramInt);
		}
		return getString(i);
	}

	private void setTrackWithPermission(int requestCode, int trackIndex) {
		// The request is stored first, because the dialog listeners and onRequestPermissionsResult
		// read it.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Without the storage permission, a rationale dialog asks first when the platform says to
		// show one, and its OK button makes the request. Otherwise the request is made at once,
		// and the answer arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
						switch (paramAnonymousInt) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio521639.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}

					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface paramAnonymousDialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// With the permission already granted the sound is set at once and the pending request
			// cleared.
			switch (requestCode) {
				case 1:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
				switch (paramAnonymousInt) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen where the user grants this package
						// write-settings access; the result returns to onActivityResult with code
						// 50.
						Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						localIntent.setData(Uri.parse("package:" + getPackageName()));
						Audio521639.this.startActivityForResult(localIntent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface paramAnonymousDialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener) {
		// Both buttons share one listener, which tells them apart by the button constant it
		// receives.
		new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener)
				.setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener)
				.create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while this list is playing.
		if ((playing) && (isPlayingCurrentPlaylist())) {
			if (playButton == null) playButton = ((ImageButton) findViewById(R.id.play));
			if (playButton != null) playButton.setVisibility(View.GONE);
			if (pauseButton == null) pauseButton = ((ImageButton) findViewById(R.id.pause));
			if (pauseButton != null) pauseButton.setVisibility(View.VISIBLE);
		} else {
			if (playButton == null) playButton = ((ImageButton) findViewById(R.id.play));
			if (playButton != null) playButton.setVisibility(View.VISIBLE);
			if (pauseButton == null) pauseButton = ((ImageButton) findViewById(R.id.pause));
			if (pauseButton != null) pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android M no runtime grant exists, so writing counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	private boolean hasPhoneCapability() {
		boolean hasPhone = true;
		TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService("phone");
		// A missing TelephonyManager counts as having a phone.
		if (localTelephonyManager != null) if (localTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) hasPhone = false;
		return hasPhone;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			String action = paramIntent.getAction();
			// Broadcasts from the service are ignored while it plays another list.
			if (!isPlayingCurrentPlaylist()) return;
			String text;
			if ("com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.STATE_CHANGED".equals(action)) {
				text = paramIntent.getStringExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.STATE");
				paramIntent.getIntExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title and resets the time, Stopped resets the bar and
				// clears the title, Playing refreshes everything, and Paused starts the blinking.
				// The rows are redrawn after any state change.
				switch (AudioService.State.valueOf(text)) {
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) seekBar = ((SeekBar) findViewById(R.id.seekbar));
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked unless it already reads "no track".
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) setTrackTitle("");
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
					default:
						break;
				}

				RecyclerView.Adapter localAudioListAdapter = recyclerView.getAdapter();
				if (localAudioListAdapter != null) localAudioListAdapter.notifyDataSetChanged();

			} else if ("com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int i = paramIntent.getIntExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.SEEK_POSITION", 0);
					seekBar.setProgress(i);
					setCurrentTimeText(formatPosition(i));
				}
			} else if ("com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				text = paramIntent.getStringExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.NOW_PLAYING_TEXT");
				// An empty text shows "no track"; a new text that arrives while the service is
				// stopped and a title is shown blanks the title instead.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						text = "";
				}
				setTrackTitle(text);
			} else if ("com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.ERROR".equals(action)) {
				text = paramIntent.getStringExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.ERROR_MESSAGE");
				// Errors from the service replace the title.
				if (text != null) setTrackTitle(text);
			}

		}
	}

	/**
	 * Runs off the main thread, reading the playlist and both services through activity, which
	 * must be set before execute. For each track it checks the cache entry against the file on
	 * disk and the player state, and returns whether any entry changed so the rows can be redrawn.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio521639 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean storageAvailable = NetworkUtils.isStorageMounted();
				boolean downloadAllowed = NetworkUtils.isConnected();
				if (activity.audioService != null) {
					// Rows are compared with the service's current item only while it plays this
					// list.
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// When the service plays another list, playingThisPlaylist is false and the
					// current-item steps below are skipped.
					AudioItem localAudioItem1 = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int i = activity.playlist.size();
					for (int j = 0; (j < i) && (!isCancelled()); j++) {
						AudioItem localAudioItem3 = activity.playlist.getItem(j);
						if (localAudioItem3 != null) {
							String uri = localAudioItem3.uri;
							boolean isCurrent = localAudioItem3.isSameAs(localAudioItem1);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem localCacheItem = activity.cacheService.getItem(uri);
								// A download marked done whose file is gone, or whose storage is
								// unmounted, loses its done flag. An entry whose state is
								// DOWNLOADED without the flag gets the flag when the file exists,
								// and falls back to NONE otherwise.
								if (localCacheItem.downloaded) {
									if (!((storageAvailable) && (activity.isCachedFilePresent(localCacheItem.localPath)))) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if ((storageAvailable) && (activity.isCachedFilePresent(localCacheItem.localPath)))
										activity.cacheService.setDownloaded(uri, true);
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState localCacheState = localCacheItem.state;

								// Queued entries are started again when the network is connected.
								// Entries still marked playing or streaming that are not the
								// current track go to STOPPED.
								if ((downloadAllowed) && (localCacheState == CacheItem.CacheState.QUEUED)) {
									if ((localAudioItem3.isDownloadable()) && (!localAudioItem3.type.isLiveStream()))
										activity.cacheService.download(localAudioItem3.uri);
								} else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING))
										&& ((!playingThisPlaylist) || (!isCurrent))) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED when paused.
							if ((playingThisPlaylist) && (isCurrent)) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}

							}

						}

					}

				} else {
					// Without the service only the file checks run.
					int i = activity.playlist.size();
					for (int j = 0; (j < i) && (!isCancelled()); j++) {
						AudioItem localAudioItem2 = activity.playlist.getItem(j);
						if (localAudioItem2 != null) {
							String uri = localAudioItem2.uri;
							if (activity.cacheService.hasItem(uri)) {

								CacheItem localCacheItem = activity.cacheService.getItem(uri);
								if (localCacheItem.downloaded) {
									if ((storageAvailable) && (activity.isCachedFilePresent(localCacheItem.localPath))) continue;
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								} else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if ((storageAvailable) && (activity.isCachedFilePresent(localCacheItem.localPath)))
										activity.cacheService.setDownloaded(uri, true);
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task, or one that changed nothing, leaves the list alone.
			boolean changed = ((Boolean) result).booleanValue();
			if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
				RecyclerView.Adapter localAudioListAdapter = activity.recyclerView.getAdapter();
				if (localAudioListAdapter != null) localAudioListAdapter.notifyDataSetChanged();
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			String action = paramIntent.getAction();
			String status;
			if ("com.sampledev.BLACKPINKKILLTHISLOVE.Audio521639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: the service follows the new list when
				// it had none or had the one being replaced.
				boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode localPlaylistRepeatModeEnum = getSavedRepeatMode();
				Playlist.PlaylistMode localPlaylistModeEnum = getSavedShuffleMode();
				Playlist localPlaylist = Audio521639_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null) {
					// The manager's list gets the saved modes, is matched with the service's
					// current track, is shown and is saved back through savePlaylist.
					playlist = localPlaylist;
					playlist.repeatMode = localPlaylistRepeatModeEnum;
					playlist.playlistMode = localPlaylistModeEnum;

					syncServicePlaylist(playlist);
					updateListAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlayerUi();
					// A track paused on the new list restarts the blinking.
					if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.State.Paused)) {
						if (blinkTimer != null) blinkTimer.start();
					}

				}

			} else if ("com.sampledev.BLACKPINKKILLTHISLOVE.Audio521639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.sampledev.BLACKPINKKILLTHISLOVE.Audio521639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED but without saving, which the manager was asked to
				// do after expanding, and the refresh progress is hidden in either case.
				boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode localPlaylistRepeatModeEnum = getSavedRepeatMode();
				Playlist.PlaylistMode localPlaylistModeEnum = getSavedShuffleMode();
				Playlist localPlaylist = Audio521639_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeatMode = localPlaylistRepeatModeEnum;
					playlist.playlistMode = localPlaylistModeEnum;

					syncServicePlaylist(playlist);
					updateListAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				hideRefreshProgress();
			} else if ("com.sampledev.BLACKPINKKILLTHISLOVE.Audio521639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				;
			else if ("com.sampledev.BLACKPINKKILLTHISLOVE.Audio521639.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error ends the refresh progress; load and save errors change
				// nothing here.
				status = paramIntent.getStringExtra("com.sampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(status);
					switch (localPlaylistStatus) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			String action = paramIntent.getAction();
			if (!"com.sampledev.BLACKPINKKILLTHISLOVE.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.sampledev.BLACKPINKKILLTHISLOVE.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
