/*
 * Shows a playlist's tracks with play, pause, previous, next, shuffle and repeat controls, playing
 * them through a bound AudioService and tracking downloads through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when those need expanding, loaded,
 * expanded and saved by the Audio521643_PlaylistManager service, whose broadcasts replace the
 * activity's playlist and hand it to the player. AudioServiceReceiver and the one-second
 * progressUpdater keep the seek bar, times, title and buttons in step with the player. Each
 * track's long-press menu sets it as a sound after permission steps, shares it, shows a track info
 * dialog filled by background tasks, or drives its download and playback.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
 * One instance acts as the listener for the control buttons and for both TrackListAdapter
 * callbacks, which is why showPlaylist passes this activity to the adapter three times. onClick
 * dispatches on the clicked view's id, and onContextItemSelected dispatches on the menu group id
 * that onCreateTrackContextMenu and addCacheAndPlayerEntries assign.
 */
public class Audio521643 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

    /**
     * Ids of the managed dialogs shown with showDialog. TRACK_BUFFER_DIALOG is the indeterminate
     * progress shown while onPrepareDialog starts a fetch; when the fetch reports back, its
     * listener removes the progress dialog and shows TRACK_INFO_DIALOG, which displays the
     * trackInfo fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_BUFFER_DIALOG = 3;

    /**
     * Each code is both the group kept in pendingPermissionGroup and the request code given to
     * requestPermissions, and maps to one RingtoneManager type in requestStoragePermission and
     * onRequestPermissionsResult: 1 ringtone, 2 notification sound, 3 alarm sound. The same
     * numbers are the context menu groups for those actions.
     */
    private static final int REQUEST_SAVE_RINGTONE = 1;
    private static final int REQUEST_SAVE_NOTIFICATION = 2;
    private static final int REQUEST_SAVE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean controlsEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the argument "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    private int controlsBackgroundColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; a disconnect leaves
     * it set, so the code below null-checks it rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Requested means bindService has been called, bound means the connection arrived. onStart
     * skips binding while either is true, and onStop unbinds and clears both when either is true.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created each time the cache service connects and cancelled in onStop; its onPostExecute
     * redraws the list only when the background pass reports a change.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Content of TRACK_INFO_DIALOG. This field and the trackInfo strings below are written by
     * fillTrackInfo or the tag listener in onPrepareDialog, read when the dialog is prepared, and
     * saved and restored under the TrackInfo keys so the dialog can be rebuilt after the activity
     * is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is set while TRACK_BUFFER_DIALOG waits and cleared
     * when a result is shown or the fetch is cancelled. It is parcelled under "GettingTrackInfo",
     * so after recreation the fetch can be started again for the same item.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; set to null whenever a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the most recent live stream whose metadata task returned null; shouldFetchMetadata
     * skips only that URL. It is saved under the key "LastBad7Html", which onCreate must read back
     * with exactly the same spelling.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager. Then onCreate loads through the
     * manager, onRestart reloads or re-expands, onStop saves, and the refresh menu item is
     * offered.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and player are known. onCreate sets it false,
     * and onServiceConnected and showPlaylist clear it after acting on it.
     */
    private boolean autoPlayFirst;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item whose action view shows progress; null before onCreateOptionsMenu
     * runs and whenever the menu drops the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
     * can start it; it is also saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it from the playlist's
     * expandability or restores it from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while TRACK_INFO_DIALOG should show its content; set when a result arrives and cleared
     * by the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own object
     * when both hold the same list, after which changes made through either reference are seen by
     * both.
     */
    private Playlist playlist;
    private AudioCacheApi cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A value of -1 means not yet resolved; onCreate fills it from Branding before the share
     * fallbacks read it.
     */
    int appNameResId = -1;
    /**
     * The pending sound request, -1 when there is none: the group is one of the REQUEST_SAVE_*
     * codes and the code is the track's playlist position. Both carry the request across the
     * confirm dialogs, the write-settings screen and the runtime permission dialog; the
     * completion, refusal and cancel paths reset both to -1.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionCode = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and reused by showToast, so a new message replaces the
     * text of the one already on screen.
     */
    private Toast toast = null;
    /**
     * Tints for the controls. applyControlColors replaces both; accentColor colors the playing
     * controls and active modes, inactiveColor the shuffle and repeat buttons while they are off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Phase of the blink: the visibility the next blinker run applies before flipping the flag.
     */
    private boolean timeVisible = false;
    /**
     * Created together with the activity on its thread, so runnables posted from task listeners
     * run on the thread that may show and remove dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever
     * of onServiceConnected or showPlaylist first has both playlist and service acts on it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the screen with the player each time the audio service connects: refreshes the
     * controls, resumes blinking for a paused track of this playlist, then makes the activity and
     * the service share one playlist and plays any pending autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; its get() result may be null, which
            // the null checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks is given the activity's playlist. A service already
                // holding this same list donates its own object instead, so its current index and
                // player state stay as they were.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // retryCount 0 and auto-resume off are set whenever a playlist is handed
                        // over or adopted. playTrackAt and the context actions repeat the same
                        // pair.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack wins over autoPlayFirst, and both are cleared so the
                // request plays once. Nothing here runs while the playlist is still missing; a
                // playlist that arrives later is handled in showPlaylist.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // The icons follow the modes stored in the audio preferences, not the service's
            // playlist.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is switched to the file named audio_cache.dat, mergeCacheFile
     * is given this activity's own cache file, and a new PlaylistCacheSyncTask then reconciles the
     * playlist's cache records in the background.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio521643_cache.dat");
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    // Toggles the current time view to make it blink while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Example: with timeVisible false the first run hides the time and sets the flag true;
            // the next run shows it and sets it false, and so on for as long as the blinker keeps
            // running.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeVisible) ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the player once a second while it plays: the seek bar and current time take the
     * position, and the runnable reposts itself on the seek bar only while isPlaying holds, so a
     * pause or stop ends the loop until refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the player has none; the bar is given -1 and the time
                    // text reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line: the title, then the non-empty artist, album and year in parentheses,
     * comma-separated, then for remote tracks a space and the URI. Example: title "Song", artist
     * "Ann", album "Live" and no year give "Song (Ann, Live)"; album alone gives "Song (Live)". An
     * untitled item uses its URI alone, and a null item or one with neither gives an empty label;
     * each result is wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // A part counts only when it is non-null and non-empty, so an empty artist string
                // is skipped just like a missing one.
                boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
                boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
                boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += audioItem.artist;
                        if (hasAlbum) {
                            trackTitle += ", " + audioItem.album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + audioItem.year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += audioItem.album;
                        if (hasYear) {
                            trackTitle += ", " + audioItem.year;
                        }
                    } else {
                        trackTitle += audioItem.year;
                    }
                    trackTitle += ")";
                }
                // The URI is added only on the titled path; the untitled path below already uses
                // the URI as the whole label.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += ' ';
                    }
                    trackTitle += audioItem.uri;
                }
                trackLabel = trackTitle;
            } else {
                String trackName = audioItem.uri;
                if (trackName != null && trackName.length() > 0) {
                    trackLabel = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Records the request, then branches on the storage write permission. If it is missing, the
     * user is either shown an explanation first through a confirm dialog, when the platform says a
     * rationale should be shown, or asked at once; onRequestPermissionsResult finishes the job. If
     * it is already held, setAsSound runs immediately and the pending values are cleared.
     */
    private void requestStoragePermission(final int group, final int code) {
        pendingPermissionGroup = group;
        pendingPermissionCode = code;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is pendingPermissionGroup, so the result handler
                            // can map it back to a sound type; the track position waits in
                            // pendingPermissionCode.
                            ActivityCompat.requestPermissions(Audio521643.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionGroup);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // showConfirmDialog routes both OK and Cancel to this listener, so
                            // anything but OK drops the request.
                            pendingPermissionGroup = -1;
                            pendingPermissionCode = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionGroup = -1;
                    pendingPermissionCode = -1;
                }
            });
                // The pending values stay set until the user answers the explanation dialog.
                return;
            }
            // The group is the request code; the position stays in pendingPermissionCode for
            // onRequestPermissionsResult to read.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            return;
        }
        // We already have the necessary permission
        switch (group) {
            case REQUEST_SAVE_RINGTONE:
                setAsSound(code, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SAVE_NOTIFICATION:
                setAsSound(code, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SAVE_ALARM:
                setAsSound(code, RingtoneManager.TYPE_ALARM);
                break;
            // An unknown group does nothing, but the pending values are still cleared below.
            default:
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Asks the playlist manager service to load the list saved as Audio521643_playlist.json,
     * passing maxAgeMillis as its age limit. PlaylistManagerReceiver handles the PLAYLIST_LOADED
     * broadcast by adopting the list and PLAYLIST_NOT_LOADED by starting an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.exampledev.BLACKPINKKILLTHISLOVE.Audio521643.PlaylistManager.action.LOAD", null,
                this, Audio521643_PlaylistManager.class);
        intent.putExtra("com.exampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.FILENAME",
                "Audio521643_playlist.json");
        intent.putExtra("com.exampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With real metadata, compared by reference with
     * StreamMetadata.empty(), a non-empty stream title is appended to the item title after a blank
     * line, and the info block lists online status, current and unique listeners, peak, maximum
     * and bitrate on separate lines. Example: item "Radio" with stream title "Song" gives "Radio",
     * an empty line, then "Song". Null or empty metadata leaves the item title and no info block.
     * Artist, album and year are always blanked.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the dialog for a live stream. The task and pending item are cleared at once, while the
     * dialog swap is posted to the handler so it runs on the activity's thread even when called
     * from a task listener.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_BUFFER_DIALOG);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: sequential mode gets the plain icon in inactiveColor, shuffle
     * keeps the current drawable in accentColor, and any other mode gets the plain icon in
     * inactiveColor and returns early.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a playlist mode to the activity's playlist and to the service's, shuffling them when
     * SHUFFLE is chosen, then updates the icon, stores the mode under PLAYLIST_MODE and toasts any
     * non-empty message. It works with or without a bound service or a loaded playlist.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            // The service's copy is shuffled only when there is no activity playlist or the two
            // lists' tracks differ, so a service list with the same tracks is not shuffled a
            // second time.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored so getPlaylistMode can rebuild it with valueOf; commit
                // writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat state: OFF draws the plain icon in inactiveColor, ONE_TRACK the repeat-one
     * icon in accentColor, ALL_TRACKS the plain icon in accentColor, and any other value the plain
     * icon in inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service if bound and on the activity's playlist if loaded,
     * redraws the icon, stores the mode name under REPEAT_MODE for getRepeatMode, and toasts any
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog, for instance with back, goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The play and pause buttons swap: pause shows only while the player is playing this
     * activity's playlist, so playback of another list still shows play here. Both buttons are
     * looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a bound cache service or without a path; otherwise the path is mapped through
     * getLocalPath and the resulting file must exist on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Skips only the URL held in lastBadHtml. Example: stream A returns no metadata, so the next
     * request for A shows the dialog without fetching; once stream B fails as well, A is fetched
     * again.
     */
    private boolean shouldFetchMetadata(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system screen that grants this
     * package permission to change system settings, and onActivityResult continues with the stored
     * values; cancel or dismiss clears them.
     */
    private void requestWriteSettingsPermission(int group, int code) {
        pendingPermissionGroup = group;
        pendingPermissionCode = code;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionCode = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionCode = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service while keeping its place in the list. Both callers assign
     * newPlaylist to playlist first, so the matches check compares the service's list with the new
     * one. A match only copies the player state; a service list that is not the same as the new
     * one is left in place and the method returns; otherwise the current position is carried over.
     * Retries are reset whenever the list is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the item being
                    // played. Otherwise the played item is looked up in the new list, first as an
                    // item and then by URI. Example: the service plays X at index 3 and the new
                    // list holds X at index 5, so index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, from a missing item or no current item, leaves the new
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service already had a playlist,
                // whichever branch ran above.
                newPlaylist.playerState = audioService.getState();
            }
            // A service without a playlist receives the new list directly.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets accentColor from the argument or, for -1, from the toolbar theme's text color, leaving
     * it unchanged when there is no toolbar style. inactiveColor comes from getSecondaryTextColor
     * with the theme and accentColor, or equals accentColor without a toolbar style. Play, pause,
     * previous, next and the title and time texts take accentColor; shuffle and repeat start in
     * inactiveColor until their update methods run.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeId));
            }
        } else {
            accentColor = color;
        }
        inactiveColor = accentColor;
        int themeId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeId), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order, each failure ending with a long toast: external storage mounted, a loaded
     * playlist, a valid position, a track that is not a live stream, and for ringtones a device
     * with telephony. Then SetRingtoneService is started with the item, the playlist's folder and
     * the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds pass
                    // on any device.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached; when the layout lacks it the call changes
     * nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the activity's playlist to index, then, only if the adapter has an item there and the
     * player exists, hands the list over with retries reset and auto-resume off, and sends the
     * play action with the index through startService. If no bind exists yet, one is requested and
     * onServiceConnected refreshes the controls; otherwise they are refreshed now.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next refreshPlaybackUi write the new
            // now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. setAsSound, the only caller here, passes just the
     * three types handled below; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState and the no_track
     * comparisons still see it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds a playlist descriptor with the asset path, the stored modes and this class's name as
     * id, and stores it in the manager as the loaded playlist before starting the EXPAND action
     * with the four track arrays, the file name and a request to save afterwards. Refresh progress
     * then shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.exampledev.BLACKPINKKILLTHISLOVE.Audio521643.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio521643_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio521643/playlist_961281_799988_521643";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio521643_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.exampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio521643_track_files);
        intent.putExtra("com.exampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio521643_track_titles);
        intent.putExtra("com.exampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio521643_track_descriptions);
        intent.putExtra("com.exampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio521643_track_types);
        intent.putExtra("com.exampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.FILENAME",
                "Audio521643_playlist.json");
        intent.putExtra("com.exampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Attaches the adapter once and later only swaps its playlist, scrolls to the row saved by
     * saveListState, then honours any autoplay request once the player is known. A track plays
     * only if the player is stopped, or paused on another playlist; paused on this one keeps the
     * listener's place. Example: service paused on this list with AutoPlayTrack 2 plays nothing,
     * and the request is still cleared.
     */
    private void showPlaylist() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio521643));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's private file, separate from getAudioPreferences, and
        // holds listIndex.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as: stopped, or paused on another
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The shared preference file holding PLAYLIST_MODE and REPEAT_MODE, read and written by every
     * method that reads or stores the modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.exampledev.BLACKPINKKILLTHISLOVE.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name, OFF when nothing is stored; valueOf throws IllegalArgumentException
     * for an unknown stored name. The fallbacks to the playlist, then the service, then OFF run
     * only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the default and the same valueOf behaviour.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.PlaylistMode playlistMode;
        if (preferences != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            playlistMode = null;
        }
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is and the layout manager reports -1,
     * under listIndex for showPlaylist, with the playlist's player state name and current index
     * beside it. Nothing is saved before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tells whether the player's list is this screen's, by isSameAs; false when either side is
     * missing. The buttons, seeking, context menu and broadcast handling all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) this permission is granted at install time, so no runtime check
     * is made.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE makes this
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenActionReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Clearing the flag as well stops a later onCreateOptionsMenu from restarting the progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Brings the controls in line with the player. While the player holds this playlist the bar is
     * enabled and, once prepared, takes the duration as maximum plus the position and both times,
     * the title takes the now-playing text when it is missing or reads no_track, and the
     * one-second poll starts while playing; a seek listener is attached and the buttons are
     * updated. Otherwise all resets to idle: bar disabled at 0, both times 0:00, no_track,
     * blinking stopped, list redrawn.
     */
    private void refreshPlaybackUi() {
        // Looked up again on each call, since onStop drops the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String time;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the progressUpdater loop, which keeps reposting itself while the
                    // player plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by this class; a drag
                        // seeks the player only while it still holds this playlist, but the time
                        // text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the current playlist into the manager's static slot and starts the SAVE action for
     * Audio521643_playlist.json; the list itself travels through setLoadedPlaylist, not through
     * the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.exampledev.BLACKPINKKILLTHISLOVE.Audio521643.PlaylistManager.action.SAVE", null,
                this, Audio521643_PlaylistManager.class);
        intent.putExtra("com.exampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.FILENAME",
                "Audio521643_playlist.json");
        Audio521643_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Visibility is restored because a blink may have left the time hidden; while the view has
     * never been looked up, the blinker is not stopped either.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored; any other click plays the row at once through
        // playTrackAt.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's long-press menu, where the group id names the action and the item id
     * carries the position that onContextItemSelected reads back: 6 info (only for a real item), 1
     * ringtone (which also needs telephony), 2 notification, 3 alarm, 4 share, and 11 to 19 from
     * addCacheAndPlayerEntries. Each flag turns its entry off, and invalid positions get an empty
     * menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            addCacheAndPlayerEntries(menu, position, item);
        }
    }

    /**
     * Adds the download, cancel, play, pause, stop, rewind and delete entries (groups 11 to 19)
     * where onContextItemSelected acts on them.
     */
    private void addCacheAndPlayerEntries(ContextMenu menu, int index, AudioItem item) {
        if (item == null) {
            return;
        }
        CacheItem.CacheState cacheState = audioCacheService != null
                ? audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
        // A queued download counts as running, so such a track offers cancel instead of download.
        boolean downloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
        boolean downloaded = audioCacheService != null && audioCacheService.isDownloaded(item.uri);
        // Download and download-and-play appear only for downloadable, non-live tracks with no
        // download queued, running or finished.
        if (item.isDownloadable() && !item.type.isLiveStream() && !downloading && !downloaded) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        }
        // current means the player holds this playlist, is at this row and is not stopped;
        // isPlayingThisPlaylist guarantees playlist and audioService are non-null for the calls
        // after it. Example: paused on this row gives resume (15) and stop (17), playing gives
        // pause (16) and stop, and any other row gives play (14).
        boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(index) && !audioService.isStopped();
        if (!current) {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        } else if (audioService.isPaused()) {
            menu.add(15, index, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        }
        if (current) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Rewind is offered for the current row or for any track the cache service holds a record
        // for.
        if (current || audioCacheService != null && audioCacheService.hasItem(item.uri)) {
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
        }
        if (downloaded) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521643_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen, the decision rests on canWriteSettings rather than on
     * the result code: granted continues to the storage permission step with the stored request,
     * refused drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionCode != -1) {
                    requestStoragePermission(pendingPermissionGroup, pendingPermissionCode);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the player and plays its current
     * index, or 0 without a playlist. Previous and next go to the player only while it holds this
     * playlist; otherwise they move the playlist's own cursor and redraw the list. Shuffle toggles
     * between sequential and shuffle, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Without a player, play, pause and stop do nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // While another list plays, previous and next change only this screen's cursor
                    // and leave the player alone.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Dispatches long-press actions by group, with the item id as playlist position; an id of -1
     * goes to the superclass. Group 6 stores the item and shows TRACK_BUFFER_DIALOG, whose
     * onPrepareDialog starts the fetch. Groups 1 to 3 go through the write-settings step and then
     * the storage permission, group 4 shares the track's label, groups 11 to 19 drive downloads
     * and playback, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                // The label lets the inner switch leave the outer one: break groups reaches the
                // final return true, while a plain break inside the inner switch runs the
                // analytics calls and returns true.
                groups:
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Without the write-settings permission the user is sent to the system
                            // screen first; onActivityResult then calls requestStoragePermission
                            // with the same group and position.
                            if (canWriteSettings()) {
                                requestStoragePermission(REQUEST_SAVE_RINGTONE, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(REQUEST_SAVE_RINGTONE, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(REQUEST_SAVE_NOTIFICATION, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(REQUEST_SAVE_NOTIFICATION, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(REQUEST_SAVE_ALARM, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(REQUEST_SAVE_ALARM, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareTrackEnabled) {
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String label = buildTrackLabel(selected);
                                    String text = label.length() == 0
                                            ? getString(R.string.listening_to, Branding.getBrandName(this, appNameResId))
                                            : label;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    // Only remote, non-live tracks are downloaded; any other item
                                    // falls to break groups and the method returns true without a
                                    // message.
                                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                                        // Two separate request codes keep the play and reload
                                        // PendingIntents distinct, since PendingIntents whose
                                        // intents differ only in extras are otherwise matched to
                                        // the same one.
                                        int requestCode = RequestCodeGenerator.next();
                                        String title = selected.title;
                                        // The play intent names the track position, player type 0,
                                        // the playlist id, the manager's action prefix, any title,
                                        // and a PendingIntent that reloads
                                        // Audio521643_playlist.json; it is then wrapped as the
                                        // autoplay PendingIntent handed to the download.
                                        Intent playIntent = new Intent(
                                                "com.sampledev.BLACKPINKKILLTHISLOVE.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.TRACK_INDEX",
                                                itemId);
                                        playIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            playIntent.putExtra(
                                                    "com.sampledev.BLACKPINKKILLTHISLOVE.extra.PLAYLIST_ID",
                                                    playlist.id);
                                        }
                                        playIntent.putExtra(
                                                "com.sampledev.BLACKPINKKILLTHISLOVE.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio521643_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.TITLE",
                                                    title);
                                        }
                                        Intent loadIntent = Audio521643_PlaylistManager.createLoadIntent(this,
                                                "Audio521643_playlist.json");
                                        playIntent.putExtra(
                                                "com.sampledev.BLACKPINKKILLTHISLOVE.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                                playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // A bound cache service gets the call directly;
                                            // otherwise a DOWNLOAD intent carrying the same URI,
                                            // the autoplay flag and the autoplay PendingIntent
                                            // starts the service.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(selected.uri, false, true,
                                                        autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.example.BLACKPINKKILLTHISLOVE.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI",
                                                    selected.uri);
                                            downloadIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.AUTOPLAY",
                                                    true);
                                            downloadIntent.putExtra(
                                                    "com.example.BLACKPINKKILLTHISLOVE.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when PendingIntent.getService returned
                                        // null.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Plain download without autoplay, with the same bound-or-intent
                            // choice as group 11.
                            case 12:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent(
                                                "com.example.BLACKPINKKILLTHISLOVE.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI",
                                                selected.uri);
                                        downloadIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.AUTOPLAY",
                                                false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling works only through a bound cache service.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null) {
                                        audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            // Play and resume both go through playTrackAt, which sends a play
                            // action for the row.
                            case 15:
                                playTrackAt(itemId);
                                break;
                            case 16:
                                // The conditions are checked again at selection time because the
                                // player may have moved on while the menu was open; pause and stop
                                // reset retries and turn off auto-resume as playTrackAt does.
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            // Rewind seeks the playing row to 0 and resets its cached progress;
                            // any other row only has its cached progress reset, which needs a
                            // bound cache service. The list is redrawn only when something
                            // changed.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean changed = false;
                                    if (playlist.isSameAs(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemId)) {
                                        audioService.retryCount = 0;
                                        audioService.setAutoResume(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deletes the download through the bound service or, when unbound,
                            // through a DELETE intent with the track's URI.
                            case 19:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.delete(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent(
                                                "com.example.BLACKPINKKILLTHISLOVE.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI",
                                                selected.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingTrackInfoItem = selected;
                    showDialog(TRACK_BUFFER_DIALOG);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in order: toolbar, the inflated control bar and its click listeners, the
     * list, restored state, the autoplay extra, then the playlist. While the manager is idle, an
     * expandable list is loaded through it and arrives by broadcast, and any other list is built
     * at once from the resource arrays and shown; while it is busy, expandability is recomputed on
     * a fresh start and progress resumes if it is expanding. Then the volume stream, the ad, the
     * display rotation and the theme colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio521643_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = Branding.getBrandId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending covers both a dialog that was on screen and a fetch that was in
            // progress when the state was saved.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key must match the spelling used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent asks for no track; onServiceConnected or showPlaylist
            // act on it later.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared, so only an AutoPlayTrack extra can start playback when the service connects or
        // the list is first shown.
        autoPlayFirst = false;
        if (!Audio521643_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio521643_track_types,
                    R.array.Audio521643_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The list may be a day old. While the track info dialog is showing or pending, 0
                // is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? AlarmManager.INTERVAL_DAY : 0L);
            } else {
                // Tracks that need no expansion skip the manager: the playlist is built
                // synchronously from the four resource arrays with the stored modes and this
                // class's name as id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio521643/playlist_961281_799988_521643";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio521643_track_files,
                        R.array.Audio521643_track_titles,
                        R.array.Audio521643_track_descriptions,
                        R.array.Audio521643_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.playlistMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                showPlaylist();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; after recreation they come from
                // the saved bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio521643_track_types,
                        R.array.Audio521643_track_files);
            }
            if (Audio521643_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        applyControlColors(-1);
    }

    /**
     * Creates the managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields; OK and cancel both clear
     * showingTrackInfo. Cancelling the progress dialog stops a running fetch, forgets the item and
     * removes the dialog so it is created fresh next time; with no task running, the cancel only
     * closes it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case TRACK_BUFFER_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_BUFFER_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the menu, pins share to the toolbar or removes it, and keeps refresh only while
     * needRefreshAction holds, starting any progress requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch. When the activity is being recreated, onSaveInstanceState
     * has already parcelled the pending item, so clearing it here does not lose the request.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar items. Refresh saves the scroll row and re-expands the playlist; the
     * repeat items need a loaded playlist; share builds its text from the player's now-playing
     * text plus any remote URI, else the current track's label, else the brand name; stop sends
     * the stop action. The shuffle items change the mode but leave handled false, so the
     * superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // Example: now-playing "Song" on a remote track gives the listening_to text
                    // for "Song", a space and the URI; an empty or no_track text leaves the URI
                    // alone.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, Branding.getBrandName(this, appNameResId)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The scroll row and player state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retaining = false;
    }

    /**
     * Fills TRACK_INFO_DIALOG from the trackInfo fields, falling back to track_has_no_title, and
     * for artist, album, year, stream info and description shows heading, divider and text only
     * when the value is non-empty, hiding all three otherwise. For TRACK_BUFFER_DIALOG it starts
     * the fetch for pendingTrackInfoItem: stream metadata for live streams, tags from the asset
     * file for assets, and tags from the URI for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Without showingTrackInfo or an inflated view, the dialog keeps whatever content it
            // had.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == TRACK_BUFFER_DIALOG) {
            // A null item has nothing to fetch, so the dialog is removed by a posted runnable
            // rather than during its own preparation.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL whose metadata failed last time is shown at once with empty metadata.
                    if (shouldFetchMetadata(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamMetadataTask.Listener shoutcastListener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataReceived(StreamMetadata metadata) {
                                // Null metadata is remembered by URL, and fillTrackInfo then shows
                                // only the item title and description.
                                if (metadata == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(shoutcastListener);
                        // Kept in trackInfoTask so cancelling the progress dialog can cancel it.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // For files: shows the tag values, falling back to the item title when the tag
                // title is empty, with no stream info and the scroll reset, replacing the progress
                // dialog.
                TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReceived(String title, String album, String artist, String year) {
                        removeDialog(TRACK_BUFFER_DIALOG);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                };
                // Assets are opened through a file descriptor. The path is prefixed with the
                // playlist's asset folder when it has one: folder "music" and url "a.mp3" give
                // "music/a.mp3". All other tracks are read from their URL. A fetch restarted
                // after rotation, before the manager's list arrives, takes the manager's list.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        Playlist owner = playlist != null ? playlist : Audio521643_PlaylistManager.getLoadedPlaylist();
                        String folder = owner != null ? owner.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Remote and other non-asset tracks have their tags read from the URI.
                RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(tagListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_BUFFER_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is prepared; repeat OFF is the default entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is read, since one permission was requested. A denial does
     * nothing, and the pending request is cleared for every code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SAVE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SAVE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionCode = -1;
    }

    /**
     * For expandable lists only, the ad state is reset and the manager's status decides: EXPANDED
     * runs the expansion again, SAVED reloads with a one-day maximum age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio521643_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a retained configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is read from the live dialog only
     * while it is showing; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services unless a bind is already connected or pending, registers the three local
     * broadcast receivers when onStop has removed them, and refreshes the controls, which stay
     * idle until the audio service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and player type 0 go to AudioService with the bind;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.sampledev.BLACKPINKKILLTHISLOVE.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.example.BLACKPINKKILLTHISLOVE.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.STATE_CHANGED");
            filter.addAction("com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.POSITION_CHANGED");
            filter.addAction("com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.TRACK_CHANGED");
            filter.addAction("com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.sampledev.BLACKPINKKILLTHISLOVE.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sampledev.BLACKPINKKILLTHISLOVE.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.exampledev.BLACKPINKKILLTHISLOVE.Audio521643.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.exampledev.BLACKPINKKILLTHISLOVE.Audio521643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.exampledev.BLACKPINKKILLTHISLOVE.Audio521643.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.exampledev.BLACKPINKKILLTHISLOVE.Audio521643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.exampledev.BLACKPINKKILLTHISLOVE.Audio521643.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, unbinds both services, stops the blinking, unregisters the receivers and
     * drops the cached views so the next onStart finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio521643_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that has not connected yet, or whose service disconnected, is released too.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        // Stops the blinking; onServiceConnected starts it again for a paused track.
        stopBlinking();
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With the title view dropped, the next refreshPlaybackUi writes the now-playing text
        // again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 keeps the bar's current color; the text color is passed on, where -1
     * means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // Supplies the layout the superclass installs as the content view.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.sampledev.BLACKPINKKILLTHISLOVE.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sampledev.BLACKPINKKILLTHISLOVE.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both take the manager's loaded
     * playlist, keep the stored modes, sync it into the player with syncServicePlaylist and show
     * it; LOADED also saves it, refreshes the controls and resumes blinking for a paused track,
     * while EXPANDED stops the refresh progress. NOT_LOADED starts an expansion, and ERROR reads
     * the status extra, where ERROR_EXPANDING stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.exampledev.BLACKPINKKILLTHISLOVE.Audio521643.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            // updateService is decided before the playlist is replaced: false without a player or
            // when the player holds a list other than the old one, which also keeps the later
            // audioService calls clear of null.
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio521643_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIcons();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.exampledev.BLACKPINKKILLTHISLOVE.Audio521643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.exampledev.BLACKPINKKILLTHISLOVE.Audio521643.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio521643_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            // This condition holds exactly for the ERROR action.
            if (!"com.exampledev.BLACKPINKKILLTHISLOVE.Audio521643.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.exampledev.BLACKPINKKILLTHISLOVE.Audio521643.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.exampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be a PlaylistStatus name; valueOf throws for any other
                    // value.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts and ignores all of them while the player holds
     * another playlist. STATE_CHANGED sets buttons, blinking and progress per state and redraws
     * the list; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.STATE");
                intent.getIntExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.PLAYER_TYPE", 0);
                // The state extra must hold a State name; a missing or unknown value makes
                // valueOf throw.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        // Preparing already shows pause and a reset time, so the buttons read as
                        // playing before sound starts.
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped track's title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track; a non-empty text arriving after a stop,
                // while the title is not no_track, is replaced by an empty string so the blank set
                // for the Stopped state stays.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            if (!"com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.TRACK_CHANGED".equals(action)
                    && "com.sampledev.BLACKPINKKILLTHISLOVE.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.sampledev.BLACKPINKKILLTHISLOVE.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class PlaylistCacheSyncTask extends AsyncTask {

        /**
         * Reconciles each track's cache record. A record flagged downloaded whose file is missing,
         * or whose storage is unmounted, loses the flag; a record in state DOWNLOADED without the
         * flag gains it if its file exists, else drops to NONE. With a player, queued downloads
         * restart when downloading is allowed, PLAYING or STREAMING marks on tracks that are not
         * current become STOPPED, and the current track takes PLAYING, STREAMING or PAUSED from
         * the player. Any change returns true; cancellation ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = playlist;
            boolean changed = false;
            if (current != null && audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageMounted();
                boolean downloadAllowed = NetworkUtils.isConnected();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // isCurrent is only used together with playingThisPlaylist, so the empty item
                    // never decides anything by itself.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && isCachedFilePresent(cacheItem.localPath))) {
                                        audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.localPath)) {
                                        audioCacheService.setDownloaded(url, true);
                                    } else {
                                        audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart only when NetworkUtils allows
                                // downloading, and only for remote tracks that are not live
                                // streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        // A current track that is neither playing nor paused keeps
                                        // its recorded state.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are reconciled; playback states
                    // are left as recorded.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.localPath)) {
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFilePresent(cacheItem.localPath)) {
                                        audioCacheService.setDownloaded(url, true);
                                    } else {
                                        audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only when the background pass changed a record and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
