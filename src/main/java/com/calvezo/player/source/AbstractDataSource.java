package com.calvezo.player.source;

import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.core.PlaybackTimeline;

/**
 * Abstract data source realization which holds common functionality for concrete data source
 * implementors.
 */
abstract class AbstractDataSource implements DataSource {
    private final Metadata mMetadata;
    private final CustomVars mCustomVars;
    private final boolean mIsLive;
    private final boolean mIsUpnpEnabled;
    /**
     * Auto play is on unless changed later; it is not a constructor argument.
     */
    private boolean mAutoPlay = true;
    private PlaybackTimeline mStartPosition;
    private DataSourceIdentity mIdentity;

    public AbstractDataSource(Metadata metadata, CustomVars customVars, boolean isLive,
                              boolean isUpnpEnabled, PlaybackTimeline startPosition,
                              DataSourceIdentity identity) {
        // Null metadata and custom vars are replaced with defaults so their getters never return
        // null; start position and identity are stored as given and may be null.
        mMetadata = metadata == null ? new Metadata.Builder().build() : metadata;
        mCustomVars = customVars == null ? new CustomVars() : customVars;
        mIsLive = isLive;
        mIsUpnpEnabled = isUpnpEnabled;
        mStartPosition = startPosition;
        mIdentity = identity;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public Metadata getMetadata() {
        return mMetadata;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public CustomVars getCustomVars() {
        return mCustomVars;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public boolean isLive() {
        return mIsLive;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public boolean isUpnpEnabled() {
        return mIsUpnpEnabled;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public PlaybackTimeline getStartPosition() {
        return mStartPosition;
    }

    /**
     * {@inheritDoc}
     *
     * @param startPosition {@inheritDoc}
     */
    @Override
    public void setStartPosition(PlaybackTimeline startPosition) {
        mStartPosition = startPosition;
    }

    /**
     * {@inheritDoc}
     *
     * @param autoPlay {@inheritDoc}
     */
    @Override
    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public boolean isAutoPlay() {
        return mAutoPlay;
    }

    /**
     * Returns an url of the current stream.
     *
     * @return url of the current stream.
     */
    @Override
    public String toString() {
        // Needs the subclass's getStream to return a non-null stream, or this call throws.
        return getStream().getUrl();
    }

    @Override
    public DataSourceIdentity getIdentity() {
        return mIdentity;
    }
}
