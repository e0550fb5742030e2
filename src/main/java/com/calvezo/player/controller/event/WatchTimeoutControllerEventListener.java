/*
 * One listener interface per watch-limit event; each receives its event on the main thread.
 */
package com.calvezo.player.controller.event;

public interface WatchTimeoutControllerEventListener {

    interface TimeoutChanged {
        void onEventMainThread(WatchTimeoutControllerEvent.TimeoutChanged event);
    }

    interface TimeoutExpired {
        void onEventMainThread(WatchTimeoutControllerEvent.TimeoutExpired event);
    }
}
