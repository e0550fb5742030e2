/*
 * Event classes for UI clicks; ErrorRetryClick carries no data, only its type matters.
 */
package com.calvezo.app.event;

/**
 * Clicks posted on the event bus.
 */
public interface ClickEvent {
    /**
     * The retry button of a failed load.
     */
    final class ErrorRetryClick {
        public ErrorRetryClick() {
        }
    }
}
