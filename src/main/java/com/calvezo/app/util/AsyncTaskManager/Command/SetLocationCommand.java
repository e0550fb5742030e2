/*
 * Location update for the current session; this command opens no session of its own. Callers tell
 * success from refusal by whether the result is a Boolean or a String.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;

/**
 * Sets the logged-in user's country and city with the backend. run returns Boolean.TRUE when the
 * user is located, else the backend's reason (a String).
 */
public class SetLocationCommand implements ICommand {
    private final String mCountryCode;
    private final String mCity;

    public SetLocationCommand(String countryCode, String city) {
        mCountryCode = countryCode;
        mCity = city;
    }

    @Override
    public Object run() {
        String reason = API.getInstance().setUserLocation(mCountryCode, mCity);
        return reason == null ? Boolean.TRUE : reason;
    }
}
