/*
 * Drives the video-on-demand browser and player screens through Robolectric, against the backend
 * that ScreenTest starts for each test. Each test opens VodBrowserActivity and taps through its
 * grid by item id. It then follows the started intent into VodPlayerActivity, where theater waits
 * for the nested VideoPlayerFragment. A Listener factory is registered before each test and
 * attaches the running test instance to every player it sees. Ad events therefore reach
 * onEventMainThread and collect in mAdEvents, ready for assertions. sCurrent is the only link from
 * that factory to the running test, and it is cleared after each test.
 */
package com.calvezo.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;

import com.calvezo.app.R;
import com.calvezo.app.activity.vod.VodBrowserActivity;
import com.calvezo.app.activity.vod.VodPlayerActivity;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.api.service.VodApiService;
import com.calvezo.app.fragment.vod.VideoBrowserFeaturedFragment;
import com.calvezo.app.fragment.vod.VideoBrowserSearchFragment;
import com.calvezo.player.PlayerPlugin;
import com.calvezo.player.PlayerPluginFactory;
import com.calvezo.player.PlayerPluginManager;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.event.AdsPluginEvent;
import com.calvezo.player.core.view.PlayerSurfaceView;
import com.calvezo.player.source.Stream;
import com.google.gson.JsonPrimitive;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The On-demand screens: the browser and the theater.
 */
public class OnDemandTest extends ScreenTest {
    /**
     * Static because the factory registered with PlayerPluginManager holds no reference to the
     * test. It is null between tests, so a player attached then gets no listener.
     */
    private static OnDemandTest sCurrent;
    /**
     * Ad event type names in arrival order, fresh for each test instance; the movie test expects
     * exactly LOADING then ERROR.
     */
    private final List<String> mAdEvents = new ArrayList<>();

    /** Listens to each player from its start, as the app's own player plugins do. */
    public static final class Listener implements PlayerPluginFactory, PlayerPlugin {
        public PlayerPlugin create() {
            // One object serves as both factory and plugin, so every player shares this stateless
            // instance.
            return this;
        }

        public void onAttach(VideoPlayerFragment player) {
            // A player attached after forget is left unobserved instead of pointing at a finished
            // test.
            if (sCurrent != null) {
                player.addListener(sCurrent);
            }
        }

        public void onDetach(VideoPlayerFragment player) {
        }
    }

    /**
     * Called for each ad event delivered to this listener. Only the type name is stored, so the
     * whole list can be compared as one string.
     */
    public void onEventMainThread(AdsPluginEvent.AdEvent event) {
        mAdEvents.add(event.getEventType().name());
    }

    @Before
    public void bindVod() {
        // Wires the VOD service into this process before the factory is registered and before any
        // screen is opened.
        RecordingsScreenTest.bindSpiceService(VodApiService.class);
        // Set before registering, so the very first player attached already finds the listener.
        sCurrent = this;
        PlayerPluginManager.getInstance().registerFactory(new Listener());
    }

    @After
    public void forget() {
        sCurrent = null;
    }

    /** The grid on screen once it has this many items. */
    private static GridView grid(final AppCompatActivity activity, final int items) {
        // The && short-circuits, so the cast only runs once the view exists. The count check then
        // waits for the adapter's items to arrive.
        await(() -> activity.findViewById(R.id.grid_view) != null
                && ((GridView) activity.findViewById(R.id.grid_view)).getCount() >= items);
        // Lets layout and pending posts settle before the caller taps.
        idle(100);
        return (GridView) activity.findViewById(R.id.grid_view);
    }

