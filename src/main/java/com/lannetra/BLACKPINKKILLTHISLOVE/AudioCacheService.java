/*
 * A background Android service that tracks audio downloads in a per-file cache map, holding each
 * item's state, progress, local path and downloaded flag. Work is handed by intent to other
 * services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write
 * cache files, and AudioCacheUpdater marks downloads in cache files that are not current. Their
 * results come back as local broadcasts to four inner receivers, which share and update the
 * service's fields. Every state change in the current map is timestamped and rebroadcast, and a
 * save is started only when that time is later than the request time of the last completed save. A
 * static registry keeps maps in memory by file name, so switching files can reuse them. While
 * downloads started here are counted as active, the service runs in the foreground with a progress
 * notification, and it saves changed data when the count drops to zero and when it is destroyed.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves both bound clients, through the AudioCacheApi methods, and started commands,
 * through onStartCommand. The inner receiver classes read and write the same fields as the API
 * methods: cacheMap, currentFile, savingFile, loadingFile, downloadingUris and activeDownloads.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Assigned in onCreate, and every broadcast method below sends through it, so no broadcast may
     * be sent before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    // the current cache file and the one to load once the pending save is done
    private String currentFile = "";
    /**
     * Checked when a save reply arrives: if it is non-empty its loader is started and it is reset
     * to empty. startLoader also clears it when it starts that same name directly.
     */
    private String nextFile = "";

    // the cache information, the currently selected file
    private AudioCacheMap cacheMap;

    // files currently being loaded and saved
    private String loadingFile; // in progress
    /**
     * These names act as guards. startSaver refuses to start a second save under the name in
     * savingFile, and startLoader does the same for loadingFile. The receivers accept replies only
     * for these names and reset them to "" when the job ends. Both are null until onCreate sets
     * them to "".
     */
    private String savingFile; // in progress

    // track changes, time of modification and time of last save, so we can decide to save
    private long lastChangeTime;
    /**
     * lastChangeTime is set by the state listener and by completed loads. lastSaveTime takes the
     * value of saveStartTime when a SAVED reply for savingFile arrives. Both hold wall-clock
     * milliseconds.
     */
    private long lastSaveTime;
    /**
     * Captured in startSaver at the moment the save is requested, so a change made while the save
     * is running still counts as unsaved.
     */
    private long saveStartTime; // when the save in progress was requested

    // cache maps kept in memory by file name
    private static Map<String, AudioCacheMap> cacheRegistry;

    // optional listener that is told about state changes
    private StateListener externalListener;

    /**
     * URIs whose download this service is following. The set is created on first use and set back
     * to null once it becomes empty, so null means no tracked downloads, and isDownloading allows
     * for that.
     */
    private Set<String> downloadingUris;

    /**
     * Built once by getNotificationBuilder and reused for every download and progress update, so
     * updates change one notification rather than adding new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    // the notification manager for active downloads and reference count for it
    private NotificationManager notificationManager;
    /**
     * Raised once for each download that download() actually starts, and lowered by the receivers
     * when a counted download ends. It is clamped at zero, and reaching zero triggers a save if
     * needed and leaves the foreground.
     */
    private int activeDownloads;

    // download service broadcast receiver
    private FileDownloaderReceiver downloaderReceiver;
    // loader/saver broadcast receivers
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and nulled in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Receives replies from AudioCacheUpdater, which is only started for downloads that finished
     * while a different cache file was current.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    // reports the outcome of asynchronous file deletions
    private AudioCacheMap.FileDeleteListener cacheMapListener = new AudioCacheMap.FileDeleteListener() {
        // Each map takes this listener, through its constructor or through selectFile, for file
        // deletions it carries out itself. A successful deletion is broadcast as DELETED and a
        // failed one as ERROR with a localized message naming the file.
        @Override
        public void onFileDeleted(String uri, String file, boolean success) {
            if (success)
                broadcastDeleted(uri, file);
            else
                broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, file));
        }
    };

    // the cache map callback to report state changes
    private StateListener cacheStateListener = new StateListener() {
        // Attached to whichever map is current. Setting lastChangeTime on every change is what
        // makes hasChangedSinceSave, and so saveIfChanged and the ONLY_IF_CHANGED save command,
        // notice the change.
        @Override
        public void onStateChanged(String uri, CacheItem.CacheState state) {
            // communicate state changes
            lastChangeTime = System.currentTimeMillis();
            broadcastStateChange(uri, state);
            // The optional listener is told after the broadcast has been sent, using the same uri
            // and state.
            if (externalListener != null)
                externalListener.onStateChanged(uri, state);
        }
    };

    /**
     * Creating a map here means the API methods find a non-null map even before onCreate. This map
     * has no state listener until onCreate attaches one.
     */
    public AudioCacheService() {
        super();
        // initialize for this instance, will be replaced on start
        this.cacheMap = new AudioCacheMap(this.cacheMapListener);
    }

    // stores a cache map in the static registry, or removes the entry when the map is null
    public static void putCacheMap(String file, AudioCacheMap map) {
        // A null or empty name is ignored. The registry is created on first use. A null map
        // removes the entry instead of storing it, because ConcurrentHashMap does not accept null
        // values.
        if (file != null && file.length() > 0)
        {
            if (AudioCacheService.cacheRegistry == null)
                AudioCacheService.cacheRegistry = new ConcurrentHashMap<>();
            if (AudioCacheService.cacheRegistry != null) {
                if (map != null)
                    AudioCacheService.cacheRegistry.put(file, map);
                else
                    AudioCacheService.cacheRegistry.remove(file);
            }
        }
    }

    // get a cached items map by file name if we have one in memory
    public static AudioCacheMap getCacheMap(String file) {
        // Returns null when the name is null or empty, when no map has been stored yet, or when
        // nothing is stored under that name, and selectFile treats null as "needs loading".
        AudioCacheMap map = null;
        if (file != null && file.length() > 0) {
            if (AudioCacheService.cacheRegistry != null)
                map = AudioCacheService.cacheRegistry.get(file);
        }
        return map;
    }

    // saves the current cache map if it changed since the last save
    private void saveIfChanged() {
        // Called when the count of active downloads reaches zero and from onDestroy, so a burst of
        // downloads leads to at most one save once the last one ends.
        if (hasChangedSinceSave()) {
            startSaver(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Records in the private preferences file "AudioCacheService" that a cache file must not be
     * merged again. mergeCacheFile reads the same "notfound_" + name key and skips any name
     * flagged true.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // apply() writes asynchronously. A read made later from the same
                    // SharedPreferences instance already sees the new value.
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the saver service for the given cache map, unless that file is already being saved.
     *
     * @param file the name of the cache file
     * @param map the map to save
     */
    private void startSaver(String file, AudioCacheMap map) {
        // Nothing happens for an empty name, a null map, or a name that is already being saved. In
        // that last case the new request is dropped rather than queued.
        if (file != null && file.length() > 0 && map != null && !file.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is first placed in the static
            // registry under that name.
            AudioCacheService.putCacheMap(file, map);
            intent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILENAME", file);
            this.savingFile = file;
            // This time becomes lastSaveTime only if a SAVED reply for this name arrives, so a
            // save that is cancelled or fails leaves the changes counted as unsaved.
            this.saveStartTime = System.currentTimeMillis();
            // On Android O and later this starts the saver as a foreground service, which must
            // then call startForeground itself. On older versions ContextCompat falls back to a
            // plain startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the given file the selected one. If its map is not in memory, a new map is created
     * and the loader is started for the file.
     *
     * @param file the name of the file in app cache to select
     * @param overwrite whether the current map is merged into a map that is already in memory
     */
    private void selectFile(String file, boolean overwrite) {
        // Two paths. Without a registered map, an empty map is registered under the name and the
        // loader is started. When LOADED for this name arrives, the loader receiver calls this
        // again with overwrite true, so whatever map is then registered absorbs entries added to
        // the interim map in the meantime.
        AudioCacheMap map = AudioCacheService.getCacheMap(file);

        if (map == null) // the file is not in memory, start loading it
        {
            // This map gets the delete listener through the constructor and the state listener on
            // the next line. Registering it at once means a second switch back to this name finds
            // it instead of starting another load.
            this.cacheMap = new AudioCacheMap(this.cacheMapListener);
            this.cacheMap.stateListener = cacheStateListener;
            AudioCacheService.putCacheMap(file, this.cacheMap);
            // start the loading process
            startLoader(file);
        }
        else { // switch to the map in memory
            // onDestroy clears both listeners on the map it held, so a map taken from the registry
            // needs them set again before its changes can reach this service.
            map.deleteListener = this.cacheMapListener;
            map.stateListener = this.cacheStateListener;
            // Merging happens only when asked for, when there is a current map, and when the two
            // are different objects, so selecting the map that is already current never merges it
            // into itself.
            if (overwrite && this.cacheMap != null && map != this.cacheMap)
                map.merge(this.cacheMap);
            this.cacheMap = map;
        }
        // currentFile is updated after the map has been chosen. The FileDownloaderReceiver
        // compares incoming AUDIO_CACHE_FILENAME extras against this value.
        this.currentFile = file;
    }

    /**
     * Checks whether anything changed since the last save.
     *
     * @return true if the map was modified since last save, false otherwise
     */
    private boolean hasChangedSinceSave() {
        // Both times are in milliseconds. lastSaveTime is the time the last completed save was
        // requested, so a change at 1000 after a save requested at 900 still counts as unsaved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Gets or lazy-loads the notification builder for download notifications.
     *
     * @return the notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder uses the channel id "audio_cache", which onCreate creates on Android O and
        // later. On earlier versions NotificationCompat ignores the id.
        if (this.notificationBuilder == null)
        {
            final Context context = getApplicationContext();
            // Ongoing, alert once and no timestamp: the progress updates sent under the same
            // notification id replace the content silently and cannot be dismissed by the user.
            this.notificationBuilder =
                    new NotificationCompat.Builder(context, "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true) // can not be swiped
                            .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Starts the saver to store the current cache map
     *
     * @param file the name of the file to save to, nothing is saved if it is null or empty
     */
    private void saveFile(String file) {
        // Always saves the map that is current at the time of the call, whatever name is passed,
        // so callers must call it before the current map is replaced.
        startSaver(file, this.cacheMap);
    }

    /**
     * ArraySet keeps no duplicates, so marking a URI both from download() and from a DOWNLOADING
     * broadcast leaves one entry.
     */
    private void markDownloading(String uri) {
        if (this.downloadingUris == null)
            this.downloadingUris = new ArraySet<>();
        this.downloadingUris.add(uri);
    }

    // ---- AudioCacheApi implementation ---

    @Override
    public final void setState(String uri, CacheItem.CacheState state) {
        // These setters and the queries below only forward to the current map. cacheMap is null
        // only after onDestroy, and then the setters do nothing.
        if (cacheMap != null)
            cacheMap.setState(uri, state);
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    @Override
    public final void setDownloaded(String uri, boolean value) {
        if (cacheMap != null)
            cacheMap.setDownloaded(uri, value);
    }

    @Override
    public final void switchFile(String file) {
        // Three cases. Switching to the name already current does nothing. Switching when no file
        // was selected yet merges the entries gathered so far into any map registered under the
        // new name. Switching from file "a" to "b" keeps a's map in the registry, starts saving
        // "a" and then selects "b" without merging, so a's entries stay out of b's map.
        if (file.length() > 0) // only if we have a file to switch to
        {
            if (this.cacheMap != null) // if we already have an active cache map
            {
                if (!file.equals(this.currentFile)) // only do something if the file changes
                {
                    if (this.currentFile == null || this.currentFile.length() <= 0) // we start with no src
                        selectFile(file, true);
                    else { // switching from one file to another
                        // keep this cache map in memory under its file name
                        AudioCacheService.putCacheMap(this.currentFile, this.cacheMap);
                        // start saving the current file
                        saveFile(this.currentFile);
                        selectFile(file, false);
                    }
                }
            }
            else // no active map yet
                selectFile(file, false);
        }
    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean startPlaying, PendingIntent onComplete) {
        // A URI that is already tracked is reported as handled, without starting a second download
        // or raising the count.
        if (isDownloading(uri))
            return true;

        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            // With overwrite off, an item flagged as downloaded whose file still exists is
            // answered at once with READY and an ALREADY_IN_CACHE broadcast, and needs no network.
            // If the flag is set but the file is missing, control falls through to a new download.
            if (!overwrite && this.cacheMap.isDownloaded(uri)) {
                String toPath = this.cacheMap.getPath(uri);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    this.cacheMap.setState(uri, CacheItem.CacheState.READY);

                    Intent alreadyDownloadedIntent = new Intent();
                    alreadyDownloadedIntent.setAction("com.example.BLACKPINKKILLTHISLOVE.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyDownloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyDownloadedIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI", uri);
                    alreadyDownloadedIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.TO_PATH", toPath);
                    this.broadcastManager.sendBroadcast(alreadyDownloadedIntent);
                    return true;
                }
            }

            // NetworkUtils gets its context in onCreate. Without a network nothing is changed and
            // the method returns false.
            if (NetworkUtils.isAvailable()) {
                // The count is raised and the service put in the foreground only for a download
                // that is started, so the already-cached and no-network cases hold neither.
                Notification notification = getNotificationBuilder().setContentText("").build();
                this.activeDownloads++;
                // The same notification id is used for every download and for the progress updates
                // in FileDownloaderReceiver, so there is a single foreground notification however
                // many downloads run.
                this.startForeground(R.id.audio_download_notification, notification);

                // mark it as queued and create the dir to prepare everything
                this.cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                File directoryFile = new File(this.cacheMap.getDirectory());
                // The result of mkdirs is not checked. An existing directory is the normal case,
                // and it returns false then.
                directoryFile.mkdirs();


                // The new path is stored in the item before the intent is built, and the intent
                // reads it back from the map, so both always agree.
                String path = this.cacheMap.createPath(uri);
                this.cacheMap.setPath(uri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI", uri);
                intent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.TO_PATH", this.cacheMap.getPath(uri));
                intent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.AUTOPLAY", startPlaying);
                // Records which cache file was current when the download started. The
                // FileDownloaderReceiver compares this against currentFile to decide whether the
                // result updates the current map or goes to AudioCacheUpdater for another cache
                // file.
                intent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                intent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.TIMESTAMP", System.currentTimeMillis());
                if (onComplete != null)
                    intent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.AUTOPLAY_INTENT", onComplete);
                intent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.BLACKPINKKILLTHISLOVE.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Marked only after the service start was requested, and paired with the
                // activeDownloads increment above.
                markDownloading(uri);
                return true;
            }
        }
        // Reached when there is no map, the URI is null or empty, or no network is available.
        return false;
    }

    @Override
    public final boolean download(String uri) {
        // Same as a download without overwrite or autoplay and with no completion intent.
        return download(uri, false, false, null);
    }

    @Override
    public final void cancelDownload(String uri) {
        // A cancel is only sent for items that are QUEUED or DOWNLOADING. The download service
        // reports the outcome as a CANCELLED broadcast, and FileDownloaderReceiver then sets the
        // state and releases the download count.
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = this.cacheMap.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelRequestIntent = new Intent("com.example.BLACKPINKKILLTHISLOVE.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelRequestIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI", uri);
                cancelRequestIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.TIMESTAMP", System.currentTimeMillis());
                cancelRequestIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                startService(cancelRequestIntent);
            }
        }
    }

    @Override
    public final boolean delete(final String uri) {
        // Only items flagged as downloaded are handled; the method returns true even when there
        // is no path to delete.
        if (this.cacheMap != null && uri != null && uri.length() > 0 && this.cacheMap.isDownloaded(uri)) {
            // A null or empty path deletes nothing, yet the method still returns true for a
            // downloaded item.
            final String path = this.cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                File toFile = new File(path);
                // If the file exists, it is deleted on a background task, and the flag and READY
                // state are only reset in the callback after success. If the file is already gone,
                // the flag is reset at once without a DELETED broadcast.
                if (toFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteTaskListener() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                // This callback runs later and uses whatever map is current at
                                // that time, which is read through the outer instance.
                                AudioCacheService.this.cacheMap.setDownloaded(uri, false);
                                AudioCacheService.this.cacheMap.setState(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            }
                            else
                                broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    task.execute(path);
                }
                else {
                    this.cacheMap.setDownloaded(uri, false);
                    this.cacheMap.setState(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }


    @Override
    public final CacheItem getItem(String uri) {
        // Gives CacheItem.empty() instead of null when there is no map, so callers can always read
        // the item.
        return this.cacheMap != null ? this.cacheMap.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        return this.cacheMap != null ? this.cacheMap.hasItem(uri) : false;
    }

    @Override
    public final boolean isDownloaded(String uri) {
        return this.cacheMap != null ? this.cacheMap.isDownloaded(uri) : false;
    }

    @Override
    public final String getPath(String uri) {
        return this.cacheMap != null ? this.cacheMap.getPath(uri) : "";
    }

    @Override
    public final String getLocalPath(String path) {
        // Keeps only the last name part and places it in the cache directory. For example,
        // "/old/dir/song.mp3" becomes the directory path followed by "/song.mp3". Without a map
        // the input is returned unchanged.
        return this.cacheMap != null ? new File(this.cacheMap.getDirectory(), new File(path).getName()).getPath() : path;
    }

    @Override
    public final void mergeCacheFile(String uri) {
        // only for a non-empty file name that is not marked as missing and is not the current one
        if (uri.length() > 0) {
            boolean notFound = false;
            if (uri.length() > 0) {
                // The same preferences file and key prefix as markNotFound, so a cache file that
                // was merged, or found missing during a merge, is never requested again.
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null)
                    notFound = preferences.getBoolean("notfound_" + uri, false);
            }
            if (!notFound && !uri.equals(currentFile)) {
                // MERGE_AND_DELETE asks for an absorb. When LOADED arrives with this flag, the
                // loader receiver merges the current map into the loaded one, makes that the
                // current map, deletes the source file and marks its name as not found.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILENAME", uri);
                intent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // ---- Broadcast Communication ----

    final void broadcastDeleted(String uri, String path)
    {
        // Every broadcast method below sends an intent with the CATEGORY_DEFAULT category through
        // LocalBroadcastManager, so only receivers in this app's process get them.
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.example.BLACKPINKKILLTHISLOVE.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI", uri);
        deletedIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastDownloaded(String uri, String path)
    {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.example.BLACKPINKKILLTHISLOVE.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI", uri);
        downloadedIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(downloadedIntent);

    }

    final void broadcastDownloading(String uri, String path)
    {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.example.BLACKPINKKILLTHISLOVE.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI", uri);
        downloadingIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(downloadingIntent);
    }

    final void broadcastStateChange(String uri, CacheItem.CacheState newState) {
        Intent intent = new Intent();
        intent.setAction("com.example.BLACKPINKKILLTHISLOVE.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name, so a receiver can turn it back with
        // CacheItem.CacheState.valueOf.
        intent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.STATUS", newState.name());
        intent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILE", uri);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.example.BLACKPINKKILLTHISLOVE.AudioCache.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.ERROR_MESSAGE", message);
        messageIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILE", uri);
        this.broadcastManager.sendBroadcast(messageIntent);
    }

    final void broadcastError()
    {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.example.BLACKPINKKILLTHISLOVE.AudioCache.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Used for saver and loader failures, where no item URI applies. It carries an empty FILE
        // extra and no ERROR_MESSAGE, unlike broadcastErrorMessage.
        messageIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILE", "");
        this.broadcastManager.sendBroadcast(messageIntent);
    }

    final void broadcastSaved(String name) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.example.BLACKPINKKILLTHISLOVE.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILENAME", name);
        this.broadcastManager.sendBroadcast(savedIntent);
    }

    final void broadcastCancelled(String name) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.example.BLACKPINKKILLTHISLOVE.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILENAME", name);
        this.broadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastLoaded(String name) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.example.BLACKPINKKILLTHISLOVE.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILENAME", name);
        this.broadcastManager.sendBroadcast(loadedIntent);
    }

    final void startLoader(String fileName) {
        // A null or empty name is ignored, and so is the name already loading, so repeated
        // LOAD_CACHE commands start one load. loadingFile is reset by the loader receiver when
        // that load ends.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILENAME", fileName);
            this.loadingFile = fileName;
            startService(intent);
            // Starting the pending file directly makes the later start from the saver receiver
            // unnecessary, so the pending name is cleared.
            if (fileName.equals(this.nextFile))
                this.nextFile = "";
        }
    }

    final boolean isDownloading(String uri) {
        // Null-safe both for the lazily created set and for a null URI.
        return this.downloadingUris != null && uri != null && this.downloadingUris.contains(uri);
    }

    // ---- Service implementation ----

    /**
     * Required for an android service.
     *
     * @param intent bound intent
     * @return a binder to this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * Handles the commands sent to the service.
     *
     * @param intent the command intent
     * @param flags control flags from system
     * @param startId the starting id
     * @return the start behavior
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action picks one of the branches. START and SET_ITEM do nothing beyond starting the
        // service, which runs onCreate if needed.
        String action = intent.getAction();
        if (action.equals("com.example.BLACKPINKKILLTHISLOVE.AudioCache.action.START")) {

        }
        else if (action.equals("com.example.BLACKPINKKILLTHISLOVE.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // saveFile is still called, and startSaver ignores the empty name.
            if ((file == null || file.length() == 0) && this.currentFile != null && this.currentFile.length() > 0)
                file = this.currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.BLACKPINKKILLTHISLOVE.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save starts only when lastChangeTime is later than
            // lastSaveTime.
            if (!onlyIfChanged || hasChangedSinceSave())
                saveFile(file);
        }
        else if (action.equals("com.example.BLACKPINKKILLTHISLOVE.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILENAME");
            // The same fallback as for saving: an empty name means the current file, and
            // startLoader ignores the name if it is still empty.
            if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0)
                fileName = this.currentFile;
            startLoader(fileName);
        }
        else if (action.equals("com.example.BLACKPINKKILLTHISLOVE.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.example.BLACKPINKKILLTHISLOVE.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.BLACKPINKKILLTHISLOVE.extra.OVERWRITE", false);
            boolean autoPlaying = intent.getBooleanExtra("com.example.BLACKPINKKILLTHISLOVE.extra.AUTOPLAY", false);
            // The optional completion intent is passed on to download() unchanged, which adds it
            // to the downloader's intent only when it is not null.
            PendingIntent autoPlay = (PendingIntent) intent.getParcelableExtra("com.example.BLACKPINKKILLTHISLOVE.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoPlaying, autoPlay);
        }
        else if (action.equals("com.example.BLACKPINKKILLTHISLOVE.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI");
            delete(uri);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until the next
        // start request.
        return START_NOT_STICKY;
    }

    /**
     * Sets up the notification channel, the cache map and the broadcast receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The directory is static on AudioCacheMap and is set before any map builds paths through
        // createPath or getDirectory.
        AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache").getPath();
        NetworkUtils.context = getApplicationContext();

        this.notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A channel is required on Android O and later. It is given low importance, is hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // replace a missing or placeholder map
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
            this.cacheMap = new AudioCacheMap(this.cacheMapListener);
        // The map made in the constructor had no state listener, and changes only reach broadcasts
        // and lastChangeTime once it is attached here.
        this.cacheMap.stateListener = cacheStateListener;

        if (downloaderReceiver == null)
        {
            // All five downloader results go to one receiver, which tells them apart by action.
            IntentFilter intentFilter = new IntentFilter("com.example.BLACKPINKKILLTHISLOVE.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.BLACKPINKKILLTHISLOVE.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.BLACKPINKKILLTHISLOVE.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.BLACKPINKKILLTHISLOVE.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.BLACKPINKKILLTHISLOVE.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.BLACKPINKKILLTHISLOVE.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.BLACKPINKKILLTHISLOVE.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.BLACKPINKKILLTHISLOVE.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting from "" means no save is in progress, so the first startSaver for any
                // name goes ahead.
                this.savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.BLACKPINKKILLTHISLOVE.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.BLACKPINKKILLTHISLOVE.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.BLACKPINKKILLTHISLOVE.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.BLACKPINKKILLTHISLOVE.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise, "" means no load is in progress, so startLoader accepts any non-empty
                // name.
                this.loadingFile = "";
            }
        }
        if (updaterReceiver == null)
        {
            // Replies from AudioCacheUpdater use their own action names, so they never reach the
            // saver receiver even though one of them is also called SAVED.
            IntentFilter intentFilter = new IntentFilter("com.example.BLACKPINKKILLTHISLOVE.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.BLACKPINKKILLTHISLOVE.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.BLACKPINKKILLTHISLOVE.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * After being marked for destruction, release all resources.
     */
    @Override
    public void onDestroy() {
        // cleanly shut down all resources used
        if (this.downloaderReceiver != null)
        {
            // Each receiver is unregistered and nulled, and the matching in-progress name is
            // reset, so a new instance can register again in its own onCreate.
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // save on exit
        saveIfChanged();
        if (this.cacheMap != null) {
            // The map can stay in the static registry after this service is gone, so its listeners
            // are cleared to stop it from calling back into the destroyed service.
            this.cacheMap.stateListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // ------ Loader/Saver receivers ----------


    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Only replies for savingFile are handled. Each of SAVED, CANCELLED and ERROR broadcasts
         * its own outcome, clears savingFile so that name can be saved again, and starts the
         * loader for any pending nextFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.BLACKPINKKILLTHISLOVE.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Only a SAVED reply for the file that was requested updates lastSaveTime;
                    // replies for other names are ignored. The save holds the changes made
                    // before it was requested, so a change made while it ran is saved later.
                    lastSaveTime = saveStartTime;
                    // For example, a save requested at 900 that completes sets lastSaveTime to
                    // 900. A change made at 1000 while it was writing keeps hasChangedSinceSave
                    // true.
                    broadcastSaved(file);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.example.BLACKPINKKILLTHISLOVE.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime as it was, so the changes still count
                    // as unsaved and the next saveIfChanged tries again.
                    broadcastCancelled(file);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.example.BLACKPINKKILLTHISLOVE.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // The failure is reported with the generic error broadcast, and lastSaveTime
                    // also stays unchanged.
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }


    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED is handled in two ways. With MERGE_AND_DELETE, the loaded file is absorbed
            // into the current one. Otherwise the load only counts when it is for the current
            // file.
            if ("com.example.BLACKPINKKILLTHISLOVE.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.BLACKPINKKILLTHISLOVE.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // For a merge, the loaded name must differ from the current file and its
                        // map must be in the registry. If the map is missing, nothing happens
                        // here.
                        if (file != null && file.length() > 0 && !file.equals(AudioCacheService.this.currentFile)) {
                            AudioCacheMap other = AudioCacheService.getCacheMap(file);
                            if (other != null) {
                                // merge the current map into the loaded one and make that the current map
                                if (other != null) {
                                    other.deleteListener = AudioCacheService.this.cacheMapListener;
                                    other.stateListener = AudioCacheService.this.cacheStateListener;
                                    // The current map is merged into the loaded map, and the
                                    // loaded map, now holding both, becomes the current one.
                                    if (other != AudioCacheService.this.cacheMap && cacheMap != null)
                                        other.merge(AudioCacheService.this.cacheMap);
                                    AudioCacheService.this.cacheMap = other;
                                    // The merged map is registered under the current file name, so
                                    // the registry and currentFile point to the same object.
                                    AudioCacheService.putCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                }

                                // getFileStreamPath gives the file's location in the app's private
                                // files directory. The deletion runs on a background task and its
                                // result is ignored.
                                File fromFile = AudioCacheService.this.getFileStreamPath(file);
                                String path = fromFile.getAbsolutePath();
                                if (fromFile.exists())
                                {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteTaskListener() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Once absorbed, the name is flagged so that later mergeCacheFile
                                // calls for it do nothing.
                                markNotFound(AudioCacheService.this, file);

                                // The registry entry for the absorbed name is removed, because its
                                // content now lives in the current map.
                                if (file != null && file.length() > 0 && cacheRegistry != null)
                                    cacheRegistry.remove(file);

                                // The merged content is new and not saved yet, so lastChangeTime
                                // is moved forward and the next saveIfChanged writes it.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                                return;
                            }
                        }
                    }
                    else if (file.equals(currentFile)) {
                        // With overwrite true, the map now registered under the name is chosen and
                        // entries collected in the interim map are merged into it.
                        selectFile(file, true);
                        if (file.equals(nextFile))
                            nextFile = "";
                        // Marks the result as unsaved so the merged entries are written at the
                        // next save, and loadingFile is then cleared so the name can be loaded
                        // again.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.example.BLACKPINKKILLTHISLOVE.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILENAME");
                // A cancelled load is reported only if it is for the name being loaded.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("com.example.BLACKPINKKILLTHISLOVE.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.BLACKPINKKILLTHISLOVE.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is flagged so it is not requested again, and no
                // error is broadcast. A missing file for a normal load is an error for
                // loadingFile.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, file);
                }
                else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.example.BLACKPINKKILLTHISLOVE.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.BLACKPINKKILLTHISLOVE.extra.MERGE_AND_DELETE", false);
                // Errors during merge requests are not reported. For a normal load they are
                // reported only for loadingFile, which is then cleared.
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }


    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The URI comes in KEY and the local path in PATH, the extras the
            // FileDownloaderReceiver puts on the updater intent.
            if ("com.example.BLACKPINKKILLTHISLOVE.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String toUri = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.KEY");
                if (toUri != null && toUri.length() > 0) {
                    String path = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.example.BLACKPINKKILLTHISLOVE.extra.AUTOPLAY", false);
                    // The updater intent carries a copy of the downloader's extras, so the
                    // autoplay flag and completion intent arrive here as well. A cancelled
                    // PendingIntent is ignored.
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.BLACKPINKKILLTHISLOVE.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cause) {
                                //
                            }
                        }
                    }

                    // A tracked download is removed from the set and releases one count, and the
                    // last one saves and leaves the foreground. An untracked one is only forwarded
                    // as DOWNLOADED.
                    if (isDownloading(toUri)) {
                        downloadingUris.remove(toUri);
                        // A set that has become empty is replaced by null, which is how the other
                        // code recognizes that no downloads are tracked.
                        if (downloadingUris != null && downloadingUris.isEmpty())
                            downloadingUris = null;

                        // forward this broadcast to activity/app level
                        broadcastDownloaded(toUri, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(toUri, path);
                    }
                }
            }
            else if ("com.example.BLACKPINKKILLTHISLOVE.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String toUri = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.KEY");
                // Cancellations and errors from the updater are acted on only for tracked URIs.
                // They update the set and the count the same way as SAVED but send no broadcast of
                // their own.
                if (toUri != null && toUri.length() > 0 && isDownloading(toUri)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(toUri);
                        if (downloadingUris.isEmpty())
                            downloadingUris = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.BLACKPINKKILLTHISLOVE.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String toUri = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.KEY");
                // An error for an untracked URI changes nothing.
                if (toUri != null && toUri.length() > 0 && isDownloading(toUri)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(toUri);
                        if (downloadingUris.isEmpty())
                            downloadingUris = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // ---- Download Receiver ---

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each result names the cache file that was current when its download started. isCurrent
         * is true when that name still matches currentFile. The actions are tested one after
         * another, and an intent carries a single action, so at most one block runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // received a message
            String action = intent.getAction();
            boolean isCurrent = false;
            String file = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.AUDIO_CACHE_FILENAME");
            if (file != null && file.equals(AudioCacheService.this.currentFile))
                isCurrent = true;

            if ("com.example.BLACKPINKKILLTHISLOVE.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // the download has started, mark the item as downloading
                String fromUri = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI");
                // A DOWNLOADING result is taken when it belongs to the current file or the current
                // map already has the item. Marking it here tracks downloads this instance did not
                // start itself, although they add nothing to activeDownloads.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.markDownloading(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.example.BLACKPINKKILLTHISLOVE.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The current map is updated when the download belongs to the current file or
                    // the map has the item. The block further down, for results that are not
                    // current, can run for the same result as well.
                    if (isCurrent || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.TO_PATH");
                        // The flag is set before the state, so any listener reacting to DOWNLOADED
                        // already finds the item marked as downloaded.
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean isAutoPlaying = intent.getBooleanExtra("com.example.BLACKPINKKILLTHISLOVE.extra.AUTOPLAY", false);
                        if (isAutoPlaying) {
                            // The completion intent, if any, is fired right after the item is
                            // marked. A cancelled PendingIntent is ignored.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.BLACKPINKKILLTHISLOVE.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cause) {
                                    //
                                }
                            }
                        }

                        boolean isOurDownload = false;
                        // a download for the current file or one this service tracks
                        if (isCurrent || AudioCacheService.this.isDownloading(fromUri)) {
                            isOurDownload = true;
                        }

                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }

                        // forward the message
                        broadcastDownloaded(fromUri, toPath);

                        // release the download count and the foreground state when all are done
                        if (isOurDownload) {
                            // Example: with two downloads running the count is 2. The first result
                            // lowers it to 1. The second lowers it to 0, which saves the map if it
                            // changed and removes the foreground notification.
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A result started under another cache file is passed to AudioCacheUpdater,
                    // which updates that file in the background. It needs a non-empty file name,
                    // URI and path, and its reply returns through AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.TO_PATH");
                        if (file != null && file.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            // update the other cache file asynchronously
                            Intent updaterIntent = new Intent("com.example.BLACKPINKKILLTHISLOVE.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.AUDIO_CACHE_FILENAME", file);
                            updaterIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.PATH", toPath);
                            // Started as a foreground service in the same way as the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.example.BLACKPINKKILLTHISLOVE.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI");
                // Progress only updates the notification. The map's progress value and the item
                // state are not touched here.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.example.BLACKPINKKILLTHISLOVE.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.BLACKPINKKILLTHISLOVE.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.TO_PATH");

                    // extract the file name
                    String name = "";
                    // The file name is taken after the last "/", or after the last backslash if
                    // there is no "/". For example "/x/audio_cache/abc.mp3" gives "abc.mp3", and a
                    // path with no separator is used whole.
                    if (toPath != null) {
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0)
                            pos = toPath.lastIndexOf('\\');
                        if (pos >= 0)
                            name = toPath.substring(pos + 1);
                        else
                            name = toPath;
                    }

                    Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // The same id as the foreground notification from download(), so progress
                    // replaces that notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.example.BLACKPINKKILLTHISLOVE.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(fromUri)))
                {
                    // The state becomes CANCELLED for any accepted result. The set and the count
                    // change only for the current file or tracked URIs, with the same zero
                    // handling as for DOWNLOADED.
                    AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isDownloading(fromUri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.BLACKPINKKILLTHISLOVE.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(fromUri)))
                {
                    // The downloader's message is forwarded with the item's URI when it is
                    // present. Otherwise the generic error broadcast is sent without a message.
                    AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.BLACKPINKKILLTHISLOVE.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    // Like a cancel, an error releases the tracking and one count only for the
                    // current file or tracked URIs, and the last one saves and leaves the
                    // foreground.
                    if (isCurrent || AudioCacheService.this.isDownloading(fromUri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
