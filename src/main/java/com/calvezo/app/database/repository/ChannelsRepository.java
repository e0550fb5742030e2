/*
 * Turns API channel and group objects into database rows and can store them through the shared
 * DatabaseManager. The manager is taken with getInstance and handed back with releaseInstance in
 * finally, so the two calls are paired even when storing fails.
 */
package com.calvezo.app.database.repository;

import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.app.api.model.channel.ChannelGroup;
import com.calvezo.app.database.DatabaseManager;
import com.calvezo.app.database.table.ChannelGroupTable;
import com.calvezo.app.database.table.ChannelTable;
import com.calvezo.util.Log;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class ChannelsRepository {

    private static final String TAG = Log.makeLogTag(ChannelsRepository.class);

    /**
     * Builds the channel row (with its group's row when the group is given) and, when persist is
     * true, stores both.
     */
    public ChannelTable channelToDatabaseRecord(Channel channel, ChannelGroup group, boolean persist) {
        // A null group gives a null fk_group.
        ChannelGroupTable groupTable = group == null ? null : new ChannelGroupTable(group.getId(), group.getTitle());
        ChannelTable result = new ChannelTable(channel.getId(), channel.getTitle(), groupTable);
        if (persist) {
            DatabaseManager db = DatabaseManager.getInstance();
            try {
                // Without a manager nothing is stored, but the row is still returned.
                if (db != null) {
                    // The group row is stored first, so the channel's foreign key points at an
                    // existing row.
                    if (groupTable != null) {
                        Dao<ChannelGroupTable, Integer> groupDao = db.getDao(ChannelGroupTable.class);
                        groupDao.createOrUpdate(groupTable);
                    }
                    Dao<ChannelTable, Integer> channelDao = db.getDao(ChannelTable.class);
                    channelDao.createOrUpdate(result);
                }
            } catch (SQLException e) {
                // A storage failure is only logged, and the unsaved row is still returned.
                Log.e(TAG, "Failed to store channel " + channel.getId(), e);
            } finally {
                DatabaseManager.releaseInstance();
            }
        }
        return result;
    }
}
