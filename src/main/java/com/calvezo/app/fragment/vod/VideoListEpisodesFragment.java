/*
 * Lists a series' episodes by submitting a SearchRequest built from the series id argument; a
 * missing id gives 0.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;

import com.calvezo.app.api.contoller.vod.request.SearchRequest;

/**
 * The episodes of a series.
 */
public class VideoListEpisodesFragment extends VideoListFragment {

    @Override
    protected void requestDataFromBundle(RequestHandler requestHandler, Bundle arguments) {
        requestHandler.setRequest(new SearchRequest(arguments.getInt(Argument.SERIES_ID))).submit();
    }
}
