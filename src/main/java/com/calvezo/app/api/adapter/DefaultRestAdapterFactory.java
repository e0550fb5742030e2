/*
 * Supplies the base API endpoint and adds session, app and affiliate query parameters on top of
 * the headers set by the parent factory.
 */
package com.calvezo.app.api.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Session;

import java.util.Map;

/**
 * Default REST adapter factory for producing base API endpoint URI.
 *
 * Adds the session, app and affiliate query parameters to requests automatically.
 */
public class DefaultRestAdapterFactory extends AbstractRestAdapterFactory {

    @Override
    public String getDefaultServerUrl(Context context) {
        // getHomeServerUrl strips a trailing slash, so "/api" is appended without a double slash.
        return getHomeServerUrl(context) + "/api";
    }

    @Override
    protected Map<String, String> getRequestQueryParams() {
        // Modifies the parent's shared map, which the interceptor reads on each request. A new
        // session key is therefore picked up, and an empty one removes session_key.
        Map<String, String> result = super.getRequestQueryParams();

        String session = Session.getSessionKey();
        if (!TextUtils.isEmpty(session)) {
            result.put("session_key", session);
        } else {
            result.remove("session_key");
        }

        result.put("app_id", API.androidAppId);
        result.put("app_secret", API.androidAppSecret);

        if (!TextUtils.isEmpty(API.androidAffiliateId)) {
            result.put("affid", API.androidAffiliateId);
        }

        return result;
    }
}
