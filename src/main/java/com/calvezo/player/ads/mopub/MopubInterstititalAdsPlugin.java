/*
 * Requests a MoPub interstitial and shows it as soon as it loads, turning SDK callbacks into ad
 * events on the bus kept by the base plugin. requestAd picks the ad unit by screen orientation,
 * replaces any earlier interstitial and starts the load. The inner listener then fires LOADED and
 * CONTENT_PAUSE_REQUESTED before calling show(), and fires CONTENT_RESUME_REQUESTED on dismissal
 * so content can continue. destroy releases the current interstitial before the base cleanup runs.
 */
package com.calvezo.player.ads.mopub;

import android.app.Activity;
import android.content.res.Configuration;

import com.calvezo.player.ads.config.AdsConfig;
import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.ads.event.AdEventType;
import com.calvezo.player.ads.plugin.AbstractAdsPlugin;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import de.greenrobot.event.EventBus;

public class MopubInterstititalAdsPlugin extends AbstractAdsPlugin {
    private final MopubAdsConfig mMopubAdsConfig;
    private final Activity mActivity;
    /**
     * Latest interstitial; null until the first requestAd, and replaced on every later request.
     */
    private MoPubInterstitial mInterstitial;

    public MopubInterstititalAdsPlugin(final Activity activity,
            MopubAdsConfig mopubAdsConfig, EventBus adEventBus) {
        super(adEventBus);
        mActivity = activity;
        mMopubAdsConfig = mopubAdsConfig;
    }

    @Override
    public void requestAd(CustomVars customVars) {
        // LOADING is fired first, before the ad unit is chosen or anything is loaded.
        fireAdEvent(AdEventType.LOADING);

        String adUnitId;

        // Only landscape uses the landscape unit; portrait and any other value, such as the
        // undefined orientation 0, fall back to the portrait unit.
        switch (mActivity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                adUnitId = mMopubAdsConfig.getPortraitAdUnitId();
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE: {
                adUnitId = mMopubAdsConfig.getLandscapeAdUnitId();
                break;
            }
            default: {
                adUnitId = mMopubAdsConfig.getPortraitAdUnitId();
                break;
            }
        }

        // Assign the field before load(), because the loaded callback shows the ad through
        // mInterstitial. The previous interstitial is destroyed first, as the SDK requires.
        if (mInterstitial != null) {
            mInterstitial.destroy();
        }
        mInterstitial = new MoPubInterstitial(mActivity, adUnitId);
        mInterstitial.setInterstitialAdListener(new AdListener());

        mInterstitial.load();
    }

    @Override
    public void skipAd() {
    }

    @Override
    public void destroy() {
        // The null check covers destroy being called before any ad was requested.
        if (mInterstitial != null) {
            mInterstitial.destroy();
        }
        super.destroy();
    }

    @Override
    public AdsConfig getConfig() {
        return mMopubAdsConfig;
    }

    private class AdListener implements MoPubInterstitial.InterstitialAdListener {
        @Override
        public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
            fireAdEvent(AdEventType.LOADED);
            // The pause request goes out before show() so content can pause before the
            // interstitial appears.
            fireAdEvent(AdEventType.CONTENT_PAUSE_REQUESTED);
            mInterstitial.show();
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
            fireAdEvent(AdEventType.ERROR);
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
            fireAdEvent(AdEventType.CLICKED);
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
            // Dismissal is the only callback that asks content to resume; a failed load fires just
            // ERROR.
            fireAdEvent(AdEventType.CONTENT_RESUME_REQUESTED);
        }
    }
}
