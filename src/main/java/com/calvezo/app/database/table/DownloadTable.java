/*
 * Maps a DownloadInfo onto the download table and back. _id is the download's own id, and
 * secondary_id and status are indexed for the repository's lookups by them.
 */
package com.calvezo.app.database.table;

import com.calvezo.app.download.model.DownloadInfo;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A stored {@link DownloadInfo}.
 */
@DatabaseTable(tableName = "download")
public class DownloadTable {

    @DatabaseField(columnName = "_id", id = true)
    private long mId;

    /**
     * The native download manager's id; 0 for the legacy download service.
     */
    @DatabaseField(columnName = "secondary_id", index = true)
    private long mSecondaryId;

    @DatabaseField(columnName = "url")
    private String mUrl;

    @DatabaseField(columnName = "path")
    private String mPath;

    @DatabaseField(columnName = "status", index = true)
    private int mStatus;

    public DownloadTable() {
        // Empty constructor for ORMLITE
    }

    /**
     * Copies every value at construction, so later changes to the info object do not reach this
     * row.
     */
    public DownloadTable(final DownloadInfo downloadInfo) {
        mId = downloadInfo.getId();
        mSecondaryId = downloadInfo.getSecondaryId();
        mUrl = downloadInfo.getUrl();
        mPath = downloadInfo.getPath();
        mStatus = downloadInfo.getStatus();
    }

    public DownloadInfo toDownloadInfo() {
        // Builds the object from url, path and status, then sets the secondary id.
        DownloadInfo result = new DownloadInfo(mUrl, mPath, mStatus);
        result.setSecondaryId(mSecondaryId);
        return result;
    }
}
