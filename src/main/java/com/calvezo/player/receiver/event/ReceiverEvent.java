/*
 * Marker interface for events from the player's receivers; NetworkStateChanged carries an
 * immutable connected flag.
 */
package com.calvezo.player.receiver.event;

/**
 * Events the player's broadcast receivers post.
 */
public interface ReceiverEvent {

    final class NetworkStateChanged implements ReceiverEvent {

        private final boolean mConnected;

        public NetworkStateChanged(final boolean connected) {
            mConnected = connected;
        }

        public boolean isConnected() {
            return mConnected;
        }
    }
}
