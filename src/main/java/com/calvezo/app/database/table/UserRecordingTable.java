package com.calvezo.app.database.table;

import com.google.common.hash.Hashing;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.nio.charset.Charset;

@DatabaseTable(tableName = "user_recording")
public class UserRecordingTable {

    @DatabaseField(columnName = "_id", id = true)
    private String mId;

    @DatabaseField(columnName = "user")
    private String mUser;

    /**
     * Reading a user entry auto-refreshes its recording, and through it the channel. That chain is
     * capped at 5 levels.
     */
    @DatabaseField(columnName = "fk_recording", canBeNull = false, foreign = true, maxForeignAutoRefreshLevel = 5,
            foreignAutoRefresh = true, foreignAutoCreate = true, foreignColumnName = "_id")
    private RecordingTable mRecording;

    public UserRecordingTable() {
        // Empty constructor for ORMLITE
    }

    public UserRecordingTable(final String user, final RecordingTable recording) {
        // recording must not be null, because its id is part of this entry's id.
        mId = generateId(user, recording.getId());
        mUser = user;
        mRecording = recording;
    }

    /**
     * Generate id for entry with a pair of id's.
     *
     * @param accountHash user account hash.
     * @param recordingId recording identifier.
     * @return associated entry id.
     */
    public static String generateId(final String accountHash, final int recordingId) {
        // There is no separator and the result is deterministic. Example: hash "ab" and recording
        // 12 give md5 of "ab12". A caller can therefore rebuild the id to look an entry up.
        final String idBase = accountHash + recordingId;
        return Hashing.md5().hashString(idBase, Charset.defaultCharset()).toString();
    }
}
