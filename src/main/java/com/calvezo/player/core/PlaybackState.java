/*
 * Nine states, with predicates that group them. Each predicate is a plain comparison, so a new
 * state must be added by hand to every group it belongs to.
 */
package com.calvezo.player.core;

/**
 * Playback states of a {@link Player}.
 */
public enum PlaybackState {
    IDLE, PREPARING, PREPARED, PLAYING, PAUSED, BUFFERING, SEEKING, COMPLETED, ERROR;

    public boolean isPreparing() {
        return this == PREPARING;
    }

    /** The media is prepared and the engine usable: COMPLETED, ERROR and IDLE have released it. */
    public boolean isPrepared() {
        return this == PREPARED || this == PLAYING || this == PAUSED || this == BUFFERING || this == SEEKING;
    }

    public boolean isPlaying() {
        return this == PLAYING;
    }

    public boolean isPaused() {
        return this == PAUSED;
    }

    public boolean isBuffering() {
        return this == BUFFERING;
    }

    public boolean isSeeking() {
        return this == SEEKING;
    }

    public boolean isCompleted() {
        return this == COMPLETED;
    }

    public boolean isError() {
        return this == ERROR;
    }

    /** Nothing is playing or about to play, so the screen need not stay on. */
    public boolean isInactive() {
        return this == IDLE || this == COMPLETED || this == ERROR;
    }

    /** The player was opened, so it holds something to release. */
    public boolean canStop() {
        // Every state except IDLE counts here, COMPLETED and ERROR included.
        return this != IDLE;
    }
}
