/*
 * Stand-in for the Google IMA SDK 3.x ad event, its types and its listener. The stand-in serves
 * no ad, so no such event is ever made.
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {

    enum AdEventType {
        LOADED, STARTED, PAUSED, RESUMED, SKIPPED, CLICKED, COMPLETED, ALL_ADS_COMPLETED,
        CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED
    }

    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    AdEventType getType();
}
