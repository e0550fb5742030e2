/*
 * Differs from BaseLayerFactory only in the controls layer, which it builds from the live layout;
 * everything else is inherited unchanged.
 */
package com.calvezo.player.controller.overlay.factory;

import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.controller.overlay.layer.controls.ControlsLayerView;

import de.greenrobot.event.EventBus;

/**
 * Layers for a live stream: its controls have no seek bar.
 */
public class LiveControlsLayerFactory extends BaseLayerFactory {

    public LiveControlsLayerFactory(final VideoPlayerFragment player, final EventBus bus) {
        super(player, bus);
    }

    @Override
    public LayerView createControls() {
        // ControlsLayerView accepts a layout without a seek bar and then skips all timeline
        // updates.
        return new ControlsLayerView(getFragment(), getEventBus(), R.layout.live_controls_layer);
    }
}
