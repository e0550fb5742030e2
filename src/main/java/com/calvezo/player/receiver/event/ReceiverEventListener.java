/*
 * Subscriber contract whose method name makes EventBus deliver NetworkStateChanged on the main
 * thread.
 */
package com.calvezo.player.receiver.event;

/**
 * Listener interfaces for {@link ReceiverEvent}s.
 */
public interface ReceiverEventListener {

    interface NetworkStateChanged {
        void onEventMainThread(ReceiverEvent.NetworkStateChanged event);
    }
}
