/*
 * Keeps the latest rotation vector reading as a quaternion and turns it into a camera rotation on
 * request. Sensor callbacks write the reading and the GL thread reads it every frame. Both paths
 * are synchronized on this object, so a frame never sees half of an update. Nothing is known until
 * the first reading arrives after startTracking.
 */
package com.calvezo.player.mediaplayer360.headTracker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

/**
 * Camera orientation from the rotation vector sensor: the camera looks where the back of the
 * device points.
 */
class SensorOrientationProvider implements OrientationProvider, SensorEventListener {

    /** World (z up) to scene (y up). */
    private static final Quaternion WORLD_TO_SCENE = new Quaternion().fromAngleAxis(Vector3.Axis.X, -90);

    /**
     * Used on every frame to look up the current display rotation.
     */
    private final Context mContext;

    private final SensorManager mSensorManager;

    private final Sensor mSensor;

    /**
     * Last reading as filled by SensorManager.getQuaternionFromVector; only meaningful once mKnown
     * is true.
     */
    private final float[] mQuaternion = new float[4];

    private boolean mTracking;

    /**
     * Set by the first reading and never cleared, so after stopTracking the last reading is still
     * returned.
     */
    private boolean mKnown;

    SensorOrientationProvider(final Context context, final SensorManager sensorManager, final Sensor sensor) {
        mContext = context;
        mSensorManager = sensorManager;
        mSensor = sensor;
    }

    @Override
    public synchronized boolean isTracking() {
        return mTracking;
    }

    @Override
    public synchronized void startTracking() {
        // registerListener reports failure as false, so isTracking is false when the sensor could
        // not be registered.
        mTracking = mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public synchronized void stopTracking() {
        mSensorManager.unregisterListener(this);
        mTracking = false;
    }

    @Override
    public synchronized Quaternion getOrientation(final Quaternion out) {
        // Before the first reading the caller gets null and out is left untouched.
        if (!mKnown) {
            return null;
        }
        // Queried each frame rather than cached, so turning the device to landscape takes effect
        // on the next frame.
        final int rotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // The four values are copied in the order getQuaternionFromVector writes them.
        out.setAll(mQuaternion[0], mQuaternion[1], mQuaternion[2], mQuaternion[3]);
        // Multiplying on the left applies the world-to-scene turn after the device rotation,
        // moving the reading into the scene's y-up frame.
        out.multiplyLeft(WORLD_TO_SCENE);
        // The screen is turned against the device by the display rotation.
        out.multiply(new Quaternion().fromAngleAxis(Vector3.Axis.Z, 90 * rotation));
        return out;
    }

    @Override
    public synchronized void onSensorChanged(final SensorEvent event) {
        SensorManager.getQuaternionFromVector(mQuaternion, event.values);
        mKnown = true;
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }
}
