/*
 * Listens on the bus for hotkey events and turns each one into a call on the player fragment, on
 * the main thread. Play, pause and play/pause act only when the fragment reports ready; play and
 * pause also check that the action is allowed. An IllegalPlayerStateException from the fragment is
 * logged as a warning and dropped. Seek moves a fixed step from the current timeline position and
 * is clamped to the stream.
 */
package com.calvezo.player.controller;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.event.HotkeyEvent;
import com.calvezo.player.controller.event.HotkeyEventListener;
import com.calvezo.player.exception.IllegalPlayerStateException;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

/**
 * Carries out the hotkeys posted by the keys handler on the player. Keys that the player cannot
 * follow in its current state are ignored.
 */
public class HotkeyController implements Controller,
        HotkeyEventListener.PlayPause,
        HotkeyEventListener.Play,
        HotkeyEventListener.Pause,
        HotkeyEventListener.Seek,
        HotkeyEventListener.Fullscreen {

    private static final String TAG = Log.makeLogTag(HotkeyController.class);

    /**
     * How far one seek key moves, in ms.
     */
    static final int SEEK_STEP = 10000;

    private final VideoPlayerFragment mFragment;
    private final EventBus mEventBus;

    public HotkeyController(VideoPlayerFragment fragment, EventBus eventBus) {
        mFragment = fragment;
        mEventBus = eventBus;
        mEventBus.register(this);
    }

    @Override
    public void destroy() {
        mEventBus.unregister(this);
    }

    @Override
    public void onEventMainThread(HotkeyEvent.PlayPause event) {
        try {
            if (mFragment.isReady()) {
                // Toggling has no canPlay/canPause check here, so a state that allows neither is
                // rejected only through the exception.
                mFragment.togglePlayPause();
            }
        } catch (IllegalPlayerStateException e) {
            Log.w(TAG, "Play/pause key ignored: " + e.getMessage());
        }
    }

    @Override
    public void onEventMainThread(HotkeyEvent.Play event) {
        try {
            if (mFragment.isReady() && mFragment.canPlay()) {
                mFragment.play();
            }
        } catch (IllegalPlayerStateException e) {
            Log.w(TAG, "Play key ignored: " + e.getMessage());
        }
    }

    @Override
    public void onEventMainThread(HotkeyEvent.Pause event) {
        try {
            if (mFragment.isReady() && mFragment.canPause()) {
                mFragment.pause();
            }
        } catch (IllegalPlayerStateException e) {
            Log.w(TAG, "Pause key ignored: " + e.getMessage());
        }
    }

    /**
     * Seeks one step, within the stream; live streams and streams of unknown length are not
     * seeked.
     */
    @Override
    public void onEventMainThread(HotkeyEvent.Seek event) {
        final int duration = mFragment.getPlaybackTimeline().getDuration();
        // A duration of 0 or less counts as unknown, and no seek is attempted.
        if (!mFragment.isReady() || mFragment.getDataSource().isLive() || duration <= 0) {
            return;
        }
        // Example: from 5000 backward gives -5000, which is clamped to 0; from 95000 forward with
        // a duration of 100000 gives 105000, which is clamped to 100000.
        final int position = mFragment.getPlaybackTimeline().getPosition()
                + (event.isForward() ? SEEK_STEP : -SEEK_STEP);
        try {
            mFragment.seekTo(Math.max(0, Math.min(position, duration)));
        } catch (IllegalPlayerStateException e) {
            Log.w(TAG, "Seek key ignored: " + e.getMessage());
        }
    }

    @Override
    public void onEventMainThread(HotkeyEvent.Fullscreen event) {
        // Fullscreen toggles in any player state; there is no ready check.
        mFragment.setFullscreen(!mFragment.isFullscreen());
    }
}
