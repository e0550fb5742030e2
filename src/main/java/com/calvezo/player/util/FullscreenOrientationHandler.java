/*
 * Reports after a delay whether the device is held in a fullscreen (landscape) or portrait
 * position, based on sensor orientation angles. enable registers an observer on the
 * accelerometer-rotation setting and turns on the current orientation listener. Whenever that
 * setting flips, the listener is replaced by either a sensor-driven ScreenOrientationEventListener
 * or an inert DisabledOrientationEventListener, and the new one is enabled only while the handler
 * is enabled. Angle changes flow from the sensor listener into DebounceListener, which forwards
 * only the last value after 350 ms and only when it differs from the last value sent.
 */
package com.calvezo.player.util;

import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.hardware.SensorManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.OrientationEventListener;

import com.calvezo.util.AndroidUtils;

public class FullscreenOrientationHandler {
    /**
     * Milliseconds, since the value is passed to Handler.postDelayed.
     */
    private static final int DEFAULT_DELAY = 350;

    private final Context mContext;
    private final OnFullscreenOrientationChangedListener mListener;
    /**
     * Degrees on either side of 0, 90 or 270 that still count as that position.
     */
    private int mThreshold = 30;
    private ScreenOrientationEventListener mOrientationListener;
    private boolean mOrientationListenerEnabled;
    private boolean mEnabled;
    /**
     * new Handler() binds to the constructing thread's Looper, so the handler must be created on a
     * looper thread, and onChange runs there.
     */
    private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateOrientationListener();
        }
    };

    public FullscreenOrientationHandler(Context context, OnFullscreenOrientationChangedListener listener) {
        mContext = context;
        // Building DebounceListener calls isFullscreenOrientation, which lazily creates the
        // orientation listener; mEnabled is still false, so that listener starts disabled.
        mListener = new DebounceListener(listener, DEFAULT_DELAY);
    }

    public void enable() {
        mEnabled = true;
        mContext.getContentResolver()
                .registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, mContentObserver);
        // getOrientationListener refreshes first, so the listener that gets enabled matches the
        // current auto-rotate setting.
        getOrientationListener().enable();
    }

    public void disable() {
        mEnabled = false;
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);
        getOrientationListener().disable();
    }

    public boolean isFullscreenOrientation() {
        return getOrientationListener().isFullscreenOrientation();
    }

    public void setThreshold(int threshold) {
        // Zero and negative values are ignored, and the previous threshold is kept.
        if (threshold > 0) {
            mThreshold = threshold;
        }
    }

    public static interface OnFullscreenOrientationChangedListener {
        public void onFullscreenOrientationChanged(boolean landscape);
    }

    private ScreenOrientationEventListener getOrientationListener() {
        updateOrientationListener();
        return mOrientationListener;
    }

    private void updateOrientationListener() {
        boolean oldOrientationListenerEnabled = mOrientationListenerEnabled;
        mOrientationListenerEnabled = AndroidUtils.isDisplayAutoRotateEnabled(mContext.getContentResolver());
        // Recreates the listener only on first use or when the setting changed, so repeated calls
        // keep the same instance and its mFullscreen state.
        if (mOrientationListener == null) {
            setOrientationListener(createOrientationListener(mOrientationListenerEnabled));
        } else if (mOrientationListenerEnabled != oldOrientationListenerEnabled) {
            setOrientationListener(createOrientationListener(mOrientationListenerEnabled));
        }
    }

    public void setOrientationListener(ScreenOrientationEventListener orientationListener) {
        // Turns off the outgoing listener so that two listeners are never registered at once.
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        mOrientationListener = orientationListener;
        if (mEnabled) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }
    }

    private ScreenOrientationEventListener createOrientationListener(boolean autoRotationEnabled) {
        // With auto-rotate off, the disabled listener never changes mFullscreen, so it keeps the
        // position read from the configuration when it was created.
        return autoRotationEnabled ? new ScreenOrientationEventListener(mContext) : new DisabledOrientationEventListener(mContext);
    }

    private class ScreenOrientationEventListener extends OrientationEventListener {
        private boolean mFullscreen;

        public ScreenOrientationEventListener(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
            // Any configuration orientation other than portrait counts as fullscreen at start.
            mFullscreen = context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Angles between the zones leave the state unchanged. With threshold 30, 20 gives
            // portrait, 75 gives fullscreen, and 45 or -1 (the unknown angle reported when the
            // device lies flat) changes nothing.
            boolean previousFullscreen = mFullscreen;
            if (near(orientation, 0)) {
                mFullscreen = false;
            }
            if (near(orientation, 90) || near(orientation, 270)) {
                mFullscreen = true;
            }
            if (mFullscreen != previousFullscreen) {
                mListener.onFullscreenOrientationChanged(mFullscreen);
            }
        }

        private boolean near(int value, int expected) {
            // Example with threshold 30: near(350, 0) checks between(-30, 350, 30), which wraps to
            // between(330, 350, 360) and is true.
            return between(expected - mThreshold, value, expected + mThreshold);
        }

        // A negative lower bound wraps around past 360 degrees
        private boolean between(int from, int value, int till) {
            boolean result = false;
            if (from < 0) {
                if (between(360 + from, value, 360) || between(0, value, till)) {
                    result = true;
                }
            } else if (from <= value && value <= till) {
                result = true;
            }
            return result;
        }

        public boolean isFullscreenOrientation() {
            return mFullscreen;
        }
    };

    /**
     * Its enable and disable do nothing, so the sensor is never registered, while
     * isFullscreenOrientation still returns the value read at construction.
     */
    private class DisabledOrientationEventListener extends ScreenOrientationEventListener {
        public DisabledOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Do nothing
        }

        @Override
        public void enable() {
            // Do nothing
        }

        @Override
        public void disable() {
            // Do nothing
        }
    };

    /**
     * Sends only the last event after some time.
     */
    private class DebounceListener implements OnFullscreenOrientationChangedListener {
        private final int mDelay;
        private final OnFullscreenOrientationChangedListener mListener;
        private final Handler mHandler = new Handler();
        private boolean mLastStored;
        /**
         * Boxed so that null can mean nothing has been sent yet; the constructor seeds it with the
         * current position, so that position is not reported again.
         */
        private Boolean mLastSent;
        private final Runnable mDeferredCall = new Runnable() {
            @Override
            public void run() {
                // Skips delivery when the final value equals the last one sent, so a quick flip
                // and flip back sends nothing.
                if (mLastSent == null || mLastSent != mLastStored) {
                    mListener.onFullscreenOrientationChanged(mLastStored);
                    mLastSent = mLastStored;
                }
            }
        };

        private DebounceListener(OnFullscreenOrientationChangedListener listener, int delay) {
            mListener = listener;
            mDelay = delay;
            // Calls the enclosing handler's isFullscreenOrientation, not a method of this class.
            mLastSent = isFullscreenOrientation();
        }

        @Override
        public void onFullscreenOrientationChanged(boolean landscape) {
            mLastStored = landscape;
            // Removing the pending call before reposting restarts the delay on every event, so
            // only a value that stays unchanged for the whole delay is delivered.
            mHandler.removeCallbacks(mDeferredCall);
            mHandler.postDelayed(mDeferredCall, mDelay);
        }
    }
}
