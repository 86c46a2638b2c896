/*
 * Marks one track as downloaded in a cache file other than the selected one, on the IntentService
 * worker thread under a foreground notification. It prefers the live map in AudioCacheService, so
 * that memory and file agree. Otherwise it reads the file, or starts a new empty map when there is
 * none. It sets the path, the flag and the state, then writes the whole map back. The reply echoes
 * all request extras, so the caller finds its autoplay data in the result.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the selected one: the map is taken from memory when AudioCacheService holds it,
 * otherwise read from the file (a new map when there is none), then changed and saved. It
 * broadcasts SAVED, CANCELLED or ERROR with all extras of the request (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT ...). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    static final String ACTION_SET_DOWNLOADED = "com.example.BLACKPINKKILLTHISLOVE.AudioCacheUpdater.action.SET_DOWNLOADED";

    // set when the service is stopped; an update that has not written yet then ends as CANCELLED
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a reply.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String file = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.KEY");
        String path = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.PATH");
        String result;
        try {
            File cacheFile = new File(getFilesDir(), file);
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null)
                map = cacheFile.exists() ? AudioCacheMap.read(cacheFile) : new AudioCacheMap(null);
            map.setPath(key, path);
            map.setDownloaded(key, true);
            // The state is set last, so a stateListener, when the map has one, is told only after
            // the path and flag are in place.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // When the map is AudioCacheService's own, the changes above stay in memory even if
            // the write is skipped as CANCELLED.
            if (stopped)
                result = "CANCELLED";
            else {
                map.write(cacheFile);
                result = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, "AudioCacheUpdater", result, intent);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
