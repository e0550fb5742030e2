/*
 * Turns network connectivity changes into ReceiverEvent.NetworkStateChanged posts through
 * fireEvent. Below Lollipop, register defers to the base class broadcast registration with the
 * CONNECTIVITY_ACTION filter. From Lollipop on, it registers a NetworkCallback whose onAvailable
 * and onLost build a synthetic intent and feed it to onReceive, so both paths share one handler.
 * unregister follows the same API branch and then drops the cached manager.
 */
package com.calvezo.player.receiver;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import com.calvezo.player.receiver.event.ReceiverEvent;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

public final class NetworkReceiver extends PlayerBroadcastReceiver {
    private static String TAG = Log.makeLogTag(NetworkReceiver.class);
    /**
     * checkIntent accepts this action only on Lollipop and later, matching the branch taken in
     * register.
     */
    private static String CONNECTIVITY_ACTION_LOLLIPOP = "android.net.conn.CONNECTIVITY_CHANGE";
    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    public NetworkReceiver(EventBus eventBus) {
        super(eventBus);
    }

    @Override
    public void register(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            super.register(context);
        } else {
            registerLollipop(context);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void registerLollipop(final Context context) {
        // The repeated version check keeps the Lollipop-only classes behind a runtime guard, even
        // though the caller has already branched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Intent intent = new Intent(CONNECTIVITY_ACTION_LOLLIPOP);
                    // onReceive reads false back as connected = true.
                    intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    NetworkReceiver.this.onReceive(context, intent);
                }

                @Override
                public void onLost(Network network) {
                    Intent intent = new Intent(CONNECTIVITY_ACTION_LOLLIPOP);
                    // true here makes onReceive report connected = false for the lost network.
                    intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
                    NetworkReceiver.this.onReceive(context, intent);
                }
            };

            // The request is built with no added criteria, so the callback follows the builder's
            // default request.
            NetworkRequest networkRequest = new NetworkRequest.Builder().build();
            mConnectivityManager.registerNetworkCallback(networkRequest, mNetworkCallback);
        }
    }

    @Override
    public void unregister(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            super.unregister(context);
        } else {
            unregisterLollipop();
        }
        // The manager is cleared only after the Lollipop branch, because unregisterLollipop needs
        // it; a second unregister then skips the callback removal through its null check.
        mConnectivityManager = null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void unregisterLollipop() {
        if (mConnectivityManager != null && mNetworkCallback != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (context != null && checkIntent(intent)) {
            // The extra defaults to false when absent, so an intent without it counts as
            // connected; an intent carrying true gives isConnected = false.
            final boolean isConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            fireEvent(new ReceiverEvent.NetworkStateChanged(isConnected));

            // The active network info is only logged and does not change the fired event.
            NetworkInfo info = getActiveNetworkInfo(context);
            Log.e(TAG, "Connected: " + isConnected + ". Network info: " + info);
        }
    }

    /**
     * Returns information about the currently active default data network. When connected, this
     * network is the default route for outgoing connections. You should always check
     * NetworkInfo#isConnected() before initiating network traffic. This may return null when
     * there is no default network.
     */
    public NetworkInfo getActiveNetworkInfo(Context context) {
        final ConnectivityManager connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity == null ? null : connectivity.getActiveNetworkInfo();
    }

    private boolean checkIntent(Intent intent) {
        // Takes the system action only below Lollipop and the synthetic action only from Lollipop
        // on; a null intent or any other action is ignored.
        return intent != null && (
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP &&
                        TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION))
                ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        TextUtils.equals(intent.getAction(), CONNECTIVITY_ACTION_LOLLIPOP))
        );
    }

    @Override
    protected IntentFilter getFilter() {
        // Used by the base class registration, which runs only below Lollipop.
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }
}
