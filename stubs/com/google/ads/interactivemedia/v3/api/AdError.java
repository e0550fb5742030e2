/*
 * Stand-in for the Google IMA SDK 3.x ad error: an exception with a message.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {

    /**
     * Carries only a message; the SDK's AdError also gives an error type and an error code.
     */
    public AdError(String message) {
        super(message);
    }
}
