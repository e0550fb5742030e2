/*
 * Test output plugin that gives its own route provider one remote route, id "tv", whose control
 * filter carries CATEGORY, so any router selecting by that category sees it once the provider is
 * registered. The player factory returns null for every request and there is no device controller.
 * supports accepts every remote route and ignores the data source. selectRemoteRoute needs the
 * output device manager to already hold the route, so the plugin must be registered before calling
 * it.
 */
package com.calvezo.player.output;

import android.content.Context;
import android.content.IntentFilter;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.core.factory.PlayerFactory;
import com.calvezo.player.source.DataSource;

import de.greenrobot.event.EventBus;

import java.util.Collections;

/**
 * Test output plugin: publishes one remote route ("tv") and plays only on remote routes.
 */
public class RemoteRoutePlugin implements OutputDeviceManagerPlugin {
    public static final String CATEGORY = "test.CATEGORY_REMOTE";

    /**
     * Its one abstract method returns null, whatever the context, event bus or data source.
     */
    public final PlayerFactory mFactory = () -> null;
    public final MediaRouteProvider mProvider;

    public RemoteRoutePlugin(Context context) {
        // Empty anonymous subclass because the provider class is abstract; it overrides nothing,
        // so selecting the route creates no route controller.
        mProvider = new MediaRouteProvider(context) {};
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(CATEGORY);
        mProvider.setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder("tv", "TV")
                        .addControlFilters(Collections.singletonList(filter))
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .build())
                .build());
    }

    /** Selects the published route on the application's router. */
    public static void selectRemoteRoute() {
        // Throws NoSuchElementException while the manager holds no remote route; with several
        // routes it takes whichever the iterator yields first.
        final MediaRouter.RouteInfo route = OutputDeviceManager.getInstance().getRemoteRoutes().iterator().next();
        MediaRouter.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).selectRoute(route);
    }

    @Override
    public String getControlCategory() {
        return CATEGORY;
    }

    @Override
    public PlayerFactory getPlayerFactory(Context context, EventBus eventBus, DataSource dataSource) {
        return mFactory;
    }

    @Override
    public OutputDeviceController getOutputDeviceController() {
        return null;
    }

    @Override
    public MediaRouteProvider getMediaRouteProvider() {
        return mProvider;
    }

    @Override
    public boolean supports(DataSource dataSource, MediaRouter.RouteInfo route) {
        // True for any remote route, including ones published by other providers.
        return route.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE;
    }
}
