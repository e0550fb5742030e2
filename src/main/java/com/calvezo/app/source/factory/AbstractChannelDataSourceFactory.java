/*
 * Keeps a non-null context for subclasses and builds the ad CustomVars for a channel.
 */
package com.calvezo.app.source.factory;

import android.content.Context;

import com.calvezo.app.api.model.Stream;
import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.ads.customvars.MetaKey;
import com.google.common.base.Preconditions;

/**
 * Base of the channel data source factories: the context for quality names and the custom vars an
 * ad request for the channel is filled with.
 */
public abstract class AbstractChannelDataSourceFactory {

    private final Context mContext;

    protected AbstractChannelDataSourceFactory(Context context) {
        // checkNotNull throws NullPointerException with this message on a null context, so
        // getContext never returns null.
        mContext = Preconditions.checkNotNull(context, "Specified context may not be null!");
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * The channel's id and title, and the quality current at creation. channel must not be null.
     */
    protected CustomVars generateCustomVars(Channel channel) {
        // Channel id 42 becomes the string "42". The quality is read from Stream at this call, so
        // a later switch does not change vars already built, and a null channel throws at getId.
        return new CustomVars.Builder()
                .put(MetaKey.CONTENT_ID, String.valueOf(channel.getId()))
                .put(MetaKey.TITLE, channel.getTitle())
                .put(MetaKey.QUALITY, Stream.getCurrentStreamQuality().toString())
                .build();
    }
}
