/*
 * Collects the migration policies for a schema version change and applies them in order. handle
 * asks extractUpgradePolicies for a list, which is filled only when moving to a higher version.
 * For each version from oldVersion+1 through newVersion it adds that version's policies from a
 * dictionary keyed by version. Downgrades and unchanged versions get an empty list, so nothing
 * runs. handleInTransaction wraps the same work in an OrmLite transaction.
 */
package com.calvezo.app.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.calvezo.util.Log;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Applies database migration policies between schema versions.
 */
public class DatabaseMigrationTool{

    private static final String TAG = Log.makeLogTag(DatabaseMigrationTool.class);

    public void handle(SQLiteDatabase database, int oldVersion, int newVersion){
        List<MigrationPolicy> migrationPolicies = Lists.newArrayList();
        migrationPolicies.addAll(extractUpgradePolicies(database, oldVersion, newVersion));
        // Logs only when at least one policy will run, so opens that need no migration stay quiet.
        if(migrationPolicies.size() > 0) {
            Log.i(TAG, "Applying database migration policies for database " + (oldVersion > newVersion ? "downgrade" : "upgrade") + " from version " + oldVersion + " to version " + newVersion);
        }
        for(MigrationPolicy policy : migrationPolicies){
            Log.i(TAG, "Applying " + policy.getClass().getSimpleName() +"...");
            // Order is by ascending version, then by list order inside a version; an unchecked
            // exception from apply skips the policies after it.
            policy.apply();
        }
    }

    public void handleInTransaction(final SQLiteDatabase database, ConnectionSource connectionSource, final int oldVersion, final int newVersion){
        try {
            // OrmLite rolls the transaction back if the callable throws, so the policies commit
            // together or not at all.
            TransactionManager.callInTransaction(connectionSource,
                    new Callable<Object>() {
                        public Object call() throws Exception {
                            handle(database, oldVersion, newVersion);
                            return null;
                        }
                    }
            );
        } catch (SQLException e){
            e.printStackTrace();
            // Rolls the upgrade back, so the version is not raised over unmigrated data.
            throw new android.database.SQLException("Database migration failed", e);
        }
    }

    private List<MigrationPolicy> extractUpgradePolicies(SQLiteDatabase database, final int oldVersion, final int newVersion){
        List<MigrationPolicy> result = Lists.newArrayList();
        // Equal or lower target versions skip the lookup and return the empty list.
        if(oldVersion < newVersion) {
            final ImmutableMap<Integer, ImmutableList<MigrationPolicy>> policiesDictionary = generateDatabaseUpgradeDictionary(database);
            // Example: from 0 to 1 only key 1 is read, giving the downloads merge policy and then
            // the recordings merge policy. From 1 to 1 the loop does not run.
            for (int policiesBatchKey = oldVersion + 1;
                 policiesBatchKey <= newVersion;
                 policiesBatchKey++) {
                Log.i(TAG, "Extracting database migration policies for database upgrade from version: " + oldVersion + " to version: " + newVersion);
                // ImmutableMap.get returns null for a version with no entry, so that version adds
                // nothing.
                final ImmutableList<MigrationPolicy> policiesBatch = policiesDictionary.get(policiesBatchKey);
                if (policiesBatch != null && !policiesBatch.isEmpty()) {
                    result.addAll(policiesBatch);
                }
            }
            if(result.size() > 0) {
                Log.i(TAG, "Extracted " + result.size() + " database upgrade migration policies.");
            }
        }
        return result;
    }

    private ImmutableMap<Integer, ImmutableList<MigrationPolicy>> generateDatabaseUpgradeDictionary(SQLiteDatabase db){
        // Only version 1 has policies, and they are bound to db; every extraction builds new
        // policy objects.
        return ImmutableMap.of( 1, ImmutableList.<MigrationPolicy>of(new DownloadsMergeMigrationPolicy(db), new RecordingsMergeMigrationPolicy(db)));
    }
}
