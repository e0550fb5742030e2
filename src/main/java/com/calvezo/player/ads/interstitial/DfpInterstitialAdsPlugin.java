/*
 * Shows a Google Mobile Ads interstitial as an ads plugin. requestAd fires LOADING, creates a
 * fresh InterstitialAd for the configured unit id, and loads it with the filled custom variables
 * passed as AdMob network extras. A per-request listener turns the ad's lifecycle callbacks into
 * the app's AdEventType events and shows the ad as soon as it has loaded. The plugin itself holds
 * no ad between requests; each listener keeps the one ad it was created for.
 */
package com.calvezo.player.ads.interstitial;

import android.content.Context;
import android.os.Bundle;

import com.calvezo.player.ads.config.AdsConfig;
import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.ads.event.AdEventType;
import com.calvezo.player.ads.plugin.AbstractAdsPlugin;
import com.calvezo.util.Log;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import de.greenrobot.event.EventBus;

import java.util.Map;

class DfpInterstitialAdsPlugin extends AbstractAdsPlugin {

    private static final String TAG = Log.makeLogTag(DfpInterstitialAdsPlugin.class);

    private final Context mContext;
    private final DfpInterstitialAdsConfig mConfig;

    DfpInterstitialAdsPlugin(Context context, EventBus eventBus, DfpInterstitialAdsConfig config) {
        super(eventBus);
        mContext = context;
        mConfig = config;
    }

    @Override
    public void requestAd(CustomVars customVars) {
        fireAdEvent(AdEventType.LOADING);
        // Each request gets its own ad and listener, and the plugin keeps no field referencing
        // either.
        InterstitialAd interstitialAd = new InterstitialAd(mContext);
        interstitialAd.setAdUnitId(mConfig.getAdUnitId());
        interstitialAd.setAdListener(new InterstitialAdListener(interstitialAd));
        interstitialAd.loadAd(new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, transformCustomVars(customVars))
                .build());
        Log.d(TAG, "Interstitial ad requested.");
    }

    /**
     * Always returns a non-null Bundle, which is empty when the template yields null or an empty
     * map. Entries are copied as they are, with no empty check; for example, {pos=pre} becomes a
     * Bundle holding the string pos=pre.
     */
    private Bundle transformCustomVars(CustomVars customVars) {
        Bundle result;
        Map<String, String> parsedCustomVars = mConfig.getCustomVarsFilledByTemplate(customVars);
        if (parsedCustomVars != null && !parsedCustomVars.isEmpty()) {
            result = new Bundle();
            for (Map.Entry<String, String> entry : parsedCustomVars.entrySet()) {
                result.putString(entry.getKey(), entry.getValue());
            }
        } else {
            result = new Bundle();
        }
        return result;
    }

    /**
     * Intentionally empty: the plugin has no way to skip an interstitial, and no event is fired.
     */
    @Override
    public void skipAd() {
    }

    @Override
    public AdsConfig getConfig() {
        return mConfig;
    }

    private class InterstitialAdListener extends AdListener {
        /**
         * The ad this listener was attached to, which onAdLoaded needs so it can call show().
         */
        private InterstitialAd mInterstitialAd;

        private InterstitialAdListener(InterstitialAd interstitialAd) {
            mInterstitialAd = interstitialAd;
        }

        @Override
        public void onAdClosed() {
            Log.d(TAG, "Interstitial ad closed.");
            fireAdEvent(AdEventType.CONTENT_RESUME_REQUESTED);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d(TAG, "Interstitial ad failed to load. Error code: " + errorCode);
            fireAdEvent(AdEventType.ERROR);
        }

        @Override
        public void onAdOpened() {
            Log.d(TAG, "Interstitial ad open.");
            fireAdEvent(AdEventType.STARTED);
        }

        @Override
        public void onAdLeftApplication() {
            // Leaving the app is reported as a click.
            Log.d(TAG, "Interstitial ad clicked.");
            fireAdEvent(AdEventType.CLICKED);
        }

        @Override
        public void onAdLoaded() {
            Log.d(TAG, "Interstitial ad loaded successfully.");
            fireAdEvent(AdEventType.LOADED);
            // Both events are fired before show() is called, so listeners can pause content before
            // the interstitial appears.
            fireAdEvent(AdEventType.CONTENT_PAUSE_REQUESTED);
            mInterstitialAd.show();
        }
    }

}
