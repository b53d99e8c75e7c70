package com.EltaLio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the device offers for downloads right now: a network, whether it is Wi-Fi, and mounted storage.
 */
public class NetworkState {

    /** True when a network connection is up. */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** True when the active network is Wi-Fi and connected. */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        // Only a connected Wi-Fi counts; a connected mobile network gives false.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    /** True when the external storage, where downloads and ringtones go, is mounted writable. */
    public static boolean isStorageAvailable() {
        // MEDIA_MOUNTED_READ_ONLY and every other state count as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The active network, or null when there is none or no application to ask. */
    private static NetworkInfo activeNetwork() {
        Context context = applicationContext();
        // Without an application every check here answers false.
        ConnectivityManager connectivity = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity != null ? connectivity.getActiveNetworkInfo() : null;
    }

    /** The application of this process; the callers of this class hand it no context. */
    private static Context applicationContext() {
        try {
            // currentApplication is static, so invoke() takes null as its target; any reflection
            // failure yields null.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
