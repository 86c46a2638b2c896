/*
 * Names what callers may do with AudioCacheService's cache, keyed by track uri. They can change an
 * item's state, progress and downloaded flag, switch the selected cache file, start or cancel
 * downloads, and delete, query or merge entries. They can also map stored paths to files on disk.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.app.PendingIntent;

/**
 * The cache operations of AudioCacheService.
 */
public interface AudioCacheApi
{
    void setState(String uri, CacheItem.CacheState state);

    void setProgress(String uri, int progress);

    void setDownloaded(String uri, boolean value);

    void switchFile(String file);

    boolean download(String uri, boolean overwrite, boolean startPlaying, PendingIntent onComplete);

    boolean download(String uri);

    void cancelDownload(String uri);

    boolean delete(String uri);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isDownloaded(String uri);

    String getPath(String uri);

    void mergeCacheFile(String uri);

    // the file on disk for a path stored in a CacheItem
    String getLocalPath(String path);
}
