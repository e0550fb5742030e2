/*
 * Factory for playback on this device. Each createPlayer call builds a new PlainNativePlayer and
 * wraps it in a ThreadPlayer. Both get the bus and context kept by AbstractPlayerFactory.
 */
package com.calvezo.player.mediaplayer.factory;

import android.content.Context;

import com.calvezo.player.core.Player;
import com.calvezo.player.core.ThreadPlayer;
import com.calvezo.player.core.factory.AbstractPlayerFactory;
import com.calvezo.player.mediaplayer.PlainNativePlayer;
import com.calvezo.player.source.DataSource;

import de.greenrobot.event.EventBus;

public final class MediaPlayerFactory extends AbstractPlayerFactory {

    public MediaPlayerFactory(final Context context, final EventBus eventBus, final DataSource dataSource) {
        super(context, eventBus, dataSource);
    }

    @Override
    public Player createPlayer() {
        // The data source given to the constructor is not passed to either player here.
        return new ThreadPlayer(new PlainNativePlayer(getEventBus(), getContext()), getEventBus());
    }
}
