/*
 * Read-only view of an ad network's settings. AbstractAdsConfig implements it, and each AdEvent
 * carries one.
 */
package com.calvezo.player.ads.config;

/**
 * Settings of one ad network, as the server gives them.
 */
public interface AdsConfig {

    boolean isEnabled();

    /**
     * Whether the ad overlay (skip and subscribe buttons) is shown while an ad plays.
     */
    boolean isNoAdsViewEnabled();

    /**
     * Seconds before the ad can be skipped: negative hides the skip button, 0 allows it at once.
     */
    int getSkipTime();
}
