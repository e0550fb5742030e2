/*
 * Broadcast receiver that posts a HotkeyEvent.Pause on the player's bus whenever the screen turns
 * off.
 */
package com.calvezo.player.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calvezo.player.controller.event.HotkeyEvent;

import de.greenrobot.event.EventBus;

/**
 * Pauses the player when the screen goes off and the key guard comes up.
 */
public final class KeyGuardReceiver extends PlayerBroadcastReceiver {

    public KeyGuardReceiver(final EventBus eventBus) {
        super(eventBus);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The filter admits only this action; the check keeps other intents delivered to onReceive
        // from pausing.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            fireEvent(new HotkeyEvent.Pause());
        }
    }

    @Override
    protected IntentFilter getFilter() {
        return new IntentFilter(Intent.ACTION_SCREEN_OFF);
    }
}
