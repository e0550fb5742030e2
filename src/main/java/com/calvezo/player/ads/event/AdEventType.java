/*
 * Plain enum; AbstractAdsPlugin.fireAdEvent wraps one of these with the plugin's config in an
 * AdEvent.
 */
package com.calvezo.player.ads.event;

/**
 * Steps of an ad's life that plugins report on the player's bus.
 */
public enum AdEventType {
    LOADING,
    LOADED,
    STARTED,
    PAUSED,
    RESUMED,
    SKIPPED,
    CLICKED,
    COMPLETED,
    ALL_ADS_COMPLETED,
    CONTENT_PAUSE_REQUESTED,
    CONTENT_RESUME_REQUESTED,
    ERROR
}
