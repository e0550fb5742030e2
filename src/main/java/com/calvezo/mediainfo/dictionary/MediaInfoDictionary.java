/*
 * Declares the contract constants for the media info content provider: an authority string derived
 * from BuildConfig.PACKAGE, and three nested holders for the last watched, recommended and
 * recommended images tables. Each holder pairs a table name with a content URI built from that
 * name, plus its column names. All three tables use "_id" as their ID column, and the two media
 * tables share the title, description, type and app_resource_uri column names.
 */
package com.calvezo.mediainfo.dictionary;

import android.net.Uri;

import com.calvezo.mediainfo.BuildConfig;

/**
 * Contract (data dictionary) of {@code MediaInfoProvider}.
 */
public abstract class MediaInfoDictionary {

    /**
     * Authority of the media info content provider.
     */
    public static final String PROVIDER_NAME
            = BuildConfig.PACKAGE + ".provider.MediaInfoProvider";

    /**
     * Table contains last watched media
     */
    public static abstract class LastWatchedMediaTable {

        public static final String TABLE_NAME = "last_watched_media";
        public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);

        public static final String ID = "_id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String TYPE = "type";
        public static final String TIME_WATCHED = "time_watched";
        public static final String IMAGE_URI = "image_uri";
        public static final String APP_RESOURCE_URI = "app_resource_uri";
        public static final String DURATION = "duration";
    }

    /**
     * Table contains recommended media
     */
    public static abstract class RecommendedMediaTable {

        public static final String TABLE_NAME = "recommended_media";
        public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);

        public static final String ID = "_id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String TYPE = "type";
        public static final String WEB_RESOURCE_URI = "web_resource_uri";
        public static final String APP_RESOURCE_URI = "app_resource_uri";
    }

     /**
      * Table contains recommended media images
      */
    public static abstract class RecommendedMediaImagesTable {
        public static final String TABLE_NAME = "recommended_media_images";
        public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);
        public static final String ID = "_id";
        public static final String RECOMMENDATION_ID = "recommendation_id";
        public static final String RECOMMENDATION_TYPE = "recommendation_type";
        public static final String RESOURCE_URI = "resource_uri";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
    }

    /**
     * Turns a table path into a provider URI under this authority. The only callers pass the
     * TABLE_NAME constants, which are never null, so the null check only guards future callers.
     */
    private static Uri buildContentUri(String path) {
        if (null == path) {
            throw new NullPointerException("Content ID must not be null.");
        }

        // Reassigns the parameter to the full URI string before parsing it.
        path = "content://" + PROVIDER_NAME + "/" + path;
        return Uri.parse(path);
    }

}
