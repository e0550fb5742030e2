/*
 * Builds MoPub interstitial ad plugins that all share one config, binding each new plugin to the
 * host fragment's activity and the given event bus. Equality and hash code depend only on that
 * config, so two factories with equal configs count as the same factory.
 */
package com.calvezo.player.ads.mopub;

import android.view.ViewGroup;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.config.AdsConfig;
import com.calvezo.player.ads.plugin.AdsPlugin;
import com.calvezo.player.ads.plugin.AdsPluginFactory;

import de.greenrobot.event.EventBus;

public class MopubInterstitialPluginFactory implements AdsPluginFactory {
    private final MopubAdsConfig mMopubAdsConfig;

    public MopubInterstitialPluginFactory(MopubAdsConfig mopubAdsConfig) {
        mMopubAdsConfig = mopubAdsConfig;
    }

    @Override
    public AdsPlugin create(VideoPlayerFragment videoPlayerFragment, EventBus eventBus,
            ViewGroup adsHolder) {
        return new MopubInterstititalAdsPlugin(videoPlayerFragment.getActivity(), mMopubAdsConfig,
                eventBus);
    }

    @Override
    public AdsConfig getConfig() {
        return mMopubAdsConfig;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        MopubInterstitialPluginFactory that = (MopubInterstitialPluginFactory) obj;

        // Null-safe comparison: two factories that both hold a null config are equal.
        return mMopubAdsConfig != null ? mMopubAdsConfig.equals(that.mMopubAdsConfig) :
                that.mMopubAdsConfig == null;

    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal configs give equal hashes, and a null config gives 0.
        return mMopubAdsConfig != null ? mMopubAdsConfig.hashCode() : 0;
    }
}