    /** Taps the item with this id (a genre or a video) in the grid. */
    private static void tap(GridView grid, int id) {
        // Scans adapter positions rather than visible children, so an item that is off screen can
        // still be tapped.
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            // && binds tighter than ||, so this matches either a ContentItem or a Genre with the
            // id; the first match wins.
            if (item instanceof ContentItem && ((ContentItem) item).getId() == id
                    || item instanceof Genre && ((Genre) item).getId() == id) {
                // No view is passed, and position doubles as the id.
                grid.performItemClick(null, i, i);
                idle(100);
                return;
            }
        }
        // A missing id fails the test and names the id.
        throw new AssertionError("no item " + id);
    }

    private static Fragment screen(AppCompatActivity activity) {
        // The fragment now in the main container, used to tell which browser page is showing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
    }

    @Test
    public void genresListsMoreAndSearch() {
        VodBrowserActivity activity = open(VodBrowserActivity.class, new Intent());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.actionBar);
        assertEquals(activity.getString(R.string.drawer_demand), toolbar.getTitle());
        // Genre 1 is tapped once at least three genres are listed; the toolbar title then switches
        // to that genre's name.
        tap(grid(activity, 3), 1);
        assertEquals("Drama", toolbar.getTitle());
        ((StickyGridHeadersGridView) grid(activity, 1)).performHeaderClick(new View(activity), 0);
        idle(100);
        assertTrue(screen(activity) instanceof VideoBrowserFeaturedFragment);

        MenuItem item = toolbar.getMenu().findItem(R.id.menu_item_search);
        // The search key, not a menu tap, is what expands the search item here.
        activity.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        assertTrue(MenuItemCompat.isActionViewExpanded(item));
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery("flat", true);
        idle(100);
        assertTrue(screen(activity) instanceof VideoBrowserSearchFragment);
    }

    private VideoPlayerFragment theater(Intent intent) {
        // The theater fragment adds the player to its own child manager later, hence the wait
        // before the cast.
        VodPlayerActivity activity = open(VodPlayerActivity.class, intent);
        final Fragment theater = screen(activity);
        await(() -> theater.getChildFragmentManager().findFragmentById(R.id.player_layout) != null);
        return (VideoPlayerFragment) theater.getChildFragmentManager().findFragmentById(R.id.player_layout);
    }

    @Test
    public void aMovieOpensInTheTheaterAndPlaysAfterThePreRollRequestAndAQualitySwitchReloadsIt() {
        main(new Intent()); // the launcher opens the session (its settings carry the pre-roll) and sets up the ads
        main(new Intent()); // the launcher opens the session (its settings carry the pre-roll) and sets up the ads
        VodBrowserActivity browser = open(VodBrowserActivity.class, new Intent());
        // Genre 1, then video 301 inside it; the second tap starts VodPlayerActivity, whose intent
        // is handed to theater.
        tap(grid(browser, 3), 1);
        tap(grid(browser, 3), 301);
        final VideoPlayerFragment player = theater(started(browser, VodPlayerActivity.class));
        await(() -> player.getDataSource() != null && player.getDataSource().getStream() != null);
        // The pre-roll request is made and reports an error, and the stream is set all the same.
        assertEquals("[LOADING, ERROR]", mAdEvents.toString());
        // The HIGH quality set in ScreenTest's setup selects the high variant.
        assertTrue(player.getDataSource().getStream().getUrl().endsWith("/vod/301/high.mp4"));

        // Switching quality replaces the stream, so the wait is on the URL ending rather than on
        // the source being present.
        player.changeQuality(Stream.StreamQuality.LOW);
        await(() -> player.getDataSource() != null && player.getDataSource().getStream() != null
                && player.getDataSource().getStream().getUrl().endsWith("/vod/301/low.mp4"));
    }

    @Test
    public void theFreeWatchTimeoutSendsAGuestToLoginAndAUserToTheSubscriptions() {
        mBackend.set("free_watch_time", new JsonPrimitive(5)); // room for a slow prepare: the wait for it runs the clock
        main(new Intent());
        Intent movie = new Intent().putExtra("movieId", 301);
        // For the same movie, a guest is sent to login; after logIn, the same timeout leads to
        // subscriptions instead.
        assertEquals(LoginActivity.class.getName(), afterTimeout(movie));
        logIn("anna@example.org", "anna-pass");
        assertEquals(SubscriptionsActivity.class.getName(), afterTimeout(movie));
    }

    /** Plays the movie until its watch time runs out, confirms the dialog and tells the screen it opens. */
    private String afterTimeout(Intent intent) {
        // A fresh player activity is opened for each call, so both runs start the timer from zero.
        final VideoPlayerFragment player = theater(intent);
        await(() -> player.getDataSource() != null && player.getDataSource().getStream() != null);
        PlayerSurfaceView surface = MainScreenTest.find(player.getView(), PlayerSurfaceView.class);
        // surfaceCreated is called directly so the player has its surface; its prepared state is
        // awaited after that.
        surface.surfaceCreated(surface.getHolder());
        await(() -> player.getPlaybackState().isPrepared());
        // 7000 ms of looper time passes the 5 s free time set in the test, with 2 s to spare.
        idle(7000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // getNextStartedActivity takes the start off the shadow's queue, so a second call sees
        // only the newer one.
        return shadowOf(player.getActivity()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aSeriesOpensWithItsEpisodes() {
        VodBrowserActivity browser = open(VodBrowserActivity.class, new Intent());
        // Genre 2 holds series 401; tapping it starts the player activity, which is then opened
        // from that intent.
        tap(grid(browser, 3), 2);
        tap(grid(browser, 1), 401);
        VodPlayerActivity series = open(VodPlayerActivity.class, started(browser, VodPlayerActivity.class));
        GridView episodes = grid(series, 2);
        // Positions are counted from the end of the grid, so rows before the episodes don't shift
        // the check: the last two are episodes 302 and 304.
        assertEquals(302, ((ContentItem) episodes.getItemAtPosition(episodes.getCount() - 2)).getId());
        assertEquals(304, ((ContentItem) episodes.getItemAtPosition(episodes.getCount() - 1)).getId());
    }
}
