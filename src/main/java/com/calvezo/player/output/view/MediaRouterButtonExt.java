/*
 * MediaRouteButton that may own one OutputDeviceTracker. setupDeviceTracker detaches any previous
 * tracker before attaching a new one, so at most one callback per button is registered with the
 * manager. The tracker stays attached until the method is called again, with null to just detach.
 */
package com.calvezo.player.output.view;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;

import com.calvezo.player.output.OutputDeviceTracker;

/**
 * Media route button that can follow the routes with a device tracker of its own.
 */
public class MediaRouterButtonExt extends MediaRouteButton {

    private OutputDeviceTracker mDeviceTracker;

    public MediaRouterButtonExt(Context context) {
        super(context);
    }

    public MediaRouterButtonExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the tracker following the routes for this button; null only detaches the old one.
     */
    public void setupDeviceTracker(OutputDeviceTracker.DeviceTrackingCallback callback) {
        if (mDeviceTracker != null) {
            mDeviceTracker.detach();
            mDeviceTracker = null;
        }
        if (callback != null) {
            mDeviceTracker = new OutputDeviceTracker(callback);
            mDeviceTracker.attach();
        }
    }
}
