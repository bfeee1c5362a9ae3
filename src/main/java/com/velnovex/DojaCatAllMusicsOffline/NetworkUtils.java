package com.velnovex.DojaCatAllMusicsOffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks made before downloading.
 */
public class NetworkUtils {
    /**
     * The application context; AudioCacheService sets it when it is created.
     */
    static Context context;

    /**
     * @return true if the device has a connected network now.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null && info.isConnected());
    }
}
