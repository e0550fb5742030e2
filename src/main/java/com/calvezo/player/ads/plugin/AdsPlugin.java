/*
 * Contract for an ad source: request an ad with custom variables, skip it, release it, and expose
 * its config.
 */
package com.calvezo.player.ads.plugin;

import com.calvezo.player.ads.config.AdsConfig;
import com.calvezo.player.ads.customvars.CustomVars;

public interface AdsPlugin {
    void requestAd(CustomVars customVars);

    void skipAd();

    void destroy();

    AdsConfig getConfig();
}
