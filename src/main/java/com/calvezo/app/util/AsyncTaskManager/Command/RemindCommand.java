/*
 * Password reminder request; a null reason from the backend means success and becomes
 * Boolean.TRUE.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;

/**
 * Asks the backend to send a password reminder to an e-mail. run returns Boolean.TRUE when it was
 * sent, else the backend's reason (a String).
 */
public class RemindCommand implements ICommand {
    private final String mEmail;

    public RemindCommand(String email) {
        mEmail = email;
    }

    @Override
    public Object run() {
        API api = API.getInstance();
        if (!API.isAvailable()) {
            api.init();
        }
        // api.remind is called whether or not init made the API available, and its return value
        // alone decides the result.
        String reason = api.remind(mEmail);
        return reason == null ? Boolean.TRUE : reason;
    }
}
