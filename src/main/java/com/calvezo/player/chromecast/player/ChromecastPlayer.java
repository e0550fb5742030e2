/*
 * Drives one Cast receiver as a remote player. open connects the receiver if needed, then load
 * sends the stream URL, seeks to the start position and either plays or pauses. A state updater
 * then polls the receiver to detect the end of the media. Every receiver call is wrapped so a
 * RuntimeException becomes the ERROR state plus a PlayerEvent.Error through fail.
 */
package com.calvezo.player.chromecast.player;

import android.content.Context;

import com.calvezo.player.core.AbstractRemotePlayer;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.dlna.controller.renderer.RemotePlayerStateUpdater;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.source.DataSource;

import de.greenrobot.event.EventBus;

import standin.MediaDevice;
import standin.cast.CastReceiver;

/**
 * Plays a data source on a Cast receiver. Until the session to the receiver is connected the
 * connection counts as suspended, so the overlay waits for it; the media loads once it is.
 */
public class ChromecastPlayer extends AbstractRemotePlayer implements CastReceiver.ConnectionListener {

    private final CastReceiver mReceiver;

    private final RemotePlayerStateUpdater mStateUpdater;

    /**
     * Set first thing in release; onConnected checks it, so a connection that finishes after
     * release loads nothing.
     */
    private boolean mReleased;

    public ChromecastPlayer(final Context context, final EventBus eventBus, final CastReceiver receiver) {
        super(context, eventBus);
        mReceiver = receiver;
        // The updater runs updateState on each tick and counts as ready only in a prepared state
        // (PREPARED, PLAYING, PAUSED, BUFFERING or SEEKING).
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
            // Three cases. With no receiver the open fails at once. A connected receiver loads
            // synchronously. Otherwise ConnectionSuspended is fired and load waits for
            // onConnected.
            if (mReceiver == null) {
                fail(new IllegalStateException("No Cast receiver selected"));
            } else if (mReceiver.isConnected()) {
                load();
            } else {
                fireEvent(new PlayerEvent.ConnectionSuspended());
                mReceiver.connect(this);
            }
        }
    }

    @Override
    public void onConnected() {
        if (!mReleased) {
            // Pairs with the ConnectionSuspended fired by open, so listeners see the connection as
            // restored before the media loads.
            fireEvent(new PlayerEvent.ConnectionRestored());
            load();
        }
    }

    private void load() {
        try {
            mReceiver.load(getDataSource().getStream().getUrl());
            // PREPARED is set only after the load call returns, so if load throws, fail moves
            // straight to ERROR.
            setPlaybackState(PlaybackState.PREPARED);
            final int startPosition = getStartPosition();
            // A start position of 0 or less skips the seek, so the media starts from the
            // receiver's default.
            if (startPosition > 0) {
                mReceiver.seek(startPosition);
            }
            if (getDataSource().isAutoPlay()) {
                mReceiver.play();
                setPlaybackState(PlaybackState.PLAYING);
            } else {
                setPlaybackState(PlaybackState.PAUSED);
            }
            // Polling starts only once the media is loaded; fail and release are the calls that
            // stop it.
            mStateUpdater.start();
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    @Override
    public void play() {
        if (canPlay()) {
            try {
                mReceiver.play();
                setPlaybackState(PlaybackState.PLAYING);
            } catch (RuntimeException e) {
                fail(e);
            }
        }
    }

    @Override
    public void pause() {
        if (canPause()) {
            try {
                mReceiver.pause();
                setPlaybackState(PlaybackState.PAUSED);
            } catch (RuntimeException e) {
                fail(e);
            }
        }
    }

    @Override
    public void seekTo(final int millis) {
        final PlaybackState state = getPlaybackState();
        // Only PLAYING or PAUSED may seek. The state passes through SEEKING and is put back
        // afterwards, e.g. PAUSED → SEEKING → PAUSED, once the receiver's seek returns.
        if (isSeekSupported() && (state.isPlaying() || state.isPaused())) {
            setPlaybackState(PlaybackState.SEEKING);
            try {
                mReceiver.seek(millis);
                setPlaybackState(state);
            } catch (RuntimeException e) {
                fail(e);
            }
        }
    }

    @Override
    public void release() {
        // The flag is set before anything else. The updater is stopped before the receiver, so no
        // poll can see the receiver STOPPED while PLAYING and report a completion.
        mReleased = true;
        mStateUpdater.stop();
        if (mReceiver != null) {
            mReceiver.stop();
        }
        setPlaybackState(getReleasePlaybackState());
        super.release();
    }

    @Override
    public int getPosition() {
        // Returns 0 while no receiver is selected, e.g. after an open that failed for lack of one.
        return mReceiver == null ? 0 : mReceiver.getPosition();
    }

    @Override
    public int getDuration() {
        return mReceiver == null ? 0 : mReceiver.getDuration();
    }

    private void updateState() {
        // The receiver stops by itself only at the end of the media.
        if (getPlaybackState().isPlaying() && mReceiver.getState() == MediaDevice.State.STOPPED) {
            // The updater is stopped before completing, so later ticks cannot report the
            // completion again.
            mStateUpdater.stop();
            makeCompletedState();
        }
    }

    /**
     * Shared error path. Polling stops, the state becomes ERROR, and the cause goes on the bus
     * wrapped in a PlayerException.
     */
    private void fail(final RuntimeException e) {
        mStateUpdater.stop();
        setPlaybackState(PlaybackState.ERROR);
        fireEvent(new PlayerEvent.Error(new PlayerException(e)));
    }
}
