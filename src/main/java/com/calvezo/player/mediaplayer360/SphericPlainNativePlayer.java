/*
 * 360 native player whose play and pause go through only when the superclass's canPlay or canPause
 * check allows; otherwise the call does nothing.
 */
package com.calvezo.player.mediaplayer360;

import android.content.Context;

import de.greenrobot.event.EventBus;

/**
 * 360 player of plain (non-interactive) videos.
 */
public class SphericPlainNativePlayer extends AbstractSphericNativePlayer {

    public SphericPlainNativePlayer(final EventBus eventBus, final Context context) {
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
