/*
 * Owns a main looper handler that ticks every UPDATE_INTERVAL ms; each tick runs the update
 * runnable only while the subclass's isReady is true. start restarts from an immediate tick, and
 * stop removes the pending one.
 */
package com.calvezo.player.dlna.controller.renderer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an update of a remote device's state on the main thread, at once and then every
 * UPDATE_INTERVAL ms, skipping the runs while the device is not ready.
 */
public abstract class RemotePlayerStateUpdater {

    public static final int UPDATE_INTERVAL = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mUpdateRunnable;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Scheduled first, so an update that stops the updater cancels the next run.
            mHandler.postDelayed(this, UPDATE_INTERVAL);
            if (isReady()) {
                mUpdateRunnable.run();
            }
        }
    };

    public RemotePlayerStateUpdater(final Runnable updateRunnable) {
        mUpdateRunnable = updateRunnable;
    }

    public void start() {
        // Any pending tick is removed first, so repeated start calls never run two loops.
        stop();
        mHandler.post(mTick);
    }

    public void stop() {
        mHandler.removeCallbacks(mTick);
    }

    protected abstract boolean isReady();
}
