/*
 * Tests the main screen: loading the channel list, playing live channels, search, channel keys,
 * the TV guide, deep links, and what happens when the task manager is busy or the backend fails.
 * Screens come from ScreenTest's build, main and open, and playback is checked through its
 * awaitPlaying and awaitStream, which watch the player fragment's data source. tap expands a group
 * and clicks a child row by its flat list position, as a user would. Some tests keep the single
 * task manager busy with a latch, or make the backend refuse the app, to reach the retry and close
 * paths.
 */
package com.calvezo.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.activity.helper.ChannelHelper;
import com.calvezo.app.activity.vod.VodBrowserActivity;
import com.calvezo.app.adapter.ChannelsAdapter;
import com.calvezo.app.api.API;
import com.calvezo.app.api.service.RecordingsApiService;
import com.calvezo.app.adapter.tvguide.TvGuideAdapter;
import com.calvezo.app.api.model.tvguide.Programme;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.google.common.util.concurrent.Uninterruptibles;
import com.calvezo.player.core.view.PlayerSurfaceView;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: the channel list and live playback.
 */
public class MainScreenTest extends ScreenTest {

    private static List<String> groups(ChannelsAdapter list) {
        // Collects the group titles in adapter order.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getGroupCount(); i++) {
            titles.add(list.getGroup(i).getTitle());
        }
        return titles;
    }

    /** Taps the channel row as a user does. */
    private static void tap(MainActivity activity, int group, int child) {
        ExpandableListView view = (ExpandableListView) activity.findViewById(R.id.channels_list);
        // Children only have flat positions while their group is expanded; the short idle lets the
        // list lay them out.
        view.expandGroup(group);
        idle(10);
        // With groups 0 and 1 collapsed, child 1 of group 2 is flat position 4 (groups at 0, 1 and
        // 2, then children at 3 and 4); subtracting the first visible position turns that into an
        // index among the on-screen children.
        int position = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position, child);
    }

    @Test
    public void opensOnTheLoadingScreenThenTheGroupsWithTheFeaturedFirst() {
        // The controller stops short of visible(), so the loading layout can be checked before the
        // list starts loading.
        ActivityController<MainActivity> controller = build(MainActivity.class, new Intent()).create().start().resume();
        final MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_loading_layout).getVisibility());
        controller.visible(); // the list's init starts once it is on screen
        await(() -> channels(activity) != null);
        assertFalse(activity.findViewById(R.id.main_loading_layout).isShown());
        ChannelsAdapter list = channels(activity);
        // Featured comes first, ahead of the backend's own groups.
        assertEquals(Arrays.asList("Featured", "News", "Entertainment"), groups(list));
        // The first group is the very object the application keeps under the Featured alias.
        assertSame(list.getGroup(0), CalveZoTV.getInstance().getGroupByAlias("Featured"));
        // Within Featured, channel 2 comes before channel 1.
        assertEquals(Arrays.asList(2, 1), Arrays.asList(list.getChild(0, 0).getId(), list.getChild(0, 1).getId()));
        idle(1000);
        assertNull("a phone plays nothing by itself", activity.getPlayerFragment().getDataSource());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void onABigScreenTheDefaultChannelPlaysByItself() {
        awaitPlaying(main(new Intent()), 1);
    }

    @Test
    public void aTappedChannelPlays() {
        MainActivity activity = main(new Intent());
        tap(activity, 2, 1);
        // A logged-out tap on channel 3 plays its low stream.
        assertTrue(awaitPlaying(activity, 3).endsWith("/live/3/low.m3u8"));
    }

    @Test
    public void theParentalControlBlocksAChannelRatedAboveItWithAMessage() {
        // The finally block sets the rating back to 0, so no later test inherits the limit.
        com.calvezo.app.Settings.getInstance().getParentalControl().setAllowedContentRating(2); // "6+"
        try {
            MainActivity activity = main(new Intent());
            tap(activity, 2, 0); // Sport One, rated 4
            // Idling gives any playback time to start, so a null data source means the channel was
            // blocked.
            idle(1000);
            assertNull(activity.getPlayerFragment().getDataSource());
            assertEquals(activity.getString(R.string.channel_not_watchable), ShadowToast.getTextOfLatestToast());
            tap(activity, 2, 1); // Kids Club, not rated
            awaitPlaying(activity, 3);
        } finally {
            com.calvezo.app.Settings.getInstance().getParentalControl().setAllowedContentRating(0);
        }
    }

    @Test
    public void searchShowsOnlyMatchingChannelsInOpenGroupsAndClearingBringsAllBack() {
        MainActivity activity = main(new Intent());
        idle(100);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.actionBar);
        SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.menu_item_search));
        ExpandableListView view = (ExpandableListView) activity.findViewById(R.id.channels_list);
        // Search ignores case: "KIDS" matches "Kids Club", and only groups with a match remain.
        search.setQuery("KIDS", false);
        // The one remaining group is expanded so the match is visible.
        await(() -> channels(activity).getGroupCount() == 1);
        assertEquals("Kids Club", channels(activity).getChild(0, 0).getTitle());
        assertTrue(view.isGroupExpanded(0));
        search.setQuery("", false);
        // Clearing the query brings back all three groups, with the full three children in the
        // last one, and collapses the group again.
        await(() -> channels(activity).getGroupCount() == 3);
        assertEquals(3, channels(activity).getChildrenCount(2));
        assertFalse(view.isGroupExpanded(0));
    }

    @Test
    public void nextAndPreviousChannelKeysWrapAround() {
        MainActivity activity = main(new Intent());
        tap(activity, 2, 2);
        awaitPlaying(activity, 4);
        // From channel 4, next wraps around to channel 2.
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        awaitPlaying(activity, 2);
        // Channel-up from channel 2 wraps back to channel 4.
        activity.onKeyUp(KeyEvent.KEYCODE_CHANNEL_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_UP));
        awaitPlaying(activity, 4);
    }

    /** The TV guide on the main screen once its programmes are there. */
    private static TvGuideAdapter guide(final MainActivity activity) {
        // The guide list, its adapter and at least one programme all appear later, so all three
        // are awaited.
        await(() -> guideList(activity) != null && guideList(activity).getAdapter() != null && guideList(activity).getAdapter().getCount() > 0);
        return (TvGuideAdapter) guideList(activity).getAdapter();
    }

    private static StickyListHeadersListView guideList(MainActivity activity) {
        return (StickyListHeadersListView) activity.findViewById(R.id.tv_guide_list);
    }

    @Test
    public void theGuideButtonOpensTheTvGuideWhereRecordAndPlayWorkAndBackCloses() {
        // The recordings service is bound first, since the guide's record button needs it.
        RecordingsScreenTest.bindSpiceService(RecordingsApiService.class);
        MainActivity activity = main(new Intent());
        tap(activity, 1, 0);
        awaitPlaying(activity, 1);
        // The guide key opens the guide in place of the channel list.
        activity.onKeyUp(KeyEvent.KEYCODE_GUIDE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_GUIDE));
        // Row 1 is built detached, with a throwaway parent; its buttons still act on the screen.
        View onNow = guide(activity).getView(1, null, new FrameLayout(activity));
        assertFalse(activity.findViewById(R.id.channels_list_layout).isShown());
        onNow.findViewById(R.id.tv_guide_record_button).performClick();
        // A guest who taps record is sent to login.
        started(activity, LoginActivity.class); // a guest logs in to record
        // The player is closed so that the play button's effect shows as a new playback of channel
        // 1.
        activity.getPlayerFragment().close();
        onNow.findViewById(R.id.tv_guide_play_button).performClick();
        awaitPlaying(activity, 1);

        // Back closes the guide fragment and brings the channel list back.
        activity.onBackPressed();
        idle(100);
        assertTrue(activity.findViewById(R.id.channels_list_layout).isShown());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.tvguide_layout));
    }

    @Test
    public void theGuideButtonOfAVodChannelOpensOnDemand() {
        MainActivity activity = main(new Intent());
        ExpandableListView view = (ExpandableListView) activity.findViewById(R.id.channels_list);
        view.expandGroup(2);
        idle(10);
        // As in tap, the flat position works as a child index only with the list at the top; group
        // 2 child 2 is the VOD channel here.
        View row = view.getChildAt(view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 2)));
        row.findViewById(R.id.channels_list_item_tvguide).performClick();
        started(activity, VodBrowserActivity.class);
    }

    @Test
    public void deepLinksPlayAChannelOpenAGroupAndTheGuideOfAChannel() {
        RecordingsScreenTest.bindSpiceService(RecordingsApiService.class);
        // A channel link plays that channel.
        MainActivity activity = main(new Intent(Intent.ACTION_VIEW, Uri.parse("calvezo://channel/2")));
        awaitPlaying(activity, 2);

        activity = main(new Intent(Intent.ACTION_VIEW, Uri.parse("calvezo://tvguide/1")));
        // A guide link opens the guide of channel 1.
        assertEquals("Morning News", ((Programme) guide(activity).getItem(1)).getTitle());

        // A group link expands only the named group.
        activity = main(new Intent(Intent.ACTION_VIEW, Uri.parse("calvezo://group/Entertainment")));
        ExpandableListView view = (ExpandableListView) activity.findViewById(R.id.channels_list);
        assertTrue(view.isGroupExpanded(2));
        assertFalse(view.isGroupExpanded(1));
    }

    @Test
    public void aGuestWhoseWatchTimeRunsOutLogsInAndThenWatchesTheFreeChannelInSd() throws Exception {
        // The backend gives a guest a free watch time of 1.
        mBackend.set("free_watch_time", new JsonPrimitive(1));
        ActivityController<MainActivity> controller = build(MainActivity.class, new Intent()).setup();
        MainActivity activity = controller.get();
        await(() -> channels(activity) != null);
        tap(activity, 1, 0);
        // While the guest watches, the high stream plays.
        assertTrue(awaitPlaying(activity, 1).endsWith("high.m3u8"));
        PlayerSurfaceView surface = find(activity.getPlayerFragment().getView(), PlayerSurfaceView.class);
        // The surface is created by hand so the player can prepare; the await then waits for the
        // prepared state.
        surface.surfaceCreated(surface.getHolder());
        await(() -> activity.getPlayerFragment().getPlaybackState().isPrepared());
        // By the end of this idle the watch time has run out and login has been requested.
        idle(3000);

        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("needSubscription", false));
        // needFreeSD names the channel that was playing, 1, so it can be played again after login.
        assertEquals(1, login.getIntExtra("needFreeSD", 0));
        // The main screen is paused while login sits on top of it, as on a device.
        controller.pause();
        LoginActivity screen = open(LoginActivity.class, login);
        ((EditText) screen.findViewById(R.id.loginform_email_text)).setText("anna@example.org");
        ((EditText) screen.findViewById(R.id.loginform_password_text)).setText("anna-pass");
        screen.findViewById(R.id.loginform_login_button).performClick();
        await(() -> shadowOf(screen).getResultIntent() != null);
        // The login result is fed back to the main screen before it resumes.
        shadowOf(activity).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        controller.resume();
        // After login, channel 1 plays its low stream.
        awaitStream(activity, "/live/1/low.m3u8");
        assertTrue(API.getInstance().isLoggedIn());
    }

    /** Opens the main screen while another task keeps the task manager busy until released. */
    private static MainActivity openBusy(final CountDownLatch release) {
        ActivityController<MainActivity> controller = build(MainActivity.class, new Intent()).create().start().resume();
        // The task is set up after resume but before visible(), the point where the list starts
        // loading, so loading finds the task manager busy.
        controller.get().getAsyncTaskManager().setupTask(new Task(() -> {
            // The wait cannot be cut short by interruption; only the test's countDown releases it.
            Uninterruptibles.awaitUninterruptibly(release);
            return null;
        }));
        return controller.visible().get();
    }

    @Test
    public void anInitRefusedWhileBusyIsRetriedAndFourRefusalsCloseTheScreen() {
        CountDownLatch release = new CountDownLatch(1);
        MainActivity activity = openBusy(release);
        idle(1000);
        // While the other task runs, loading is refused and no list appears.
        assertNull(channels(activity));
        release.countDown();
        // Once released, a later retry loads the list.
        idle(4500);
        await(() -> channels(activity) != null);

        // Resetting the adapter makes the next screen load again instead of reusing the loaded
        // list.
        com.calvezo.app.activity.helper.ChannelHelper.resetAdapter();
        CountDownLatch busy = new CountDownLatch(1);
        MainActivity refused = openBusy(busy);
        // Sixteen seconds leave room for four refusals, after which the screen finishes.
        idle(16000);
        busy.countDown(); // AsyncTask runs one task at a time, for every later test too
        assertTrue(refused.isFinishing());
    }

    @Test
    public void withTheBackendFailingTheErrorDialogRetriesOrCloses() {
        mBackend.set("app", new JsonObject()); // the backend refuses every call of the app
        final MainActivity activity = open(MainActivity.class, new Intent());
        JsonObject app = new JsonObject();
        // The app's real id and secret are built from resources, ready to restore after the error
        // shows.
        app.addProperty("id", activity.getString(R.string.app_id));
        app.addProperty("secret", activity.getString(R.string.app_secret));
        AlertDialog error = awaitDialog();
        assertEquals(activity.getString(R.string.api_error_init_message), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        mBackend.set("app", app);
        // With the credentials back, the dialog's positive button retries and the list loads.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> channels(activity) != null);

        mBackend.set("app", new JsonObject());
        API.getInstance().closeSession();
        // Refusing the app again, closing the session and resetting the adapter makes the next
        // screen load from scratch and fail again.
        ChannelHelper.resetAdapter();
        final MainActivity closing = open(MainActivity.class, new Intent());
        // The negative button closes the screen.
        awaitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertTrue(closing.isFinishing());
    }

    @Test
    public void backOnTheChannelListAsksAndYesClosesTheSessionAndTheApp() {
        MainActivity activity = main(new Intent());
        activity.onBackPressed();
        AlertDialog exit = awaitDialog();
        assertEquals(activity.getString(R.string.dialog_exit_message), ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // Yes on the exit dialog closes the API session and finishes the screen.
        assertFalse(API.isAvailable());
        assertTrue(activity.isFinishing());
    }

    private static AlertDialog awaitDialog() {
        // Waits until the latest dialog is an AlertDialog that is showing, so earlier dialogs or
        // other kinds are not returned.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        // Searches depth first, the view itself before its children, and returns the first match
        // or null.
        if (type.isInstance(view)) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
