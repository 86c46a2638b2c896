/*
 * A mutable record per track uri with public fields and no checks; state starts at NONE, localPath
 * empty and progress 0.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

/**
 * What the cache knows about one track uri: whether its file is downloaded, where the file is,
 * the cache state and the saved playback position.
 */
public class CacheItem
{
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Kept apart from state; nothing here keeps downloaded and state in step.
     */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    // the path of the downloaded file, empty until a download is started
    public String localPath = "";
    // the saved playback position
    public int progress;

    // a new item that knows nothing, for uris the cache has no entry for
    public static CacheItem empty() {
        // Each call returns a new object, so a caller can change it without affecting any other
        // item.
        return new CacheItem();
    }
}
