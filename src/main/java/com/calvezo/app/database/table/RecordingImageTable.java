/*
 * Maps one image of a recording to a row of the recording_image table through ORMLite annotations.
 * The caller does not choose the id; the constructor derives it by hashing the recording id
 * together with the image's own fields, and each row points back to its recording.
 */
package com.calvezo.app.database.table;

import com.google.common.hash.Hashing;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.nio.charset.Charset;

@DatabaseTable(tableName = "recording_image")
public class RecordingImageTable {

    @DatabaseField(columnName = "_id", id = true)
    private String mId;

    /**
     * Declares ON DELETE CASCADE on the recording key, and with foreignAutoRefresh the recording
     * is loaded whenever an image row is read.
     */
    @DatabaseField(columnName = "fk_recording", columnDefinition = "INTEGER REFERENCES recording(_id) ON DELETE CASCADE", canBeNull = false, foreign = true,
                   foreignAutoRefresh = true, foreignAutoCreate = true, foreignColumnName = "_id")
    private RecordingTable mRecording;

    @DatabaseField(columnName = "type", dataType = DataType.ENUM_STRING)
    private ImageType mType;

    @DatabaseField(columnName = "width")
    private int mWidth;

    @DatabaseField(columnName = "height")
    private int mHeight;

    @DatabaseField(columnName = "uri")
    private String mUrl;

    public RecordingImageTable() {
        // Empty constructor for ORMLITE
    }

    public RecordingImageTable(final RecordingTable recording, final ImageType type, final int width, final int height, final String url) {
        // String.valueOf makes every + here a string concatenation. Example: recording 7 with url
        // "u", width 640 and height 360 gives "7", then the type, then "u640360".
        final String idBase = String.valueOf(recording.getId()) + type + url + width + height;
        // MD5 hex of that text, so equal inputs always give the same id; the bytes come from the
        // platform default charset.
        mId = Hashing.md5().hashString(idBase, Charset.defaultCharset()).toString();

        mRecording = recording;
        mType = type;
        mWidth = width;
        mHeight = height;
        mUrl = url;
    }

    public String getId() {
        return mId;
    }

    public RecordingTable getRecording() {
        return mRecording;
    }

    public ImageType getType() {
        return mType;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getUrl() {
        return mUrl;
    }
}
