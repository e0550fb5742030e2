/*
 * Describes the VOD catalogue endpoints and the page shape that search and featured share.
 * SearchRequest and its subclasses call search or getFeatured with a page number and a limit. They
 * then read the items and the page count from ContentPage.
 */
package com.calvezo.app.api.contoller.vod;

import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Genre;
import com.google.gson.annotations.SerializedName;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The video-on-demand catalogue. A null query value is left out of the request.
 */
public interface VodController {

    /**
     * Blocking call; GenreRequest runs it on the spice thread.
     */
    @GET("/genres")
    Genre.List getGenres();

    /**
     * Movies and series; with seriesId, that series' episodes.
     *
     * @param top 1 for the most watched first
     */
    @GET("/search")
    ContentPage search(@Query("genre") Integer genreId, @Query("top") Integer top, @Query("term") String term,
                       @Query("series") Integer seriesId, @Query("limit") int limit, @Query("page") int page);

    /**
     * Pages the same way as search but takes only a genre filter. A null genre id drops that
     * parameter.
     */
    @GET("/featured")
    ContentPage getFeatured(@Query("genre") Integer genreId, @Query("limit") int limit, @Query("page") int page);

    /**
     * A movie (or an episode) with its streams.
     */
    @GET("/movie/{id}")
    ContentItem getMovie(@Path("id") int movieId);

    /**
     * One page of a list, with the number of pages it has.
     */
    final class ContentPage {
        /**
         * Total pages the server reports for this query and limit. Gson leaves it at 0 when the
         * key is absent.
         */
        @SerializedName("pages") private int mPages;
        @SerializedName("items") private ContentItem.List mItems;

        public int getPages() {
            return mPages;
        }

        public ContentItem.List getItems() {
            // Never returns null. An absent items key gives a fresh empty list, so callers can
            // iterate without a check.
            return mItems != null ? mItems : new ContentItem.List();
        }
    }
}
