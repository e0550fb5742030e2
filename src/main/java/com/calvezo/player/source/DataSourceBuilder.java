package com.calvezo.player.source;

import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.util.Log;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Builder class for {@link com.calvezo.player.source.DataSource} objects.<br/>
 * Two streams with different qualities build a quality data source, a single stream builds
 * a basic data source. Unless set otherwise, the first added stream is active.
 *
 * @see com.calvezo.player.source.DataSource
 * @see com.calvezo.player.source.Stream
 * @see com.calvezo.player.source.QualityDataSource
 * @see com.calvezo.player.source.SingleDataSource
 */
public final class DataSourceBuilder {
    private static final String TAG = Log.makeLogTag(DataSourceBuilder.class);

    private Metadata mMetadata;
    private CustomVars mCustomVars;
    private boolean mIsLive;
    private boolean mIsUpnpEnabled = true;
    private PlaybackTimeline mStartPosition = new PlaybackTimeline();
    private DataSourceIdentity mIdentity = DataSourceIdentity.UNDEFINED;

    /**
     * This list itself is handed to QualityDataSource, so streams added to the builder after build
     * also appear in that source.
     */
    private final List<Stream> mStreamList = new LinkedList<>();
    private Stream.StreamQuality mActiveQuality;
    private Stream mActiveStream;
    /**
     * Boxed so that null means the mode is not decided yet; the first stream added decides it.
     */
    private Boolean mIsQualitySupport;

    /**
     * Creates new {@link DataSourceBuilder} instance.
     */
    public DataSourceBuilder() {
        // Custom vars are never null: defaulted here, and setCustomVars rejects null.
        mCustomVars = new CustomVars();
    }

    /**
     * Creates new {@link DataSourceBuilder} instance and add passed stream.
     *
     * @param stream to add by default as active
     */
    public DataSourceBuilder(Stream stream) {
        this();
        add(stream);
    }

    /**
     * Creates new {@link DataSourceBuilder} instance and add passed streams collection.
     *
     * @param streams to add by default
     */
    public DataSourceBuilder(Collection<? extends Stream> streams) {
        this();
        add(streams);
    }

    /**
     * Allows to set flag if data source should support quality streams. This method can be called
     * only once.
     *
     * @param isQualitySupport defines if data source should support quality streams
     */
    private void setQualitySupport(boolean isQualitySupport) {
        // Only the first call takes effect; later calls are silently ignored.
        if (mIsQualitySupport == null) {
            mIsQualitySupport = isQualitySupport;
        }
    }

    /**
     * Set {@link Metadata} to builder.
     *
     * @param metadata data source metadata
     * @return this instance to chain
     */
    public DataSourceBuilder setMetadata(Metadata metadata) {
        mMetadata = metadata;
        return this;
    }

    /**
     * Set {@link CustomVars} to builder.
     *
     * @param customVars data source custom variables
     * @return this instance to chain
     */
    public DataSourceBuilder setCustomVars(CustomVars customVars) {
        mCustomVars = Preconditions.checkNotNull(customVars);
        return this;
    }

    /**
     * Sets flag if stream is live. Default is false.
     */
    public DataSourceBuilder setLive(boolean live) {
        mIsLive = live;
        return this;
    }

    /**
     * Set upnp enabled state for content. Default is true.
     */
    public DataSourceBuilder setUpnpEnabled(boolean upnpEnabled) {
        mIsUpnpEnabled = upnpEnabled;
        return this;
    }

    public DataSourceBuilder setIdentity(DataSourceIdentity identity) {
        mIdentity = identity;
        return this;
    }

    /**
     * Set start position to data source.
     *
     * @param position start position
     * @return this instance to chain
     */
    public DataSourceBuilder setStartPosition(PlaybackTimeline position) {
        mStartPosition = position;
        return this;
    }

    /**
     * Allows to set which stream will be active. This stream must be added before.
     *
     * @param stream which should be set as active
     * @return this instance to chain
     */
    public DataSourceBuilder setActiveStream(Stream stream) {
        // Not checked here; at build a stream that was never added is ignored and the first stream
        // is used.
        mActiveStream = stream;
        return this;
    }

    /**
     * Allows to set quality of stream which will be active. Stream with set quality must be added
     * before.
     *
     * @param quality of stream which should be set as active
     * @return this instance to chain
     */
    public DataSourceBuilder setActiveStream(Stream.StreamQuality quality) {
        mActiveQuality = quality;
        return this;
    }

