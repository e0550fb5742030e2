/*
 * Event classes that carry no state, except Seek, which holds only its direction. The bus routes
 * each event by its class to the matching listener method.
 */
package com.calvezo.player.controller.event;

/**
 * What a hardware or remote key asks the player to do. The keys handler posts these and the
 * HotkeyController carries them out.
 */
public interface HotkeyEvent {

    final class PlayPause {}

    final class Play {}

    final class Pause {}

    final class Seek {

        private final boolean mForward;

        public Seek(boolean forward) {
            mForward = forward;
        }

        public boolean isForward() {
            return mForward;
        }
    }

    final class Fullscreen {}
}
