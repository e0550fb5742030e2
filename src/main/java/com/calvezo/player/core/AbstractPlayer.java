/*
 * Base player that keeps the current data source, an optional playback timeline and a playback
 * state held by a selector built on the event bus. The player registers with the bus on
 * construction and unregisters in release. open checks the source and stream for null, asks the
 * subclass whether the stream is supported, posts an Open event, then either marks playback
 * completed when the saved start position is already at the end or moves to PREPARING. Subclasses
 * use getStartPosition to choose where to resume and fireEvent to publish events on the shared
 * bus.
 */
package com.calvezo.player.core;

import android.content.Context;

import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.source.AdDataSource;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.Stream;
import com.calvezo.player.util.StreamUtils;
import com.calvezo.util.Log;
import com.google.common.base.Preconditions;

import de.greenrobot.event.EventBus;

public abstract class AbstractPlayer implements Player, PlayerEventListener.Error {

    protected static final String TAG = Log.makeLogTag(Player.class);

    protected static final boolean LOG_ENABLED = true;

    private final Context mContext;

    private final EventBus mEventBus;

    private final PlaybackStateSelector mPlaybackStateSelector;

    private DataSource mDataSource;

    private PlaybackTimeline mTimeline;

    /**
     * Starts as IDLE; the setter rejects null, so the getter never returns null.
     */
    private PlaybackState mReleasePlaybackState;

    protected AbstractPlayer(final Context context, final EventBus eventBus) {
        mContext = context;
        mEventBus = eventBus;
        mEventBus.register(this);

        mPlaybackStateSelector = new PlaybackStateSelector(eventBus);
        mReleasePlaybackState = PlaybackState.IDLE;
    }

    public void release() {
        Log.d(TAG, "release");

        mEventBus.unregister(this);
    }

    public void open(final DataSource dataSource) {
        Log.d(TAG, "open: " + dataSource + " | position: " + dataSource.getStartPosition());

        Preconditions.checkNotNull(dataSource, "You must provide a valid data source.");
        Preconditions.checkNotNull(dataSource.getStream(), "You must provide a valid stream for data source.");

        // The source is stored before the support check, so it stays set even when the
        // unsupported-stream exception is thrown.
        mDataSource = dataSource;
        if (!isStreamSupported()) {
            throw new UnsupportedOperationException("Current stream is not supported by media player.");
        }

        // Open is posted before the state changes, so listeners receive Open ahead of the move to
        // PREPARING or COMPLETED.
        fireEvent(new PlayerEvent.Open(dataSource));

        // complete playback if end of media
        final PlaybackTimeline startPosition = dataSource.getStartPosition();
        // Example: duration 60000 and position 60000 marks playback completed at once; position
        // 30000, or a duration of 0, goes to PREPARING instead.
        if (startPosition != null && startPosition.getDuration() > 0 && startPosition.getPosition() == startPosition.getDuration()) {
            makeCompletedState();
        } else {
            setPlaybackState(PlaybackState.PREPARING);
        }
    }

    protected void makeCompletedState() {
        setPlaybackState(PlaybackState.COMPLETED);
        // The state is set to COMPLETED before the Complete event carrying the current source is
        // posted.
        fireEvent(new PlayerEvent.Complete(getDataSource()));
    }

    public PlaybackState getPlaybackState() {
        return mPlaybackStateSelector.getState();
    }

    protected void setPlaybackState(final PlaybackState playbackState) {
        Log.d(TAG, "Player playback state changed: " + getPlaybackState() + " -> " + playbackState);
        mPlaybackStateSelector.setState(playbackState);
    }

    protected PlaybackStateSelector getPlaybackStateSelector() {
        return mPlaybackStateSelector;
    }

    public void setPlaybackTimeline(final PlaybackTimeline playbackTimeline) {
        mTimeline = playbackTimeline;
    }

    public PlaybackTimeline getPlaybackTimeline() {
        // Never returns null: without a stored timeline a new default one is returned, and it is
        // not kept.
        return mTimeline != null ? mTimeline : new PlaybackTimeline();
    }

    /**
     * Returns -1 when there is no known position: no source, a live source, or neither timeline
     * gives one. Example: timeline duration 120000 and position 120000 gives 0, restarting from
     * the beginning; position 30000 gives 30000. With a timeline duration of 0 the source's start
     * position is used, but only if it is above 0.
     */
    protected int getStartPosition() {
        int position = -1;

        if (mDataSource != null) {
            if (!mDataSource.isLive()) {
                PlaybackTimeline timeline = getPlaybackTimeline();
                if (timeline.getDuration() > 0) {
                    position = timeline.getPosition() == timeline.getDuration() ? 0 : timeline.getPosition();
                }
                else {
                    // get last position from data source
                    timeline = mDataSource.getStartPosition();
                    if (timeline != null && timeline.getPosition() > 0) {
                        position = timeline.getPosition();
                    }
                }
            }
        }

        return position;
    }

    protected DataSource getDataSource() {
        return mDataSource;
    }

    public Context getContext() {
        return mContext;
    }

    protected Stream.StreamProtocol getStreamProtocol() {
        // Requires open to have stored a source with a stream, since both are dereferenced here.
        return StreamUtils.getStreamProtocolFromUrl(getDataSource().getStream().getUrl());
    }

    protected boolean isSeekSupported() {
        boolean seekSupported = true;

        // Ad data sources report seeking as unsupported; every other source reports it as
        // supported.
        if (mDataSource instanceof AdDataSource) {
            Log.w(TAG, "Seek not supported for current data source.");
            seekSupported = false;
        }

        return seekSupported;
    }

    protected void fireEvent(final PlayerEvent playerEvent) {
        // Posts on the bus passed to the constructor, which this player is also registered on.
        mEventBus.post(playerEvent);
    }

    @Override
    public void onEventMainThread(PlayerEvent.Error error) {
        // to be implemented by subclass
    }

    protected PlaybackState getReleasePlaybackState() {
        return mReleasePlaybackState;
    }

    protected void setReleasePlaybackState(PlaybackState releasePlaybackState) {
        mReleasePlaybackState = Preconditions.checkNotNull(releasePlaybackState);
    }

    protected abstract boolean isStreamSupported();
}
