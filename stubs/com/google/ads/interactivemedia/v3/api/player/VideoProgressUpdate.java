/*
 * Stand-in for the Google IMA SDK 3.x ad progress: position and duration in milliseconds.
 */
package com.google.ads.interactivemedia.v3.api.player;

/**
 * Has no getters, unlike the SDK's class, which reports the current time and the duration.
 */
public class VideoProgressUpdate {

    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    private final long mCurrentTime;
    private final long mDuration;

    public VideoProgressUpdate(long currentTime, long duration) {
        mCurrentTime = currentTime;
        mDuration = duration;
    }
}
