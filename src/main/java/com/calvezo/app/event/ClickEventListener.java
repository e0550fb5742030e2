/*
 * Callback a subscriber implements to receive ErrorRetryClick events on the main thread.
 */
package com.calvezo.app.event;

public interface ClickEventListener {
    interface ErrorRetryClick {
        public void onEventMainThread(ClickEvent.ErrorRetryClick event);
    }
}
