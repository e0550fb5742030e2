/*
 * Broadcast receiver that listens for media button presses and for audio becoming noisy. Noisy
 * audio, as when headphones are unplugged, posts a HotkeyEvent.Pause. Media buttons go to a
 * PlayerKeysHandler on the same bus, which posts a hotkey only for a key's first down event.
 */
package com.calvezo.player.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.calvezo.player.controller.event.HotkeyEvent;
import com.calvezo.player.util.keyhandler.PlayerKeysHandler;

import de.greenrobot.event.EventBus;

/**
 * Media buttons (headset, remote) control the player; unplugged headphones pause it.
 */
public final class MediaButtonReceiver extends PlayerBroadcastReceiver {

    private final PlayerKeysHandler mKeysHandler;

    public MediaButtonReceiver(final Context context, final EventBus eventBus) {
        super(eventBus);
        // Shares the receiver's bus, so key hotkeys and the noisy pause reach the same
        // subscribers.
        mKeysHandler = new PlayerKeysHandler(eventBus);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            fireEvent(new HotkeyEvent.Pause());
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // A media button intent without a key event is ignored.
            if (event != null) {
                // The handler's return value is ignored; up events and repeats reach it but post
                // nothing.
                mKeysHandler.onKeyPress(event.getKeyCode(), event);
            }
        }
    }

    @Override
    protected IntentFilter getFilter() {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        return filter;
    }
}
