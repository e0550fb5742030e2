/*
 * Binds a controls layout to the player fragment. The button toggles play/pause; where the layout
 * has a seek bar, dragging previews the time and letting go seeks. The view follows the player
 * through bus events, and onShow refreshes the button and timeline from the fragment, since events
 * may have passed while it was hidden. mUserSeeking keeps timeline events from moving the bar
 * under the user's finger.
 */
package com.calvezo.player.controller.overlay.layer.controls;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.layer.AutoCloseableLayerView;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.exception.IllegalPlayerStateException;
import com.calvezo.player.util.PlayerUtils;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

/**
 * Playback controls under the top panel: a play/pause button and, where the layout has them
 * (VOD), a seek bar with position and duration.
 */
@SuppressLint("ViewConstructor")
public class ControlsLayerView extends AutoCloseableLayerView implements
        PlayerEventListener.StateChanged,
        PlayerEventListener.TimelineReceived,
        PlayerEventListener.TimelineChanged {

    private static final String TAG = Log.makeLogTag(ControlsLayerView.class);

    private final TextView mPlayPauseButton;
    private final SeekBar mSeekBar;
    private final TextView mPosition;
    private final TextView mDuration;
    /**
     * True only between the start and the stop of a touch on the seek bar.
     */
    private boolean mUserSeeking;

    public ControlsLayerView(final VideoPlayerFragment fragment, final EventBus eventBus, final int layoutId) {
        super(fragment, eventBus, layoutId);

        mPlayPauseButton = (TextView) findViewById(R.id.play_pause_button);
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    getPlayerFragment().togglePlayPause();
                } catch (IllegalPlayerStateException e) {
                    Log.w(TAG, "Cannot play/pause: " + e.getMessage());
                }
            }
        });

        mPosition = (TextView) findViewById(R.id.position);
        mDuration = (TextView) findViewById(R.id.duration);
        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        // The seek bar is optional, but with one present the position and duration texts are used
        // without null checks, so the layout must have them too.
        if (mSeekBar != null) {
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only a drag updates the text here; updateTimeline sets the text itself when
                    // it moves the bar.
                    if (fromUser) {
                        mPosition.setText(PlayerUtils.toTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                    mUserSeeking = true;
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                    // Cleared before seeking, so timeline events after the seek move the bar
                    // again. Progress is in the timeline's units, because updateTimeline sets max
                    // to the duration.
                    mUserSeeking = false;
                    try {
                        getPlayerFragment().seekTo(seekBar.getProgress());
                    } catch (IllegalPlayerStateException e) {
                        Log.w(TAG, "Cannot seek: " + e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        updatePlayPause(getPlayerFragment().getPlaybackState());
        updateTimeline(getPlayerFragment().getPlaybackTimeline());
    }

    @Override
    public void onEventMainThread(final PlayerEvent.StateChanged event) {
        updatePlayPause(event.getPlaybackState());
    }

    @Override
    public void onEventMainThread(final PlayerEvent.TimelineReceived event) {
        updateTimeline(event.getTimeline());
    }

    @Override
    public void onEventMainThread(final PlayerEvent.TimelineChanged event) {
        updateTimeline(event.getTimeline());
    }

    private void updatePlayPause(final PlaybackState state) {
        // BUFFERING and SEEKING count as running, so the button offers pause; PREPARED, PAUSED,
        // COMPLETED, ERROR and IDLE show play.
        final boolean running = state.isPlaying() || state.isBuffering() || state.isSeeking();
        mPlayPauseButton.setSelected(running);
        mPlayPauseButton.setText(running ? R.string.player_pause : R.string.player_play);
    }

    private void updateTimeline(final PlaybackTimeline timeline) {
        // A missing seek bar, a null timeline or a drag in progress leaves the bar and both texts
        // untouched.
        if (mSeekBar != null && timeline != null && !mUserSeeking) {
            mSeekBar.setMax(timeline.getDuration());
            mSeekBar.setProgress(timeline.getPosition());
            // The buffered share is converted to timeline units, multiplying before dividing in
            // int: 200000 with 25 percent gives 200000 * 25 / 100 = 50000.
            mSeekBar.setSecondaryProgress(timeline.getDuration() * timeline.getBufferedPercent() / 100);
            mPosition.setText(PlayerUtils.toTime(timeline.getPosition()));
            mDuration.setText(PlayerUtils.toTime(timeline.getDuration()));
        }
    }
}
