/*
 * Guards an action with a boolean flag in a private SharedPreferences file. execute returns early
 * when the flag is set; otherwise it sets the flag, runs the action and reports that it ran.
 */
package com.calvezo.oneshot;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvezo.util.Log;

import java.util.concurrent.Callable;

/**
 * Runs an action once per preferences file and key; the run is remembered in SharedPreferences.
 */
public class OneShotExecutor {

    private static final String TAG = Log.makeLogTag(OneShotExecutor.class);

    private final Context mContext;

    public OneShotExecutor(Context context) {
        // Holds the application context, so an activity passed in is not kept alive by this
        // object.
        mContext = context.getApplicationContext();
    }

    /**
     * Runs the action on the calling thread the first time this file and key are seen.
     *
     * @return true when the action ran before and the caller goes on; false when it ran now
     * and the caller stops here
     */
    public boolean execute(Callable<Void> action, String prefsFileName, String prefsKey) {
        final SharedPreferences prefs = mContext.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        if (prefs.getBoolean(prefsKey, false)) {
            return true;
        }
        // The flag is written before the action runs, so an action that throws is not retried.
        // apply writes to disk in the background, but the in-memory value is visible at once.
        prefs.edit().putBoolean(prefsKey, true).apply();
        try {
            action.call();
        } catch (Exception e) {
            // Failures are only logged; the result is still false because the action did run.
            Log.e(TAG, "One-shot action " + prefsKey + " failed", e);
        }
        return false;
    }
}
