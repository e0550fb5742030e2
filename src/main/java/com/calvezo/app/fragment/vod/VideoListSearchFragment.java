/*
 * Reads the term and the genre, which may be null, from the arguments and submits one
 * SearchRequest with them through the handler.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;

import com.calvezo.app.api.contoller.vod.request.SearchRequest;
import com.calvezo.app.api.model.vod.Genre;

/**
 * The movies and series found for a term, within a genre when one is given.
 */
public class VideoListSearchFragment extends VideoListFragment {

    @Override
    protected void requestDataFromBundle(RequestHandler requestHandler, Bundle arguments) {
        Genre genre = arguments.getParcelable(Argument.GENRE);
        requestHandler.setRequest(new SearchRequest(arguments.getString(Argument.TERM), genre)).submit();
    }
}
