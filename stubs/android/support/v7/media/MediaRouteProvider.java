/*
 * Stand-in for android.support.v7.media.MediaRouteProvider of the support library's
 * mediarouter-v7, which is not served here. A provider publishes route descriptors; the router it
 * is added to picks them up, hands it the discovery request and asks it for route controllers.
 */
package android.support.v7.media;

import android.content.Context;
import android.content.Intent;

public abstract class MediaRouteProvider {
    private final Context mContext;
    private MediaRouteProviderDescriptor mDescriptor;
    private MediaRouteDiscoveryRequest mDiscoveryRequest;
    MediaRouter mRouter;

    public MediaRouteProvider(Context context) {
        mContext = context;
    }

    public final Context getContext() {
        return mContext;
    }

    public final MediaRouteProviderDescriptor getDescriptor() {
        return mDescriptor;
    }

    /**
     * Publishes the provider's routes; must be called on the main thread.
     */
    public final void setDescriptor(MediaRouteProviderDescriptor descriptor) {
        mDescriptor = descriptor;
        // The router is updated synchronously here. The library's provider posts the change to its
        // handler, delivers it later, and skips a descriptor identical to the current one.
        if (mRouter != null) {
            mRouter.updateProviderRoutes(this);
        }
    }

    final void setDiscoveryRequest(MediaRouteDiscoveryRequest request) {
        if (request == null ? mDiscoveryRequest != null : !request.equals(mDiscoveryRequest)) {
            mDiscoveryRequest = request;
            onDiscoveryRequestChanged(request);
        }
    }

    /**
     * @param request what clients look for, or null when nobody does.
     */
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
    }

    public RouteController onCreateRouteController(String routeId) {
        return null;
    }

    public static abstract class RouteController {
        public void onRelease() {
        }

        public void onSelect() {
        }

        public void onUnselect() {
        }

        public void onSetVolume(int volume) {
        }

        public void onUpdateVolume(int delta) {
        }

        public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
            return false;
        }
    }
}
