/*
 * Runs a login as a command: it makes sure the shared API singleton is available, then ends any
 * current session and calls the subclass's performLogin. A returned user is set on the API. A null
 * result or an exception instead wipes the stored auth settings.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import android.content.Context;

import com.calvezo.app.activity.helper.AccountHelper;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.User;
import com.calvezo.app.model.AuthSetting;
import com.calvezo.util.Log;
import com.google.common.base.Preconditions;

public abstract class AbstractLoginCommand implements ICommand {
    private static final String TAG = Log.makeLogTag(AbstractLoginCommand.class);
    private static final short RETRY_COUNT = 2;
    private final Context mContext;

    public AbstractLoginCommand(Context context) {
        mContext = Preconditions.checkNotNull(context);
    }

    @Override
    public Object run() {
        Object result = null;
        API api = API.getInstance();

        // Allows at most RETRY_COUNT init calls. With 2, if attempts 0 and 1 both leave the API
        // unavailable, the check after attempt 1 (i + 1 == 2) returns null.
        for (short i = 0; !API.isAvailable(); i++) {
            Log.d(TAG, "Reinitializing API instance. Attempt: " + i + " / " + RETRY_COUNT);

            api.init();

            // give up once RETRY_COUNT attempts have been made
            if (i + 1 == RETRY_COUNT && !API.isAvailable()) {
                Log.d(TAG, "API is not available!");
                return result;
            }
        }

        try {
            // Ends an existing session first, so the new login does not carry over the previous
            // user or subscription state.
            if (api.isLoggedIn()) {
                logOut();
            }

            result = performLogin();
            if (result != null) {
                api.setUser((User) result);
            } else {
                clearAuth();
            }
        } catch (Exception e) {
            clearAuth();
            Log.d("LoginCommand: " + e.getMessage());
        }

        return result;
    }

    private void logOut() {
        API api = API.getInstance();
        api.logout();
        api.setUser(null);
        api.subscriptionReset();
    }

    /**
     * Touches storage only when saved auth settings exist. A failure to clear them is logged and
     * swallowed, so run still returns normally.
     */
    private void clearAuth() {
        AuthSetting authSetting = AccountHelper.getAuthSetting(mContext);
        if (authSetting != null) {
            Log.d(TAG, "Logout: resetting auth settings...");
            try {
                AccountHelper.clearAuth(mContext);
            } catch (Exception e) {
                Log.d(TAG, "Failed to reset auth: " + e.getMessage());
            }
        }
    }

    /**
     * Subclasses return the logged-in user, or null to signal failure, which makes run clear the
     * stored auth.
     */
    protected abstract User performLogin();
}
