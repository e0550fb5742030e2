/*
 * Fetches channel info for one id and quality from the API singleton as a command, returning a
 * ChannelInfo or null.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.ChannelInfo;
import com.calvezo.util.Log;

public class ChannelInfoCommand implements ICommand {
    private int _id;
    private String _quality;

    public ChannelInfoCommand(int id, String quality) {
        _id = id;
        _quality = quality;
    }

    public int getId() {
        return _id;
    }

    @Override
    public Object run() {
        ChannelInfo result = null;
        API api = API.getInstance();

        // Null is returned both when the API is unavailable and when getChannel throws, so callers
        // cannot tell these cases apart.
        if (!API.isAvailable()) {
            Log.d("API is not available!");
        } else {
            try {
                result = api.getChannel(_id, _quality);
            } catch (Exception e) {
                Log.d(e.getMessage());
            }
        }

        return result;
    }
}
