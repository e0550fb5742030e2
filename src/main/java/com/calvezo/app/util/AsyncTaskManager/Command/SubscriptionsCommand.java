/*
 * Fetches the subscriptions after at most one init attempt; availability is checked again after
 * init, so an unreachable backend gives null instead of a call.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;

/**
 * The subscriptions the backend offers (API.getSubscriptions); a session is opened first when none
 * is. Returns null when the backend cannot be reached.
 */
public class SubscriptionsCommand implements ICommand {

    @Override
    public Object run() {
        API api = API.getInstance();
        if (!API.isAvailable()) {
            api.init();
        }
        return API.isAvailable() ? api.getSubscriptions() : null;
    }
}
