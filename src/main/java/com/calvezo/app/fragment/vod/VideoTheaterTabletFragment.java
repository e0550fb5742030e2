/*
 * Tablet hooks for the theater: after the base view setup it points the inherited info layout at
 * the preview pane and keeps the player frame, which it switches to fullscreen whenever the base
 * reports a change.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.view.View;

import com.calvezo.app.R;
import com.calvezo.view.AspectRatioFrameLayout;

/**
 * Tablet variant: the player beside the preview; fullscreen lets the player fill the screen.
 */
public class VideoTheaterTabletFragment extends VideoTheaterFragment {
    private AspectRatioFrameLayout mPlayerLayout;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mInfoLayout = view.findViewById(R.id.preview_layout);
        mPlayerLayout = (AspectRatioFrameLayout) view.findViewById(R.id.player_layout);
    }

    @Override
    protected void onFullscreenChanged(boolean isFullscreen) {
        super.onFullscreenChanged(isFullscreen);
        mPlayerLayout.setFullscreen(isFullscreen);
    }
}
