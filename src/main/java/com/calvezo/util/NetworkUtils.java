/*
 * Reports whether the active network is connected, and can poll that check until it passes or a
 * deadline expires.
 */
package com.calvezo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

/**
 * Network state helpers.
 */
public final class NetworkUtils {

    private static final long POLL_INTERVAL_MS = 250L;

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Blocks the calling thread until a network is connected or the timeout passes.
     *
     * @return whether a network is connected at the end
     */
    public static boolean waitForNetwork(Context context, long timeoutMs) {
        // uptimeMillis doesn't advance in deep sleep, so time the device spends asleep doesn't
        // count toward the deadline.
        final long deadline = SystemClock.uptimeMillis() + timeoutMs;
        // A zero or negative timeout gives just this one check.
        boolean available = isNetworkAvailable(context);
        while (!available && SystemClock.uptimeMillis() < deadline) {
            // Sleeps at most 250 ms and never past the deadline, but at least 1 ms. Example: a
            // timeoutMs of 600 checks at about 0, 250, 500 and 600 ms.
            SystemClock.sleep(Math.min(POLL_INTERVAL_MS, Math.max(1L, deadline - SystemClock.uptimeMillis())));
            available = isNetworkAvailable(context);
        }
        return available;
    }
}
