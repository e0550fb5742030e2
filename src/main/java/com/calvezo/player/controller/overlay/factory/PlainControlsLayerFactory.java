/*
 * Differs from BaseLayerFactory only in the controls layer, which it builds from the seekable
 * layout; everything else is inherited unchanged.
 */
package com.calvezo.player.controller.overlay.factory;

import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.controller.overlay.layer.controls.ControlsLayerView;

import de.greenrobot.event.EventBus;

/**
 * Layers for a recorded stream (VOD): its controls can seek.
 */
public class PlainControlsLayerFactory extends BaseLayerFactory {

    public PlainControlsLayerFactory(final VideoPlayerFragment player, final EventBus bus) {
        super(player, bus);
    }

    @Override
    public LayerView createControls() {
        // Same view class as the live factory; only the layout differs. With a seek bar present,
        // the view shows position and duration and seeks when the bar is let go.
        return new ControlsLayerView(getFragment(), getEventBus(), R.layout.plain_controls_layer);
    }
}
