/*
 * Overlay layer that only inflates the waiting-for-connection layout, with no behaviour beyond
 * what the shared layer base gives it.
 */
package com.calvezo.player.controller.overlay.layer.loading;

import android.content.Context;

import com.calvezo.player.R;
import com.calvezo.player.controller.overlay.layer.LayerView;

import de.greenrobot.event.EventBus;

public class WaitingForConnectionLayerView extends LayerView {

    public WaitingForConnectionLayerView(final Context context, final EventBus eventBus) {
        super(context, eventBus, R.layout.waiting_for_connection_layer);
    }
}
