/*
 * Turns a VOD movie into a playable data source. Each stream is relabelled in place with an SD or
 * HD name, and the streams go to a DataSourceBuilder with movie metadata, identity, ad custom
 * variables and the current quality. A null movie, or one without streams, yields null.
 */
package com.calvezo.app.source.factory;

import android.content.Context;

import com.calvezo.app.R;
import com.calvezo.app.api.model.Stream;
import com.calvezo.app.api.model.vod.Movie;
import com.calvezo.app.source.identity.VodDataSourceIdentity;
import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.ads.customvars.MetaKey;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.Metadata;
import com.google.common.base.Preconditions;

import java.util.Collection;

/**
 * Creates VOD movie data source.
 */
public final class VodDataSourceFactory implements DataSourceFactory<Movie> {

    private final Context mContext;

    public VodDataSourceFactory(Context context) {
        // Fails fast with a NullPointerException, because createQualityName needs the context for
        // string resources.
        Preconditions.checkNotNull(context, "Specified context may not be null!");
        mContext = context;
    }

    @Override
    public DataSource create(Movie dataModel) {
        DataSource dataSource = null;
        if (dataModel != null && dataModel.getStreams() != null && !dataModel.getStreams().isEmpty()) {
            Collection<Stream> streams = dataModel.getStreams();
            for (Stream stream : streams) {
                if (stream != null) {
                    // Names are written into the movie's own Stream objects. Null entries are
                    // skipped here but are still passed to the builder.
                    stream.setName(createQualityName(stream));
                }

            }
            Metadata metadata = new Metadata.Builder()
                    .setTitle(dataModel.getTitle())
                    .setDescription(dataModel.getDescription())
                    .setGenre(dataModel.getGenresAsCommaString())
                    .setArtUrl(dataModel.getPreviewLogoAsString())
                    .build();
            // UPnP is always enabled for movies, and live is not set here, unlike in the channel
            // factory.
            DataSourceBuilder dataSourceBuilder = new DataSourceBuilder(streams)
                    .setIdentity(new VodDataSourceIdentity(dataModel))
                    .setMetadata(metadata)
                    .setActiveStream(Stream.getCurrentStreamQuality())
                    .setCustomVars(generateCustomVars(dataModel))
                    .setUpnpEnabled(true);
            dataSource = dataSourceBuilder.build();
        }
        return dataSource;
    }

    /**
     * Every value is stored as a string, so id 42 and duration 5400 become "42" and "5400".
     * Quality is the current app-wide quality, not any stream's own.
     */
    private CustomVars generateCustomVars(Movie movie) {
        CustomVars.Builder builder = new CustomVars.Builder()
                .put(MetaKey.CONTENT_ID, String.valueOf(movie.getId()))
                .put(MetaKey.TITLE, movie.getTitle())
                .put(MetaKey.QUALITY, Stream.getCurrentStreamQuality().toString())
                .put(MetaKey.DURATION, String.valueOf(movie.getDuration()));
        return builder.build();
    }

    /**
     * Unlike for channels, the free mark comes from each stream itself: a free LOW stream gets the
     * free SD label, and a paid non-LOW stream gets the paid HD label.
     */
    private String createQualityName(Stream stream) {
        return stream.getQuality() == com.calvezo.player.source.Stream.StreamQuality.LOW ?
                (stream.isFree() ? mContext.getString(R.string.quality_sd_free): mContext.getString(R.string.quality_sd)) :
                (stream.isFree() ? mContext.getString(R.string.quality_hd_free) : mContext.getString(R.string.quality_hd));
    }

}
