/*
 * Process-wide hub between the output plugins and the support MediaRouter. Plugins are registered
 * with addPlugin before the first connect, which builds one route selector from their control
 * categories, adds their route providers and attaches any pending callbacks. Later connects only
 * bump a counter. The matching disconnects tear everything down when the counter returns to zero.
 * Route callbacks outlive that teardown and are reattached on the next first connect. The methods
 * are not synchronized except getInstance, so calls are expected from one thread.
 */
package com.calvezo.player.output;

import android.content.Context;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.core.factory.PlayerFactory;
import com.calvezo.player.source.DataSource;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Knows the output plugins and the media router. Every activity connects in onCreate and
 * disconnects in onDestroy; as the next activity connects before the last one disconnects, the
 * connections are counted and the router is let go (and the plugins dropped) only at the last
 * disconnect.
 */
public class OutputDeviceManager {

    private static final String TAG = Log.makeLogTag(OutputDeviceManager.class);

    /**
     * Created lazily by getInstance and never reset, so every connection shares one counter and
     * plugin list.
     */
    private static OutputDeviceManager sInstance;

    /**
     * Kept in insertion order; that order decides which plugin wins in getMediaPlayerFactory.
     */
    private final List<OutputDeviceManagerPlugin> mPlugins = new ArrayList<>();
    /**
     * Survives disconnect so that trackers attached while disconnected start working on the next
     * connect.
     */
    private final List<MediaRouter.Callback> mCallbacks = new ArrayList<>();
    private Context mContext;
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    /**
     * Number of connect calls not yet matched by disconnect; the router fields are non-null
     * exactly while it is above zero.
     */
    private int mConnections;

    protected OutputDeviceManager() {
    }

    public static synchronized OutputDeviceManager getInstance() {
        if (sInstance == null) {
            sInstance = new OutputDeviceManager();
        }
        return sInstance;
    }

    /**
     * No duplicate check. Plugins added after the first connect are missing from the selector and
     * have no provider on the router until a later teardown and reconnect.
     */
    public void addPlugin(OutputDeviceManagerPlugin... plugins) {
        for (final OutputDeviceManagerPlugin plugin : plugins) {
            mPlugins.add(plugin);
        }
    }

    public void connect(Context context) {
        // Post-increment: the first caller sees 0 and sets up; later callers only count. For
        // example, with activity A connected, B connecting goes 1 to 2 and returns here.
        if (mConnections++ > 0) {
            return;
        }
        // The application context is kept instead of the caller's, so the singleton does not hold
        // on to an activity.
        mContext = context.getApplicationContext();
        mMediaRouter = MediaRouter.getInstance(mContext);

        final MediaRouteSelector.Builder selectorBuilder = new MediaRouteSelector.Builder();
        for (final OutputDeviceManagerPlugin plugin : mPlugins) {
            selectorBuilder.addControlCategory(plugin.getControlCategory());
        }
        // A route matches the selector when it has any one of the plugins' categories.
        mMediaRouteSelector = selectorBuilder.build();

        for (final OutputDeviceManagerPlugin plugin : mPlugins) {
            final MediaRouteProvider provider = plugin.getMediaRouteProvider();
            if (provider != null) {
                mMediaRouter.addProvider(provider);
            }
        }
        // Callbacks registered before this connect are attached now.
        for (final MediaRouter.Callback callback : mCallbacks) {
            mMediaRouter.addCallback(mMediaRouteSelector, callback);
        }
        Log.d(TAG, "Connected to the media router with " + mPlugins.size() + " plugins");
    }

    public void disconnect() {
        // An unmatched disconnect would otherwise drive the counter below zero and break the
        // first-connect check.
        if (mConnections == 0) {
            Log.w(TAG, "Disconnect without connect, ignored");
            return;
        }
        // Pre-decrement: with two connections, the first disconnect goes 2 to 1 and returns; only
        // the 1-to-0 call tears down.
        if (--mConnections > 0) {
            return;
        }
        for (final MediaRouter.Callback callback : mCallbacks) {
            mMediaRouter.removeCallback(callback);
        }
        for (final OutputDeviceManagerPlugin plugin : mPlugins) {
            final MediaRouteProvider provider = plugin.getMediaRouteProvider();
            if (provider != null) {
                mMediaRouter.removeProvider(provider);
            }
        }
        // Plugins are added again by the next activity that connects.
        mPlugins.clear();
        // Clearing the router also makes the getters and addCallback behave as disconnected.
        mMediaRouter = null;
        mMediaRouteSelector = null;
        mContext = null;
        Log.d(TAG, "Disconnected from the media router");
    }

    public boolean isConnected() {
        return mConnections > 0;
    }

    /**
     * @return the selector of every plugin's routes; null while not connected.
     */
    public MediaRouteSelector getMediaRouteSelector() {
        // Built once per first connect, so it reflects only the plugins present at that moment.
        return mMediaRouteSelector;
    }

    /**
     * @return the selected route, or null while not connected.
     */
    public MediaRouter.RouteInfo getSelectedRoute() {
        return mMediaRouter == null ? null : mMediaRouter.getSelectedRoute();
    }

    /**
     * @return the remote routes of the plugins, never null.
     */
    public Collection<MediaRouter.RouteInfo> getRemoteRoutes() {
        // A new list on each call; an empty result also covers the disconnected case.
        final List<MediaRouter.RouteInfo> routes = new ArrayList<>();
        if (mMediaRouter != null) {
            for (final MediaRouter.RouteInfo route : mMediaRouter.getRoutes()) {
                // Local routes are skipped, as are remote routes published for categories no
                // plugin declares.
                if (route.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE
                        && route.matchesSelector(mMediaRouteSelector)) {
                    routes.add(route);
                }
            }
        }
        return routes;
    }

    /**
     * @return the player factory of the first plugin that plays the source on the selected
     * route, or null if none does (or while not connected).
     */
    public PlayerFactory getMediaPlayerFactory(DataSource dataSource, EventBus eventBus) {
        // Without a connection there is no selected route, so the method returns null.
        final MediaRouter.RouteInfo route = getSelectedRoute();
        if (route != null) {
            for (final OutputDeviceManagerPlugin plugin : mPlugins) {
                if (plugin.supports(dataSource, route)) {
                    // First match in addPlugin order wins; later plugins that also support the
                    // route are not asked.
                    return plugin.getPlayerFactory(mContext, eventBus, dataSource);
                }
            }
        }
        return null;
    }

    /**
     * Package-private: reached through OutputDeviceTracker. A callback already in the list is
     * ignored. When disconnected the callback is only stored, and connect attaches it later.
     */
    void addCallback(MediaRouter.Callback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
            if (mMediaRouter != null) {
                mMediaRouter.addCallback(mMediaRouteSelector, callback);
            }
        }
    }

    void removeCallback(MediaRouter.Callback callback) {
        // Only a callback that was in the list is removed from the router.
        if (mCallbacks.remove(callback) && mMediaRouter != null) {
            mMediaRouter.removeCallback(callback);
        }
    }
}
