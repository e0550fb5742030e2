/*
 * Provides a data source backed by exactly one Stream, leaving the other state to
 * AbstractDataSource. Its package-private constructor means instances come from within this
 * package.
 */
package com.calvezo.player.source;

import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.core.PlaybackTimeline;
import com.google.common.base.Preconditions;

public final class SingleDataSource extends AbstractDataSource {
    private final Stream mStream;

    SingleDataSource(Metadata metadata, CustomVars customVars, boolean isLive,
                     boolean enableUpnpStream, PlaybackTimeline startPosition,
                     Stream stream, DataSourceIdentity identity) {
        super(metadata, customVars, isLive, enableUpnpStream, startPosition, identity);
        // Rejects a null stream before storing it, so getStream never returns null.
        Preconditions.checkNotNull(stream);
        mStream = stream;
    }

    @Override
    public Stream getStream() {
        return mStream;
    }
}
