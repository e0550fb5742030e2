/*
 * Stand-in for the Google IMA SDK 3.x ads manager, the session of a loaded ad (never made: no ad
 * is served).
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdsManager {

    void addAdEventListener(AdEvent.AdEventListener listener);

    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void init();

    void start();

    void skip();

    void destroy();

    Ad getCurrentAd();
}
