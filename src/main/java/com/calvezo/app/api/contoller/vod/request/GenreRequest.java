/*
 * Fetches the VOD genre list through RoboSpice, with no parameters, and returns the server's list
 * unchanged.
 */
package com.calvezo.app.api.contoller.vod.request;

import com.calvezo.app.api.contoller.vod.VodController;
import com.calvezo.app.api.model.vod.Genre;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class GenreRequest extends RetrofitSpiceRequest<Genre.List, VodController> {

    public GenreRequest() {
        super(Genre.List.class, VodController.class);
    }

    @Override
    public Genre.List loadDataFromNetwork() throws Exception {
        return getService().getGenres();
    }
}
