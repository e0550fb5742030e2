/*
 * Inflated from the error layout; on each show it puts the message resource of the fragment's
 * current PlayerException into its text view, or the unknown-error message when there is none.
 */
package com.calvezo.player.controller.overlay.layer.error;

import android.annotation.SuppressLint;
import android.widget.TextView;

import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.exception.PlayerException;

import de.greenrobot.event.EventBus;

/**
 * Shows the message of the player's last error. The layer is built before the error happens, so
 * the message is read each time it is shown.
 */
@SuppressLint("ViewConstructor")
public class ErrorLayerView extends LayerView {

    private final VideoPlayerFragment mFragment;
    private final TextView mErrorText;

    public ErrorLayerView(final VideoPlayerFragment fragment, final EventBus eventBus) {
        super(fragment.getActivity(), eventBus, R.layout.error_layer);
        mFragment = fragment;
        mErrorText = (TextView) findViewById(R.id.error_text);
    }

    @Override
    public void onShow() {
        super.onShow();
        final PlayerException exception = mFragment.getPlayerException();
        // The exception carries a string resource id, so setText resolves it in the current
        // locale.
        mErrorText.setText(exception != null ? exception.getMessageResId() : R.string.media_error_unknown);
    }
}
