/*
 * Singleton analytics tracker. start reads the account, sample rate and dry-run flag from a
 * ParameterLoader. trackEvent builds a hit map from those fields and either logs it or hands it to
 * AnalyticsService. Both methods are synchronized on the one instance, so a hit never sees a
 * half-finished start. Until start has stored an account, trackEvent returns at once.
 */
package com.calvezo.app.util.easytracking;

import android.text.TextUtils;

import com.calvezo.app.api.API;
import com.calvezo.util.Log;

import java.util.HashMap;
import java.util.Map;

import standin.analytics.AnalyticsService;

/**
 * The app's analytics tracker. It stays off until started with an account, and sends nothing
 * while off.
 */
public final class EasyTracker {
    private static final String TAG = Log.makeLogTag(EasyTracker.class);

    private static final EasyTracker sTracker = new EasyTracker();

    private String mAccount;
    private String mClientId;
    private boolean mDryRun;

    private EasyTracker() {
    }

    public static EasyTracker getTracker() {
        return sTracker;
    }

    /**
     * Reads the parameters: ga_api_key is the account (without one the tracker stays off),
     * ga_sampleRate the percentage of devices that report (100 when not set; a device is in or out
     * by its id), ga_dryRun keeps hits from being sent (they are only logged). A later call starts
     * it again with the parameters of that time.
     */
    public synchronized void start(ParameterLoader loader) {
        // The device id becomes the client id of every hit and is also the input to the sampling
        // bucket below.
        mClientId = String.valueOf(API.androidDeviceId);
        String account = loader.getString("ga_api_key");
        int sampleRate = loader.getInt("ga_sampleRate", 100);
        // Masking the sign bit keeps the hash non-negative, so the bucket is 0..99 and fixed for a
        // given id. With sampleRate 30, a device in bucket 42 is left out and one in bucket 17 is
        // in. A rate of 0 or below excludes every device; 100 or above includes all.
        boolean sampled = (mClientId.hashCode() & Integer.MAX_VALUE) % 100 < sampleRate;
        // An empty or missing account and a device outside the sample both leave mAccount null,
        // which makes every later trackEvent a no-op.
        mAccount = TextUtils.isEmpty(account) || !sampled ? null : account;
        mDryRun = loader.getBoolean("ga_dryRun");
        Log.d(TAG, mAccount == null ? "Tracker off" : "Tracker started for " + mAccount);
    }

    /**
     * value is left out when negative; label may be null.
     */
    public synchronized void trackEvent(String category, String action, String label, long value) {
        if (mAccount == null) {
            return;
        }
        Map<String, String> hit = new HashMap<>();
        hit.put("account", mAccount);
        hit.put("client", mClientId);
        hit.put("type", "event");
        hit.put("category", category);
        hit.put("action", action);
        if (label != null) {
            hit.put("label", label);
        }
        if (value >= 0) {
            hit.put("value", String.valueOf(value));
        }
        if (mDryRun) {
            Log.d(TAG, "Dry run, not sent: " + hit);
        } else {
            AnalyticsService.send(hit);
        }
    }
}
