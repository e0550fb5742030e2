/*
 * Returns a new monitoring plugin on every call, so no two players share plugin state.
 */
package com.calvezo.app.eventlog;

import com.calvezo.player.PlayerPlugin;
import com.calvezo.player.PlayerPluginFactory;

/**
 * Gives every player fragment a {@link PlayerMonitoringPlugin}.
 */
public class PlayerMonitoringPluginFactory implements PlayerPluginFactory {
    @Override
    public PlayerPlugin create() {
        return new PlayerMonitoringPlugin();
    }
}
