/*
 * SQLite keeps this setting per connection, so it has to be applied to each opened handle; a
 * read-only handle is left unchanged.
 */
package com.calvezo.app.database.configuration;

import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Preconditions;

/**
 * Turns foreign key constraints on, so deleting a recording cascades to its images.
 */
public class ForeignKeyConstraintsConfig implements DatabaseConfig {
    private final SQLiteDatabase mDatabase;

    public ForeignKeyConstraintsConfig(SQLiteDatabase database) {
        // A null database fails here, at construction, rather than later in apply.
        mDatabase = Preconditions.checkNotNull(database);
    }

    @Override
    public void apply() {
        if (!mDatabase.isReadOnly()) {
            mDatabase.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
}
