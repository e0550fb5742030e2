/*
 * ORMLite row of the channel table keyed by the backend channel id, with a reference to its group
 * row through fk_group.
 */
package com.calvezo.app.database.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "channel")
public class ChannelTable {

    @DatabaseField(columnName = "_id", id = true)
    private int mId;

    @DatabaseField(columnName = "title")
    private String mTitle;

    /**
     * Null when the channel's group is not known.
     */
    @DatabaseField(columnName = "fk_group", foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true,
            foreignColumnName = "_id")
    private ChannelGroupTable mGroup;

    public ChannelTable() {
        // Empty constructor for ORMLITE
    }

    /**
     * The group object is kept as given, and only its id is written to fk_group.
     */
    public ChannelTable(final int id, final String title, final ChannelGroupTable group) {
        mId = id;
        mTitle = title;
        mGroup = group;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * foreignAutoRefresh fills the group's title when a channel is read, not only its id.
     */
    public ChannelGroupTable getGroup() {
        return mGroup;
    }
}
