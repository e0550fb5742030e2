/*
 * Runs a given configuration step at once and holds no state, so one instance serves any number of
 * steps.
 */
package com.calvezo.app.database.configuration;

public class DatabaseConfigurationTool {

    public void configure(DatabaseConfig config) {
        config.apply();
    }
}
