/*
 * Maps key codes to HotkeyEvent objects and posts them on the player's bus. It serves both
 * activity key handling and the media button receiver. A new event object is created for each
 * call.
 */
package com.calvezo.player.util.keyhandler;

import android.view.KeyEvent;

import com.calvezo.player.controller.event.HotkeyEvent;

import de.greenrobot.event.EventBus;

/**
 * Turns hardware and remote keys into {@link HotkeyEvent}s on the player's bus.
 */
public class PlayerKeysHandler {

    private final EventBus mEventBus;

    public PlayerKeysHandler(final EventBus eventBus) {
        mEventBus = eventBus;
    }

    /**
     * @return true if the key is a player key; only its first down posts the hotkey.
     */
    public boolean onKeyPress(final int keyCode, final KeyEvent event) {
        final Object hotkey = getHotkey(keyCode);
        // Only the first ACTION_DOWN posts. Holding DPAD_RIGHT sends one Seek(true); the repeats
        // and the ACTION_UP send nothing.
        if (hotkey != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            mEventBus.post(hotkey);
        }
        // True for every event of a player key, down, repeat or up, so callers consume the whole
        // press and not just the down that acted.
        return hotkey != null;
    }

    private static Object getHotkey(final int keyCode) {
        // Several keys share an action: space, enter, D-pad center and headset hook all toggle
        // play and pause. Any key not listed returns null.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return new HotkeyEvent.PlayPause();
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return new HotkeyEvent.Play();
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return new HotkeyEvent.Pause();
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return new HotkeyEvent.Seek(true);
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return new HotkeyEvent.Seek(false);
            case KeyEvent.KEYCODE_F:
                return new HotkeyEvent.Fullscreen();
            default:
                return null;
        }
    }
}
