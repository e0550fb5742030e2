/*
 * Flat native player whose play and pause go through only when the superclass's canPlay or
 * canPause check allows; otherwise the call does nothing and raises no error.
 */
package com.calvezo.player.mediaplayer;

import android.content.Context;

import de.greenrobot.event.EventBus;

/**
 * Flat player of plain videos on a surface view.
 */
public class PlainNativePlayer extends AbstractFlatNativePlayer {

    public PlainNativePlayer(final EventBus eventBus, final Context context) {
        super(eventBus, context);
    }

    @Override
    public void play() {
        if (canPlay()) {
            playInternal();
        }
    }

    @Override
    public void pause() {
        if (canPause()) {
            pauseInternal();
        }
    }
}
