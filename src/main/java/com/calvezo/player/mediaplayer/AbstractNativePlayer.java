package com.calvezo.player.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;

import com.calvezo.player.core.AbstractLocalPlayer;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.receiver.event.ReceiverEvent;
import com.calvezo.player.receiver.event.ReceiverEventListener;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.Stream;
import com.calvezo.player.util.PlayerUtils;
import com.calvezo.util.Log;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import java.util.Queue;

public abstract class AbstractNativePlayer extends AbstractLocalPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener, ReceiverEventListener.NetworkStateChanged {

    private static final int RETRY_OPEN_DELAY = 500; // 0.5s
    private static final int RETRY_OPEN_TIMEOUT = 5000; // 5s

    private final NetworkStateTracker mNetworkStateTracker = new NetworkStateTracker();
    private MediaPlayer mMediaPlayer;

    private boolean mNeverStarted;

    public AbstractNativePlayer(final EventBus eventBus, final Context context) {
        super(eventBus, context);
        initSurfaceView(eventBus, context);
    }

    protected abstract void initSurfaceView(EventBus eventBus, final Context context);

    protected abstract boolean isSurfaceCreated();

    protected abstract void invokeOpenDeferred(DataSource dataSource);

    protected abstract void resetMediaPlayerDisplay();

    protected abstract void releaseResourcesBeforePlayerRelease();

    @Override
    public void open(final DataSource dataSource) {

        super.open(dataSource);

        // Open native player only while playback state is preparing
        if (!getPlaybackState().isPreparing()) {
            Log.v(TAG, "Player is not preparing yet...");
            return;
        }

        invokeOpenDeferred(dataSource);
    }

    protected void openDeferred(final DataSource dataSource) {

        // Validate surface is ready
        if (!isSurfaceCreated()) {
            throw new IllegalStateException("Player surface is not created.");
        }

        // Retry opening until timeout is reached
        int elapsed = 0;
        while (true) {
            // Elapsed time grows before each attempt, so with 500 ms steps and a 5 s limit there
            // are at most 11 attempts and 10 sleeps before the exception is rethrown.
            elapsed += RETRY_OPEN_DELAY;
            try {
                openInternal(dataSource);
                return;
            } catch (final IllegalStateException e) {

                Log.e(TAG, "Open media player", e);

                // If this method is called on main thread (postDelayed task) avoid sleep here and retry, prepareAsync should be async
                if (elapsed > RETRY_OPEN_TIMEOUT || Looper.myLooper() == Looper.getMainLooper()) {
                    throw e;
                }

                try {
                    Thread.sleep(RETRY_OPEN_DELAY);
                } catch (final InterruptedException e1) {
                    // Interruption ends the retries with the original open failure.
                    throw e;
                }
            }
        }
    }

    /**
     * Native player initialization.
     * MediaPlayer may throw IllegalStateException here, the caller retries in that case.
     */
    private void openInternal(final DataSource dataSource) {
        // Every attempt builds a fresh MediaPlayer, releasing the one from a failed attempt.
        createMediaPlayer();
        // When the data source cannot be set, the error is already reported and the player
        // released, so nothing is prepared and no retry happens.
        if (setDataSource(dataSource)) {
            resetMediaPlayerDisplay();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation is asynchronous; playback continues in onPrepared.
            mMediaPlayer.prepareAsync();
        }
    }

    /**
     * Gets native media player.
     * @return media player
     */
    protected MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    private void createMediaPlayer() {

        // Release old media player anyway before create new
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }

        mMediaPlayer = new MediaPlayer();

