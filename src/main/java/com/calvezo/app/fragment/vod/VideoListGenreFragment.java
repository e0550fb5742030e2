/*
 * Loads a genre page with a featured row of at most four items above a top-movies list, both built
 * for the selected genre. A null genre or the select-all id gives plain titles, and any other
 * genre gives titles formatted from HTML with the genre title inserted. The featured request is
 * set before the base request, and submit runs both.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.text.Html;

import com.calvezo.app.R;
import com.calvezo.app.api.contoller.vod.request.FeaturedRequest;
import com.calvezo.app.api.contoller.vod.request.SearchRequest;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.api.model.vod.Header;

public class VideoListGenreFragment extends VideoListFragment {

    private static final int FEATURED_MAX_ITEMS = 4;

    @Override
    protected void requestDataFromBundle(final RequestHandler requestHandler, final Bundle arguments) {
        final Genre genre = arguments.getParcelable(VideoListFragment.Argument.GENRE);
        final CharSequence featuredTitle, topMoviesTitle;
        if (genre == null || genre.getId() == Genre.SELECT_ALL_ID) {
            featuredTitle = getString(R.string.vod_header_featured);
            topMoviesTitle = getString(R.string.vod_header_top_movies);
        } else {
            featuredTitle = Html.fromHtml(getString(R.string.vod_header_featured_filtered, genre.getTitle()));
            topMoviesTitle = Html.fromHtml(getString(R.string.vod_header_top_movies_filtered, genre.getTitle()));
        }
        requestHandler
                .setFeaturedRequest(new FeaturedRequest(genre, FEATURED_MAX_ITEMS), new Header(featuredTitle, true))
                .setRequest(new SearchRequest(genre, true), new Header(topMoviesTitle))
                .submit();
    }
}
