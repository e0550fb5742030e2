/*
 * Plug-in contract for one kind of output. The manager reads the control category and route
 * provider when it connects. It asks supports with the selected route to choose a plugin, then
 * calls getPlayerFactory on the first one that accepts.
 */
package com.calvezo.player.output;

import android.content.Context;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.core.factory.PlayerFactory;
import com.calvezo.player.source.DataSource;

import de.greenrobot.event.EventBus;

/**
 * One kind of output (local screen, 360, DLNA, ...): its route category, its route provider if it
 * publishes routes, and the players it makes for the routes it supports.
 */
public interface OutputDeviceManagerPlugin {

    String getControlCategory();

    PlayerFactory getPlayerFactory(Context context, EventBus eventBus, DataSource dataSource);

    OutputDeviceController getOutputDeviceController();

    /**
     * @return the provider publishing this plugin's routes, or null when it uses the local route.
     */
    MediaRouteProvider getMediaRouteProvider();

    /**
     * Decides whether this plugin can play the source on the given route; the manager calls it
     * only with the currently selected route.
     */
    boolean supports(DataSource dataSource, MediaRouter.RouteInfo route);
}
