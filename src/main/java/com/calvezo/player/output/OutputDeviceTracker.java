/*
 * Thin handle that registers one route callback with the OutputDeviceManager singleton on attach
 * and removes it on detach. Because the manager skips duplicates and defers registration until it
 * connects, attach may be called before connect, and repeated attaches register once.
 */
package com.calvezo.player.output;

import android.support.v7.media.MediaRouter;

/**
 * Follows the routes of the output plugins through the OutputDeviceManager's router, while
 * attached and while the manager is connected.
 */
public class OutputDeviceTracker {

    private final DeviceTrackingCallback mCallback;

    public OutputDeviceTracker(DeviceTrackingCallback callback) {
        mCallback = callback;
    }

    public void attach() {
        OutputDeviceManager.getInstance().addCallback(mCallback);
    }

    public void detach() {
        OutputDeviceManager.getInstance().removeCallback(mCallback);
    }

    /**
     * Route callback whose subclasses pick the router events they act on and hand the route to
     * {@link #fireAction(MediaRouter.RouteInfo)}.
     */
    public static abstract class DeviceTrackingCallback extends MediaRouter.Callback {

        public DeviceTrackingCallback() {
        }

        /**
         * Hook for subclasses; whichever router events they override decide when it is called.
         */
        protected abstract void fireAction(MediaRouter.RouteInfo route);
    }
}
