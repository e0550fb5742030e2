/*
 * Registration run as a login command: a refused registration yields the backend's reason, and a
 * successful one stores the credentials as the login credentials.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import android.content.Context;

import com.calvezo.app.activity.helper.AccountHelper;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.User;
import com.calvezo.util.Log;

/**
 * Registers a new user with the backend, who is then logged in like after a LoginCommand. run
 * returns the User, or the backend's reason (a String) when it refused.
 */
public class RegisterCommand extends AbstractLoginCommand {
    private final Context mContext;
    private final String mEmail;
    private final String mPassword;
    private String mReason;

    public RegisterCommand(Context context, String email, String password) {
        super(context);
        mContext = context;
        mEmail = email;
        mPassword = password;
    }

    @Override
    public Object run() {
        Object user = super.run();
        // When super.run yields null, mReason is returned instead: the error text if performLogin
        // saw an error User, otherwise null.
        return user != null ? user : mReason;
    }

    @Override
    protected User performLogin() {
        User user = API.getInstance().register(mEmail, mPassword);
        // An error User is a refusal, so its text is kept in mReason and null is returned in its
        // place.
        if (user != null && user.isError()) {
            mReason = user.getError();
            return null;
        }
        if (user != null) {
            // kept like a login's credentials
            AccountHelper.setAuthSetting(mEmail, mPassword);
            // A failure to save is only logged, and the registration still succeeds.
            try {
                AccountHelper.saveAuth(mContext);
            } catch (Exception e) {
                Log.d("saveAuth: " + e.getMessage());
            }
        }
        return user;
    }
}
