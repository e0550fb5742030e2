/*
 * Polls the followed player every 500 ms on the main looper and writes its duration and position
 * into a timeline that the player is also given. setPlayer cancels the polling, swaps in a fresh
 * timeline and restarts it, while destroy only cancels it. Each tick that changes the timeline
 * posts TimelineReceived the first time for that player and TimelineChanged after that, and both
 * carry the same timeline object.
 */
package com.calvezo.player.core;

import android.os.Handler;
import android.os.Looper;

import com.calvezo.player.core.event.PlayerEvent;

import de.greenrobot.event.EventBus;

/**
 * Gives each player a fresh timeline and keeps it up to date from the main thread: posts
 * TimelineReceived on the first update of a player, then TimelineChanged.
 */
public class PlaybackTimelineUpdater {

    /**
     * Milliseconds between two ticks.
     */
    private static final int UPDATE_INTERVAL = 500;

    private final EventBus mEventBus;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself after each update, so the single post in setPlayer keeps it running until
     * removeCallbacks is called.
     */
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            update();
            mHandler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    private Player mPlayer;

    private PlaybackTimeline mTimeline = new PlaybackTimeline();

    /**
     * False until the first event has been posted for the current player; setPlayer resets it.
     */
    private boolean mReceived;

    public PlaybackTimelineUpdater(final EventBus eventBus) {
        mEventBus = eventBus;
    }

    /**
     * @param player player to follow; null stops updating and keeps the last timeline.
     */
    public void setPlayer(final Player player) {
        // Any running tick is cancelled first, so two polling loops never run at the same time.
        mHandler.removeCallbacks(mUpdateRunnable);
        mPlayer = player;
        if (player != null) {
            // A new object, because sources keep the old one as their start position.
            mTimeline = new PlaybackTimeline();
            mReceived = false;
            player.setPlaybackTimeline(mTimeline);
            mHandler.post(mUpdateRunnable);
        }
    }

    public PlaybackTimeline getTimeline() {
        return mTimeline;
    }

    public void destroy() {
        mHandler.removeCallbacks(mUpdateRunnable);
        mPlayer = null;
    }

    private void update() {
        final PlaybackState state = mPlayer.getPlaybackState();
        // A prepared player is read directly; every other state, except a completion whose
        // position has not yet reached the duration, posts nothing this tick.
        if (state.isPrepared()) {
            try {
                mTimeline.setDuration(mPlayer.getDuration());
                mTimeline.setPosition(mPlayer.getPosition());
            } catch (RuntimeException e) {
                // Released by its thread since the state was read: the next tick sees the new state.
                return;
            }
        } else if (state.isCompleted() && mTimeline.getPosition() != mTimeline.getDuration()) {
            // The engine is gone after completion; the timeline ends at the duration.
            mTimeline.setPosition(mTimeline.getDuration());
        } else {
            return;
        }

        if (mReceived) {
            mEventBus.post(new PlayerEvent.TimelineChanged(mTimeline));
        } else {
            mReceived = true;
            mEventBus.post(new PlayerEvent.TimelineReceived(mTimeline));
        }
    }
}
