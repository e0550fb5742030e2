/*
 * Source of named tracker parameters, read by EasyTracker.start for the account, sample rate and
 * dry-run flag.
 */
package com.calvezo.app.util.easytracking;

/**
 * Where the tracker reads its parameters by name.
 */
public interface ParameterLoader {

    /**
     * Null when there is no such parameter.
     */
    String getString(String key);

    /**
     * False when there is no such parameter.
     */
    boolean getBoolean(String key);

    int getInt(String key, int defaultValue);
}
