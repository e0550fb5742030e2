/*
 * Wraps a single advertisement stream as a DataSource with fixed answers: not live, UPnP enabled,
 * identity AD, and default metadata and custom vars. Only the start position and the auto-play
 * flag can change.
 */
package com.calvezo.player.source;

import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.core.PlaybackTimeline;
import com.google.common.base.Preconditions;

public class AdDataSource implements DataSource {
    private final Stream mStream;
    private boolean mAutoPlay = true;
    private PlaybackTimeline mStartPosition = new PlaybackTimeline();

    public AdDataSource(Stream stream) {
        // Guava's checkNotNull throws NullPointerException on null, so getStream never returns
        // null.
        Preconditions.checkNotNull(stream);
        mStream = stream;
    }

    public AdDataSource(String stream) {
        // Wraps the string in Stream.PlayerStream and delegates to the Stream constructor.
        this(new Stream.PlayerStream(stream));
    }

    @Override
    public Stream getStream() {
        return mStream;
    }

    @Override
    public PlaybackTimeline getStartPosition() {
        return mStartPosition;
    }

    @Override
    public void setStartPosition(PlaybackTimeline startPosition) {
        mStartPosition = startPosition;
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    @Override
    public boolean isAutoPlay() {
        return mAutoPlay;
    }

    @Override
    public Metadata getMetadata() {
        // Each call builds a new Metadata with the UNKNOWN defaults; results compare equal through
        // Metadata.equals but are never the same object.
        return new Metadata.Builder().build();
    }

    @Override
    public CustomVars getCustomVars() {
        return new CustomVars();
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public boolean isUpnpEnabled() {
        return true;
    }

    @Override
    public DataSourceIdentity getIdentity() {
        return DataSourceIdentity.AD;
    }

    @Override
    public String toString() {
        return mStream.toString();
    }
}
