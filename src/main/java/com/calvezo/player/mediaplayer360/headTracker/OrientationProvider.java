/*
 * Contract for where the 360 camera looks. Tracking is switched on and off, and each frame the
 * caller supplies a quaternion to be filled, getting null back while no orientation exists yet.
 */
package com.calvezo.player.mediaplayer360.headTracker;

import org.rajawali3d.math.Quaternion;

/**
 * Source of the camera orientation of the 360 player.
 */
public interface OrientationProvider {

    boolean isTracking();

    void startTracking();

    void stopTracking();

    /**
     * Called every frame on the GL thread.
     * @return {@code out} holding the orientation, or null if it is not known.
     */
    Quaternion getOrientation(Quaternion out);
}
