/*
 * Immutable pair of username and password; InitCommand reads it through AccountHelper to log in
 * again. Neither value is checked for null.
 */
package com.calvezo.app.model;

/**
 * Stored login credentials.
 */
public class AuthSetting {
    private final String mUsername;
    private final String mPassword;

    public AuthSetting(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}
