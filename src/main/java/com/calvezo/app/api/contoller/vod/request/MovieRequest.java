/*
 * Fetches one VOD item, a movie or an episode, by the id fixed at construction.
 */
package com.calvezo.app.api.contoller.vod.request;

import com.calvezo.app.api.contoller.vod.VodController;
import com.calvezo.app.api.model.vod.ContentItem;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * A movie or an episode with its streams.
 */
public class MovieRequest extends RetrofitSpiceRequest<ContentItem, VodController> {
    private final int mMovieId;

    public MovieRequest(int movieId) {
        super(ContentItem.class, VodController.class);
        mMovieId = movieId;
    }

    @Override
    public ContentItem loadDataFromNetwork() throws Exception {
        // Blocks on the spice worker thread and returns the parsed item unchanged.
        return getService().getMovie(mMovieId);
    }
}
