/*
 * Runs playlist work queued as intents on the background worker thread of an IntentService:
 * loading a playlist from a file, expanding the last loaded one with track arrays from
 * string-array resources, and saving it. Each step records a PlaylistStatus in a volatile field
 * and in private shared preferences, so other components can query it through the static read
 * helpers. Results go out as local broadcasts carrying the filename, playlist id or status name.
 * The last loaded or expanded playlist lives in a static field that expand and save read, so those
 * actions need an earlier load or setLoadedPlaylist call. A cancel intent is caught in
 * onStartCommand on the main thread, ahead of the queue.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 */
public class Audio521643_PlaylistManager extends IntentService {

    // Actions for the intents to Audio521643.PlaylistManager
    public static final String ACTION_PREFIX = // Same for the broadcasting actions defined below, too.
            "com.exampledev.BLACKPINKKILLTHISLOVE.Audio521643.PlaylistManager.";
    /**
     * ACTION_CANCEL is handled in onStartCommand; the other three actions are dispatched in
     * onHandleIntent.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Keys to extras in Intents
    private static final String EXTRA_KEY_PREFIX = "com.exampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.";
    /**
     * Load and save read this filename. Expand reads it only for an optional save afterwards. It
     * is echoed in the loaded, not-loaded, saved and error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";
    /**
     * Zero or less turns the age check off. When the extra is absent, onHandleIntent falls back to
     * AlarmManager.INTERVAL_DAY, which is 86,400,000 ms.
     */
    public static final String EXTRA_MAXIMUM_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Ids of string-array resources holding the track data for expansion. A missing extra reads as
     * 0.
     */
    public static final String EXTRA_PLAYLIST_FILES_RESOURCE_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_TITLES_RESOURCE_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RESOURCE_ID =
            EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
            EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public static final String EXTRA_AFTER_EXPANDING_SAVE =
            EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name, read back from the status field at broadcast time.
     */
    public static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";

    // Actions (in Intents) for broadcast notifications from Audio521643.PlaylistManager
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * broadcastError builds this same action string by concatenation, so both must stay equal for
     * receivers to match.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static, so it outlives a single service instance within the process. It is replaced on a
     * successful load, on a successful expansion, and by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist; // Last loaded playlist.

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent. Nothing in this class clears it, so it holds for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager; // In order to broadcast nonexported events.

    /**
     * To instantiate the IntentService.
     */
    public Audio521643_PlaylistManager() {
        super("Audio521643_PlaylistManager");
    }

