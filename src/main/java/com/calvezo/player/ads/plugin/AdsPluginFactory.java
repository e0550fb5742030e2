/*
 * Pairs plugin creation with its settings. create takes the player, its event bus and the view
 * group that holds the ad; getConfig exposes the settings.
 */
package com.calvezo.player.ads.plugin;

import android.view.ViewGroup;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.config.AdsConfig;

import de.greenrobot.event.EventBus;

/**
 * Builds a fresh plugin of one ad network for a player. Kept in sets: implementations define
 * equals and hashCode.
 */
public interface AdsPluginFactory {

    AdsPlugin create(VideoPlayerFragment player, EventBus eventBus, ViewGroup adHolder);

    AdsConfig getConfig();
}
