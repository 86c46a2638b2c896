/*
 * Loads a saved cache file on the IntentService worker thread, handling one request after another.
 * A missing file gives FILE_NOT_FOUND and a parse failure gives ERROR. A read that finishes after
 * the service was stopped gives CANCELLED, and its map is not registered. The reply copies every
 * extra of the request, so receivers get FILENAME and MERGE_AND_DELETE back unchanged.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory into a cache map and registers it
 * in AudioCacheService under that name. It broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * with FILENAME and MERGE_AND_DELETE; on LOADED AudioCacheService takes the map over (and with
 * MERGE_AND_DELETE merges it and deletes the file).
 */
public class AudioCacheLoader extends IntentService
{
    // set when the service is stopped; a load that has not registered its map then ends as CANCELLED
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String file = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        File cacheFile = new File(getFilesDir(), file);
        String result;
        if (!cacheFile.exists())
            result = "FILE_NOT_FOUND";
        else {
            try {
                AudioCacheMap map = AudioCacheMap.read(cacheFile);
                // Checked between the read and the registration, so a map is registered only when
                // LOADED is reported.
                if (stopped)
                    result = "CANCELLED";
                else {
                    AudioCacheService.putCacheMap(file, map);
                    result = "LOADED";
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // IllegalArgumentException: a state name that is not a CacheState
                result = "ERROR";
            }
        }
        AudioCacheSaver.reply(this, "AudioCacheLoader", result, intent);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
