/*
 * Stand-in for the Google IMA SDK 3.x ad request: the ad tag URL and the display container.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdsRequest {

    String mAdTagUrl;
    private AdDisplayContainer mContainer;

    AdsRequest() {
    }

    public void setAdTagUrl(String adTagUrl) {
        mAdTagUrl = adTagUrl;
    }

    public void setAdDisplayContainer(AdDisplayContainer container) {
        mContainer = container;
    }
}
