/*
 * Two bus events for the watch limit: a countdown tick that carries the seconds remaining, and an
 * event with no state for when the limit expires.
 */
package com.calvezo.player.controller.event;

/**
 * Events of the per-stream watch limit.
 */
public interface WatchTimeoutControllerEvent {

    /**
     * One tick of the count: the seconds that remain (n, n-1, ..., 0).
     */
    final class TimeoutChanged {

        private final long mTimeout;

        public TimeoutChanged(long timeout) {
            mTimeout = timeout;
        }

        public long getTimeout() {
            return mTimeout;
        }
    }

    /**
     * The limit ran out and the player was closed.
     */
    final class TimeoutExpired {}
}
