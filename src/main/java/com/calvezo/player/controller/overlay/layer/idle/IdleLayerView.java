/*
 * Shows the idle overlay: a logo plus a text line that stays hidden until a watch-timeout expiry
 * arrives on the event bus, and is hidden again whenever the player opens a source. The view
 * registers with the bus when it is built and unregisters in onDestroy, so its handlers run only
 * between those two calls.
 */
package com.calvezo.player.controller.overlay.layer.idle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvezo.player.R;
import com.calvezo.player.controller.event.WatchTimeoutControllerEvent;
import com.calvezo.player.controller.event.WatchTimeoutControllerEventListener;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;

import de.greenrobot.event.EventBus;

@SuppressLint("ViewConstructor")
public final class IdleLayerView extends LayerView implements WatchTimeoutControllerEventListener.TimeoutExpired, PlayerEventListener.Open {

    private final TextView mIdleText;

    public IdleLayerView(final Context context, final EventBus eventBus) {
        super(context, eventBus, R.layout.idle_layer);

        getEventBus().register(this);

        final ImageView logoImage = (ImageView) findViewById(R.id.idle_logo);
        // The bundled logo is set only when the layout left the image empty, so a drawable already
        // given in the layout is kept.
        if (logoImage.getDrawable() == null) {
            logoImage.setImageResource(R.drawable.idle_logo);
        }

        mIdleText = (TextView) findViewById(R.id.idle_text);
        // Starts hidden; only a timeout expiry makes it visible.
        mIdleText.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops timeout and open events from reaching a destroyed layer.
        getEventBus().unregister(this);
    }

    @Override
    public void onEventMainThread(final PlayerEvent.Open event) {
        // A newly opened source clears any timeout message left from the previous playback.
        mIdleText.setVisibility(View.GONE);
    }

    @Override
    public void onEventMainThread(final WatchTimeoutControllerEvent.TimeoutExpired event) {
        mIdleText.setText(R.string.videoplayer_watchtimeout_expired);
        mIdleText.setVisibility(View.VISIBLE);
    }
}
