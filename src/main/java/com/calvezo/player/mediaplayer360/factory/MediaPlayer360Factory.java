/*
 * Builds players for 360 streams. createPlayer makes a spheric native player and wraps it in a
 * ThreadPlayer that uses the factory's event bus. A data source must be set before createPlayer is
 * called.
 */
package com.calvezo.player.mediaplayer360.factory;

import android.content.Context;

import com.calvezo.player.core.Player;
import com.calvezo.player.core.ThreadPlayer;
import com.calvezo.player.core.factory.AbstractPlayerFactory;
import com.calvezo.player.mediaplayer360.SphericPlainNativePlayer;
import com.calvezo.player.source.DataSource;
import com.google.common.base.Preconditions;

import de.greenrobot.event.EventBus;

public final class MediaPlayer360Factory
        extends AbstractPlayerFactory {
    // constructors:
    public MediaPlayer360Factory(Context context, EventBus bus, DataSource dataSource) {
        super(context, bus, dataSource);
    }
    
    @Override
    public Player createPlayer() {
        return new ThreadPlayer(createNativePlayer(), getEventBus());
    }
    
    private Player createNativePlayer() {
        // With no data source set, this throws a NullPointerException before any player is built.
        Preconditions.checkNotNull(getDataSource());
        return getDataSource().isLive()
                ? new SphericPlainNativePlayer(getEventBus(), getContext())
                : new SphericPlainNativePlayer(getEventBus(), getContext());
    }
}
