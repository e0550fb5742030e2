/*
 * Keeps one PlaybackState, IDLE at first, and posts StateChanged with the new and the previous
 * state only when setState really changes it.
 */
package com.calvezo.player.core;

import com.calvezo.player.core.event.PlayerEvent;

import de.greenrobot.event.EventBus;

/**
 * Holds the playback state of a player and posts {@link PlayerEvent.StateChanged} on each change.
 */
class PlaybackStateSelector {

    private final EventBus mEventBus;

    private PlaybackState mState = PlaybackState.IDLE;

    PlaybackStateSelector(final EventBus eventBus) {
        mEventBus = eventBus;
    }

    synchronized PlaybackState getState() {
        return mState;
    }

    void setState(final PlaybackState state) {
        final PlaybackState previous;
        synchronized (this) {
            previous = mState;
            mState = state;
        }
        // The swap happens under the lock but the post happens outside it, so subscribers never
        // run while holding this monitor; setting the same state twice posts nothing.
        if (previous != state) {
            mEventBus.post(new PlayerEvent.StateChanged(state, previous));
        }
    }
}
