/*
 * Base for receivers registered at run time, which turn broadcasts into events on the player's
 * bus. Subclasses supply the filter and call fireEvent from onReceive. register and unregister
 * must be called in pairs with the same context. Android throws on unregistering a receiver that
 * is not registered.
 */
package com.calvezo.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import de.greenrobot.event.EventBus;

/**
 * Receiver registered at run time by a player fragment; it turns broadcasts into events on the
 * player's bus.
 */
public abstract class PlayerBroadcastReceiver extends BroadcastReceiver {

    private final EventBus mEventBus;

    public PlayerBroadcastReceiver(final EventBus eventBus) {
        mEventBus = eventBus;
    }

    public void register(final Context context) {
        // From API 33 registerReceiver takes an export flag, and this receiver is registered as
        // exported; older releases use the overload without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, getFilter(), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, getFilter());
        }
    }

    public void unregister(final Context context) {
        context.unregisterReceiver(this);
    }

    protected abstract IntentFilter getFilter();

    protected void fireEvent(final Object event) {
        mEventBus.post(event);
    }
}
