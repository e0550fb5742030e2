/*
 * Requests the featured videos of the genre in the arguments under a header that names it. With no
 * genre, or the select-all entry, the plain featured title is used; otherwise the filtered title
 * is formatted with the genre's title and parsed as HTML, so markup in the formatted string is
 * rendered.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.text.Html;

import com.calvezo.app.R;
import com.calvezo.app.api.contoller.vod.request.FeaturedRequest;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.api.model.vod.Header;

/**
 * All featured videos of a genre, page by page.
 */
public class VideoListFeaturedFragment extends VideoListFragment {

    @Override
    protected void requestDataFromBundle(RequestHandler requestHandler, Bundle arguments) {
        Genre genre = arguments.getParcelable(Argument.GENRE);
        CharSequence title = genre == null || genre.getId() == Genre.SELECT_ALL_ID
                ? getString(R.string.vod_header_featured)
                : Html.fromHtml(getString(R.string.vod_header_featured_filtered, genre.getTitle()));
        requestHandler.setRequest(new FeaturedRequest(genre), new Header(title)).submit();
    }
}
