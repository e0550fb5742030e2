/*
 * Test helper placed in the Facebook SDK's login package so it can reach package-private
 * LoginClient and LoginFragment. It builds the result intent of a token login from the login
 * intent's request.
 */
package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;

/**
 * Builds the answer the Facebook login screen gives back (the SDK's own types, package-private).
 */
public final class FacebookResults {
    private FacebookResults() {
    }

    public static Intent success(Intent loginIntent, AccessToken token) {
        LoginClient.Request request = loginIntent.getParcelableExtra("request");
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
    }
}
