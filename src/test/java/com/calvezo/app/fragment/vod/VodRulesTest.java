/*
 * Checks the VOD building blocks without a server: an EndlessScrollListener subclass driven by
 * hand-made scroll positions, the two list adapters fed with Gson-parsed items, and each request
 * type run against a reflective VodController proxy. The proxy records the method name and
 * arguments each request sends. It answers with a canned body chosen by the method's return type,
 * so one string per request shows its parameters. The paging state learned from one answer is then
 * checked to carry into the request for the next page.
 */
package com.calvezo.app.fragment.vod;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;

import com.calvezo.app.R;
import com.calvezo.app.api.contoller.vod.VodController;
import com.calvezo.app.api.contoller.vod.request.FeaturedRequest;
import com.calvezo.app.api.contoller.vod.request.GenreRequest;
import com.calvezo.app.api.contoller.vod.request.MovieRequest;
import com.calvezo.app.api.contoller.vod.request.SearchRequest;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.api.model.vod.Header;
import com.calvezo.app.api.util.GsonFactoryImpl;
import com.calvezo.app.fragment.EndlessScrollListener;
import com.calvezo.app.fragment.vod.adapter.GenreAdapter;
import com.calvezo.app.fragment.vod.adapter.VideoListAdapter;
import com.google.gson.Gson;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Paging, the list adapters and the VOD requests' parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class VodRulesTest {
    /**
     * Robolectric's application context, which is enough for the adapters to inflate their header
     * and cell views.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Records every page the listener asks for instead of loading it, so the paging rule shows up
     * as a list of page numbers.
     */
    private static final class Pager extends EndlessScrollListener {
        final List<Integer> mAsked = new ArrayList<>();

        @Override
        public void onLoadMore(int page) {
            mAsked.add(page);
        }
    }

    @Test
    public void endlessScrollAsksOnePageAtATimeNearTheEndAndAFailedPageAgain() {
        Pager pager = new Pager();
        // Arguments follow AbsListView's onScroll order: first visible item, visible count, total
        // count. An empty list asks nothing, and so do items 0..9 of 40.
        pager.onScroll(null, 0, 0, 0);
        pager.onScroll(null, 0, 10, 40);
        assertEquals("[]", pager.mAsked.toString());

        // 26 + 10 = 36 of 40 puts the view near the end, so page 2 is asked. The next scroll to 40
        // of 40 asks nothing more because page 2 has no result yet.
        pager.onScroll(null, 26, 10, 40);
        pager.onScroll(null, 30, 10, 40);
        assertEquals("[2]", pager.mAsked.toString());

        // Reporting success lets the next page go out, so at 70 + 10 = 80 of 80 the listener asks
        // for page 3.
        pager.setResult(true);
        pager.onScroll(null, 70, 10, 80);
        assertEquals("[2, 3]", pager.mAsked.toString());

        // A failed result reported after setEnabled(false) still has the same page 3 asked again,
        // so a failed page is retried rather than skipped.
        pager.setEnabled(false);
        pager.setResult(false);
        pager.onScroll(null, 70, 10, 80);
        assertEquals("[2, 3, 3]", pager.mAsked.toString());

        // With setEnabled(false) called after a successful result, reaching the end of 120 asks
        // nothing. The order of these two calls decides whether paging goes on.
        pager.setResult(true);
        pager.setEnabled(false);
        pager.onScroll(null, 110, 10, 120);
        assertEquals("[2, 3, 3]", pager.mAsked.toString());
    }

    @Test
    public void videoListAdapterCountsItemsAcrossCategoriesUnderTheirHeaders() {
        VideoListAdapter adapter = new VideoListAdapter(mContext);
        assertTrue(adapter.isEmpty());
        // Items appended before any category land in a first category without a header. That is
        // why header 0 counts 1 item and getHeaderById(0) is null.
        adapter.appendToLastCategory(items(1));
        adapter.addCategory(items(2, 3), new Header("Featured", true));
        // An empty category followed by appendToLastCategory fills that category, which gives
        // "Top" its 2 items.
        adapter.addCategory(items(), new Header("Top"));
        adapter.appendToLastCategory(items(4, 5));

        assertEquals(3, adapter.getNumHeaders());
        assertEquals(5, adapter.getCount());
        // Items are numbered across categories: positions 0..4 hold ids 1..5, so position 2 is id
        // 3 and position 3 is id 4. Position 5 is past the end and yields null, as does header 3.
        assertEquals(Arrays.asList(1, 2, 2), Arrays.asList(adapter.getCountForHeader(0), adapter.getCountForHeader(1), adapter.getCountForHeader(2)));
        assertEquals(3, ((ContentItem) adapter.getItem(2)).getId());
        assertEquals(4, ((ContentItem) adapter.getItem(3)).getId());
        assertNull(adapter.getItem(5));
        assertNull(adapter.getHeaderById(0));
        assertEquals("Top", adapter.getHeaderById(2).getTitle());
        assertNull(adapter.getHeaderById(3));

        FrameLayout parent = new FrameLayout(mContext);
        // The Header built with true shows its more button, while the one-argument Header leaves
        // it hidden.
        assertEquals(View.VISIBLE, adapter.getHeaderView(1, null, parent).findViewById(R.id.vod_header_more).getVisibility());
        assertEquals(View.GONE, adapter.getHeaderView(2, null, parent).findViewById(R.id.vod_header_more).getVisibility());
    }

    @Test
    public void genreAdapterPutsAllGenresFirstAndFindsAndMarksTheSelectedOneById() {
        GenreAdapter adapter = new GenreAdapter(mContext);
        // An empty genre list gives an empty adapter, with no select-all row added.
        adapter.setData(Collections.<Genre>emptyList());
        assertTrue(adapter.isEmpty());
        adapter.setData(Arrays.asList(new Genre(1, "Drama"), new Genre(2, "Comedy")));
        // setData puts the select-all genre at position 0, so two genres make a count of 3 and
        // Comedy sits at position 2.
        assertEquals(Genre.SELECT_ALL_ID, adapter.getItem(0).getId());
        assertEquals(3, adapter.getCount());

        // The parcelled copy is a different instance, so finding it at position 2 shows that
        // lookup and selection go by id. An id not in the list gives -1.
        Genre comedy = parcelled(new Genre(2, "Comedy"));
        adapter.setSelectedGenre(comedy);
        assertEquals(2, adapter.getPosition(comedy));
        assertEquals(-1, adapter.getPosition(new Genre(7, "Horror")));
        FrameLayout parent = new FrameLayout(mContext);
        // Only the selected row takes the selected colour, and the others keep the normal one.
        assertEquals(mContext.getResources().getColor(R.color.vod_genre_selected), background(adapter.getView(2, null, parent)));
        assertEquals(mContext.getResources().getColor(R.color.vod_genre_normal), background(adapter.getView(1, null, parent)));
    }

    @Test
    public void searchRequestsAskTheirListPageByPageAndLearnThePageCount() throws Exception {
        Genre drama = new Genre(1, "Drama");
        // Each string is the method name and the arguments the request passes. The select-all
        // genre with false puts null where drama with true passes 1 and 1. The last two values are
        // 24 items per page and page number 1.
        assertEquals("search [1, 1, null, null, 24, 1]", call(new SearchRequest(drama, true)));
        assertEquals("search [null, null, null, null, 24, 1]", call(new SearchRequest(Genre.createSelectAll("All"), false)));
        assertEquals("search [1, null, up, null, 24, 1]", call(new SearchRequest("up", drama)));
        assertEquals("search [null, null, null, 401, 24, 1]", call(new SearchRequest(401)));
        assertEquals("getFeatured [1, 4, 1]", call(new FeaturedRequest(drama, 4)));
        // A method with no parameters reaches the proxy with null arguments, hence "null" rather
        // than "[]".
        assertEquals("getGenres null", call(new GenreRequest()));
        assertEquals("getMovie [301]", call(new MovieRequest(301)));

        SearchRequest top = new SearchRequest(drama, true);
        // The canned answer reports 3 pages, and the request keeps that as its max page.
        call(top);
        assertEquals(3, top.getMaxPage());
        // newPage keeps the parameters and the learned max page and changes only the page number.
        // A FeaturedRequest stays a FeaturedRequest.
        SearchRequest next = top.newPage(2);
        assertEquals(3, next.getMaxPage());
        assertEquals("search [1, 1, null, null, 24, 2]", call(next));
        SearchRequest featured = new FeaturedRequest(null, 4).newPage(3);
        assertTrue(featured instanceof FeaturedRequest);
        assertEquals("getFeatured [null, 4, 3]", call(featured));
    }

    /** Runs the request against a controller that answers three pages and tells what it was asked. */
    private static String call(RetrofitSpiceRequest<?, VodController> request) throws Exception {
        // Uses the app's own Gson setup, so canned bodies are parsed as they would be from the
        // network.
        final Gson gson = new GsonFactoryImpl().create();
        // A one-element array lets the lambda write the recorded call back out.
        final String[] asked = new String[1];
        request.setService((VodController) Proxy.newProxyInstance(VodController.class.getClassLoader(), new Class<?>[]{VodController.class},
                (proxy, method, args) -> {
                    asked[0] = method.getName() + " " + (args == null ? null : Arrays.asList(args));
                    // ContentPage answers get 3 pages and no items, Genre.List gets an empty
                    // array, and anything else gets one object with id 301. Parsing to
                    // getGenericReturnType gives the proxy a value of the exact type the method
                    // declares.
                    String json = method.getReturnType() == VodController.ContentPage.class ? "{\"pages\":3,\"items\":[]}"
                            : method.getReturnType() == Genre.List.class ? "[]" : "{\"id\":301}";
                    return gson.fromJson(json, method.getGenericReturnType());
                }));
        // Runs the request synchronously on this thread, so asked[0] is filled once it returns.
        request.loadDataFromNetwork();
        return asked[0];
    }

    private static ContentItem.List items(int... ids) {
        StringBuilder json = new StringBuilder("[");
        for (int id : ids) {
            // A comma is added only once something follows the opening bracket. So items(2, 3)
            // gives [{"id":2},{"id":3}] and items() gives [].
            json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(id).append("}");
        }
        return new GsonFactoryImpl().create().fromJson(json.append("]").toString(), ContentItem.List.class);
    }

    private static Genre parcelled(Genre genre) {
        Parcel parcel = Parcel.obtain();
        genre.writeToParcel(parcel, 0);
        // Rewinds to the start so the read sees what was just written.
        parcel.setDataPosition(0);
        return Genre.CREATOR.createFromParcel(parcel);
    }

    private static int background(View view) {
        // Assumes the view's background is a plain ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
