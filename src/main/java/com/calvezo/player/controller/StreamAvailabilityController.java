/*
 * Watches network changes on the bus. When the network connects while the fragment is in ERROR
 * with the I/O error message and still holds a data source, it calls open on the fragment again.
 */
package com.calvezo.player.controller;

import android.content.Context;

import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.receiver.event.ReceiverEvent;
import com.calvezo.player.receiver.event.ReceiverEventListener;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

/**
 * Re-opens the current stream when the network comes back after the stream failed for the lost
 * connection (media_error_io).
 */
public class StreamAvailabilityController implements Controller, ReceiverEventListener.NetworkStateChanged {

    private static final String TAG = Log.makeLogTag(StreamAvailabilityController.class);

    private final VideoPlayerFragment mFragment;
    private final EventBus mEventBus;

    public StreamAvailabilityController(Context context, VideoPlayerFragment fragment, EventBus eventBus) {
        mFragment = fragment;
        mEventBus = eventBus;
        mEventBus.register(this);
    }

    @Override
    public void destroy() {
        mEventBus.unregister(this);
    }

    @Override
    public void onEventMainThread(ReceiverEvent.NetworkStateChanged event) {
        final PlayerException exception = mFragment.getPlayerException();
        // Every condition must hold. Any other error message, a missing exception, a state other
        // than ERROR or a cleared source leaves the player as it is, so a reconnect never re-opens
        // a stream that is working.
        if (event.isConnected() && mFragment.getPlaybackState().isError() && exception != null
                && exception.getMessageResId() == R.string.media_error_io
                && mFragment.getDataSource() != null) {
            Log.d(TAG, "Network is back, re-opening the stream");
            mFragment.open();
        }
    }
}
