/*
 * On BlackBerry devices, changes the permissions of the folder that holds the database file, and
 * does nothing on other devices. DatabaseManager applies it once, right after it creates the
 * tables.
 */
package com.calvezo.app.database.configuration;

import com.calvezo.util.AndroidUtils;
import com.calvezo.util.FileUtils;
import com.google.common.base.Preconditions;

import java.io.File;

/**
 * Database file permissions configuration.
 */
public class DatabaseFilePermissionsConfig implements DatabaseConfig{
    private final String mDatabaseFilePath;

    public DatabaseFilePermissionsConfig(String databaseFilePath){
        Preconditions.checkNotNull(databaseFilePath, "Specified file path may not be null!");
        mDatabaseFilePath = databaseFilePath;
    }

    @Override
    public void apply() {
        if(AndroidUtils.isBlackberry()){
            // The permissions go on the parent folder, not on the database file itself.
            File dbFolder = new File(mDatabaseFilePath).getParentFile();
            FileUtils.setFilePermissions(dbFolder, true, true, true, true, false);
        }
    }
}
