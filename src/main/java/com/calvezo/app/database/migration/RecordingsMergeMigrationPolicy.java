/*
 * Copies the tables in dependency order, groups before channels before recordings, then images and
 * user links, so that every copied row finds the rows it refers to already present.
 */
package com.calvezo.app.database.migration;

import android.database.sqlite.SQLiteDatabase;

/**
 * Merges the recordings of the older store with their channels, groups, images and users.
 */
public class RecordingsMergeMigrationPolicy extends MigrationPolicy {
    private final SQLiteDatabase mDatabase;

    public RecordingsMergeMigrationPolicy(SQLiteDatabase database) {
        mDatabase = database;
    }

    @Override
    public void apply() {
        mergeTables(mDatabase, "channel_group", "channel", "recording", "recording_image", "user_recording");
    }
}
