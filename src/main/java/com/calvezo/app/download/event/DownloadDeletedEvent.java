/*
 * Built with one or more ids; DownloadsRepository posts it with the single id it removed.
 */
package com.calvezo.app.download.event;

/**
 * Posted after download rows have been removed from the database.
 */
public class DownloadDeletedEvent {
    private final long[] mDownloadIds;

    public DownloadDeletedEvent(long... downloadIds) {
        mDownloadIds = downloadIds;
    }

    public long[] getDownloadIds() {
        return mDownloadIds;
    }
}
