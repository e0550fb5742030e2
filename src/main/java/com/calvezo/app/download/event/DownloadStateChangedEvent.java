/*
 * Holds the very DownloadInfo that was passed in for storing, not a fresh read of the row.
 */
package com.calvezo.app.download.event;

import com.calvezo.app.download.model.DownloadInfo;

/**
 * Posted after a download row has been stored with its current state.
 */
public class DownloadStateChangedEvent {
    private final DownloadInfo mDownloadInfo;

    public DownloadStateChangedEvent(DownloadInfo downloadInfo) {
        mDownloadInfo = downloadInfo;
    }

    public DownloadInfo getDownloadInfo() {
        return mDownloadInfo;
    }
}
