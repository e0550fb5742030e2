/*
 * Turns API channel info into a playable data source, pairing it with the cached channel found by
 * id. Streams are relabelled and flagged for recording in place, then go to a DataSourceBuilder
 * with metadata and identity; a null result means there is nothing to play.
 */
package com.calvezo.app.source.factory;

import android.content.Context;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.ChannelInfo;
import com.calvezo.app.api.model.Stream;
import com.calvezo.app.api.model.channel.Channel;
import com.calvezo.app.api.model.channel.ChannelType;
import com.calvezo.app.source.identity.ChannelDataSourceIdentity;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.Metadata;

import java.util.Collection;

/**
 * Creates channel data source.
 */
public final class ChannelDataSourceFactory extends AbstractChannelDataSourceFactory implements DataSourceFactory<ChannelInfo> {

    public ChannelDataSourceFactory(Context context) {
        super(context);
    }

    @Override
    public DataSource create(ChannelInfo dataModel) {
        DataSource dataSource = null;
        // A null model, or null or empty streams, yields a null result.
        if (dataModel != null && dataModel.getStreams() != null && !dataModel.getStreams().isEmpty()) {
            // The channel comes from the app-wide lookup, not from dataModel; an unknown id also
            // yields null.
            Channel channel = CalveZoTV.getChannel(dataModel.getId());
            if (channel != null) {
                final Metadata metadata = new Metadata.Builder()
                        .setTitle(channel.getTitle())
                        .setCreator(channel.getGroup())
                        .setArtUrl(channel.getLogo300by300())
                        .build();
                Collection<Stream> streams = dataModel.getStreams();
                for (Stream stream : streams) {
                    if (stream != null) {
                        stream.setName(createQualityName(channel, stream));
                        // A stream is recordable only if the model allows it, a record slot exists
                        // and the user is logged in. This changes the shared Stream objects
                        // themselves.
                        stream.setRecordable(dataModel.isRecordable() && dataModel.isRecordSlotExists() && API.getInstance().isLoggedIn());
                    }
                }
                // The source is live for every channel type except VOD and VOX; the active stream
                // starts at the quality currently selected app-wide.
                DataSourceBuilder dataSourceBuilder = new DataSourceBuilder(streams)
                        .setIdentity(new ChannelDataSourceIdentity(channel))
                        .setCustomVars(generateCustomVars(channel))
                        .setMetadata(metadata)
                        .setActiveStream(Stream.getCurrentStreamQuality())
                        .setLive(!channel.getType().equals(ChannelType.VOD) && !channel.getType().equals(ChannelType.VOX))
                        .setUpnpEnabled(channel.isUpnpEnabled());
                dataSource = dataSourceBuilder.build();
            }
        }
        return dataSource;
    }

    /**
     * LOW maps to the SD labels and anything else to HD. SD is marked free if the channel is free
     * or free in SD mode, HD only if the channel is free, so a channel free only in SD mode gets
     * the free SD label but the paid HD label.
     */
    private String createQualityName(Channel channel, Stream stream) {
        return stream.getQuality() == com.calvezo.player.source.Stream.StreamQuality.LOW ?
                ((channel.isFreeInSdMode() || channel.isFree()) ?
                        getContext().getString(R.string.quality_sd_free) : getContext().getString(R.string.quality_sd)) :
                (channel.isFree() ? getContext().getString(R.string.quality_hd_free) : getContext().getString(R.string.quality_hd));
    }

}
