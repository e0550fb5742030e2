/*
 * Classifies a media URL by scheme into a Stream.StreamProtocol. A null URL gives UNKNOWN. A URL
 * without a scheme, such as a bare path, counts as FILE.
 */
package com.calvezo.player.util;

import android.net.Uri;

import com.calvezo.player.source.Stream;

import java.util.Locale;

public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * @return the protocol of the URL: FILE (file: or a path), RTSP, RTMP, HLS (http(s) with .m3u8
     * in the path), HTTP, else UNKNOWN; never null.
     */
    public static Stream.StreamProtocol getStreamProtocolFromUrl(final String url) {
        if (url == null) {
            return Stream.StreamProtocol.UNKNOWN;
        }
        final Uri uri = Uri.parse(url);
        // Lowercasing makes "HTTP" and "Rtsp" match the cases below.
        final String scheme = uri.getScheme() == null ? "file" : uri.getScheme().toLowerCase(Locale.US);
        switch (scheme) {
            case "file":
                return Stream.StreamProtocol.FILE;
            case "rtsp":
                return Stream.StreamProtocol.RTSP;
            case "rtmp":
                return Stream.StreamProtocol.RTMP;
            case "http":
            case "https":
                // getPath excludes the query, so ".m3u8" only counts in the path. An https URL
                // with path /live/index.M3U8 and any query is HLS. An http URL with path /a.mp4
                // and ".m3u8" only in the query is HTTP.
                final String path = uri.getPath();
                return path != null && path.toLowerCase(Locale.US).contains(".m3u8")
                        ? Stream.StreamProtocol.HLS : Stream.StreamProtocol.HTTP;
            default:
                return Stream.StreamProtocol.UNKNOWN;
        }
    }
}
