/*
 * Holds a fixed coordinate pair and checks whether it lies in range.
 */
package com.calvezo.app.api.model;

/**
 * A device position in degrees.
 */
public class Location {
    private final double mLatitude;
    private final double mLongitude;

    public Location(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    /**
     * Latitude within -90..90 and longitude within -180..180 (NaN is neither).
     */
    public boolean isValid() {
        // Bounds are inclusive: (90, -180) passes and (90.1, 0) fails. Any comparison with NaN is
        // false, so NaN fails.
        return Math.abs(mLatitude) <= 90 && Math.abs(mLongitude) <= 180;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
