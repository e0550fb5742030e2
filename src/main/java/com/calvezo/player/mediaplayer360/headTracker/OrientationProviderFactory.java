/*
 * Picks how the 360 camera is steered. When the device has a rotation vector sensor, it returns a
 * sensor-driven provider. Otherwise it returns one driven by scroll events on the player's bus.
 * Every create call builds a new, not yet tracking, provider.
 */
package com.calvezo.player.mediaplayer360.headTracker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.rajawali3d.surface.RajawaliSurfaceView;

import de.greenrobot.event.EventBus;

/**
 * Follows the head through the rotation vector sensor, or drags on the video where there is none.
 */
public class OrientationProviderFactory {

    private final Context mContext;

    private final EventBus mEventBus;

    public OrientationProviderFactory(final Context context, final EventBus eventBus) {
        mContext = context;
        mEventBus = eventBus;
    }

    public OrientationProvider create(final RajawaliSurfaceView surface) {
        // A missing sensor service and a missing sensor both lead to the touch provider, so create
        // never returns null.
        final SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        final Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        return sensor != null
                ? new SensorOrientationProvider(mContext, sensorManager, sensor)
                : new TouchOrientationProvider(mEventBus, surface);
    }
}
