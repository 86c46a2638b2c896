/*
 * Static checks that all read the shared context field. The two network checks ask
 * ConnectivityManager for the active network, and the storage check reads the external storage
 * state. Until context is set, both network checks report false instead of throwing.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Device checks for the cache: the active network, as the ConnectivityManager reports it, and
 * the external storage.
 */
public final class NetworkUtils
{
    /** The application context; AudioCacheService sets it when it is created. */
    static Context context;

    private NetworkUtils() {
    }

    public static boolean isAvailable() {
        NetworkInfo network = getActiveNetwork();
        // A network can be available yet not connected, for example while it is still connecting,
        // so the two checks can differ.
        return network != null && network.isAvailable();
    }

    public static boolean isConnected() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isStorageMounted() {
        // Only a read-write mount counts; a read-only mount reports a different state and gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
