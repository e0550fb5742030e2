/*
 * Drives the VOD fragments end to end inside a Robolectric activity, with VodApiService bound
 * in-process and requests answered by a Backend started for each test. Each test adds a fragment,
 * then polls with waitFor, idling the main looper, until the asynchronous load shows up in the
 * adapter, the empty layout or the posted events. The test class itself is registered on the
 * default EventBus, and its onEvent methods collect click and loaded events in order. Some tests
 * stop and restart the Backend to force failures, then check retry, paging and reconnect
 * behaviour.
 */
package com.calvezo.app.fragment.vod;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.model.Stream;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.api.model.vod.Movie;
import com.calvezo.app.api.service.VodApiService;
import com.calvezo.app.fragment.vod.adapter.VideoListAdapter;
import com.calvezo.app.fragment.vod.event.GenreListFragmentEvent;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEvent;
import com.calvezo.app.fragment.vod.event.VideoListFragmentEvent;
import com.calvezo.app.source.factory.VodDataSourceFactory;
import com.calvezo.player.ads.customvars.MetaKey;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.QualityDataSource;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import standin.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The VOD lists and the movie info against the stand-in backend, through VodApiService.
 */
@RunWith(RobolectricTestRunner.class)
public class VodScreensTest {
    private Backend mBackend;
    private FragmentActivity mActivity;
    /**
     * Holds events in the order the bus delivered them, and each test reads them by index.
     */
    private final List<Object> mEvents = new ArrayList<>();

    /**
     * EventBus finds these methods by the onEvent name and the event type, and they only record
     * the event.
     */
    public void onEvent(GenreListFragmentEvent.Click event) {
        mEvents.add(event);
    }

    public void onEvent(VideoListFragmentEvent.HeaderClick event) {
        mEvents.add(event);
    }

    public void onEvent(VideoInfoFragmentEvent.Loaded event) {
        mEvents.add(event);
    }

