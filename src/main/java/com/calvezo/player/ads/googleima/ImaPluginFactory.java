/*
 * Holds an ImaConfig, rejects null, and creates a new ImaPlugin from it for each player. equals
 * and hashCode delegate to the config, so the factory can be kept in sets as AdsPluginFactory
 * requires, and factories with equal configs count as one.
 */
package com.calvezo.player.ads.googleima;

import android.view.ViewGroup;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.config.AdsConfig;
import com.calvezo.player.ads.plugin.AdsPlugin;
import com.calvezo.player.ads.plugin.AdsPluginFactory;
import com.google.common.base.Preconditions;

import de.greenrobot.event.EventBus;

/**
 * Builds an IMA plugin bound to the given player. Two factories are equal when their configs are.
 */
public class ImaPluginFactory implements AdsPluginFactory {

    private final ImaConfig mConfig;

    public ImaPluginFactory(ImaConfig config) {
        Preconditions.checkArgument(config != null);
        mConfig = config;
    }

    @Override
    public AdsPlugin create(VideoPlayerFragment player, EventBus eventBus, ViewGroup adHolder) {
        return new ImaPlugin(player, eventBus, adHolder, mConfig);
    }

    @Override
    public AdsConfig getConfig() {
        return mConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so no subclass instance equals this one.
        if (o == null || getClass() != o.getClass()) return false;
        return mConfig.equals(((ImaPluginFactory) o).mConfig);
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals as long as ImaConfig's hashCode agrees with its equals.
        return mConfig.hashCode();
    }
}
