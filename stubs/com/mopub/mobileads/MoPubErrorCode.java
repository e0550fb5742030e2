/*
 * Stand-in for MoPub's interstitial error codes (only the one the stand-in answers).
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
