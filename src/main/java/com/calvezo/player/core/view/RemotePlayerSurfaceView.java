/*
 * FrameLayout holding a single TextView with the player_remote_playback string, centred both as
 * text and as a child, to fill the space where video would otherwise show.
 */
package com.calvezo.player.core.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvezo.player.R;

/**
 * Stands in place of the video while it plays on a remote device.
 */
public class RemotePlayerSurfaceView extends FrameLayout {

    public RemotePlayerSurfaceView(final Context context) {
        super(context);
        final TextView text = new TextView(context);
        text.setText(R.string.player_remote_playback);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
