/*
 * Wraps a DownloadInfo with a cancel flag and splits its destination into directory and file name.
 * The flag is volatile, so a thread polling isValid sees a markAsNotValid made from any other
 * thread.
 */
package com.calvezo.app.download.model;

import java.io.File;

/**
 * A download being handled by the legacy download service. It can be marked not valid from
 * another thread, which stops it.
 */
public class DownloadTask {

    private final DownloadInfo mDownloadInfo;
    private volatile boolean mValid = true;

    public DownloadTask(DownloadInfo downloadInfo) {
        mDownloadInfo = downloadInfo;
    }

    public long getId() {
        return mDownloadInfo.getId();
    }

    public String getUrl() {
        return mDownloadInfo.getUrl();
    }

    /**
     * @return the destination directory.
     */
    public String getPath() {
        // For "/a/b.mp4" this gives "/a" and getFileName gives "b.mp4"; a path without a separator
        // has no parent and gives null.
        return mDownloadInfo.getPath() == null ? null : new File(mDownloadInfo.getPath()).getParent();
    }

    public String getFileName() {
        return mDownloadInfo.getPath() == null ? null : new File(mDownloadInfo.getPath()).getName();
    }

    /**
     * @return a notification id that stays the same for this download.
     */
    public int getNotificationId() {
        final long id = getId();
        // Folds the 64-bit id into an int by XOR of its halves: id 0x0000000100000002 gives 1 ^ 2
        // = 3.
        return (int) (id ^ (id >>> 32));
    }

    public boolean isValid() {
        return mValid;
    }

    public void markAsNotValid() {
        mValid = false;
    }

    public DownloadInfo getDownloadInfo() {
        return mDownloadInfo;
    }

    @Override
    public String toString() {
        return "DownloadTask{valid=" + mValid + ", " + mDownloadInfo + "}";
    }
}
