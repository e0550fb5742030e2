/*
 * Adds up watched time for one data source across pauses and resumes, then turns it, with the
 * source's identity, metadata and duration, into a LastWatchedMediaInfo.
 */
package com.calvezo.app.statistics.lastwatched;

import com.calvezo.app.api.model.Session;
import com.calvezo.mediainfo.model.lastwatched.LastWatchedMediaInfo;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.Metadata;

/**
 * Tracks how long one opened source is watched. Watched time adds up over each span from
 * {@link #setWatchStart(long)} to {@link #fixateWatchTime()}, in {@link Session#getUserTime()} units.
 */
public class LastWatchedMediaInfoTrackingUnit {
    private final DataSource mDataSource;
    private long mDuration;
    /**
     * -1 means no span is open; fixateWatchTime adds nothing while it holds.
     */
    private long mWatchStart = -1;
    private long mTimeWatched;
    private boolean mWatched;

    public LastWatchedMediaInfoTrackingUnit(DataSource dataSource) {
        mDataSource = dataSource;
    }

    DataSource getDataSource() {
        return mDataSource;
    }

    /**
     * @param duration length of the media in ms, when known (0 for live)
     */
    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setWatchStart(long watchStart) {
        mWatchStart = watchStart;
        // Set here and never cleared, so isActual stays true after the first span.
        mWatched = true;
    }

    /**
     * Adds the time since the watch start to the time watched and closes the span.
     */
    public void fixateWatchTime() {
        if (mWatchStart >= 0) {
            // A start of 1000 and a current time of 4500 add 3500; a clock reading earlier than
            // the start adds 0 rather than subtracting.
            mTimeWatched += Math.max(0, Session.getUserTime() - mWatchStart);
            // Closing the span means a second call without a new start adds nothing, so time is
            // not counted twice.
            mWatchStart = -1;
        }
    }

    /**
     * @return true once the source has been watched at all
     */
    public boolean isActual() {
        return mWatched;
    }

    public LastWatchedMediaInfo getLastWatchedMediaInfo() {
        final Metadata metadata = mDataSource.getMetadata();
        // The identity must be non-null. Missing metadata leaves title, description and art null,
        // and a duration that was never set is 0.
        return new LastWatchedMediaInfo(mDataSource.getIdentity().getContentId(),
                metadata == null ? null : metadata.getTitle(),
                metadata == null ? null : metadata.getDescription(),
                mDataSource.getIdentity().getContentType(),
                metadata == null ? null : metadata.getArtUrl(),
                null, mDuration, mTimeWatched);
    }
}
