/*
 * Supplies tracker configuration by key. The analytics key comes from the API settings; other
 * strings, booleans and integers come from app resources looked up by name in the app's own
 * package. A missing resource gives null, false or the caller's default.
 */
package com.calvezo.app.util.easytracking;

import android.content.Context;

import com.calvezo.app.api.API;

public class TrackerParameterLoader implements ParameterLoader {

    private final Context ctx;

    public TrackerParameterLoader(Context ctx) {
        if (ctx == null) {
            throw new NullPointerException("Context cannot be null");
        }
        this.ctx = ctx;
    }

    private int getResourceIdForType(String key, String type) {
        // getIdentifier returns 0 when no resource of that name and type exists, and every getter
        // treats 0 as "not found".
        return ctx == null ? 0 : ctx.getResources().getIdentifier(key, type, ctx.getPackageName());
    }

    @Override
    public String getString(String key) {
        String value = null;

        // This key never reads resources; a null or empty key from the settings yields null.
        if (key.equals("ga_api_key")) {
            String apiKey = API.getInstance().getSetting().getGoogleTrackerKey();
            if (apiKey != null && apiKey.length() > 0) {
                value = apiKey;
            }
        } else {
            int resId = getResourceIdForType(key, "string");
            value = resId == 0 ? null : ctx.getString(resId);
        }

        return value;
    }

    @Override
    public boolean getBoolean(String key) {
        boolean value = false;
        int resId = getResourceIdForType(key, "bool");
        if (resId != 0) {
            // The resource is read as text, and only a case-insensitive "true" counts as true.
            value = "true".equalsIgnoreCase(ctx.getString(resId));
        }
        return value;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        int value = defaultValue;
        try {
            int resId = getResourceIdForType(key, "integer");
            if (resId != 0) {
                // Text that is not a valid integer raises NumberFormatException, which leaves the
                // caller's default in place.
                value = Integer.parseInt(ctx.getString(resId));
            }
        } catch (NumberFormatException e) {
            // keep the default value
        }
        return value;
    }
}
