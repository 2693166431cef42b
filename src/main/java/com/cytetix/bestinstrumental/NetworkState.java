/*
 * Both checks read the active network from ConnectivityManager through the static context; a
 * network that is missing or not connected gives false.
 */
package com.cytetix.bestinstrumental;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's active network. Its callers have no Context at hand, so
 * AudioCacheService hands it the application context when the service is created; nothing asks
 * before that.
 */
public final class NetworkState {

    /**
     * Package-private so that AudioCacheService, in the same package, can set it.
     */
    static Context context;

    private NetworkState() {
    }

    /**
     * True when any network is connected.
     */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // A connected mobile or other network gives false; only TYPE_WIFI counts.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
