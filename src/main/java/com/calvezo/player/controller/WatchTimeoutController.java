/*
 * Limits how long a stream may be watched. The class is a Handler, and each message is a
 * one-second tick that posts TimeoutChanged with the remaining count and then decrements it. Once
 * the count drops below zero, the tick closes the player and marks the timeout expired. Open
 * starts the count or resumes it, Close pauses it, and Complete, Error and destroy reset it.
 */
package com.calvezo.player.controller;

import android.os.Handler;
import android.os.Message;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.event.WatchTimeoutControllerEvent;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.Stream;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

public final class WatchTimeoutController extends Handler implements Controller,
        PlayerEventListener.Close,
        PlayerEventListener.Complete,
        PlayerEventListener.Error,
        PlayerEventListener.Open {

    private static final String TAG = Log.makeLogTag(WatchTimeoutController.class);

    private final VideoPlayerFragment mPlayerFragment;
    private final EventBus mEventBus;

    /**
     * Seconds left; decremented on each tick and reaches -1 just before expiry.
     */
    private long mWatchTimeout;
    /**
     * Full timeout of the current stream, reported by getWatchTimeout.
     */
    private long mStreamWatchTimeout;
    private boolean mWatchTimeoutExpired;
    /**
     * Stream whose count is being tracked; Open compares against it by identity.
     */
    private Stream mStream;

    public WatchTimeoutController(VideoPlayerFragment playerFragment, EventBus eventBus) {
        mPlayerFragment = playerFragment;
        mEventBus = eventBus;
        mEventBus.register(this);
    }

    @Override
    public void destroy() {
        mEventBus.unregister(this);
        resetWatchTimeout();
    }

    public boolean isWatchTimeoutExpired() {
        return mWatchTimeoutExpired;
    }

    public long getWatchTimeout() {
        return mStreamWatchTimeout;
    }

    public long getWatchTimeoutRemains() {
        return mWatchTimeout;
    }

    private void updateTimeout(Stream stream) {
        // Drops pending ticks so that two countdowns never run at once.
        removeCallbacksAndMessages(null);

        long watchTimeout = stream.getWatchTimeout();
        // A negative stream timeout disables the countdown: ticks are cleared, but the previous
        // mStream and counts are left untouched.
        if (watchTimeout < 0) {
            Log.d(TAG, "Watch timeout for current stream is disabled.");
        } else {
            mStream = stream;
            mWatchTimeoutExpired = false;
            mStreamWatchTimeout = watchTimeout;
            mWatchTimeout = watchTimeout;
            Log.d(TAG, "Watch timeout enabled with timeout: " + mWatchTimeout);
            sendTimeoutTick();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Each tick posts the value and then decrements it. With timeout 3 the ticks post 3, 2, 1
        // and 0, and the fifth tick expires, about five seconds after the start.
        if (mWatchTimeout < 0) {
            Log.w(TAG, "Watch timeout expired!");

            removeCallbacksAndMessages(null);
            mWatchTimeoutExpired = true;

            // Read before close() so it reflects the state at expiry; TimeoutExpired is posted
            // only if playback had been prepared.
            boolean shouldNotify = mPlayerFragment.getPlaybackState().isPrepared();
            mPlayerFragment.close();

            if (shouldNotify) {
                mEventBus.post(new WatchTimeoutControllerEvent.TimeoutExpired());
            }
        } else {
            mEventBus.post(new WatchTimeoutControllerEvent.TimeoutChanged(mWatchTimeout));
            mWatchTimeout--;
            sendTimeoutTick();
        }
    }

    private void sendTimeoutTick() {
        // Ticks use what = 0, which Open checks with hasMessages(0).
        sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void onEventMainThread(PlayerEvent.Open event) {
        DataSource dataSource = event.getDataSource();
        if (dataSource != null && dataSource.getStream() != null) {
            // Streams are compared by identity. Reopening the same stream instance does not
            // restart the count; after a Close it goes on ticking from what remains.
            if (mStream == null || mStream != dataSource.getStream()) {
                updateTimeout(dataSource.getStream());
            } else if (!hasMessages(0)) {
                sendTimeoutTick();
            }
        } else {
            Log.w(TAG, "Data source or stream is null, cannot start the watch-timeout controller!");
        }
    }

    @Override
    public void onEventMainThread(PlayerEvent.Close event) {
        // Stops ticking but keeps mStream and the remaining count, for an Open of the same stream.
        removeCallbacksAndMessages(null);
        Log.d(TAG, "Watch timeout was disabled.");
    }

    public void resetWatchTimeout() {
        removeCallbacksAndMessages(null);
        // Clearing mStream makes the next Open restart from the full timeout, even for the same
        // stream.
        mStream = null;
        mWatchTimeoutExpired = false;
        Log.d(TAG, "Watch timeout was reset.");
    }

    @Override
    public void onEventMainThread(PlayerEvent.Complete event) {
        resetWatchTimeout();
    }

    @Override
    public void onEventMainThread(PlayerEvent.Error event) {
        resetWatchTimeout();
    }
}
