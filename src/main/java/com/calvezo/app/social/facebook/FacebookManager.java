/*
 * Process-wide holder of the Facebook login state. init must run before isFacebookEnabled means
 * anything; until then it reports false. The callback manager is created on first request, and
 * that same instance is handed to every later caller, so all callers register with and forward to
 * one object.
 */
package com.calvezo.app.social.facebook;

import android.text.TextUtils;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Facebook login. It is on when the build has a Facebook app id (R.string.facebook_id); the SDK
 * is started with it from Application.onCreate, before API's identity fields are set.
 */
public final class FacebookManager {
    /**
     * Unmodifiable, so callers of getLoginPermissions cannot change what later logins ask for.
     */
    private static final Collection<String> LOGIN_PERMISSIONS =
            Collections.unmodifiableList(Arrays.asList("public_profile", "email"));
    private static FacebookManager sInstance;

    private CallbackManager mCallbackManager;
    private boolean mEnabled;

    private FacebookManager() {
    }

    public static synchronized FacebookManager getInstance() {
        if (sInstance == null) {
            sInstance = new FacebookManager();
        }
        return sInstance;
    }

    public void init() {
        CalveZoTV app = CalveZoTV.getInstance();
        String applicationId = app.getString(R.string.facebook_id);
        // An empty id leaves the SDK off, and an SDK that is already set up is not started a
        // second time.
        if (!TextUtils.isEmpty(applicationId) && !FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId(applicationId);
            FacebookSdk.sdkInitialize(app);
        }
        // Read from the SDK rather than from the id, so an SDK set up elsewhere also enables
        // login.
        mEnabled = FacebookSdk.isInitialized();
    }

    public boolean isFacebookEnabled() {
        return mEnabled;
    }

    public synchronized CallbackManager getCallbackManager() {
        if (mCallbackManager == null) {
            mCallbackManager = CallbackManager.Factory.create();
        }
        return mCallbackManager;
    }

    /**
     * Read permissions the login asks for; all must be granted.
     */
    public Collection<String> getLoginPermissions() {
        return LOGIN_PERMISSIONS;
    }
}
