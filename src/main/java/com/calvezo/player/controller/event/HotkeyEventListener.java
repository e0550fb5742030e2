/*
 * One single-method interface per hotkey event, so a controller implements only the keys it
 * handles; each method receives its event on the main thread through the bus.
 */
package com.calvezo.player.controller.event;

public interface HotkeyEventListener {

    interface PlayPause {
        void onEventMainThread(HotkeyEvent.PlayPause event);
    }

    interface Play {
        void onEventMainThread(HotkeyEvent.Play event);
    }

    interface Pause {
        void onEventMainThread(HotkeyEvent.Pause event);
    }

    interface Seek {
        void onEventMainThread(HotkeyEvent.Seek event);
    }

    interface Fullscreen {
        void onEventMainThread(HotkeyEvent.Fullscreen event);
    }
}
