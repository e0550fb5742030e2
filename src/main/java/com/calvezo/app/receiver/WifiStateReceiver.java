/*
 * Turns connectivity broadcasts into a connected flag and a posted change event. The constructor
 * samples the current state, so the first broadcast posts only when it differs from that sample;
 * after that, each broadcast compares with the last state posted. Every broadcast also refreshes
 * API.androidNetworkType, whether or not the flag changes.
 */
package com.calvezo.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.api.API;
import com.calvezo.app.event.NetworkEvent;

import de.greenrobot.event.EventBus;

/**
 * Follows the connectivity broadcasts: getStatus tells whether a network is up (loading may go
 * ahead), and API.androidNetworkType is kept current. A network coming up or going away is
 * posted as NetworkEvent.NetworkStateChanged.
 */
public class WifiStateReceiver extends BroadcastReceiver {
    private boolean mStatus;

    public WifiStateReceiver(Context context) {
        mStatus = getActiveNetwork(context) != null;
    }

    /**
     * "WIFI", "MOBILE" or the like for the active network; null when offline or before the
     * application is created.
     */
    public static String getNetworkType() {
        NetworkInfo network = getActiveNetwork(CalveZoTV.getInstance());
        return network == null ? null : network.getTypeName();
    }

    public boolean getStatus() {
        return mStatus;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch from WIFI to MOBILE keeps status true, so it updates the network type below but
        // posts no event.
        boolean status = getActiveNetwork(context) != null;
        API.androidNetworkType = getNetworkType();
        if (status != mStatus) {
            mStatus = status;
            EventBus.getDefault().post(new NetworkEvent.NetworkStateChanged(status));
        }
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not connected, such as one still connecting, counts as
        // offline.
        return network != null && network.isConnected() ? network : null;
    }
}
