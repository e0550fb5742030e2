/*
 * Turns a VIEW intent's URI into an action and a value: the URI host names the action and the
 * path, minus its first character, is the value. Action names match the enum without regard to
 * case, and anything else becomes UNKNOWN. getId reads the value as a positive integer.
 */
package com.calvezo.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

public final class OpenAction {

    private final Action mAction;
    private final String mValue;
    private final String mUnknownAction;

    public OpenAction(String action, String value) {
        // The raw string is kept so callers can still read the request when mAction is UNKNOWN.
        mUnknownAction = action;
        mAction = findAction(action);
        mValue = value;
    }

    public static OpenAction from(Intent i) {
        OpenAction openAction = null;
        // Returns null for a null or non-VIEW intent, no data or an empty host.
        if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) {
            Uri data = i.getData();
            if (data != null) {
                String host = data.getHost();
                String path = data.getPath();
                if (!TextUtils.isEmpty(host)) {
                    if (TextUtils.isEmpty(path)) {
                        openAction = new OpenAction(host, null);
                    } else {
                        // The path is trimmed and its first character, the leading slash, dropped.
                        // Example: host "channel", path "/42" gives CHANNEL with value "42".
                        openAction = new OpenAction(host, path.trim().substring(1));
                    }
                }

            }
        }
        return openAction;
    }

    private Action findAction(String action) {
        Action result;
        try {
            // Locale.US keeps the uppercasing independent of the device language; any exception,
            // including from a null name, gives UNKNOWN.
            result = Action.valueOf(action.toUpperCase(Locale.US));
        } catch (Exception e) {
            result = Action.UNKNOWN;
        }
        return result;
    }

    public Action getAction() {
        return mAction;
    }

    public int getId() {
        // Returns -1 for a null, non-numeric or non-positive value. Example: "0" gives -1 and "7"
        // gives 7.
        int id = -1;
        try {
            Integer integer = Integer.valueOf(mValue);
            if (integer > 0) {
                id = integer;
            }
        } catch (NumberFormatException e) {
        }
        return id;
    }

    public String getValue() {
        return mValue;
    }

    public String getUnknownAction() {
        return mUnknownAction;
    }

    @Override
    public String toString() {
        return "OpenAction {" +
                "action=" + mAction +
                ", value=" + mValue +
                ", rawAction=" + mUnknownAction +
                '}';
    }

    public enum Action {
        CHANNELS, CHANNEL, TVGUIDE, GROUP, UNKNOWN
    }
}
