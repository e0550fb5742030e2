/*
 * Credentials pass through two stages. setAuthSetting keeps a pending pair in memory, and saveAuth
 * writes that pair to the private "auth" preferences, which getAuthSetting reads back.
 * getAuthSetting never looks at the pending pair, so credentials that were set but not saved are
 * invisible to it. All methods lock on the class, so a save cannot interleave with a clear.
 */
package com.calvezo.app.activity.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvezo.app.model.AuthSetting;

/**
 * Keeps the login credentials: setAuthSetting holds them in memory, saveAuth stores them in the
 * app's preferences, clearAuth forgets both.
 */
public final class AccountHelper {
    private static final String PREFERENCES = "auth";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";

    private static AuthSetting sPending;

    private AccountHelper() {
    }

    public static synchronized void setAuthSetting(String username, String password) {
        sPending = new AuthSetting(username, password);
    }

    public static synchronized void saveAuth(Context context) {
        // With nothing set since the last clear there is nothing to save, and the stored values
        // stay as they are.
        if (sPending != null) {
            getPreferences(context).edit()
                    .putString(KEY_USERNAME, sPending.getUsername())
                    .putString(KEY_PASSWORD, sPending.getPassword())
                    .commit();
        }
    }

    public static synchronized void clearAuth(Context context) {
        sPending = null;
        // Clears every key in the "auth" file, not only the two written here. commit writes
        // synchronously before returning.
        getPreferences(context).edit().clear().commit();
    }

    /**
     * The stored credentials, or null when none are stored.
     */
    public static synchronized AuthSetting getAuthSetting(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String username = preferences.getString(KEY_USERNAME, null);
        return username == null ? null : new AuthSetting(username, preferences.getString(KEY_PASSWORD, null));
    }

    private static SharedPreferences getPreferences(Context context) {
        // Goes through the application context, so callers may pass any Context, such as an
        // activity.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
