/*
 * Base for remote players: play is allowed only from a paused state, and pause only while playing,
 * buffering or seeking. The view is a remote surface created on first request, the buffered
 * percent is always 0, and every stream is accepted. Each state change also updates the release
 * state: PREPARING resets it to IDLE, ERROR records ERROR, and any other state leaves it as it
 * was.
 */
package com.calvezo.player.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calvezo.player.core.view.RemotePlayerSurfaceView;

import de.greenrobot.event.EventBus;

public abstract class AbstractRemotePlayer extends AbstractPlayer {

    private ViewGroup mPlayerSurfaceView;

    public AbstractRemotePlayer(final Context context, final EventBus eventBus) {
        super(context, eventBus);
    }

    @Override
    public boolean canPlay() {
        return getPlaybackState().isPaused();
    }

    @Override
    public boolean canPause() {
        PlaybackState state = getPlaybackState();
        return state.isPlaying() || state.isBuffering() || state.isSeeking();
    }

    @Override
    public View getView() {
        // Created once on first call and returned again afterwards, so every caller gets the same
        // view.
        if (mPlayerSurfaceView == null) {
            mPlayerSurfaceView = new RemotePlayerSurfaceView(getContext());
        }
        return mPlayerSurfaceView;
    }

    @Override
    public int getBufferedPercent() {
        return 0;
    }

    @Override
    protected boolean isStreamSupported() {
        return true;
    }

    @Override
    protected void setPlaybackState(PlaybackState playbackState) {
        super.setPlaybackState(playbackState);

        updateReleasePlaybackState(playbackState);
    }

    private void updateReleasePlaybackState(PlaybackState playbackState) {
        // States other than PREPARING and ERROR fall through the switch and keep the release state
        // from before.
        switch (playbackState) {
            case PREPARING:
                setReleasePlaybackState(PlaybackState.IDLE);
                break;
            case ERROR:
                setReleasePlaybackState(PlaybackState.ERROR);
                break;
        }
    }
}
