/*
 * Ad config for the Google IMA plugin, holding a VAST URL that must not be null (checkArgument
 * throws IllegalArgumentException otherwise), always reporting the no-ads view as enabled, and
 * listing its settings in toString.
 */
package com.calvezo.player.ads.googleima;

import com.calvezo.player.ads.config.AbstractAdsConfig;
import com.google.common.base.Preconditions;

public class ImaConfig extends AbstractAdsConfig {

    private final String mVastUrl;

    public ImaConfig(final String vastUrl) {
        Preconditions.checkArgument(vastUrl != null);

        mVastUrl = vastUrl;
    }

    public String getVastUrl() {
        return mVastUrl;
    }

    @Override
    public boolean isNoAdsViewEnabled() {
        return true;
    }

    @Override
    public String toString() {
        return "GoogleImaConfig{" +
                "enabled=" + isEnabled() +
                ", vastUrl=" + getVastUrl() +
                ", skipTime=" + getSkipTime() +
                ", customVars=" + getCustomVarsTemplate() +
                '}';
    }

}
