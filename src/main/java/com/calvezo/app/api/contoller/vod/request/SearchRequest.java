/*
 * Builds one paged VOD catalogue query and runs it through RoboSpice. The public constructors fix
 * the filter and start at page 1. newPage copies the filter with another page number.
 * loadDataFromNetwork stores the server's page count in the request before it returns the items.
 * Subclasses change only the endpoint, by overriding load and newPage.
 */
package com.calvezo.app.api.contoller.vod.request;

import com.calvezo.app.api.contoller.vod.VodController;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Genre;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * One page (from 1) of movies and series: by genre, by search term, or a series' episodes. The
 * number of pages is known once the page has been loaded.
 */
public class SearchRequest extends RetrofitSpiceRequest<ContentItem.List, VodController> {

    /**
     * Items asked for per page, unless a subclass passes its own limit.
     */
    protected static final int PAGE_SIZE = 24;

    protected final Integer mGenreId;
    protected final int mLimit;
    protected final int mPage;
    private final boolean mTop;
    private final String mTerm;
    private final Integer mSeriesId;
    /**
     * Not final: loadDataFromNetwork sets it and withMaxPage copies it. It stays 0 until a page
     * has loaded.
     */
    private int mMaxPage;

    /**
     * @param genre null or the select-all genre for every genre
     * @param top   the most watched first
     */
    public SearchRequest(Genre genre, boolean top) {
        this(genreId(genre), top, null, null, PAGE_SIZE, 1);
    }

    public SearchRequest(String term, Genre genre) {
        this(genreId(genre), false, term, null, PAGE_SIZE, 1);
    }

    /**
     * The episodes of a series.
     */
    public SearchRequest(int seriesId) {
        this(null, false, null, seriesId, PAGE_SIZE, 1);
    }

    /**
     * Each argument maps to one query parameter. A null genre, term or series id leaves that
     * parameter out of the request.
     */
    protected SearchRequest(Integer genreId, boolean top, String term, Integer seriesId, int limit, int page) {
        super(ContentItem.List.class, VodController.class);
        mGenreId = genreId;
        mTop = top;
        mTerm = term;
        mSeriesId = seriesId;
        mLimit = limit;
        mPage = page;
    }

    protected static Integer genreId(Genre genre) {
        // Maps both null and the select-all genre to null, so the query drops the genre filter.
        // Any other genre gives its own id.
        return genre == null || genre.getId() == Genre.SELECT_ALL_ID ? null : genre.getId();
    }

    /**
     * The same list at another page. It knows the page count this request knows, so a failed
     * page does not lose it.
     */
    public SearchRequest newPage(int page) {
        return withMaxPage(new SearchRequest(mGenreId, mTop, mTerm, mSeriesId, mLimit, page));
    }

    protected SearchRequest withMaxPage(SearchRequest request) {
        // Only the count is copied. The new request overwrites it with the server's value once its
        // own load succeeds.
        request.mMaxPage = mMaxPage;
        return request;
    }

    public int getMaxPage() {
        return mMaxPage;
    }

    @Override
    public ContentItem.List loadDataFromNetwork() throws Exception {
        VodController.ContentPage page = load(getService());
        // Stored before the items are returned, so getMaxPage holds the server's count once this
        // call has finished.
        mMaxPage = page.getPages();
        return page.getItems();
    }

    protected VodController.ContentPage load(VodController controller) {
        // top maps to 1 or null, so false leaves the parameter out rather than sending 0.
        return controller.search(mGenreId, mTop ? 1 : null, mTerm, mSeriesId, mLimit, mPage);
    }
}
