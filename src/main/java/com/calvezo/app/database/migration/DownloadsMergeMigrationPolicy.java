/*
 * Copies the rows of the download table from the older store into the given database, keeping any
 * row whose key already exists there.
 */
package com.calvezo.app.database.migration;

import android.database.sqlite.SQLiteDatabase;

/**
 * Merges the downloads of the older store.
 */
public class DownloadsMergeMigrationPolicy extends MigrationPolicy {
    private final SQLiteDatabase mDatabase;

    public DownloadsMergeMigrationPolicy(SQLiteDatabase database) {
        mDatabase = database;
    }

    @Override
    public void apply() {
        mergeTables(mDatabase, "download");
    }
}
