/*
 * Keeps one shared OrmLite open helper for a SQLite file in a hidden folder on public external
 * storage. Access is reference-counted: every getInstance call, including one that returns null,
 * must be matched by releaseInstance. When the count drops to zero, the helper and its cached
 * connection are closed and dropped. Creating the database builds six tables, applies a
 * file-permissions and a trigger configuration, and runs the migrations from version 0. Every open
 * applies the foreign-key configuration, and readable and writable requests share one static
 * connection guarded by the class lock.
 */
package com.calvezo.app.database;

import android.annotation.TargetApi;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.database.configuration.DatabaseConfigurationTool;
import com.calvezo.app.database.configuration.DatabaseFilePermissionsConfig;
import com.calvezo.app.database.configuration.ForeignKeyConstraintsConfig;
import com.calvezo.app.database.configuration.TriggerCreationConfig;
import com.calvezo.app.database.migration.DatabaseMigrationTool;
import com.calvezo.app.database.table.ChannelGroupTable;
import com.calvezo.app.database.table.ChannelTable;
import com.calvezo.app.database.table.DownloadTable;
import com.calvezo.app.database.table.RecordingImageTable;
import com.calvezo.app.database.table.RecordingTable;
import com.calvezo.app.database.table.UserRecordingTable;
import com.calvezo.util.FileUtils;
import com.calvezo.util.Log;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;

public class DatabaseManager extends OrmLiteSqliteOpenHelper {

    private static volatile DatabaseManager sInstance = null;
    private static volatile SQLiteDatabase sDb = null;
    /**
     * Number of getInstance calls not yet matched by releaseInstance; it is raised before the
     * storage check, so a null return still counts.
     */
    private static volatile int sCounter = 0;

    /**
     * Passed to the open helper; when the stored version is lower, opening calls onUpgrade with
     * the two numbers.
     */
    private static final int DATABASE_VERSION = 1; // TODO: update while changing database schema
    /**
     * Computed once at class load, which also creates the folder; the constructor computes the
     * path again.
     */
    private static final String DATABASE_NAME = getDatabasePath();

    private static final String TAG = DatabaseManager.class.getName();

    private final DatabaseMigrationTool mDatabaseMigrationTool = new DatabaseMigrationTool();
    private final DatabaseConfigurationTool mDatabaseConfigurationTool = new DatabaseConfigurationTool();

    public static DatabaseManager getInstance(){
        synchronized (DatabaseManager.class) {
            sCounter++;
            Log.i(TAG, ">>> Connected to database manager! Current clients count: " + sCounter);
        }
        // Without external storage, any open helper and connection are closed and null is
        // returned, but the counter stays raised.
        if(!FileUtils.isSdCardAvailable()){
            destroySafe();
            return null;
        }
        synchronized (DatabaseManager.class) {
            // Rebuilds the helper if it reports closed, or if a connection is cached but the file
            // no longer exists or cannot be read.
            if (((sInstance != null) && (!sInstance.isOpen())) || ((sDb != null) && (!isDatabaseExists()))) {
                destroySafe();
            }
            if (sInstance == null) {
                sInstance = new DatabaseManager();
            }
            return sInstance;
        }
    }

    public static void releaseInstance(){
        synchronized (DatabaseManager.class) {
            sCounter--;
            Log.i(TAG, "<<< Disconnected to database manager! Current clients count: " + sCounter);
            // The decrement comes first, so an unmatched release leaves the counter at -1 and
            // throws without restoring it.
            if(sCounter < 0){
                throw new IllegalStateException("No active instances!");
            }else if(sCounter == 0){
                Log.i(TAG, "Destroying database manager due to absence of client connections.");
                destroySafe();
            }
        }
    }

    /**
     * Destroys existing database instance (or instances) in thread-safe manner.
     */
    private static void destroySafe(){
        // Calling sInstance.close() re-enters this method through close(); the monitor is
        // reentrant, and the nested call finds the helper already closed and only clears the
        // field.
        synchronized (DatabaseManager.class) {
            if(sDb != null){
                if(sDb.isOpen()){
                    sDb.close();
                }
                sDb = null;
            }
            if(sInstance != null) {
                if (sInstance.isOpen()) {
                    sInstance.close();
                }
                sInstance = null;
            }
        }
    }

    @Override
    public void close() {
        super.close();
        // Clearing the statics here makes the next getInstance build a fresh helper instead of
        // returning a closed one.
        destroySafe();
    }

    private DatabaseManager() {
        super(new DatabaseContextExt(CalveZoTV.getInstance()), getDatabasePath(),  null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database,
            ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, ChannelGroupTable.class);
            TableUtils.createTable(connectionSource, ChannelTable.class);
            TableUtils.createTable(connectionSource, RecordingImageTable.class);
            TableUtils.createTable(connectionSource, RecordingTable.class);
            TableUtils.createTable(connectionSource, UserRecordingTable.class);
            TableUtils.createTable(connectionSource, DownloadTable.class);
            Log.d(TAG, "Database " + DATABASE_NAME + " has been created successfully.");
            mDatabaseConfigurationTool.configure(new DatabaseFilePermissionsConfig(DATABASE_NAME));
            mDatabaseConfigurationTool.configure(new TriggerCreationConfig(database));
            // On a new database this runs the version-1 policies, because the migration tool
            // gathers versions 1 through DATABASE_VERSION.
            mDatabaseMigrationTool.handle(database, 0, DATABASE_VERSION);
        } catch (SQLException e){
            Log.e(TAG, "Failed to create database " + DATABASE_NAME + "!", e);
            // Rolls the creation back, so the next open creates the schema again.
            throw new android.database.SQLException("Failed to create database " + DATABASE_NAME, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Runs the policies outside a transaction, so a policy that fails partway leaves its
        // earlier changes in place.
        mDatabaseMigrationTool.handle(database, oldVersion, newVersion);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The migration tool returns no policies when oldVersion is greater than newVersion, so a
        // downgrade changes nothing.
        mDatabaseMigrationTool.handle(database, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Runs on every connection the helper opens, not only on the first creation.
        mDatabaseConfigurationTool.configure(new ForeignKeyConstraintsConfig(db));
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return getDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return getDatabase();
    }

    private SQLiteDatabase getDatabase(){
        synchronized (DatabaseManager.class) {
            if(sDb == null){
                // The first request opens through the superclass, which runs onCreate or onUpgrade
                // and then onOpen; the result is reused until destroySafe.
                sDb = super.getWritableDatabase();
            }
            return sDb;
        }
    }

    private static String getDatabasePath(){
        // The leading dot makes a hidden folder named after the package, with a database
        // subfolder; the result of mkdirs is ignored.
        File dir = Environment.getExternalStoragePublicDirectory("." + CalveZoTV.getInstance().getPackageName() + File.separator + "database");
        dir.mkdirs();
        return new File(dir,  "meta.db").getAbsolutePath();
    }

    private static boolean isDatabaseExists() {
        File db = new File(DATABASE_NAME);
        return db.exists() && db.canRead();
    }
}
