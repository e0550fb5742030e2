/*
 * Installs three AFTER DELETE triggers that chain: removing the last user link of a recording
 * deletes the recording, which can delete its channel, which can delete its group. IF NOT EXISTS
 * lets apply run on every open without error.
 */
package com.calvezo.app.database.configuration;

import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Preconditions;

/**
 * Creates the clean-up triggers: a recording no user links to any more is deleted (its images
 * cascade), then a channel no recording refers to, then a group no channel belongs to.
 */
public class TriggerCreationConfig implements DatabaseConfig {
    private final SQLiteDatabase mDatabase;

    public TriggerCreationConfig(SQLiteDatabase database) {
        mDatabase = Preconditions.checkNotNull(database);
    }

    @Override
    public void apply() {
        // Example: two users hold recording 7; removing one link keeps it, and removing the second
        // deletes row 7.
        mDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS delete_unlinked_recording AFTER DELETE ON user_recording"
                + " WHEN NOT EXISTS (SELECT 1 FROM user_recording WHERE fk_recording = OLD.fk_recording)"
                + " BEGIN DELETE FROM recording WHERE _id = OLD.fk_recording; END;");
        // Fires only on a recording delete, so a channel stored without any recording is never
        // removed by it.
        mDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS delete_unused_channel AFTER DELETE ON recording"
                + " WHEN NOT EXISTS (SELECT 1 FROM recording WHERE fk_channel = OLD.fk_channel)"
                + " BEGIN DELETE FROM channel WHERE _id = OLD.fk_channel; END;");
        mDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS delete_unused_channel_group AFTER DELETE ON channel"
                + " WHEN NOT EXISTS (SELECT 1 FROM channel WHERE fk_group = OLD.fk_group)"
                + " BEGIN DELETE FROM channel_group WHERE _id = OLD.fk_group; END;");
    }
}
