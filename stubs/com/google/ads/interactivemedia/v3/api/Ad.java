/*
 * Stand-in for the Google IMA SDK 3.x ad (never made: no ad is served).
 */
package com.google.ads.interactivemedia.v3.api;

public interface Ad {

    boolean isSkippable();
}
