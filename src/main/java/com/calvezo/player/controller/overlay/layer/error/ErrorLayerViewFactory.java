/*
 * Holds the fragment and bus so callers can build error layers without them; every create call
 * returns a new ErrorLayerView, and nothing is cached.
 */
package com.calvezo.player.controller.overlay.layer.error;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.layer.LayerView;

import de.greenrobot.event.EventBus;

/**
 * Builds the error layer of a player.
 */
public class ErrorLayerViewFactory {

    private final VideoPlayerFragment mFragment;
    private final EventBus mEventBus;

    public ErrorLayerViewFactory(final VideoPlayerFragment fragment, final EventBus eventBus) {
        mFragment = fragment;
        mEventBus = eventBus;
    }

    public LayerView create() {
        return new ErrorLayerView(mFragment, mEventBus);
    }
}
