/*
 * Adds portrait and landscape ad unit ids, either of which may be null, to the common settings.
 * equals compares both ids null-safely, plus the enabled flag, the skip time and the template.
 * hashCode combines only the two ids, so equal configs share a hash, and configs that differ only
 * in a common setting hash alike.
 */
package com.calvezo.player.ads.mopub;

import com.calvezo.player.ads.config.AbstractAdsConfig;
import com.google.common.base.Objects;

/**
 * Settings of the MoPub interstitial: one ad unit per screen orientation, plus the common ones.
 * Equal settings make equal configs, so a factory built again from the same settings counts as
 * the same.
 */
public class MopubAdsConfig extends AbstractAdsConfig {

    private final String mPortraitAdUnitId;
    private final String mLandscapeAdUnitId;

    public MopubAdsConfig(String portraitAdUnitId, String landscapeAdUnitId) {
        mPortraitAdUnitId = portraitAdUnitId;
        mLandscapeAdUnitId = landscapeAdUnitId;
    }

    public String getPortraitAdUnitId() {
        return mPortraitAdUnitId;
    }

    public String getLandscapeAdUnitId() {
        return mLandscapeAdUnitId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MopubAdsConfig that = (MopubAdsConfig) o;
        // Objects.equal treats two nulls as equal, so two configs with no landscape unit still
        // match on that field.
        return Objects.equal(mPortraitAdUnitId, that.mPortraitAdUnitId)
                && Objects.equal(mLandscapeAdUnitId, that.mLandscapeAdUnitId)
                && isEnabled() == that.isEnabled() && getSkipTime() == that.getSkipTime()
                && getCustomVarsTemplate().equals(that.getCustomVarsTemplate());
    }

    @Override
    public int hashCode() {
        // Only the ad units, which never change: a config's hash stays put in a set.
        return Objects.hashCode(mPortraitAdUnitId, mLandscapeAdUnitId);
    }
}
