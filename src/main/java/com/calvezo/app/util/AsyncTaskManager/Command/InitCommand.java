/*
 * Startup work for the channel list, run as a Task command: make the API available, restore a
 * login from stored credentials, then fetch the channels and groups. Any stage that cannot reach
 * the backend ends in null.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import android.content.Context;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.activity.helper.AccountHelper;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.User;
import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.app.api.model.channel.ChannelGroup;
import com.calvezo.app.model.AuthSetting;
import com.calvezo.util.Log;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Opens a session when none is open, logs in again with the stored credentials, and loads the
 * channels and groups. Returns a map with "channels" (Hashtable by id) and "groups" (Vector), or
 * null when the backend cannot be reached.
 */
public class InitCommand implements ICommand {
    private final Context mContext;

    public InitCommand() {
        this(null);
    }

    public InitCommand(Context context) {
        // Without a context it falls back to the application instance, which can itself be null
        // before the application is created.
        mContext = context != null ? context : CalveZoTV.getInstance();
    }

    @Override
    public Object run() {
        API api = API.getInstance();
        if (!API.isAvailable()) {
            // init is tried once; if the API is still unavailable afterwards, the command gives
            // up.
            api.init();
            if (!API.isAvailable()) {
                Log.d("API is not available!");
                return null;
            }
        }

        AuthSetting auth = mContext == null ? null : AccountHelper.getAuthSetting(mContext);
        if (!api.isLoggedIn() && auth != null) {
            // A failed login returns null and is not retried; loading then continues without a
            // user.
            User user = api.login(auth.getUsername(), auth.getPassword());
            if (user != null) {
                api.setUser(user);
            }
        }

        Hashtable<Integer, Channel> channels = api.getChannels();
        Vector<ChannelGroup> groups = api.getGroups();
        // Both collections must load; if either is missing the result is null rather than a
        // partial map.
        if (channels == null || groups == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("channels", channels);
        result.put("groups", groups);
        return result;
    }
}
