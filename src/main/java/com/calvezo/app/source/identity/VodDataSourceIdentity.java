/*
 * Identifies a movie by its id under the content type "movie", which keeps it distinct from
 * channels and recordings.
 */
package com.calvezo.app.source.identity;

import com.calvezo.app.api.model.vod.Movie;

/**
 * Data source identity for movie.
 */
public class VodDataSourceIdentity extends AbstractDataSourceIdentity {

    public static final String CONTENT_TYPE = "movie";

    public VodDataSourceIdentity(Movie movie) {
        super(movie.getId());
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }
}
