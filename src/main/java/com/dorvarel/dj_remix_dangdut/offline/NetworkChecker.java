/*
 * Static checks of the active network through ConnectivityManager. isAvailable also accepts a
 * network that is still connecting, while hasOnlineAccess needs a connected one. hasInternetAccess
 * adds the internet capability check on Android M and later and falls back to hasOnlineAccess
 * before that. Each call looks the manager up again, so nothing is cached between checks.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Asks this device's ConnectivityManager about the active network.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * A network is connected or connecting.
     */
    public static boolean isAvailable() {
        NetworkInfo info = connectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * The active network is connected.
     */
    public static boolean hasOnlineAccess() {
        NetworkInfo info = connectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The active network is connected and offers the internet.
     */
    public static boolean hasInternetAccess() {
        ConnectivityManager manager = connectivityManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With no active network, hasOnlineAccess already returns false. A null capabilities
            // result also gives false, so the capability check never runs on null.
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            return hasOnlineAccess() && capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        return hasOnlineAccess();
    }

    private static ConnectivityManager connectivityManager() {
        try {
            // Reaches the application Context through ActivityThread.currentApplication by
            // reflection, so callers need not pass a Context. Any reflective failure becomes an
            // IllegalStateException.
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        catch (ReflectiveOperationException err) {
            throw new IllegalStateException(err);
        }
    }
}
