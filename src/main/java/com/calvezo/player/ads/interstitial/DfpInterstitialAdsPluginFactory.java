/*
 * Creates DfpInterstitialAdsPlugin instances that share the one context and config given at
 * construction. Equality and hash code are based on those two values.
 */
package com.calvezo.player.ads.interstitial;

import android.content.Context;
import android.view.ViewGroup;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.config.AdsConfig;
import com.calvezo.player.ads.plugin.AdsPlugin;
import com.calvezo.player.ads.plugin.AdsPluginFactory;
import com.google.common.base.Preconditions;

import de.greenrobot.event.EventBus;

public class DfpInterstitialAdsPluginFactory implements AdsPluginFactory {

    private final Context mContext;
    private final DfpInterstitialAdsConfig mConfig;

    public DfpInterstitialAdsPluginFactory(Context context, DfpInterstitialAdsConfig config) {
        // checkArgument throws IllegalArgumentException on null, so both fields are set to
        // non-null values.
        Preconditions.checkArgument(context != null);
        Preconditions.checkArgument(config != null);
        mContext = context;
        mConfig = config;
    }

    @Override
    public AdsPlugin create(VideoPlayerFragment player, EventBus eventBus, ViewGroup adHolder) {
        // The player and adHolder are not used; the plugin gets the stored context instead of the
        // player's activity.
        return new DfpInterstitialAdsPlugin(mContext, eventBus, mConfig);
    }

    @Override
    public AdsConfig getConfig() {
        return mConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DfpInterstitialAdsPluginFactory that = (DfpInterstitialAdsPluginFactory) o;
        // Two factories are equal when both their contexts and their configs are equal by
        // equals().
        return (mContext != null ? mContext.equals(that.mContext) : that.mContext == null)
                && (mConfig != null ? mConfig.equals(that.mConfig) : that.mConfig == null);
    }

    @Override
    public int hashCode() {
        // Combines the two hashes with the usual multiplier of 31, which keeps the result
        // consistent with equals.
        int result = mContext != null ? mContext.hashCode() : 0;
        result = 31 * result + (mConfig != null ? mConfig.hashCode() : 0);
        return result;
    }

}
