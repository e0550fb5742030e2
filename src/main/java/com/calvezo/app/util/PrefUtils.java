/*
 * Stores in default shared preferences whether the user has learned the navigation drawer,
 * defaulting to false until it is marked.
 */
package com.calvezo.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils {
    public static final String PREF_DRAWER_LEARNED = "pref_drawer_learned";

    public static boolean isDrawerLearned(Context ctx) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getBoolean(PREF_DRAWER_LEARNED, false);
    }

    public static void markDrawerLearned(Context ctx) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        //noinspection CommitPrefEdits
        sp.edit().putBoolean(PREF_DRAWER_LEARNED, true).commit();
    }
}
