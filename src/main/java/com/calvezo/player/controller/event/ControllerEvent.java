/*
 * Defines the event payloads of the player controller: marker classes with no data for taps,
 * double taps, long presses and mouse clicks, and classes that carry one boolean for window focus
 * and zoom.
 */
package com.calvezo.player.controller.event;

public interface ControllerEvent {

    final class Tap {}

    final class DoubleTap {}

    final class LongPress {}

    final class MouseClick {}

    final class WindowFocusChanged {

        private final boolean mHasFocused;

        public WindowFocusChanged(boolean hasFocused) {
            mHasFocused = hasFocused;
        }

        public boolean isFocused() {
            return mHasFocused;
        }

    }

    final class ZoomAction {

        private final boolean mIsFullscreen;

        public ZoomAction(boolean isFullscreen) {
            mIsFullscreen = isFullscreen;
        }

        public boolean isFullscreen() {
            return mIsFullscreen;
        }

    }

    /**
     * Common supertype for the three hover events, so they can be handled as one kind.
     */
    interface HoverEvent {}

    final class HoverEnter implements HoverEvent {}

    final class HoverMove implements HoverEvent {}

    final class HoverExit implements HoverEvent {}

}
