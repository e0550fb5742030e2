package com.calvezo.player.source;

import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.util.Log;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Class which represents quality based data source.
 * Should be created through {@link com.calvezo.player.source.DataSourceBuilder} class
 * by it's {@link DataSourceBuilder#build()} method if two quality streams were
 * setup before.
 *
 * @see com.calvezo.player.source.DataSource
 */
public final class QualityDataSource extends AbstractDataSource {
    private static final String TAG = Log.makeLogTag(QualityDataSource.class);

    private final List<Stream> mStreamList;
    private Stream mActiveStream;

    QualityDataSource(Metadata metadata, CustomVars customVars, boolean isLive, boolean isUpnpEnabled,
                      PlaybackTimeline startPosition, List<Stream> streamList,
                      Stream active, DataSourceIdentity identity) {
        super(metadata, customVars, isLive, isUpnpEnabled, startPosition, identity);
        // The list must be non-empty; it is stored without copying and getStreamList returns it as
        // is.
        Preconditions.checkNotNull(streamList);
        Preconditions.checkArgument(!streamList.isEmpty());

        mStreamList = streamList;
        mActiveStream = active;
        // A null active stream falls back to the first in the list; a non-null one is kept even if
        // it is not in the list.
        if (mActiveStream == null) {
            mActiveStream = mStreamList.get(0);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @return {@link com.calvezo.player.source.Stream} object which represents result of setting
     *         quality through {@link #setQuality(com.calvezo.player.source.Stream.StreamQuality)}
     * @see #setQuality(com.calvezo.player.source.Stream.StreamQuality)
     */
    @Override
    public Stream getStream() {
        return mActiveStream;
    }

    /**
     * @return list of streams which are available for current data source
     */
    public List<Stream> getStreamList() {
        return mStreamList;
    }

    /**
     * Set active stream quality.<br/>
     *
     * @param quality this data source will switch to (must be provided at builder stage before this
     * method calls, otherwise the active stream stays unchanged)
     * @return active stream after the switch
     */
    public Stream setQuality(Stream.StreamQuality quality) {
        return setActiveStream(quality);
    }

    /**
     * Set processed quality with active stream.
     *
     * @param quality will be processed
     */
    private Stream setActiveStream(Stream.StreamQuality quality) {
        // A null, UNKNOWN, current or absent quality leaves the active stream unchanged; the
        // active stream is returned whether or not it switched.
        if (quality == null) {
            Log.w(TAG, "Quality is not defined.");
        } else if (quality == Stream.StreamQuality.UNKNOWN) {
            Log.w(TAG, "Cannot switch quality to unknown quality");
        } else {
            Stream.StreamQuality currentQuality = mActiveStream.getQuality();
            // The current quality is checked first, so selecting it again skips the search.
            if (currentQuality != quality) {
                for (Stream s : mStreamList) {
                    // The first stream with a matching quality wins.
                    if (s.getQuality() == quality) {
                        mActiveStream = s;
                        Log.i(TAG, "Quality selected to: " + quality + ", with stream: " + s);
                        return mActiveStream;
                    }
                }
                Log.w(TAG, "Request quality not found!");
            } else {
                Log.w(TAG, "This quality already selected, skip...");
            }
        }
        return mActiveStream;
    }
}
