/*
 * Stand-in for the Google IMA SDK 3.x companion ad slot: a container and a size (no ad is shown).
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

public class CompanionAdSlot {

    private ViewGroup mContainer;
    private int mWidth;
    private int mHeight;

    CompanionAdSlot() {
    }

    public void setContainer(ViewGroup container) {
        mContainer = container;
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
