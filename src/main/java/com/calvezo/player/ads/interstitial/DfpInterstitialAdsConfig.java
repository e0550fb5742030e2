/*
 * Adds a non-null ad unit id to the common settings. equals compares the id plus the enabled flag,
 * the skip time and the template. hashCode uses the id alone, so equal configs always share a
 * hash.
 */
package com.calvezo.player.ads.interstitial;

import com.calvezo.player.ads.config.AbstractAdsConfig;
import com.google.common.base.Preconditions;

/**
 * Settings of the DFP interstitial: its ad unit, plus the common ones. Equal settings make equal
 * configs, so a factory built again from the same settings counts as the same.
 */
public class DfpInterstitialAdsConfig extends AbstractAdsConfig {

    private final String mAdUnitId;

    public DfpInterstitialAdsConfig(String adUnitId) {
        Preconditions.checkArgument(adUnitId != null);
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DfpInterstitialAdsConfig that = (DfpInterstitialAdsConfig) o;
        // Example: two configs with the same id where one is disabled have equal hashes, but
        // equals is false.
        return mAdUnitId.equals(that.mAdUnitId) && isEnabled() == that.isEnabled()
                && getSkipTime() == that.getSkipTime()
                && getCustomVarsTemplate().equals(that.getCustomVarsTemplate());
    }

    @Override
    public int hashCode() {
        // Only the ad unit, which never changes: a config's hash stays put in a set.
        return mAdUnitId.hashCode();
    }
}
