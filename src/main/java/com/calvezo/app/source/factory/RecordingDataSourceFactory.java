/*
 * Builds a non-live player source for a recording, preferring its downloaded file to its stream
 * address, with the title, description, channel title and poster as metadata.
 */
package com.calvezo.app.source.factory;

import android.text.TextUtils;

import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.download.controller.DownloadManager;
import com.calvezo.app.source.identity.RecordingDataSourceIdentity;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.Metadata;
import com.calvezo.player.source.Stream;

/**
 * Creates a recording's data source: its downloaded file when there is one, else its stream.
 */
public final class RecordingDataSourceFactory implements DataSourceFactory<Recording> {

    /**
     * Returns null for a null recording or one with neither a downloaded file nor a stream.
     */
    @Override
    public DataSource create(Recording recording) {
        DataSource dataSource = null;
        if (recording != null) {
            // Starts from the stream URL, which is replaced only when a DownloadManager exists and
            // reports this recording's download id as downloaded.
            String url = recording.getStreamUrl();
            DownloadManager downloadManager = DownloadManager.getInstance();
            if (downloadManager != null && downloadManager.isDownloaded(recording.getDownloadId())) {
                url = recording.getDownloadPath();
            }
            // The emptiness check applies to whichever address was chosen above; when it is empty,
            // the method returns null.
            if (!TextUtils.isEmpty(url)) {
                // A recording without an image gets a null art URL instead of failing on
                // getPosterUrl.
                Metadata metadata = new Metadata.Builder()
                        .setTitle(recording.getTitle())
                        .setDescription(recording.getDescription())
                        .setCreator(recording.getChannelTitle())
                        .setArtUrl(recording.getImage() == null ? null : recording.getImage().getPosterUrl())
                        .build();
                // Player listeners such as LastWatchedMediaInfoPlugin read the content id and type
                // from this identity.
                dataSource = new DataSourceBuilder(new Stream.PlayerStream(url))
                        .setIdentity(new RecordingDataSourceIdentity(recording))
                        .setMetadata(metadata)
                        .setLive(false)
                        .build();
            }
        }
        return dataSource;
    }
}
