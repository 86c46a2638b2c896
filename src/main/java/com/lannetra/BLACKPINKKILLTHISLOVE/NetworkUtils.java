package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.os.Environment;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Device checks for the cache. The network checks look at the device's network interfaces, which
 * needs no Context: a network is available when an interface other than loopback is up, and
 * connected when such an interface also has an address beyond its own link.
 */
public final class NetworkUtils
{
    private NetworkUtils() {
    }

    public static boolean isAvailable() {
        return hasNetwork(false);
    }

    public static boolean isConnected() {
        return hasNetwork(true);
    }

    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static boolean hasNetwork(boolean needsAddress) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    if (!needsAddress)
                        return true;
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        if (!addresses.nextElement().isLinkLocalAddress())
                            return true;
                    }
                }
            }
        } catch (SocketException e) {
            // no interfaces to look at
        }
        return false;
    }
}
