/*
 * Stand-in for android.support.v7.media.MediaRouter of the support library's mediarouter-v7,
 * which is not served here. It keeps the providers added to it and the routes they publish, has
 * the local default route (selected at first), selects a route (through the provider's route
 * controller) and tells its callbacks of routes added, removed, changed, selected and unselected.
 * Must be used on the main thread.
 */
package android.support.v7.media;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * No method checks the calling thread. The library's router throws IllegalStateException when it
 * is used off the main thread.
 */
public final class MediaRouter {
    private static MediaRouter sInstance;

    private final Context mContext;
    private final List<MediaRouteProvider> mProviders = new ArrayList<>();
    private final List<RouteInfo> mRoutes = new ArrayList<>();
    private final List<CallbackRecord> mCallbacks = new ArrayList<>();
    private final RouteInfo mDefaultRoute;
    private RouteInfo mSelectedRoute;
    private MediaRouteProvider.RouteController mSelectedController;

    private MediaRouter(Context context) {
        mContext = context;
        mDefaultRoute = new RouteInfo(null, "DEFAULT_ROUTE");
        mDefaultRoute.mName = "Device";
        mDefaultRoute.mPlaybackType = RouteInfo.PLAYBACK_TYPE_LOCAL;
        mRoutes.add(mDefaultRoute);
        mSelectedRoute = mDefaultRoute;
    }

