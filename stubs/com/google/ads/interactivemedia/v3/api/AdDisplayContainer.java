/*
 * Stand-in for the Google IMA SDK 3.x display container: holds the ad player, the ad view group
 * and the companion slots; nothing is ever shown in them, as no ad is served.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.Collection;

public class AdDisplayContainer {

    private VideoAdPlayer mPlayer;
    private ViewGroup mAdContainer;
    private Collection<CompanionAdSlot> mCompanionSlots;

    AdDisplayContainer() {
    }

    public void setPlayer(VideoAdPlayer player) {
        mPlayer = player;
    }

    public void setAdContainer(ViewGroup container) {
        mAdContainer = container;
    }

    public void setCompanionSlots(Collection<CompanionAdSlot> slots) {
        mCompanionSlots = slots;
    }
}
