/*
 * MediaRouter provider for Cast receivers. While a discovery request is active, it listens to
 * CastDiscovery and stores each receiver found, keyed by id. Each time, it republishes one route
 * per receiver, with the receiver's id and name, the custom control category and a 0..100 volume.
 * Routes are rebuilt in full on the UI thread from the concurrent map that discovery callbacks
 * write to. The router asks onCreateRouteController for a route id; the returned controller passes
 * volume changes to the receiver and disconnects on unselect. Receivers are never removed from the
 * map here, so a route stays published once found.
 */
package com.calvezo.player.chromecast.output;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteDiscoveryRequest;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouter;

import com.google.common.collect.Lists;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.cast.CastDiscovery;
import standin.cast.CastReceiver;

/**
 * Publishes one REMOTE route per Cast receiver found while routes are being discovered. The route
 * volume is the receiver's (0..100); the session to a receiver ends when its route is unselected.
 */
public final class ChromecastMediaRouteProvider extends MediaRouteProvider implements CastDiscovery.Listener {

    public static final String CATEGORY_CHROMECAST_ROUTE = "com.calvezo.CATEGORY_CHROMECAST_ROUTE";

    private static final String CAST_RECEIVER_DESCRIPTION = "Cast receiver";

    /**
     * Keyed by receiver id, which is also the route id; a receiver found again replaces the
     * earlier entry.
     */
    private final Map<String, CastReceiver> mReceivers = new ConcurrentHashMap<>();

    /**
     * A Handler built without a looper binds to the looper of the constructing thread, so
     * publishing runs on the UI thread only if the provider is built there.
     */
    private final Handler mUiHandler = new Handler();

    public ChromecastMediaRouteProvider(final Context context) {
        super(context);
    }

    @Override
    public void onDiscoveryRequestChanged(final MediaRouteDiscoveryRequest request) {
        super.onDiscoveryRequestChanged(request);
        // A null request means routes are no longer wanted, so discovery stops.
        if (request != null) {
            CastDiscovery.getInstance().start(this);
        } else {
            CastDiscovery.getInstance().stop(this);
        }
    }

    @Override
    public void receiverFound(final CastReceiver receiver) {
        mReceivers.put(receiver.getId(), receiver);
        publishRoutes();
    }

    /**
     * @return the receiver published as the given route, or null.
     */
    public CastReceiver getReceiver(final MediaRouter.RouteInfo route) {
        if (route != null) {
            for (final CastReceiver receiver : mReceivers.values()) {
                // Matches a bare receiver id, or one after a colon-separated prefix; for example,
                // route id x:abc matches receiver abc.
                if (route.getId().equals(receiver.getId()) || route.getId().endsWith(":" + receiver.getId())) {
                    return receiver;
                }
            }
        }
        return null;
    }

    @Override
    public RouteController onCreateRouteController(final String routeId) {
        final CastReceiver receiver = mReceivers.get(routeId);
        // An unknown id yields null, meaning no controller for that route.
        return receiver == null ? null : new CastRouteController(receiver);
    }

    private void publishRoutes() {
        // The router is accessed from the UI thread.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                final IntentFilter filter = new IntentFilter();
                filter.addCategory(CATEGORY_CHROMECAST_ROUTE);
                final MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();
                for (final CastReceiver receiver : mReceivers.values()) {
                    // Each route reads the receiver's current volume, so publishing after a volume
                    // change updates the level shown.
                    builder.addRoute(new MediaRouteDescriptor.Builder(receiver.getId(), receiver.getName())
                            .addControlFilters(Lists.newArrayList(filter))
                            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                            .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                            .setVolumeMax(100)
                            .setVolume(receiver.getVolume())
                            .setDescription(CAST_RECEIVER_DESCRIPTION)
                            .build());
                }
                // Replaces the whole descriptor, so the published routes always match the map's
                // current contents.
                setDescriptor(builder.build());
            }
        });
    }

    private final class CastRouteController extends RouteController {

        private final CastReceiver mReceiver;

        private CastRouteController(final CastReceiver receiver) {
            mReceiver = receiver;
        }

        @Override
        public void onSetVolume(final int volume) {
            mReceiver.setVolume(volume);
            // Republishing is what makes the route's displayed volume follow the value just set.
            publishRoutes();
        }

        @Override
        public void onUpdateVolume(final int delta) {
            // Example: a receiver at volume 40 with delta -5 gets onSetVolume(35).
            onSetVolume(mReceiver.getVolume() + delta);
        }

        @Override
        public void onUnselect() {
            // Only the session ends; the receiver stays in the map and its route stays published.
            mReceiver.disconnect();
        }
    }
}