    /**
     * One router for the application.
     */
    public static MediaRouter getInstance(Context context) {
        final Context appContext = context.getApplicationContext();
        // A different application context builds a fresh router, which drops every provider,
        // route, callback and selection. The library keeps one global route state per process and
        // hands out a router per context.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new MediaRouter(appContext);
        }
        return sInstance;
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<>(mRoutes));
    }

    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    /**
     * True when a route other than the default one matches the selector.
     */
    public boolean isRouteAvailable(MediaRouteSelector selector) {
        // Only this one-argument form exists, and it always skips the default route. The library's
        // isRouteAvailable takes a flags argument and skips the default route only for
        // AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE.
        for (RouteInfo route : mRoutes) {
            if (!route.isDefault() && route.matchesSelector(selector)) {
                return true;
            }
        }
        return false;
    }

    public void addProvider(MediaRouteProvider provider) {
        if (!mProviders.contains(provider)) {
            mProviders.add(provider);
            provider.mRouter = this;
            updateProviderRoutes(provider);
            provider.setDiscoveryRequest(getDiscoveryRequest());
        }
    }

    public void removeProvider(MediaRouteProvider provider) {
        if (mProviders.remove(provider)) {
            provider.setDiscoveryRequest(null);
            provider.mRouter = null;
            for (RouteInfo route : new ArrayList<>(mRoutes)) {
                if (route.mProvider == provider) {
                    removeRoute(route);
                }
            }
        }
    }

    public void addCallback(MediaRouteSelector selector, Callback callback) {
        for (CallbackRecord record : mCallbacks) {
            if (record.mCallback == callback) {
                record.mSelector = new MediaRouteSelector.Builder()
                        .addSelector(record.mSelector).addSelector(selector).build();
                updateDiscoveryRequest();
                return;
            }
        }
        mCallbacks.add(new CallbackRecord(selector, callback));
        updateDiscoveryRequest();
    }

    public void removeCallback(Callback callback) {
        for (CallbackRecord record : new ArrayList<>(mCallbacks)) {
            if (record.mCallback == callback) {
                mCallbacks.remove(record);
            }
        }
        updateDiscoveryRequest();
    }

    public void selectRoute(RouteInfo route) {
        // An unknown route throws here; the library's router logs a warning and ignores the
        // request.
        if (!mRoutes.contains(route)) {
            throw new IllegalArgumentException("Unknown route: " + route);
        }
        if (route == mSelectedRoute) {
            return;
        }
        final RouteInfo oldRoute = mSelectedRoute;
        if (mSelectedController != null) {
            mSelectedController.onUnselect();
            mSelectedController.onRelease();
            mSelectedController = null;
        }
        mSelectedRoute = route;
        if (route.mProvider != null) {
            mSelectedController = route.mProvider.onCreateRouteController(route.mDescriptorId);
            if (mSelectedController != null) {
                mSelectedController.onSelect();
            }
        }
        for (CallbackRecord record : callbacksFor(oldRoute)) {
            record.mCallback.onRouteUnselected(this, oldRoute);
        }
        for (CallbackRecord record : callbacksFor(route)) {
            record.mCallback.onRouteSelected(this, route);
        }
    }

    /**
     * Brings the routes of a provider in line with its descriptor.
     */
    void updateProviderRoutes(MediaRouteProvider provider) {
        final MediaRouteProviderDescriptor descriptor = provider.getDescriptor();
        final List<MediaRouteDescriptor> published = descriptor == null
                ? Collections.<MediaRouteDescriptor>emptyList() : descriptor.getRoutes();
        final List<RouteInfo> kept = new ArrayList<>();
        // Descriptors are taken without validation or duplicate checks, where the library skips
        // invalid or repeated ids with a warning. Here, a second descriptor with the same id
        // updates the route just made and fires onRouteChanged.
        for (MediaRouteDescriptor routeDescriptor : published) {
            RouteInfo route = findRoute(provider, routeDescriptor.mId);
            final boolean added = route == null;
            if (added) {
                route = new RouteInfo(provider, routeDescriptor.mId);
            }
            route.update(routeDescriptor);
            kept.add(route);
            if (added) {
                mRoutes.add(route);
            }
            for (CallbackRecord record : callbacksFor(route)) {
                if (added) {
                    record.mCallback.onRouteAdded(this, route);
                } else {
                    record.mCallback.onRouteChanged(this, route);
                }
            }
        }
        for (RouteInfo route : new ArrayList<>(mRoutes)) {
            if (route.mProvider == provider && !kept.contains(route)) {
                removeRoute(route);
            }
        }
    }

    private void removeRoute(RouteInfo route) {
        if (route == mSelectedRoute) {
            selectRoute(mDefaultRoute);
        }
        mRoutes.remove(route);
        for (CallbackRecord record : callbacksFor(route)) {
            record.mCallback.onRouteRemoved(this, route);
        }
    }

    private RouteInfo findRoute(MediaRouteProvider provider, String descriptorId) {
        for (RouteInfo route : mRoutes) {
            if (route.mProvider == provider && route.mDescriptorId.equals(descriptorId)) {
                return route;
            }
        }
        return null;
    }

    /**
     * The callbacks whose selector matches the route; the default route concerns every callback.
     */
    private List<CallbackRecord> callbacksFor(RouteInfo route) {
        final List<CallbackRecord> result = new ArrayList<>();
        for (CallbackRecord record : mCallbacks) {
            if (route.isDefault() || route.matchesSelector(record.mSelector)) {
                result.add(record);
            }
        }
        return result;
    }

    private MediaRouteDiscoveryRequest getDiscoveryRequest() {
        if (mCallbacks.isEmpty()) {
            return null;
        }
        final MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        for (CallbackRecord record : mCallbacks) {
            builder.addSelector(record.mSelector);
        }
        return new MediaRouteDiscoveryRequest(builder.build());
    }

    private void updateDiscoveryRequest() {
        final MediaRouteDiscoveryRequest request = getDiscoveryRequest();
        for (MediaRouteProvider provider : new ArrayList<>(mProviders)) {
            provider.setDiscoveryRequest(request);
        }
    }

    private static final class CallbackRecord {
        MediaRouteSelector mSelector;
        final Callback mCallback;

        CallbackRecord(MediaRouteSelector selector, Callback callback) {
            mSelector = selector;
            mCallback = callback;
        }
    }

    public static final class RouteInfo {
        public static final int PLAYBACK_TYPE_LOCAL = 0;
        public static final int PLAYBACK_TYPE_REMOTE = 1;
        public static final int PLAYBACK_VOLUME_FIXED = 0;
        public static final int PLAYBACK_VOLUME_VARIABLE = 1;

        final MediaRouteProvider mProvider;
        final String mDescriptorId;
        String mName;
        int mPlaybackType;
        int mVolume;
        List<IntentFilter> mControlFilters = Collections.emptyList();
        Bundle mExtras;

        RouteInfo(MediaRouteProvider provider, String descriptorId) {
            mProvider = provider;
            mDescriptorId = descriptorId;
        }

        void update(MediaRouteDescriptor descriptor) {
            mName = descriptor.mName;
            mPlaybackType = descriptor.mPlaybackType;
            mVolume = descriptor.mVolume;
            mControlFilters = descriptor.mControlFilters;
            mExtras = descriptor.mExtras;
        }

        public String getName() {
            return mName;
        }

        public int getPlaybackType() {
            return mPlaybackType;
        }

        public int getVolume() {
            return mVolume;
        }

        public boolean isDefault() {
            return mProvider == null;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector.matchesControlFilters(mControlFilters);
        }

        public Bundle getExtras() {
            return mExtras;
        }

        /**
         * The published descriptor id, unchanged. The library prefixes it with the provider's
         * component name so that ids are unique across providers.
         */
        public String getId() {
            return mDescriptorId;
        }

        public boolean supportsControlCategory(String category) {
            for (IntentFilter filter : mControlFilters) {
                if (filter.hasCategory(category)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Asks the route controller of this route, while selected, to set the volume.
         */
        public void requestSetVolume(int volume) {
            final MediaRouter router = mProvider == null ? null : mProvider.mRouter;
            // The volume is passed on as given; the library first clamps it to the range from 0 to
            // the route's maximum.
            if (router != null && router.mSelectedRoute == this && router.mSelectedController != null) {
                router.mSelectedController.onSetVolume(volume);
            }
        }

        @Override
        public String toString() {
            return "RouteInfo{" + mDescriptorId + ", " + mName + "}";
        }
    }

    public static abstract class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }
    }

    public static abstract class ControlRequestCallback {
        public void onResult(Bundle data) {
        }

        public void onError(String error, Bundle data) {
        }
    }
}
