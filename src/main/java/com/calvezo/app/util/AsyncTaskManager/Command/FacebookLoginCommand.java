/*
 * Login variant whose credential is a Facebook access token; performLogin passes the token
 * unchanged to API.loginFacebook and returns the User it gets back.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import android.content.Context;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.User;

/**
 * Logs in the user the backend links to a Facebook access token.
 */
public class FacebookLoginCommand extends AbstractLoginCommand {
    private final String mAccessToken;

    public FacebookLoginCommand(Context context, String accessToken) {
        super(context);
        mAccessToken = accessToken;
    }

    @Override
    protected User performLogin() {
        return API.getInstance().loginFacebook(mAccessToken);
    }
}
