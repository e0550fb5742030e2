/*
 * Declares one callback interface per player event type, so a component implements only the events
 * it needs and is registered on an EventBus that dispatches by method name and parameter type. By
 * the EventBus naming convention, onEventMainThread handlers run on the main thread.
 */
package com.calvezo.player.core.event;

/**
 * Listener interface for player events.
 */
public interface PlayerEventListener {

    interface Initializing {
        void onEventMainThread(PlayerEvent.Initializing event);
    }

    interface Open {
        void onEventMainThread(PlayerEvent.Open event);
    }

    interface Close {
        void onEventMainThread(PlayerEvent.Close event);
    }

    interface DataSourceChanged {
        void onEventMainThread(PlayerEvent.DataSourceChanged event);
    }

    interface Complete {
        void onEventMainThread(PlayerEvent.Complete event);
    }

    interface Error {
        void onEventMainThread(PlayerEvent.Error event);
    }

    interface BufferingStart {
        void onEventMainThread(PlayerEvent.BufferingStart event);
    }

    interface BufferingEnd {
        void onEventMainThread(PlayerEvent.BufferingEnd event);
    }

    /**
     * Groups two overloads, so one implementer receives both the suspended and the restored event
     * through a single registration.
     */
    interface ConnectionChanged {
        void onEventMainThread(PlayerEvent.ConnectionSuspended event);

        void onEventMainThread(PlayerEvent.ConnectionRestored event);
    }

    interface TimelineChanged {
        void onEventMainThread(PlayerEvent.TimelineChanged event);
    }

    interface TimelineReceived {
        void onEventMainThread(PlayerEvent.TimelineReceived event);
    }

    interface VideoSizeChanged {
        void onEventMainThread(PlayerEvent.VideoSizeChanged event);
    }

    interface StateChanged {
        void onEventMainThread(PlayerEvent.StateChanged event);
    }

    /**
     * These surface callbacks are named onEvent rather than onEventMainThread, so EventBus runs
     * them on whatever thread posted the surface event.
     */
    interface SurfaceCreated {
        void onEvent(PlayerEvent.SurfaceCreated event);
    }

    interface SurfaceDestroyed {
        void onEvent(PlayerEvent.SurfaceDestroyed event);
    }

    interface SurfaceChanged {
        void onEvent(PlayerEvent.SurfaceChanged event);
    }

}
