/*
 * Fetches the advertising id once in the background and publishes it through a volatile field that
 * any thread can read. Until the worker finishes, getIdfa returns null. API.init passes the id as
 * its idfa parameter, so when init runs first that parameter is left out of the request.
 */
package com.calvezo.app.activity.helper;

import android.content.Context;

import com.calvezo.util.Log;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The device's advertising id, fetched once from Play services on a worker thread. It stays
 * unknown (null) where Play services are missing or the user limits ad tracking.
 */
public final class IdfaProvider {
    private static final String TAG = Log.makeLogTag(IdfaProvider.class);
    private static volatile String sIdfa;

    private IdfaProvider() {
    }

    public static void generateIdfa(Context context) {
        final Context appContext = context.getApplicationContext();
        // getAdvertisingIdInfo blocks on Play services and refuses to run on the main thread,
        // hence the worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    if (info != null && !info.isLimitAdTrackingEnabled()) {
                        sIdfa = info.getId();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "No advertising id: " + e);
                }
            }
        }, "IdfaProvider").start();
    }

    public static String getIdfa() {
        return sIdfa;
    }
}
