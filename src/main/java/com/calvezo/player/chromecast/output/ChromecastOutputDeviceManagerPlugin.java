/*
 * Gives the output-device manager a route provider for Cast receivers and, for the route it has
 * selected, a factory of players that target that route's receiver. The receiver is looked up when
 * getPlayerFactory is called, not when createPlayer is, so every player from one factory uses the
 * receiver chosen at that moment. supports is the gate that decides whether a given source may be
 * sent to a given route.
 */
package com.calvezo.player.chromecast.output;

import android.content.Context;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.chromecast.player.ChromecastPlayer;
import com.calvezo.player.core.Player;
import com.calvezo.player.core.factory.PlayerFactory;
import com.calvezo.player.output.OutputDeviceController;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.output.OutputDeviceManagerPlugin;
import com.calvezo.player.source.DataSource;
import com.google.common.base.Preconditions;

import de.greenrobot.event.EventBus;

import standin.cast.CastReceiver;

/**
 * Plays on Cast receivers: publishes them as routes and plays a source on the selected one, unless
 * the source may not leave the device (UPnP not enabled).
 */
public class ChromecastOutputDeviceManagerPlugin implements OutputDeviceManagerPlugin {

    private final OutputDeviceController mOutputDeviceController;

    private final ChromecastMediaRouteProvider mMediaRouteProvider;

    public ChromecastOutputDeviceManagerPlugin(final Context context) {
        mOutputDeviceController = new OutputDeviceController() {
        };
        mMediaRouteProvider = new ChromecastMediaRouteProvider(context);
    }

    @Override
    public String getControlCategory() {
        return ChromecastMediaRouteProvider.CATEGORY_CHROMECAST_ROUTE;
    }

    @Override
    public PlayerFactory getPlayerFactory(final Context context, final EventBus eventBus, final DataSource dataSource) {
        // If this yields null, nothing fails here; the ChromecastPlayer built with it moves to
        // ERROR when it is opened.
        final CastReceiver receiver = mMediaRouteProvider.getReceiver(OutputDeviceManager.getInstance().getSelectedRoute());
        return new PlayerFactory() {
            @Override
            public Player createPlayer() {
                return new ChromecastPlayer(context, eventBus, receiver);
            }
        };
    }

    @Override
    public OutputDeviceController getOutputDeviceController() {
        return mOutputDeviceController;
    }

    @Override
    public MediaRouteProvider getMediaRouteProvider() {
        return mMediaRouteProvider;
    }

    @Override
    public boolean supports(final DataSource dataSource, final MediaRouter.RouteInfo outputDevice) {
        // Guava's checkNotNull throws a NullPointerException with the given message, so a null
        // argument never reaches the checks below.
        Preconditions.checkNotNull(dataSource, "Specified data source may not be null!");
        Preconditions.checkNotNull(outputDevice, "Specified route source may not be null!");
        // All three must hold: a source without UPnP is refused on any route, and a UPnP source is
        // refused on a local route or on a remote route of another control category.
        return dataSource.isUpnpEnabled()
                && outputDevice.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE
                && outputDevice.supportsControlCategory(ChromecastMediaRouteProvider.CATEGORY_CHROMECAST_ROUTE);
    }
}
