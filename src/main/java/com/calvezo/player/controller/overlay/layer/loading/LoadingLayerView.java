/*
 * Overlay layer that only inflates the loading layout and adds nothing beyond the shared layer
 * base.
 */
package com.calvezo.player.controller.overlay.layer.loading;

import android.content.Context;

import com.calvezo.player.R;
import com.calvezo.player.controller.overlay.layer.LayerView;

import de.greenrobot.event.EventBus;

public final class LoadingLayerView extends LayerView {

    public LoadingLayerView(final Context context, final EventBus eventBus) {
        super(context, eventBus, R.layout.loading_layer);
    }
}
