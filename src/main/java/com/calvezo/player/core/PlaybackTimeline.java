/*
 * Mutable holder of a playback's position and duration in milliseconds and its buffered percent;
 * each field is volatile, so a reader on another thread sees the last value written, though the
 * three are not updated together.
 */
package com.calvezo.player.core;

/**
 * Position, duration (both in ms) and buffered percent of a playback.
 */
public class PlaybackTimeline {

    private volatile int mPosition;

    private volatile int mDuration;

    private volatile int mBufferedPercent;

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public int getBufferedPercent() {
        return mBufferedPercent;
    }

    public void setBufferedPercent(int bufferedPercent) {
        mBufferedPercent = bufferedPercent;
    }

    @Override
    public String toString() {
        // Formats as position/duration (percent), for example 1500/60000 (40%).
        return mPosition + "/" + mDuration + " (" + mBufferedPercent + "%)";
    }
}
