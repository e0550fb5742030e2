/*
 * Passing this wrapper to a SQLiteOpenHelper makes every database name be used as a file path as
 * it stands, instead of being resolved inside the app's private databases directory.
 */
package com.calvezo.app.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Lets a SQLiteOpenHelper open a database by its absolute path (on external storage).
 */
public class DatabaseContextExt extends ContextWrapper {

    public DatabaseContextExt(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        // A relative name resolves against the process working directory, so callers pass absolute
        // paths.
        return new File(name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
            DatabaseErrorHandler errorHandler) {
        // Uses the path-string overload so that the error handler is still applied.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
    }
}
