/*
 * Turns scroll distances posted on the player's bus into yaw and pitch angles for the 360 camera.
 * startTracking registers this object on the bus and stopTracking unregisters it; both do nothing
 * when already in that state, so the bus never sees a double registration. Angles persist across
 * stop and start.
 */
package com.calvezo.player.mediaplayer360.headTracker;

import android.view.View;

import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.mediaplayer360.VideoSphereRenderer;

import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

import de.greenrobot.event.EventBus;

/**
 * Camera orientation from dragging on the video: a drag across the view turns it by the field of
 * view.
 */
class TouchOrientationProvider implements OrientationProvider {

    private final EventBus mEventBus;

    private final View mView;

    /**
     * Unbounded: repeated drags keep adding, and only the rotation wraps it around.
     */
    private double mYaw;

    private double mPitch;

    private boolean mTracking;

    TouchOrientationProvider(final EventBus eventBus, final View view) {
        mEventBus = eventBus;
        mView = view;
    }

    @Override
    public synchronized boolean isTracking() {
        return mTracking;
    }

    @Override
    public synchronized void startTracking() {
        if (!mTracking) {
            mTracking = true;
            mEventBus.register(this);
        }
    }

    @Override
    public synchronized void stopTracking() {
        if (mTracking) {
            mTracking = false;
            mEventBus.unregister(this);
        }
    }

    @Override
    public synchronized Quaternion getOrientation(final Quaternion out) {
        // Yaw about Y comes first, then pitch about X relative to it, so looking up and down stays
        // level with the horizon. Unlike the sensor provider, this one never returns null.
        out.fromAngleAxis(Vector3.Axis.Y, mYaw);
        out.multiply(new Quaternion().fromAngleAxis(Vector3.Axis.X, mPitch));
        return out;
    }

    /**
     * The EventBus method name makes delivery happen on the main thread; synchronized keeps the GL
     * thread's getOrientation from reading half an update.
     */
    public synchronized void onEventMainThread(final PlayerEvent.ScrollDistance event) {
        // The floor of 1 avoids dividing by zero before the view is laid out.
        final int width = Math.max(1, mView.getWidth());
        final int height = Math.max(1, mView.getHeight());
        // A drag across the full width adds FIELD_OF_VIEW degrees; a drag across half the width
        // adds half of it.
        mYaw += event.getDistanceX() * VideoSphereRenderer.FIELD_OF_VIEW / width;
        // Pitch is clamped to [-90, 90], so the camera cannot tip past straight up or straight
        // down.
        mPitch = Math.max(-90, Math.min(90, mPitch + event.getDistanceY() * VideoSphereRenderer.FIELD_OF_VIEW / height));
    }
}
