/*
 * Saves a registered cache map on the IntentService worker thread and reports the outcome by local
 * broadcast, carrying only FILENAME. A map that is missing from AudioCacheService gives ERROR. Two
 * helpers here also serve the loader and the updater. startForeground keeps a service started for
 * the foreground under a notification. reply builds the result action from the service name and
 * echoes all the request's extras.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Writes the cache map registered in AudioCacheService under FILENAME to that file in the app's
 * files directory, and broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    static final String EXTRA_FILENAME = "com.example.BLACKPINKKILLTHISLOVE.extra.FILENAME";

    // set when the service is stopped; a save that has not written yet then ends as CANCELLED
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService into the foreground, as Android 8 and
     * later require. The notification uses the channel AudioCacheService creates.
     */
    static void startForeground(Service service, int id) {
        // Below Android 8 no notification is posted, and the service runs without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.cache_saving))
                    .setSmallIcon(android.R.drawable.stat_notify_sdcard)
                    .build());
        }
    }

    /**
     * Broadcasts com.example.BLACKPINKKILLTHISLOVE.SERVICE.broadcast.RESULT with every extra of
     * the request, for the loader and the updater.
     */
    static void reply(Context context, String service, String result, Intent request) {
        // Example: service "AudioCacheUpdater" and result "SAVED" give an action ending in
        // "AudioCacheUpdater.broadcast.SAVED".
        Intent broadcast = new Intent("com.example.BLACKPINKKILLTHISLOVE." + service + ".broadcast." + result);
        // Receivers' filters must list CATEGORY_DEFAULT, because every category of a broadcast has
        // to be in the filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start before the intent is queued, so the service is in the foreground
        // while earlier requests are still being handled.
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String file = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR when the map is missing, so a name that AudioCacheService does not hold is
        // reported, not silently skipped.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        // A stop before the write skips it, and the file keeps its earlier content.
        if (stopped)
            result = "CANCELLED";
        else if (map != null) {
            try {
                map.write(new File(getFilesDir(), file));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.example.BLACKPINKKILLTHISLOVE.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
