/*
 * Holds one cache file's items by track uri in a concurrent map and turns them into and out of a
 * JSON file for the saver, loader and updater services. Setters go through obtainItem, so setting
 * anything for an unknown uri creates its item. Getters go through getItem, which returns
 * CacheItem.empty() instead of null for an unknown or null uri. setState also notifies
 * stateListener, and createPath puts file names under the static directory that all maps share.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by track uri. The downloaded files are kept in one directory,
 * which AudioCacheService sets when it is created. A map is saved as a JSON object holding one
 * object per uri.
 */
public class AudioCacheMap
{
    public interface FileDeleteListener {
        void onFileDeleted(String uri, String file, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // the directory of the downloaded files
    static String directory = "";

    // kept for AudioCacheService, which is told through it about file deletions
    public FileDeleteListener deleteListener;
    // told about every setState
    public StateListener stateListener;

    // written on the main thread and read by the cache tasks and services in the background
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // the item for the uri, created when there is none
    private CacheItem obtainItem(String uri) {
        // The new item is stored before it is returned, so the caller's field write lands in the
        // map.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Puts the other map's items into this one. Where this map has a downloaded file for a uri
     * and the other map's item has none, the file record stays and only the state and progress
     * are taken over.
     */
    public void merge(AudioCacheMap other) {
        // Incoming item objects are put in as they are, so both maps then hold the same instances
        // for those uris.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem mine = items.get(entry.getKey());
            // Example: here downloaded with a localPath, and the incoming item is not downloaded,
            // with state S and progress 40. This item keeps its flag and path and takes S and 40.
            // In every other case the incoming item replaces this one.
            if (mine != null && mine.downloaded && !item.downloaded) {
                mine.state = item.state;
                mine.progress = item.progress;
            }
            else
                items.put(entry.getKey(), item);
        }
    }

    public void setState(String uri, CacheItem.CacheState state) {
        obtainItem(uri).state = state;
        // The listener runs on the caller's thread after the item has changed, so it can read the
        // new state back.
        if (stateListener != null)
            stateListener.onStateChanged(uri, state);
    }

    public CacheItem.CacheState getState(String uri) {
        // An unknown uri reads the shared empty item, so a query never creates an item.
        return getItem(uri).state;
    }

    public void setProgress(String uri, int progress) {
        obtainItem(uri).progress = progress;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        obtainItem(uri).downloaded = downloaded;
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public String getPath(String uri) {
        return getItem(uri).localPath;
    }

    public void setPath(String uri, String path) {
        obtainItem(uri).localPath = path;
    }

    /**
     * The path in the directory for the file of the uri: a hash of the whole uri, so that equal
     * names on different servers do not collide, followed by the uri's last segment.
     */
    public String createPath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    // ---- file form, used by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater ----

    void write(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject itemJson = new JSONObject();
            itemJson.put("downloaded", item.downloaded);
            // read expects these same four keys; the state is stored as the enum constant's name.
            itemJson.put("state", item.state.name());
            itemJson.put("localPath", item.localPath);
            itemJson.put("progress", item.progress);
            json.put(entry.getKey(), itemJson);
        }
        // The file is overwritten whole, and it is closed even when the write fails.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    static AudioCacheMap read(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        // The whole file is decoded as UTF-8 before parsing; a body that is not one JSON object
        // throws JSONException.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> uris = json.keys();
        while (uris.hasNext()) {
            String uri = uris.next();
            JSONObject itemJson = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.downloaded = itemJson.optBoolean("downloaded");
            // Missing keys fall back to NONE, "", false and 0. A state name that is no CacheState
            // constant throws IllegalArgumentException, which the services report as ERROR.
            item.state = CacheItem.CacheState.valueOf(itemJson.optString("state", "NONE"));
            item.localPath = itemJson.optString("localPath", "");
            item.progress = itemJson.optInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }
}
