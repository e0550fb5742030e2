/*
 * Contract for anything the player can play: the stream, a mutable start position and auto-play
 * flag, plus metadata, custom vars, live and UPnP flags, and an identity.
 */
package com.calvezo.player.source;

import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.core.PlaybackTimeline;

public interface DataSource {
    Stream getStream();

    PlaybackTimeline getStartPosition();
    void setStartPosition(PlaybackTimeline position);

    void setAutoPlay(boolean autoPlay);
    boolean isAutoPlay();

    Metadata getMetadata();
    CustomVars getCustomVars();

    boolean isLive();

    boolean isUpnpEnabled();

    DataSourceIdentity getIdentity();
}