    /**
     * Add collection of streams to the data source which will be used by player. Null entries
     * are skipped.
     *
     * @param streams collection of streams to add
     * @return this instance to chain
     */
    public DataSourceBuilder add(Collection<? extends Stream> streams) {
        // A null collection throws from the loop; only null entries are skipped.
        for (Stream s : streams) {
            if (s != null) {
                add(s);
            }
        }
        return this;
    }

    /**
     * Add stream to the data source which will be used by player.<br/>
     * Please, note you cannot mix streams with quality and without it, streams with quality
     * will be used to build QualityDataSource, in other case SingleDataSource.
     *
     * @param stream which should be added
     * @return this instance to chain
     */
    public DataSourceBuilder add(Stream stream) {
        if (stream == null) {
            Log.w(TAG, "You cannot add null as stream!");
        } else {
            if (mStreamList.isEmpty()) {
                // The first stream fixes the mode: a quality stream allows only quality streams,
                // otherwise only one plain stream.
                setQualitySupport(isQualityStream(stream));
            }

            // Duplicates by equals are logged and dropped.
            if (mStreamList.contains(stream)) {
                Log.w(TAG, "Stream: " + stream + " is already exists at the source.");
            } else if (mIsQualitySupport && isQualityStream(stream)) {
                addQualityStream(stream);
            } else if (!mIsQualitySupport && !isQualityStream(stream)) {
                addSingleStream(stream);
            } else {
                Log.w(TAG, "Cannot mix quality and non-quality streams.");
            }
        }

        return this;
    }

    /**
     * @param stream which quality should be checked
     * @return true if stream contains quality information, in other case false
     */
    private boolean isQualityStream(Stream stream) {
        return stream != null && stream.getQuality() != Stream.StreamQuality.UNKNOWN;
    }

    /**
     * Add quality stream to data source stream list.
     *
     * @param stream to add
     */
    private void addQualityStream(Stream stream) {
        // At most two quality streams with different qualities; a third stream, or a second one
        // with the first's quality, is logged and skipped.
        if (mStreamList.size() > 1) {
            Log.w(TAG, "You cannot add more 2 quality streams!");
        } else {
            if (mStreamList.size() > 0) {
                final Stream.StreamQuality firstQuality = mStreamList.get(0).getQuality();
                final Stream.StreamQuality secondQuality = stream.getQuality();
                if (firstQuality == secondQuality) {
                    Log.w(TAG, "Quality: " + firstQuality + " is already added!");
                    return;
                }
            }
            Log.v(TAG, "Added quality stream: " + stream);
            mStreamList.add(stream);
        }
    }

    /**
     * Add basic stream to data source stream list.
     *
     * @param stream to add
     */
    private void addSingleStream(Stream stream) {
        // A plain source holds exactly one stream; later plain streams are dropped.
        if (mStreamList.size() > 0) {
            Log.w(TAG, "You cannot add more 1 basic stream!");
        } else {
            Log.v(TAG, "Added basic stream: " + stream);
            mStreamList.add(stream);
        }
    }

    /**
     * @return currently active stream - quality or basic
     */
    private Stream getActiveStream() {
        // Order of preference: active quality (quality mode only), then an explicitly set stream
        // that was added, then the first added stream.
        if (mActiveQuality != null && mIsQualitySupport) {
            return getQualityStream();
        } else if (mActiveStream != null && mStreamList.contains(mActiveStream)) {
            return mActiveStream;
        } else {
            Log.v(TAG, "First stream selected as active.");
            return mStreamList.get(0);
        }
    }

    /**
     * @return quality stream which is currently active
     */
    private Stream getQualityStream() {
        for (final Stream s : mStreamList) {
            if (mActiveQuality == s.getQuality()) {
                Log.v(TAG, "Quality selected: " + mActiveQuality);
                return s;
            }
        }
        Log.v(TAG, "Quality not found: set active stream as first added!");
        // When no stream has the requested quality, the first added stream is used.
        return mStreamList.get(0);
    }

    /**
     * @return {@link DataSource} instance
     */
    public DataSource build() {
        // Must come first: it ensures the list has an element and that mIsQualitySupport is set
        // before it is unboxed below.
        if (mStreamList.isEmpty()) {
            throw new IllegalArgumentException("You cannot create empty data source.");
        }
        // A single quality stream builds a SingleDataSource; a QualityDataSource needs two
        // streams.
        return mIsQualitySupport && mStreamList.size() > 1
                ? new QualityDataSource(mMetadata, mCustomVars, mIsLive, mIsUpnpEnabled,
                                        mStartPosition, mStreamList, getActiveStream(), mIdentity)
                : new SingleDataSource(mMetadata, mCustomVars, mIsLive, mIsUpnpEnabled,
                                       mStartPosition, getActiveStream(), mIdentity);
    }
}
