/*
 * Stand-in for the Google IMA SDK 3.x "ads manager loaded" event (never made: no ad is served).
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdsManagerLoadedEvent {

    AdsManager getAdsManager();
}
