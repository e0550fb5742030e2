/*
 * Adds an indeterminate progress bar, hidden at first, to the centre of the player view and
 * toggles its visibility from player events on the main thread. BufferingStart shows it and
 * BufferingEnd hides it. A state change to anything but BUFFERING also hides it, so a missing
 * BufferingEnd cannot leave it spinning. destroy undoes both side effects of the constructor.
 */
package com.calvezo.player.controller;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.core.view.PlayerView;

import de.greenrobot.event.EventBus;

/**
 * Shows a progress wheel over the video while the player buffers.
 */
public class BufferingController implements Controller,
        PlayerEventListener.BufferingStart,
        PlayerEventListener.BufferingEnd,
        PlayerEventListener.StateChanged {

    private final PlayerView mPlayerView;
    private final ProgressBar mProgressBar;
    private final EventBus mEventBus;

    public BufferingController(Context context, PlayerView playerView, EventBus eventBus) {
        mPlayerView = playerView;
        mEventBus = eventBus;

        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.GONE);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mPlayerView.addView(mProgressBar, params);

        // Registered last, so no event reaches this controller before the bar is in the view.
        mEventBus.register(this);
    }

    @Override
    public void destroy() {
        // Unregisters before removing the bar, so no late event touches a bar that is no longer in
        // the view.
        mEventBus.unregister(this);
        mPlayerView.removeView(mProgressBar);
    }

    @Override
    public void onEventMainThread(PlayerEvent.BufferingStart event) {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEventMainThread(PlayerEvent.BufferingEnd event) {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Any state but buffering (an error, a pause, a release) takes the wheel away.
     */
    @Override
    public void onEventMainThread(PlayerEvent.StateChanged event) {
        if (!event.getPlaybackState().isBuffering()) {
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
