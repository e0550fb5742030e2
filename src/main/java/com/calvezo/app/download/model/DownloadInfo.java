/*
 * Describes one download and lets it travel as a Parcel. The id is derived once from url and
 * destination in the constructor, so two records for the same pair share it. The secondary id and
 * the status are the only mutable parts. Only url, path, status and secondary id are written to
 * the parcel; the id is rebuilt from url and path when one is read.
 */
package com.calvezo.app.download.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvezo.app.download.controller.DownloadManager;

import java.io.File;

/**
 * A download: its id (from url and destination), the native download manager's id, and its
 * DownloadManager.STATUS_* state.
 */
public class DownloadInfo implements Parcelable {

    /**
     * Never written to the parcel; the constructor recomputes it when a record is read.
     */
    private final long mId;
    private final String mUrl;
    private final String mPath;
    private long mSecondaryId;
    private int mStatus;

    public DownloadInfo(String url, String destinationPath, int status) {
        mId = DownloadManager.generateId(url, destinationPath);
        mUrl = url;
        mPath = destinationPath;
        mStatus = status;
    }

    public long getId() {
        return mId;
    }

    public long getSecondaryId() {
        return mSecondaryId;
    }

    public void setSecondaryId(long secondaryId) {
        mSecondaryId = secondaryId;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * @return absolute path of the destination file.
     */
    public String getPath() {
        return mPath;
    }

    public boolean exists() {
        // False for a null path, so delete then reports success without touching the disk.
        return mPath != null && new File(mPath).exists();
    }

    /**
     * Deletes the destination file.
     *
     * @return true if there is no file left, also when there was none.
     */
    public boolean delete() {
        return !exists() || new File(mPath).delete();
    }

    @Override
    public String toString() {
        return "DownloadInfo{id=" + mId + ", secondaryId=" + mSecondaryId + ", status=" + mStatus
                + ", url='" + mUrl + "', path='" + mPath + "'}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match createFromParcel: url, path, status, then secondary id.
        dest.writeString(mUrl);
        dest.writeString(mPath);
        dest.writeInt(mStatus);
        dest.writeLong(mSecondaryId);
    }

    public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the reads take url, path and status in
            // the order they were written.
            DownloadInfo result = new DownloadInfo(source.readString(), source.readString(), source.readInt());
            result.setSecondaryId(source.readLong());
            return result;
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
