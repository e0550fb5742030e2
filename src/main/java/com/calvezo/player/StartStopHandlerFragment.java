/*
 * Child fragment that carries its parent VideoPlayerFragment's playback across the host's stop and
 * start. onStop records whether playback was active and whether it was playing, then stops it.
 * onStart reopens the parent's data source if playback was active. onStart clears mResume, so a
 * later start without a stop does nothing.
 */
package com.calvezo.player;

import android.support.v4.app.Fragment;

import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.ResolvableDataSource;

/**
 * Headless child of a player fragment: stops an active playback when the host stops and re-opens
 * it, at the same position, when the host starts again.
 */
public class StartStopHandlerFragment extends Fragment {

    public static final String TAG = StartStopHandlerFragment.class.getName();

    private boolean mResume;

    private boolean mAutoPlay;

    @Override
    public void onStart() {
        super.onStart();

        // The cast fails unless the parent fragment is a VideoPlayerFragment.
        final VideoPlayerFragment player = (VideoPlayerFragment) getParentFragment();
        final DataSource dataSource = player.getDataSource();
        if (mResume && dataSource != null) {
            // Auto-play is restored only for plain data sources; setAutoPlay is not called on a
            // ResolvableDataSource.
            if (!(dataSource instanceof ResolvableDataSource)) {
                dataSource.setAutoPlay(mAutoPlay);
            }
            player.open();
        }
        mResume = false;
    }

    @Override
    public void onStop() {
        final VideoPlayerFragment player = (VideoPlayerFragment) getParentFragment();
        final PlaybackState state = player.getPlaybackState();
        mResume = !state.isInactive();
        if (mResume) {
            // Example: playback paused at stop gives mAutoPlay false, which is passed to
            // setAutoPlay when the source is reopened.
            mAutoPlay = !state.isPaused();
            player.stopPlayback();
        }

        super.onStop();
    }
}
