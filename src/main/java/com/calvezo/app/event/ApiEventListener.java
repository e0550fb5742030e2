/*
 * Callback contracts, one per ApiEvent payload type, each receiving the matching event object.
 */
package com.calvezo.app.event;

public interface ApiEventListener {
    interface SessionInit {
        public void onEventMainThread(ApiEvent.SessionInit event);
    }

    interface AuthorizationChanged {
        public void onEventMainThread(ApiEvent.AuthorizationChanged event);
    }
}
