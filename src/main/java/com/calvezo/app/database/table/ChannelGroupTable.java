/*
 * ORMLite row of the channel_group table keyed by the backend group id. _id is assigned from the
 * API, not generated, so storing the same id again updates the row.
 */
package com.calvezo.app.database.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "channel_group")
public class ChannelGroupTable {

    @DatabaseField(columnName = "_id", id = true)
    private int mId;

    @DatabaseField(columnName = "title")
    private String mTitle;

    public ChannelGroupTable() {
        // Empty constructor for ORMLITE
    }

    public ChannelGroupTable(final int id, final String title) {
        mId = id;
        mTitle = title;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }
}
