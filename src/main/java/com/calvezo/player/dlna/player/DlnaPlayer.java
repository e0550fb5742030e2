/*
 * Remote player that drives one renderer through DlnaRouteControlRequestHandler.execute, on the
 * caller's thread. open loads the stream URL, seeks to the start position, plays or pauses as the
 * source asks, and then starts polling; play, pause and seek each send one action and set the
 * matching state. While the player is prepared, each poll reads position, duration and transport
 * state, and a renderer found STOPPED during PLAYING completes playback. Any failing action stops
 * the polling, moves to ERROR and fires a PlayerEvent.Error.
 */
package com.calvezo.player.dlna.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calvezo.player.core.AbstractRemotePlayer;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.dlna.controller.command.DlnaRouteControlRequestHandler;
import com.calvezo.player.dlna.controller.renderer.RemotePlayerStateUpdater;
import com.calvezo.player.dlna.model.device.UpnpDevice;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.source.DataSource;

import de.greenrobot.event.EventBus;

import standin.MediaDevice;

/**
 * Plays a data source on a DLNA renderer through UPnP actions. The renderer's position and
 * transport state are polled while the player is prepared; its stop at the end of the media
 * completes playback.
 */
public class DlnaPlayer extends AbstractRemotePlayer {

    private final DlnaRouteControlRequestHandler mRequestHandler;

    private final RemotePlayerStateUpdater mStateUpdater;

    /**
     * Last known position in ms, taken from a seek or from the latest poll; getPosition returns
     * it.
     */
    private int mPosition;

    /**
     * Duration in ms; it stays 0 until the first poll answers.
     */
    private int mDuration;

    public DlnaPlayer(final Context context, final EventBus eventBus, final UpnpDevice device) {
        super(context, eventBus);
        mRequestHandler = new DlnaRouteControlRequestHandler(device);
        mStateUpdater = new RemotePlayerStateUpdater(new Runnable() {
            @Override
            public void run() {
                updateState();
            }
        }) {
            @Override
            protected boolean isReady() {
                return getPlaybackState().isPrepared();
            }
        };
    }

    @Override
    public void open(final DataSource dataSource) {
        super.open(dataSource);
        // A source opened at its end is already COMPLETED.
        if (getPlaybackState().isPreparing()) {
            try {
                send(new Intent(DlnaRouteControlRequestHandler.ACTION_SET_URI)
                        .putExtra(DlnaRouteControlRequestHandler.EXTRA_URI, dataSource.getStream().getUrl()));
                setPlaybackState(PlaybackState.PREPARED);
                // A positive start position is sought right after loading; 0 starts at the
                // beginning.
                final int startPosition = getStartPosition();
                if (startPosition > 0) {
                    seek(startPosition);
                }
                if (dataSource.isAutoPlay()) {
                    send(DlnaRouteControlRequestHandler.ACTION_PLAY);
                    setPlaybackState(PlaybackState.PLAYING);
                } else {
                    setPlaybackState(PlaybackState.PAUSED);
                }
                // Polling starts only after the URI has loaded; a failure above goes to fail
                // without any polling.
                mStateUpdater.start();
            } catch (RuntimeException e) {
                fail(e);
            }
        }
    }

    @Override
    public void play() {
        if (canPlay()) {
            control(DlnaRouteControlRequestHandler.ACTION_PLAY, PlaybackState.PLAYING);
        }
    }

    @Override
    public void pause() {
        if (canPause()) {
            control(DlnaRouteControlRequestHandler.ACTION_PAUSE, PlaybackState.PAUSED);
        }
    }

    @Override
    public void seekTo(final int millis) {
        final PlaybackState state = getPlaybackState();
        // Seeking happens only from PLAYING or PAUSED. The state shows SEEKING during the action
        // and then returns to the state held before, for example PAUSED, SEEKING, PAUSED.
        if (isSeekSupported() && (state.isPlaying() || state.isPaused())) {
            setPlaybackState(PlaybackState.SEEKING);
            try {
                seek(millis);
                setPlaybackState(state);
            } catch (RuntimeException e) {
                fail(e);
            }
        }
    }

    @Override
    public void release() {
        // Polling stops first, so no later tick queries the renderer that is being stopped.
        mStateUpdater.stop();
        try {
            send(DlnaRouteControlRequestHandler.ACTION_STOP);
        } catch (RuntimeException e) {
            // The renderer may be gone; there is nothing left to stop then.
        }
        setPlaybackState(getReleasePlaybackState());
        super.release();
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    private void seek(final int millis) {
        send(new Intent(DlnaRouteControlRequestHandler.ACTION_SEEK)
                .putExtra(DlnaRouteControlRequestHandler.EXTRA_TARGET, millis));
        // The position is updated at once, without waiting for the next poll to confirm it.
        mPosition = millis;
    }

    private void control(final String action, final PlaybackState newState) {
        try {
            send(action);
            setPlaybackState(newState);
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    private void updateState() {
        try {
            final Bundle info = send(DlnaRouteControlRequestHandler.ACTION_GET_POSITION_INFO);
            mPosition = info.getInt(DlnaRouteControlRequestHandler.EXTRA_POSITION);
            mDuration = info.getInt(DlnaRouteControlRequestHandler.EXTRA_DURATION);
            final String state = info.getString(DlnaRouteControlRequestHandler.EXTRA_TRANSPORT_STATE);
            // Completion is detected only while PLAYING, so a renderer reporting STOPPED while
            // paused or seeking is ignored; polling is cancelled before the completed state is
            // set.
            if (getPlaybackState().isPlaying() && MediaDevice.State.STOPPED.name().equals(state)) {
                mStateUpdater.stop();
                makeCompletedState();
            }
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    /**
     * Shared failure path: polling ends, the state becomes ERROR, and the cause is wrapped in a
     * PlayerException whose message resource is media_error_unknown.
     */
    private void fail(final RuntimeException e) {
        mStateUpdater.stop();
        setPlaybackState(PlaybackState.ERROR);
        fireEvent(new PlayerEvent.Error(new PlayerException(e)));
    }

    /**
     * Every action goes through execute, so a missing renderer or a UPnP failure surfaces here as
     * a RuntimeException, which callers route to fail.
     */
    private Bundle send(final String action) {
        return send(new Intent(action));
    }

    private Bundle send(final Intent request) {
        return mRequestHandler.execute(request);
    }
}
