/*
 * Event type carrying whether the device is connected after a network change; the value is fixed
 * at construction.
 */
package com.calvezo.app.event;

public interface NetworkEvent {
    /**
     * Posted when a network comes up or goes away.
     */
    final class NetworkStateChanged {
        private final boolean mConnected;

        public NetworkStateChanged(boolean connected) {
            mConnected = connected;
        }

        public boolean isConnected() {
            return mConnected;
        }
    }
}
