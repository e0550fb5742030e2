/*
 * Login variant carrying an e-mail and password; performLogin passes them unchanged to API.login
 * and returns its User, which is null when the backend returns none.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import android.content.Context;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.User;

/**
 * Logs in with e-mail and password.
 */
public class LoginCommand extends AbstractLoginCommand {
    private final String mUsername;
    private final String mPassword;

    public LoginCommand(Context context, String username, String password) {
        super(context);
        mUsername = username;
        mPassword = password;
    }

    @Override
    protected User performLogin() {
        return API.getInstance().login(mUsername, mPassword);
    }
}
