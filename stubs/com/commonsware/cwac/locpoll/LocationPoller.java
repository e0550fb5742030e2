/*
 * Stand-in for com.commonsware.cwac.locpoll.LocationPoller (cwac-locpoll, not served). A broadcast
 * receiver that the alarm fires: it asks LocationManager for one fix from the provider it is given
 * and sends the intent it was given, with the fix under EXTRA_LOCATION or, when no fix comes in
 * time, the provider's last known location under EXTRA_LASTKNOWN. Keys are those LocationReceiver reads.
 */
package com.commonsware.cwac.locpoll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class LocationPoller extends BroadcastReceiver {
    public static final String EXTRA_INTENT = "com.commonsware.cwac.locpoll.EXTRA_INTENT";
    public static final String EXTRA_PROVIDER = "com.commonsware.cwac.locpoll.EXTRA_PROVIDER";
    public static final String EXTRA_LOCATION = "com.commonsware.cwac.locpoll.EXTRA_LOCATION";
    public static final String EXTRA_LASTKNOWN = "com.commonsware.cwac.locpoll.EXTRA_LASTKNOWN";
    static final long TIMEOUT = 2 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent toSend = intent.getParcelableExtra(EXTRA_INTENT);
        String provider = intent.getStringExtra(EXTRA_PROVIDER);
        Context app = context.getApplicationContext();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (toSend != null && provider != null && lm != null) {
            // No wake lock is held while this poll waits for a fix, unlike cwac-locpoll, whose
            // receiver hands the request to a service that holds one, so here the device may sleep
            // before the answer is broadcast.
            new Poll(app, lm, provider, toSend).start();
        }
    }

    private static class Poll implements LocationListener, Runnable {
        private final Context mContext;
        private final LocationManager mManager;
        private final String mProvider;
        private final Intent mIntent;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private boolean mDone;

        Poll(Context context, LocationManager manager, String provider, Intent intent) {
            mContext = context;
            mManager = manager;
            mProvider = provider;
            mIntent = intent;
        }

        void start() {
            try {
                mManager.requestSingleUpdate(mProvider, this, Looper.getMainLooper());
                mHandler.postDelayed(this, TIMEOUT);
            } catch (RuntimeException e) {
                // provider gone or no permission: answer with the last known fix
                mHandler.post(this);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            send(EXTRA_LOCATION, location);
        }

        /** Timeout: no fix came, so the last known one is sent (it may be null). */
        @Override
        public void run() {
            Location last = null;
            try {
                last = mManager.getLastKnownLocation(mProvider);
            } catch (RuntimeException ignored) {
            }
            send(EXTRA_LASTKNOWN, last);
        }

        private void send(String key, Location location) {
            if (mDone) {
                return;
            }
            mDone = true;
            mHandler.removeCallbacks(this);
            mManager.removeUpdates(this);
            mContext.sendBroadcast(new Intent(mIntent).putExtra(key, location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