    @Before
    public void setUp() throws Exception {
        mBackend = Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        // Creates the real service and makes every bindService to it return this instance's
        // binder. Fragments therefore reach it without a separate process.
        VodApiService service = Robolectric.setupService(VodApiService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VodApiService.class), service.onBind(new Intent()));
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Registered last and unregistered in tearDown, so later tests on the shared default bus
        // never reach a finished instance.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        mBackend.stop();
    }

    @Test
    public void genreListShowsTheGenresAndPostsTheOneClicked() throws Exception {
        GenreListFragment fragment = show(GenreListFragment.create());
        waitFor(() -> !fragment.getAdapter().isEmpty());
        assertEquals("[All genres, Drama, Comedy]", items(fragment.getAdapter()));
        // Position 2 is Comedy because the select-all row takes position 0.
        fragment.getGridView().performItemClick(null, 2, 0);
        assertEquals("Comedy", ((GenreListFragmentEvent.Click) mEvents.get(0)).getGenre().getTitle());
    }

    @Test
    public void genreListShowsFeaturedAndTopMoviesWithAMoreHeader() throws Exception {
        VideoListFragment fragment = show(VideoListFragment.Factory.genre(new Genre(1, "Drama")));
        VideoListAdapter adapter = loaded(fragment);
        assertEquals("Featured in Drama", adapter.getHeaderById(0).getTitle().toString());
        assertTrue(adapter.getHeaderById(0).isMoreButtonEnabled());
        assertEquals("Top movies in Drama", adapter.getHeaderById(1).getTitle().toString());
        assertFalse(adapter.getHeaderById(1).isMoreButtonEnabled());
        // Id 301 appears under both headers, because items are kept per category and not made
        // unique.
        assertEquals("[301, 303, 301]", ids(adapter));

        ((StickyGridHeadersGridView) fragment.getGridView()).performHeaderClick(new View(mActivity), 0);
        assertTrue(((VideoListFragmentEvent.HeaderClick) mEvents.get(0)).getHeader().isMoreButtonEnabled());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPagesUpToTheLastAndAFailedPageIsAskedAgain() throws Exception {
        // 50 extra movies matching "extra" make three pages of 24, 24 and 2.
        addMovies(mBackend, 50);
        VideoListFragment fragment = show(VideoListFragment.Factory.search("extra", null));
        VideoListAdapter adapter = loaded(fragment);
        assertEquals(24, adapter.getCount());

        // With the server stopped the next page fails. The fragment shows the load-more error
        // toast and keeps its first 24 items.
        mBackend.stop();
        scrollToEnd(fragment);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mActivity.getString(R.string.vod_video_list_error_more), ShadowToast.getTextOfLatestToast());
        assertEquals(24, adapter.getCount());

        // The new Backend gets the 50 movies added again before paging resumes.
        mBackend = Backend.start();
        addMovies(mBackend, 50);
        // The failed page is asked again and brings the count to 48. The third page adds the last
        // 2 and ends on "Extra 50" at position 49, in the order the movies were added.
        scrollToEnd(fragment);
        waitFor(() -> adapter.getCount() == 48);
        scrollToEnd(fragment);
        waitFor(() -> adapter.getCount() == 50);
        assertEquals("Extra 50", ((Movie) adapter.getItem(49)).getTitle());
        // With the last page loaded, another scroll to the end loads nothing and the load-more
        // layout stays hidden.
        scrollToEnd(fragment);
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.load_more_layout).getVisibility());
    }

    @Test
    public void aFailedLoadShowsItsErrorWithRetryAndRetryLoads() throws Exception {
        // With the server down before the first load, the fragment shows the init error in its
        // empty layout, with a retry button instead of a list.
        mBackend.stop();
        VideoListFragment fragment = show(VideoListFragment.Factory.search("long", null));
        View empty = fragment.getView().findViewById(R.id.empty_layout);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(mActivity.getString(R.string.api_error_init_message), emptyText(fragment));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.error_retry_button).getVisibility());

        mBackend = Backend.start();
        // Retry reloads the same search and, on success, hides the empty layout.
        fragment.getView().findViewById(R.id.error_retry_button).performClick();
        assertEquals("[301]", ids(loaded(fragment)));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void withTheNetworkBackTheListReloads() throws Exception {
        // Starts with no active network so the first load fails. Turning the network back on
        // reloads the list without a retry click.
        setNetwork(false);
        GenreListFragment fragment = show(GenreListFragment.create());
        View empty = fragment.getView().findViewById(R.id.empty_layout);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(mActivity.getString(R.string.api_error_init_message), emptyText(fragment));

        setNetwork(true);
        waitFor(() -> !fragment.getAdapter().isEmpty());
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void searchShowsTheResultsForATermAndTheEmptyTextForATermWithNone() throws Exception {
        assertEquals("[401]", ids(loaded(show(VideoListFragment.Factory.search("flat", null)))));

        // A search with no hits shows the empty-list text, which differs from the load-error text.
        VideoListFragment none = show(VideoListFragment.Factory.search("nothing like it", null));
        View empty = none.getView().findViewById(R.id.empty_layout);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(mActivity.getString(R.string.vod_video_list_error_empty), emptyText(none));
    }

    @Test
    public void episodesListShowsTheSeriesEpisodes() throws Exception {
        assertEquals("[302, 304]", ids(loaded(show(VideoListFragment.Factory.episodes(401, 302)))));
    }

    @Test
    public void infoShowsTheMovieAndItsSourceHasSdHdStreamsAndCustomVars() throws Exception {
        VideoInfoFragment fragment = show(VideoInfoFragment.create(301));
        // The Loaded event is posted once the movie arrives, so an event in the list means the
        // views are filled.
        waitFor(() -> !mEvents.isEmpty());
        View view = fragment.getView();
        assertEquals("The Long Road", ((TextView) view.findViewById(R.id.video_info_title)).getText().toString());
        assertEquals("Drama", ((TextView) view.findViewById(R.id.video_info_genres)).getText().toString());
        // The 5400 in the custom vars below is this same 90 minutes counted in seconds (90 × 60).
        assertEquals("90 min", ((TextView) view.findViewById(R.id.video_info_duration)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.video_info_subscribe_button).getVisibility());

        Movie movie = (Movie) ((VideoInfoFragmentEvent.Loaded) mEvents.get(0)).getContentItem();
        // The quality is set through a static setter before the factory runs, which is why HD is
        // the picked stream and HIGH the quality var.
        Stream.setCurrentStreamQuality(Stream.StreamQuality.HIGH);
        DataSource source = new VodDataSourceFactory(mActivity).create(movie);
        List<String> names = new ArrayList<>();
        for (com.calvezo.player.source.Stream stream : ((QualityDataSource) source).getStreamList()) {
            names.add(stream.getName());
        }
        assertEquals("[HD, SD (free)]", names.toString());
        assertEquals("HD", source.getStream().getName());
        assertTrue(source.isUpnpEnabled());
        assertEquals("movie", source.getIdentity().getContentType());
        assertEquals("301", source.getCustomVars().get(MetaKey.CONTENT_ID));
        assertEquals("The Long Road", source.getCustomVars().get(MetaKey.TITLE));
        assertEquals("HIGH", source.getCustomVars().get(MetaKey.QUALITY));
        assertEquals("5400", source.getCustomVars().get(MetaKey.DURATION));
        // With no item the factory gives no source.
        assertNull(new VodDataSourceFactory(mActivity).create(null));
    }

    private <T extends Fragment> T show(T fragment) {
        // executePendingTransactions runs the commit now, so the fragment has its view when show
        // returns.
        mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        mActivity.getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }

    private static VideoListAdapter loaded(VideoListFragment fragment) throws Exception {
        waitFor(() -> !fragment.getAdapter().isEmpty());
        return fragment.getAdapter();
    }

    /**
     * Calls onScroll directly with the last four items visible, so the listener sees total - 4 + 4
     * = total, the end of the list, without any layout pass.
     */
    private static void scrollToEnd(VideoListFragment fragment) {
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) fragment.getGridView();
        int total = grid.getAdapter().getCount();
        grid.onScroll(grid, total - 4, 4, total);
    }

    private static void addMovies(Backend backend, int count) {
        // Edits the JSON array the Backend serves. These movies have no genres.
        JsonArray movies = backend.array("movies");
        for (int i = 1; i <= count; i++) {
            JsonObject movie = new JsonObject();
            movie.addProperty("type", "movie");
            movie.addProperty("id", 1000 + i);
            movie.addProperty("title", "Extra " + i);
            movie.add("genres", new JsonArray());
            movies.add(movie);
        }
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null network info means no active network. The broadcast then reaches the connectivity
        // receivers, and idling the main looper runs them before returning.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String emptyText(Fragment fragment) {
        return ((TextView) fragment.getView().findViewById(android.R.id.empty)).getText().toString();
    }

    private static String items(ListAdapter adapter) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items.toString();
    }

    private static String ids(ListAdapter adapter) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((ContentItem) adapter.getItem(i)).getId());
        }
        return ids.toString();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for at most 30 seconds. Each round idles the main looper so callbacks posted from
        // background threads run, then sleeps 10 ms to let those threads progress. The assertion
        // fails the test with "timed out" once the deadline passes.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