    /**
     * The maximum age of 0 disables the staleness check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio521643_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        intent.putExtra(EXTRA_MAXIMUM_AGE_MILLISECS, 0L); // Zero or less means not used
        return intent;
    }

    /**
     * Returns the built playlist, or null when the load was stopped, failed, found no file or
     * found a stale file; every case except a stop also stores a status. On success it stores
     * FRESH and notifies AudioService, but it leaves storing the playlist in the static field and
     * broadcasting to the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus updateStatus = null;
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so the age is measured from when loading
                // started.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isStopped() || playlistLoader.isFailed()) {
                    // A failed header is stored as ERROR_LOADING; a cancelled one is stored by the
                    // caller as CANCELLED_LOADING. The method returns null.
                    updateStatus = playlistLoader.isFailed() ? PlaylistStatus.ERROR_LOADING : null;
                } else {
                    // For example, a file modified two hours before the load gives 7,200,000 ms,
                    // which is under a one-day limit of 86,400,000, so the playlist is built. A
                    // modification time in the future gives a negative age, which counts as stale
                    // unless the check is off.
                    long loadedAgeMillis = currentTimeMillis - playlistLoader.lastModified;
                    if (maxAgeMillis <= 0 || (loadedAgeMillis >= 0 && loadedAgeMillis <= maxAgeMillis)) {
                        playlist = playlistLoader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of IOException and would otherwise be
                // reported as ERROR_LOADING.
                updateStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus = PlaylistStatus.ERROR_LOADING;
            }
            // A null updateStatus leaves the status alone: FRESH after a build, or the caller's
            // LOADING after a stop.
            if (updateStatus != null) {
                setStatus(updateStatus);
            }
        }

        return playlist;
    }

    /**
     * Returns the status last stored in the shared preferences.
     *
     * @param context Not <code>null</code>.
     * @return Playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when nothing has been stored. The preferences file name must match
        // the one in setStatus. valueOf throws IllegalArgumentException if the stored text is not
        // a constant name.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("com.exampledev.BLACKPINKKILLTHISLOVE.Audio521643.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus =
                    PlaylistStatus.valueOf(
                            sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves the given Playlist with the given filename. Ensures a notification will be emitted,
     * either about an error, or about the playlist having been saved.
     *
     * @param playlist Playlist to save.
     * @param filename Name of the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is reported as ERROR_SAVING through an error broadcast that
        // carries that filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader so that the loader's save routine writes it out.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is stored before the broadcast goes out, so a receiver calling
                    // readStatus already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(Audio521643_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio521643_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory field and the stored copy in step. commit writes synchronously, so the
     * stored value is in place before any broadcast the caller sends next.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.exampledev.BLACKPINKKILLTHISLOVE.Audio521643.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the status first. Filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the last loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both isLoading and isSaving also count EXPANDING, which may be followed by a save. All three
     * helpers read the stored value, which stays as last written even after the service stops.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager. The IntentService calls onCreate before any intent is
        // handled, so it is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Saving is not cancelled
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A finished expander is cancelled as well as a running one.
        if (playlistExpander != null && (playlistExpander.isFinished() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is nothing to do, and no status or broadcast results.
        if (intent == null) {
            return;
        }
        Resources resources = null;
        String action = intent.getAction();
        String playlistId = null;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
            long maximumAgeMillis =
                    intent.getLongExtra(EXTRA_MAXIMUM_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
            // A null or empty filename ends the load with ERROR_LOADING and an error broadcast;
            // the file is never opened.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, playlistId);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maximumAgeMillis);
            // A cancel arriving on the main thread during the load is caught here. The expander
            // check also catches a cancel from an earlier expand in this instance. Either way the
            // result becomes CANCELLED_LOADING, even when a playlist was built.
            if (cancelled ||
                    (playlistLoader != null && playlistLoader.isStopped()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, playlistId);
                return;
            }
            // The static field is replaced before the broadcast, so receivers calling
            // getLoadedPlaylist get the new playlist.
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent outputIntent = new Intent();
                    outputIntent.setAction(Audio521643_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio521643_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                    outputIntent.putExtra(
                            Audio521643_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
                    outputIntent.putExtra(
                            Audio521643_PlaylistManager.EXTRA_PLAYLIST_ID,
                            loadedPlaylist.id);
                    broadcastManager.sendBroadcast(outputIntent);
                }
            } else {
                Intent outputIntent = new Intent();
                outputIntent.setAction(Audio521643_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                outputIntent.putExtra(Audio521643_PlaylistManager.EXTRA_STATUS, status.name());
                outputIntent.putExtra(Audio521643_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
                broadcastManager.sendBroadcast(outputIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Reads the static field, meaning the last loaded or expanded playlist, not anything
            // from this intent.
            Playlist playlistToBeExpanded = loadedPlaylist;
            Playlist expandedPlaylist = null;
            if (playlistToBeExpanded != null) {
                playlistId = playlistToBeExpanded.id;
                // Callers must supply all four ids. getStringArray throws
                // Resources.NotFoundException for an id that does not exist, and 0 is never a
                // resource id.
                int filesResourceId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RESOURCE_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RESOURCE_ID, 0);
                int descriptionsResourceId =
                        intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RESOURCE_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A null filename passes this test. If saving is requested, savePlaylist then
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_AFTER_EXPANDING_SAVE, false);
                // A cancel received before expansion starts skips the work and reports the
                // playlist's id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToBeExpanded.id);
                } else if (playlistToBeExpanded != null && (resources = getResources()) != null) {
                    playlistExpander =
                            new Playlist.PlaylistExpander(
                                    playlistToBeExpanded.id, playlistToBeExpanded.title);
                    if (playlistExpander != null) {
                        String[] trackFiles = resources.getStringArray(filesResourceId);
                        String[] trackTitles = resources.getStringArray(titlesResourceId);
                        String[] trackDescriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);


                        // Metadata is carried over from the source playlist; its folder becomes
                        // the expander's path.
                        playlistExpander.description = playlistToBeExpanded.description;
                        playlistExpander.coverImage = playlistToBeExpanded.coverImage;
                        playlistExpander.author = playlistToBeExpanded.author;
                        playlistExpander.category = playlistToBeExpanded.category;
                        playlistExpander.path = playlistToBeExpanded.folder;

                        expandedPlaylist =
                                playlistExpander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                                .build();
                    }
                }
                // A cancel during expansion, from onStartCommand or onDestroy, returns here before
                // any save is attempted.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // The order is: store EXPANDED, notify AudioService, replace the static
                    // playlist, broadcast, then optionally save. The save sends its own saved or
                    // error broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent outputIntent = new Intent();
                        outputIntent.setAction(Audio521643_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio521643_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                        outputIntent.putExtra(
                                Audio521643_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(outputIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when the expansion built nothing, or when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Nothing has been loaded yet, so there is no playlist id to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the static playlist. savePlaylist replaces this SAVING status with SAVED or
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancelling is handled here, as onHandleIntent only gets the intent after the queued ones.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is read by onHandleIntent between steps. The loader and expander are also
            // told directly so that work already under way can stop.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping leads to onDestroy, which cancels the loader and expander again under its
            // own conditions.
            stopSelf();
        }

        // The cancel intent is still handed to super and queued, but onHandleIntent has no branch
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
