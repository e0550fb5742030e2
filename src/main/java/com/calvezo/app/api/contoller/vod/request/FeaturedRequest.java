/*
 * Keeps SearchRequest's paging and page count but loads from the featured endpoint. Only the
 * genre, the limit and the page vary.
 */
package com.calvezo.app.api.contoller.vod.request;

import com.calvezo.app.api.contoller.vod.VodController;
import com.calvezo.app.api.model.vod.Genre;

/**
 * The featured movies and series of a genre, maxItems a page.
 */
public class FeaturedRequest extends SearchRequest {

    public FeaturedRequest(Genre genre) {
        this(genre, PAGE_SIZE);
    }

    public FeaturedRequest(Genre genre, int maxItems) {
        this(genreId(genre), maxItems, 1);
    }

    private FeaturedRequest(Integer genreId, int maxItems, int page) {
        // top, term and series are fixed off, since getFeatured takes none of them.
        super(genreId, false, null, null, maxItems, page);
    }

    @Override
    public SearchRequest newPage(int page) {
        // Overridden so that later pages stay featured rather than turning into a plain search.
        // The page count already known carries over.
        return withMaxPage(new FeaturedRequest(mGenreId, mLimit, page));
    }

    @Override
    protected VodController.ContentPage load(VodController controller) {
        return controller.getFeatured(mGenreId, mLimit, mPage);
    }
}
