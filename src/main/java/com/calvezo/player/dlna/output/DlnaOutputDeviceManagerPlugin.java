/*
 * Connects DLNA to the output device manager. Its route provider publishes renderers under the
 * DLNA control category, supports decides whether a source may go to a route, and getPlayerFactory
 * returns a factory for DlnaPlayer. The renderer is looked up when the factory is requested, not
 * when the player is created.
 */
package com.calvezo.player.dlna.output;

import android.content.Context;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.core.Player;
import com.calvezo.player.core.factory.PlayerFactory;
import com.calvezo.player.dlna.controller.main.Dlna;
import com.calvezo.player.dlna.model.device.UpnpDevice;
import com.calvezo.player.dlna.player.DlnaPlayer;
import com.calvezo.player.output.OutputDeviceController;
import com.calvezo.player.output.OutputDeviceManagerPlugin;
import com.calvezo.player.source.DataSource;
import com.google.common.base.Preconditions;

import de.greenrobot.event.EventBus;

/**
 * Plays on DLNA renderers: publishes them as routes and plays a source on the selected one, unless
 * the source may not leave the device (UPnP not enabled).
 */
public class DlnaOutputDeviceManagerPlugin implements OutputDeviceManagerPlugin {

    private final OutputDeviceController mOutputDeviceController;

    private final DlnaMediaRouteProvider mMediaRouteProvider;

    public DlnaOutputDeviceManagerPlugin(final Context context) {
        mOutputDeviceController = new OutputDeviceController() {
        };
        mMediaRouteProvider = new DlnaMediaRouteProvider(context);
    }

    @Override
    public String getControlCategory() {
        return DlnaMediaRouteProvider.CATEGORY_DLNA_ROUTE;
    }

    @Override
    public PlayerFactory getPlayerFactory(final Context context, final EventBus eventBus, final DataSource dataSource) {
        // The renderer is fixed now, so the player still reaches it after its route is unselected.
        final UpnpDevice renderer = Dlna.getInstance().getSelectedRenderer();
        // If no renderer is selected at this point, renderer is null, and the handler inside
        // DlnaPlayer falls back to the route selected at each action.
        return new PlayerFactory() {
            @Override
            public Player createPlayer() {
                return new DlnaPlayer(context, eventBus, renderer);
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
        // Both arguments are required; a null one throws NullPointerException with the given
        // message.
        Preconditions.checkNotNull(dataSource, "Specified data source may not be null!");
        Preconditions.checkNotNull(outputDevice, "Specified route source may not be null!");
        // All three must hold: the source allows UPnP, the route plays remotely, and the route
        // carries the DLNA control category, so a local route or another provider's remote route
        // is refused.
        return dataSource.isUpnpEnabled()
                && outputDevice.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE
                && outputDevice.supportsControlCategory(DlnaMediaRouteProvider.CATEGORY_DLNA_ROUTE);
    }
}
