/*
 * Callback a subscriber implements to get NetworkStateChanged events on the main thread.
 */
package com.calvezo.app.event;

public interface NetworkEventListener {
    interface NetworkStateChanged {
        public void onEventMainThread(NetworkEvent.NetworkStateChanged event);
    }
}
