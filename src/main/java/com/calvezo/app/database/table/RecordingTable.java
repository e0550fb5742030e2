/*
 * Maps a recording to a row of the recording table through ORMLite, keyed by an id the caller
 * supplies rather than one the database generates. Each recording references its channel and owns
 * a collection of image rows, which point back to it through their fk_recording column.
 */
package com.calvezo.app.database.table;

import com.calvezo.app.api.model.recording.Recording;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Date;

@DatabaseTable(tableName = "recording")
public class RecordingTable {

    @DatabaseField(columnName = "_id", id = true)
    private int mId;

    @DatabaseField(columnName = "title", canBeNull = false)
    private String mTitle;

    @DatabaseField(columnName = "description")
    private String mDescription;

    /**
     * The channel is required. Reading a recording also loads its channel, following nested
     * foreign references at most two levels deep, and saving a recording can insert the channel
     * first.
     */
    @DatabaseField(columnName = "fk_channel", canBeNull = false, foreign = true,
            foreignAutoRefresh = true, foreignAutoCreate = true, maxForeignAutoRefreshLevel = 2, foreignColumnName = "_id")
    private ChannelTable mChannel;

    /**
     * Kept in a numeric column as milliseconds via DataType.DATE_LONG rather than as text.
     */
    @DatabaseField(columnName = "time_start", dataType = DataType.DATE_LONG, format = "s")
    private Date mTimeStart;

    @DatabaseField(columnName = "duration")
    private long mDuration;

    /**
     * Stored as the enum constant's name, so existing rows keep the old name if a Recording.Status
     * constant is renamed.
     */
    @DatabaseField(columnName = "status", dataType = DataType.ENUM_STRING)
    private Recording.Status mStatus;

    @DatabaseField(columnName = "stream_url")
    private String mStreamUrl;

    @DatabaseField(columnName = "download_url")
    private String mDownloadUrl;

    @DatabaseField(columnName = "local")
    private boolean mLocal;

    /**
     * Filled by ORMLite from recording_image rows whose fk_recording matches this id; eager
     * loading fetches them as soon as the recording is read.
     */
    @ForeignCollectionField(eager = true)
    private Collection<RecordingImageTable> mImages;

    public RecordingTable() {
        // Empty constructor for ORMLITE
    }

    /**
     * Keeps the given images collection as is; the id must be the recording's real key, since
     * image ids are hashed from it.
     */
    public RecordingTable(final int id, final String title, final String description, final ChannelTable channel, final Date timeStart, final long duration, final Recording.Status status, final String streamUrl, final String downloadUrl, final boolean local, final Collection<RecordingImageTable> images) {
        mId = id;
        mTitle = title;
        mDescription = description;
        mChannel = channel;
        mTimeStart = timeStart;
        mDuration = duration;
        mStatus = status;
        mStreamUrl = streamUrl;
        mDownloadUrl = downloadUrl;
        mLocal = local;
        mImages = images;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public ChannelTable getChannel() {
        return mChannel;
    }

    public Date getTimeStart() {
        return mTimeStart;
    }

    public long getDuration() {
        return mDuration;
    }

    public Recording.Status getStatus() {
        return mStatus;
    }

    public String getStreamUrl() {
        return mStreamUrl;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public boolean isLocal() {
        return mLocal;
    }

    public Collection<RecordingImageTable> getImages() {
        return mImages;
    }
}
