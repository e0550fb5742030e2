/*
 * Content provider over one SQLite database of three tables. Each call maps its URI to a table
 * name through table, which accepts only a single path segment naming one of the known tables. It
 * then runs the matching query, insert, update or delete on the helper's database. Writes notify
 * observers of the URI, and query registers its cursor for those notifications, so observing
 * cursors learn of changes. onCreate only builds the helper; the database opens on first access
 * and gets all three tables when the file is new.
 */
package com.calvezo.mediainfo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.calvezo.mediainfo.dictionary.MediaInfoDictionary.LastWatchedMediaTable;
import com.calvezo.mediainfo.dictionary.MediaInfoDictionary.RecommendedMediaImagesTable;
import com.calvezo.mediainfo.dictionary.MediaInfoDictionary.RecommendedMediaTable;

import java.util.Arrays;
import java.util.List;

/**
 * Content provider behind MediaInfoDictionary's authority: one SQLite table per dictionary table,
 * addressed as content://&lt;authority&gt;/&lt;table name&gt;.
 */
public class MediaInfoProvider extends ContentProvider {
    private static final String DATABASE_NAME = "mediainfo.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Whitelist of accepted path segments. A table must be listed here and created in
     * DatabaseHelper.onCreate to be reachable.
     */
    private static final List<String> TABLES = Arrays.asList(LastWatchedMediaTable.TABLE_NAME,
            RecommendedMediaTable.TABLE_NAME, RecommendedMediaImagesTable.TABLE_NAME);

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final Cursor cursor = mHelper.getReadableDatabase()
                .query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // Binds the cursor to the URI, so a notifyChange on the same URI from insert, update or
        // delete reaches its observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // table accepts only single-segment table URIs, so every type returned is a directory
        // type.
        return "vnd.android.cursor.dir/vnd." + uri.getAuthority() + "." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final long id = mHelper.getWritableDatabase()
                .insert(table(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure; then no change is reported and the caller
        // gets null.
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        // The new row id is appended as a path segment; for example, id 42 gives the table URI
        // followed by /42.
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int count = mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        // Observers are notified even when no row matched.
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int count = mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static String table(Uri uri) {
        final List<String> segments = uri.getPathSegments();
        // A URI with a row id appended has two segments and is rejected just like an unknown table
        // name. The IllegalArgumentException reaches the caller of the provider.
        if (segments.size() != 1 || !TABLES.contains(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return segments.get(0);
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // A null cursor factory means SQLite's default cursors.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column names come from the dictionary constants, so the schema and every query built
            // from those constants stay in step. INTEGER PRIMARY KEY makes ID the rowid, which is
            // what insert returns.
            db.execSQL("CREATE TABLE " + LastWatchedMediaTable.TABLE_NAME + " ("
                    + LastWatchedMediaTable.ID + " INTEGER PRIMARY KEY, "
                    + LastWatchedMediaTable.TITLE + " TEXT, "
                    + LastWatchedMediaTable.DESCRIPTION + " TEXT, "
                    + LastWatchedMediaTable.TYPE + " TEXT, "
                    + LastWatchedMediaTable.IMAGE_URI + " TEXT, "
                    + LastWatchedMediaTable.APP_RESOURCE_URI + " TEXT, "
                    + LastWatchedMediaTable.DURATION + " INTEGER, "
                    + LastWatchedMediaTable.TIME_WATCHED + " INTEGER)");
            db.execSQL("CREATE TABLE " + RecommendedMediaTable.TABLE_NAME + " ("
                    + RecommendedMediaTable.ID + " INTEGER PRIMARY KEY, "
                    + RecommendedMediaTable.TITLE + " TEXT, "
                    + RecommendedMediaTable.DESCRIPTION + " TEXT, "
                    + RecommendedMediaTable.TYPE + " TEXT, "
                    + RecommendedMediaTable.WEB_RESOURCE_URI + " TEXT, "
                    + RecommendedMediaTable.APP_RESOURCE_URI + " TEXT)");
            // No foreign key or index is declared on this table.
            db.execSQL("CREATE TABLE " + RecommendedMediaImagesTable.TABLE_NAME + " ("
                    + RecommendedMediaImagesTable.ID + " INTEGER PRIMARY KEY, "
                    + RecommendedMediaImagesTable.RECOMMENDATION_ID + " INTEGER, "
                    + RecommendedMediaImagesTable.RECOMMENDATION_TYPE + " TEXT, "
                    + RecommendedMediaImagesTable.RESOURCE_URI + " TEXT, "
                    + RecommendedMediaImagesTable.WIDTH + " INTEGER, "
                    + RecommendedMediaImagesTable.HEIGHT + " INTEGER)");
        }

        /**
         * DATABASE_VERSION is 1, so no database created by this helper has an older version to
         * upgrade from.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
