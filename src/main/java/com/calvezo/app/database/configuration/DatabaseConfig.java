/*
 * One configuration step that acts on the database when apply is called.
 */
package com.calvezo.app.database.configuration;

/**
 * A setting applied to the database.
 */
public interface DatabaseConfig {
    void apply();
}
