/*
 * Declares one callback interface per controller event, each with a single onEventMainThread
 * method that takes that event type. A class receives an event by implementing the matching nested
 * interface, as the overlay controller does for taps and for hover enter and move.
 */
package com.calvezo.player.controller.event;

public interface ControllerEventListener {

    interface Tap {

        void onEventMainThread(ControllerEvent.Tap event);

    }

    interface DoubleTap {

        void onEventMainThread(ControllerEvent.DoubleTap event);

    }

    interface LongPress {

        void onEventMainThread(ControllerEvent.LongPress event);

    }

    interface MouseClick {

        void onEventMainThread(ControllerEvent.MouseClick event);

    }

    interface HoverEnter {

        void onEventMainThread(ControllerEvent.HoverEnter event);

    }

    interface HoverMove {

        void onEventMainThread(ControllerEvent.HoverMove event);

    }

    interface HoverExit {

        void onEventMainThread(ControllerEvent.HoverExit event);

    }

    interface WindowFocusChanged {

        void onEventMainThread(ControllerEvent.WindowFocusChanged event);

    }

    interface ZoomAction {

        void onEventMainThread(ControllerEvent.ZoomAction event);

    }

}
