/*
 * Carries the ids to delete. The varargs array is kept without a copy, and the getter hands out
 * that same array.
 */
package com.calvezo.app.download.event;

/**
 * Posted when downloads are asked to be cancelled and deleted.
 */
public class DownloadDeleteRequestedEvent {
    private final long[] mDownloadIds;

    public DownloadDeleteRequestedEvent(long... downloadIds) {
        mDownloadIds = downloadIds;
    }

    public long[] getDownloadIds() {
        return mDownloadIds;
    }
}
