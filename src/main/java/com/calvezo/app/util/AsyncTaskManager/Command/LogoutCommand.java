/*
 * Logs the user out as a command: it clears stored auth settings, then ends the API session,
 * clears the user and resets subscriptions. It always returns null.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import android.content.Context;

import com.calvezo.app.activity.helper.AccountHelper;
import com.calvezo.app.api.API;
import com.calvezo.app.model.AuthSetting;
import com.calvezo.util.Log;

public class LogoutCommand implements ICommand {
    private Context mContext;

    public LogoutCommand(Context context) {
        mContext = context;
    }

    @Override
    public Object run() {
        API api = API.getInstance();

        // When the API is unavailable nothing is done at all, including the clearing of stored
        // auth.
        if (!API.isAvailable()) {
            Log.d("API is not available!");
        } else {
            // A null context skips only the stored-auth step; the API session is still ended
            // below.
            if (mContext != null) { // clear auth
                AuthSetting authSetting = AccountHelper.getAuthSetting(mContext);
                if (authSetting != null) {
                    Log.d("Logout: reset auth settings...");
                    try {
                        AccountHelper.clearAuth(mContext);
                    } catch (Exception e) {
                        Log.d("saveAuth: " + e.getMessage());
                    }
                }
            }
            api.logout();
            api.setUser(null);
            api.subscriptionReset();
        }

        return null;
    }
}
