/*
 * Local players can play only from PAUSED. The constructor takes its arguments in the reverse
 * order of AbstractPlayer's and passes them on.
 */
package com.calvezo.player.core;

import android.content.Context;

import de.greenrobot.event.EventBus;

/**
 * Base of the players that play on this device.
 */
public abstract class AbstractLocalPlayer extends AbstractPlayer {

    public AbstractLocalPlayer(final EventBus eventBus, final Context context) {
        super(context, eventBus);
    }

    @Override
    public boolean canPlay() {
        return getPlaybackState().isPaused();
    }
}
