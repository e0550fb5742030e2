/*
 * A plain LayerView built with layout id 0; it adds no views, listeners or behaviour of its own.
 */
package com.calvezo.player.controller.overlay.layer.playback;

import android.annotation.SuppressLint;
import android.content.Context;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.layer.LayerView;

import de.greenrobot.event.EventBus;

/**
 * The empty, transparent layer shown while the video plays without controls.
 */
@SuppressLint("ViewConstructor")
public class PlaybackLayerView extends LayerView {

    public PlaybackLayerView(final Context context, final EventBus eventBus, final VideoPlayerFragment fragment) {
        super(context, eventBus, 0);
    }
}
