/*
 * Subclasses pass table names to mergeTables in their apply. The older store is opened read-only
 * once, each table is copied in the order given, and the store is always closed. A table whose
 * read or insert fails with SQLiteException is logged and skipped while the rest go on.
 */
package com.calvezo.app.database.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.calvezo.app.CalveZoTV;
import com.calvezo.util.Log;

import java.io.File;

/**
 * A step of a database migration. The merge policies copy the rows of the older store, the
 * database of the same name in the application's private storage, into the new database; rows
 * already there are kept. Without an older store they do nothing.
 */
public abstract class MigrationPolicy {

    static final String OLD_DATABASE_NAME = "meta.db";

    private static final String TAG = Log.makeLogTag(MigrationPolicy.class);

    public abstract void apply();

    protected static void mergeTables(SQLiteDatabase database, String... tables) {
        // Resolves the name inside the application's private databases directory.
        File oldDatabaseFile = CalveZoTV.getInstance().getDatabasePath(OLD_DATABASE_NAME);
        if (!oldDatabaseFile.exists()) {
            return;
        }
        SQLiteDatabase oldDatabase = SQLiteDatabase.openDatabase(oldDatabaseFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            for (String table : tables) {
                try {
                    mergeTable(oldDatabase, database, table);
                } catch (SQLiteException e) {
                    Log.e(TAG, "Failed to merge table " + table, e);
                }
            }
        } finally {
            oldDatabase.close();
        }
    }

    private static void mergeTable(SQLiteDatabase from, SQLiteDatabase to, String table) {
        // Reads every column of every row, and the names are inserted unchanged, so the new table
        // must have columns of the same names.
        Cursor cursor = from.query(table, null, null, null, null, null, null);
        try {
            ContentValues values = new ContentValues();
            int merged = 0;
            while (cursor.moveToNext()) {
                // Clearing keeps values of the previous row from carrying into this one.
                values.clear();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                // Returns -1 when the row was not inserted, for example when its key already
                // exists, so only new rows are counted: 10 old rows with 3 already present log
                // "Merged 7 of 10".
                if (to.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                    merged++;
                }
            }
            Log.i(TAG, "Merged " + merged + " of " + cursor.getCount() + " rows of table " + table);
        } finally {
            cursor.close();
        }
    }
}