        // Set default parameters
        mMediaPlayer.setVolume(1.0F, 1.0F);

        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);

        mNeverStarted = true;

        updateMediaPlayer(mMediaPlayer);
        Log.d(TAG, "Native media player is initialized.");
    }

    /**
     * Sets data source.
     * @param dataSource {@link DataSource} to set
     */
    private boolean setDataSource(final DataSource dataSource) {
        try {
            mMediaPlayer.setDataSource(dataSource.getStream().getUrl());
            return true;
        } catch (final Exception e) {
            onError(new PlayerException(e));
            return false;
        }
    }

    /**
     * {@link AbstractLocalPlayer#open(com.calvezo.player.source.DataSource)}
     * Hook for children classes to update {@link MediaPlayer} instance.
     * @param mediaPlayer media player instance
     */
    protected void updateMediaPlayer(final MediaPlayer mediaPlayer) {
        // Does nothing by default.
    }

    /**
     * Hook called right before the native player starts.
     * {@link #playInternal()}
     */
    protected void prepareForPlay() {
        // Does nothing by default.
    }

    /**
     * {@inheritDoc}
     * {@link AbstractLocalPlayer#isStreamSupported()}
     */
    @Override
    protected boolean isStreamSupported() {

        final Stream.StreamProtocol protocol = getStreamProtocol();

        // Common android supported protocols (File/Http/Rtsp) + Live http/hls streams on API >= 11
        return isBaseAndroidProtocolSupported(protocol) ||
                isHlsSupported(protocol);
    }

    /**
     * {@link MediaPlayer} supports File, HTTP or RTSP protocol streaming.
     * @param protocol stream protocol
     * @return true if supported
     */
    private boolean isBaseAndroidProtocolSupported(final Stream.StreamProtocol protocol) {
        return (protocol == Stream.StreamProtocol.FILE) ||
                (protocol == Stream.StreamProtocol.HTTP) ||
                (protocol == Stream.StreamProtocol.RTSP);
    }

    /**
     * {@link MediaPlayer} is able to stream HLS
     * @param protocol stream protocol
     * @return true if supported
     */
    private boolean isHlsSupported(final Stream.StreamProtocol protocol) {
        // HLS is accepted only from API 11.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) &&
                protocol == Stream.StreamProtocol.HLS;
    }

    protected final void playInternal() {
        Log.d(TAG, "play");

        final PlaybackState state = getPlaybackState();
        if (!state.isPrepared()) {
            Log.w(TAG, "Cannot play, player is not prepared yet.");
            return;
        }

        // Seek player to the start position before playback
        final int startPosition = getStartPosition();
        // A negative start position means play from where the player is.
        if (startPosition >= 0) {
            Log.i(TAG, "Playing from offset: " + PlayerUtils.toTime(startPosition));
            mediaSeekTo(startPosition);
        }

        prepareForPlay();

        // start follows the seek call; the seek itself finishes later in onSeekComplete.
        mMediaPlayer.start();
        mNeverStarted = false;

        setPlaybackState(PlaybackState.PLAYING);
    }

    protected final void pauseInternal() {
        Log.d(TAG, "pause");

        mMediaPlayer.pause();
        setPlaybackState(PlaybackState.PAUSED);
    }

    @Override
    public boolean canPause() {
        final PlaybackState state = getPlaybackState();
        return state.isPlaying() || state.isBuffering() || state.isSeeking();
    }

    @Override
    public void release() {
        super.release();

        // The state is switched before the native player goes away so listeners never see a
        // playing state for a released player.
        setPlaybackState(getReleasePlaybackState());
        releasePlayer();
    }

    private void releasePlayer() {

        if (mMediaPlayer != null) {

            // Reset media player display and display holder
            try {
                // Each step is guarded on its own so the MediaPlayer is released even if the
                // display reset fails.
                releaseResourcesBeforePlayerRelease();
            } catch (final Exception e) {
                Log.e(TAG, "Reset native player display", e);
            }

            // Release media player
            try {
                mMediaPlayer.release();
            } catch (final Exception e) {
                Log.e(TAG, "Release native player", e);
            }

            // Cleared so a second release, or release after completion or error, does nothing.
            mMediaPlayer = null;
        }
    }

    @Override
    public void seekTo(final int milliseconds) {

        Log.d(TAG, "seekTo: " + milliseconds);

        // Seek may be not supported by this player or data source
        if (!isSeekSupported()) {
            Log.w(TAG, "Cannot seek, it not supported by this player or data source.");
            return;
        }

        if (milliseconds < 0) {
            Log.w(TAG, "Cannot seek to wrong position: " + milliseconds);
            return;
        }

        final PlaybackState state = getPlaybackState();
        if (state.isPrepared()) {
            mediaSeekTo(milliseconds);
            // Seeking always resumes playback, even from a paused state.
            mMediaPlayer.start();
        } else {
            Log.w(TAG, "Cannot seek, player is not prepared yet.");
        }
    }

    private void mediaSeekTo(final int milliseconds) {

        // Seek may be not supported by this player or data source
        if (!isSeekSupported()) {
            Log.w(TAG, "Cannot seek, it not supported by this player or data source.");
            return;
        }

        seekRtspWorkaround();

        // The state stays SEEKING until onSeekComplete sets PLAYING or PAUSED.
        setPlaybackState(PlaybackState.SEEKING);
        mMediaPlayer.seekTo(milliseconds);
    }

    private void seekRtspWorkaround() {
        // For rtsp we must start(resume) first then seek, seek changes state to started
        if (getPlaybackState().isPaused() && getStreamProtocol() == Stream.StreamProtocol.RTSP) {
            mMediaPlayer.start();
        }
    }

    @Override
    public int getPosition() {
        // Completion and errors release the native player: the timeline keeps the last values.
        final int position = mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : getPlaybackTimeline().getPosition();
        Log.d(TAG, "getPosition: " + position);
        return position;
    }

    @Override
    public int getDuration() {
        final int duration = mMediaPlayer != null ? mMediaPlayer.getDuration() : getPlaybackTimeline().getDuration();
        Log.d(TAG, "getDuration: " + duration);
        return duration;
    }

    @Override
    public int getBufferedPercent() {
        return getPlaybackTimeline().getBufferedPercent();
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {

        Log.d(TAG, "Event.Prepared");

        // Set state to prepare
        setPlaybackState(PlaybackState.PREPARED);

        // Play only if auto play param specified
        if (getDataSource().isAutoPlay()) {
            playInternal();
        } else {
            // Without auto play the player is left paused at the prepared position.
            setPlaybackState(PlaybackState.PAUSED);
        }

        // Auto play applies once; later opens of this data source play automatically.
        getDataSource().setAutoPlay(true);
    }

    @Override
    public void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height) {
        Log.d(TAG, "Event.VideoSizeChanged: [" + width + "x" + height + "]");
        fireEvent(new PlayerEvent.VideoSizeChanged(width, height));
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        Log.d(TAG, "Event.Complete");
        makeCompletedState();
        // A completed player is released, so playing again needs a new open.
        releasePlayer();
    }

    @Override
    public boolean onInfo(final MediaPlayer mp, final int what, final int extra) {

        Log.d(TAG, "Event.Info: [what=" + what + ", extra=" + extra + "]");

        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setPlaybackState(PlaybackState.BUFFERING);
            fireEvent(new PlayerEvent.BufferingStart());
        }

        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            // Only a state still in BUFFERING is restored, so a pause or seek set meanwhile is
            // kept.
            if (getPlaybackState().isBuffering()) {
                setPlaybackState(mMediaPlayer.isPlaying() ? PlaybackState.PLAYING : PlaybackState.PAUSED);
            }
            fireEvent(new PlayerEvent.BufferingEnd());
        }

        // false reports the info as not handled.
        return false;
    }

    @Override
    public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
        // From docs: a value of 100 means that all bytes of the stream are buffered
        getPlaybackTimeline().setBufferedPercent(percent);
    }

    @Override
    public void onSeekComplete(final MediaPlayer mp) {
        Log.d(TAG, "Event.SeekComplete");
        setPlaybackState(mMediaPlayer.isPlaying() ? PlaybackState.PLAYING : PlaybackState.PAUSED);
    }

    @Override
    public void onEventMainThread(final ReceiverEvent.NetworkStateChanged event) {
        // Fed on the main thread, one entry per connectivity change.
        mNetworkStateTracker.feed(event.isConnected());
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {

        Log.d(TAG, "Event.Error: [what=" + what + ", extra=" + extra + "]");
        final int textResId = retrieveErrorDescription(what, extra);
        onError(new PlayerException(what, extra, textResId));

        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }

    /**
     * Any error ends in the ERROR state with the native player released.
     */
    private void onError(final PlayerException e) {
        setPlaybackState(PlaybackState.ERROR);
        fireEvent(new PlayerEvent.Error(e));
        releasePlayer();
    }

    private int retrieveErrorDescription(final int what, final int extra) {

        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            return R.string.media_error_server_died;
        }

        if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            return R.string.media_error_not_valid_for_progressive_playback;
        }

        // Extra code -1 after a recent disconnect is reported as an I/O error
        if (extra == -1 && mNetworkStateTracker.wasDisconnected()) {
            return R.string.media_error_io;
        }

        switch (extra) {

        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
            return R.string.media_error_not_valid_for_progressive_playback;
        case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
            return R.string.media_error_timed_out;
        case MediaPlayer.MEDIA_ERROR_IO:
            return R.string.media_error_io;
        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
        // Integer.MIN_VALUE is mapped to the same message as unsupported media.
        case Integer.MIN_VALUE:
            return R.string.media_error_unsupported;
        case MediaPlayer.MEDIA_ERROR_MALFORMED:
            return R.string.media_error_malformed;
        default:
            return R.string.media_error_unknown;
        }
    }

    private class NetworkStateTracker {

        // Max 10 last states is enough
        private static final int MAX_STATES_COUNT = 10;

        /**
         * Only the newest 10 states are kept; adding more drops the oldest.
         */
        private final Queue<Boolean> mStates = EvictingQueue.create(MAX_STATES_COUNT);

        void feed(final boolean connected) {
            mStates.add(connected);
        }

        /**
         * Checks that recently was disconnected.
         * @return true if one of the last two known states is disconnected, false otherwise
         */
        boolean wasDisconnected() {
            // Iterate states in reverse, truncate
            // With states ..., true, false, true the two newest are true and false, so this
            // returns true; fewer than two states checks only those present.
            return FluentIterable.from(Lists.reverse(Lists.newArrayList(mStates)))
                    .filter(Predicates.notNull())
                    .limit(2)
                    .anyMatch(new Predicate<Boolean>() {
                        @Override
                        public boolean apply(final Boolean input) {
                            return !input;
                        }
                    });
        }
    }
}
