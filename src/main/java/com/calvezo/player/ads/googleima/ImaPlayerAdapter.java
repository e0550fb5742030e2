/*
 * Implements IMA's VideoAdPlayer on top of the player fragment. loadAd opens the VAST URL as an
 * AdDataSource; play, resume and pause first check the fragment's readiness and log illegal-state
 * errors instead of throwing; progress is read from the fragment's timeline. In the other
 * direction, each state-change event from the fragment goes to every registered IMA callback as a
 * play, resume, pause, ended or error call. The constructor registers the adapter as a fragment
 * listener, and destroy removes it without clearing the callbacks.
 */
package com.calvezo.player.ads.googleima;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.exception.IllegalPlayerStateException;
import com.calvezo.player.source.AdDataSource;
import com.calvezo.util.Log;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes IMA's ad player calls to the same player fragment that plays content, and turns that
 * player's state changes into IMA callbacks. Public, so that the event bus may call its listener.
 */
public class ImaPlayerAdapter implements PlayerEventListener.StateChanged, VideoAdPlayer {

    private static final String TAG = Log.makeLogTag(ImaPlayerAdapter.class);

    /**
     * Filled by IMA through addCallback; each callback receives every state change, in the order
     * added.
     */
    private final List<VideoAdPlayerCallback> mCallbacks;
    private final VideoPlayerFragment mPlayerFragment;

    public ImaPlayerAdapter(final VideoPlayerFragment playerFragment) {
        mCallbacks = new ArrayList<>();
        mPlayerFragment = playerFragment;
        mPlayerFragment.addListener(this);
    }

    public void destroy() {
        mPlayerFragment.removeListener(this);
    }

    @Override
    public void loadAd(final String vastUrl) {
        mPlayerFragment.open(new AdDataSource(vastUrl));
    }

    @Override
    public void playAd() {
        try {
            // Plays only when the fragment is ready and can play; otherwise the call does nothing.
            if (mPlayerFragment.isReady() && mPlayerFragment.canPlay())
                mPlayerFragment.play();
        } catch (IllegalPlayerStateException iPSE) {
            Log.wtf(TAG, iPSE);
        }
    }

    @Override
    public void resumeAd() {
        // Resuming uses the same checks as playing.
        playAd();
    }

    @Override
    public void pauseAd() {
        try {
            // Pauses only while an ad source is open, so a pause from IMA leaves content playback
            // running.
            if (mPlayerFragment.isReady() && mPlayerFragment.canPause() &&
                    mPlayerFragment.getDataSource() instanceof AdDataSource)
                mPlayerFragment.pause();
        } catch (IllegalPlayerStateException iPSE) {
            Log.wtf(TAG, iPSE);
        }
    }

    @Override
    public void stopAd() {
        // Stops whatever source is open, without checking for an ad.
        mPlayerFragment.stopPlayback();
    }

    @Override
    public void addCallback(final VideoAdPlayerCallback videoAdPlayerCallback) {
        mCallbacks.add(videoAdPlayerCallback);
    }

    @Override
    public void removeCallback(final VideoAdPlayerCallback videoAdPlayerCallback) {
        mCallbacks.remove(videoAdPlayerCallback);
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
        if (!mPlayerFragment.isReady()) {
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        } else {
            final PlaybackTimeline timeline = mPlayerFragment.getPlaybackTimeline();
            // Reports not ready until the fragment is ready and the duration is positive; position
            // 5000 with duration 30000 yields an update carrying those two values.
            return (timeline.getDuration() <= 0) ? VideoProgressUpdate.VIDEO_TIME_NOT_READY :
                    new VideoProgressUpdate(timeline.getPosition(), timeline.getDuration());
        }
    }

    @Override
    public void onEventMainThread(final PlayerEvent.StateChanged event) {
        // No source check is made here, so state changes during content playback reach the
        // callbacks too.
        for (final VideoAdPlayerCallback callback : mCallbacks) {
            notifyAdCallback(callback, event);
        }
    }

    private static void notifyAdCallback(final VideoAdPlayerCallback callback, final PlayerEvent.StateChanged event) {
        switch (event.getPlaybackState()) {
            case PLAYING:
                // PLAYING after PAUSED becomes onResume; PLAYING after any other state becomes
                // onPlay.
                if (event.getPreviousState() == PlaybackState.PAUSED)
                    callback.onResume();
                else
                    callback.onPlay();
                break;
            case PAUSED:
                callback.onPause();
                break;
            case COMPLETED:
                callback.onEnded();
                break;
            // States not listed here produce no callback.
            case ERROR:
                callback.onError();
                break;
        }
    }
}
