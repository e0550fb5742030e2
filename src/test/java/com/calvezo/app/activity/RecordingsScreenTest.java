/*
 * Tests the recordings screen with Robolectric: loading the list, and a tap that adds a player
 * among the screen's child fragments. On a phone the player goes fullscreen and back leaves
 * fullscreen; on large-land it sits beside the list. Each play records one analytics hit. After
 * the activity is re-created, the screen still holds exactly two child fragments. bindSpiceService
 * is also used by OnDemandTest, so a RoboSpice service is reachable in process before a screen
 * starts its requests.
 */
package com.calvezo.app.activity;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.service.RecordingsApiService;
import com.calvezo.app.fragment.recording.AbstractRecordingsFragment;
import com.calvezo.player.VideoPlayerFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.analytics.AnalyticsService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recordings screen: the list, playing a recording on phone and tablet layouts, and a login or
 * logout sending the user back to the main screen.
 */
public class RecordingsScreenTest extends ScreenTest {

    /** The app's RoboSpice services run in this process: binding to one reaches it. */
    static void bindSpiceService(Class<? extends Service> type) {
        // setupService creates the service. Its binder is registered with the application's
        // shadow, so a later bindService for that component connects straight to it.
        Service service = Robolectric.setupService(type);
        shadowOf(CalveZoTV.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(CalveZoTV.getInstance(), type), service.onBind(null));
    }

    private static VideoPlayerFragment playRecording(final RecordingsActivity activity) {
        // This fragment hosts both the list and the player as child fragments.
        AbstractRecordingsFragment screen = (AbstractRecordingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.recordings_fragment);
        // The sticky-header view wraps a plain ListView, and clicks are sent to that inner list.
        final ListView list = ((StickyListHeadersListView) activity.findViewById(R.id.recordings_list)).getWrappedList();
        await(() -> list.getCount() > 3);
        idle(100);
        // The second row is clicked with id 501, which is the id the stream URL below must carry.
        list.performItemClick(list.getChildAt(1), 1, 501);
        // The player is found among the screen's children by type; get() fails the test if none
        // was added.
        final VideoPlayerFragment player = (VideoPlayerFragment) screen.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VideoPlayerFragment).findFirst().get();
        await(() -> player.getDataSource() != null);
        assertTrue(player.getDataSource().getStream().getUrl().endsWith("/recordings/501.m3u8"));
        return player;
    }

    @Test
    public void onAPhoneARecordingPlaysFullscreenAndBackLeavesFullscreen() {
        main(new Intent()); // starts the tracker
        logIn("anna@example.org", "anna-pass");
        bindSpiceService(RecordingsApiService.class);
        ActivityController<RecordingsActivity> controller = build(RecordingsActivity.class, new Intent()).setup();
        RecordingsActivity activity = controller.get();
        // Hits are counted before playing, so exactly one new hit, labelled with the recording id
        // 501, is expected.
        int hits = AnalyticsService.getHits().size();
        VideoPlayerFragment player = playRecording(activity);
        assertTrue(player.isFullscreen());
        assertEquals(hits + 1, AnalyticsService.getHits().size());
        assertEquals("501", AnalyticsService.getHits().get(hits).get("label"));
        // Back first leaves fullscreen and must not finish the activity.
        activity.onBackPressed();
        idle(100);
        assertFalse(player.isFullscreen());
        assertFalse(activity.isFinishing());
        assertEquals(2, recreatedScreensChildren(controller));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void onATabletARecordingPlaysBesideTheList() {
        logIn("anna@example.org", "anna-pass");
        bindSpiceService(RecordingsApiService.class);
        ActivityController<RecordingsActivity> controller = build(RecordingsActivity.class, new Intent()).setup();
        playRecording(controller.get());
        // The list stays visible beside the player instead of being covered.
        assertTrue(controller.get().findViewById(R.id.recordings_list).isShown());

        assertEquals(2, recreatedScreensChildren(controller));
    }

    /** A re-created screen should keep one list and one player. */
    private static long recreatedScreensChildren(ActivityController<RecordingsActivity> controller) {
        // Destroys and rebuilds the activity; the fragments come back from saved state.
        controller.recreate();
        idle(100);
        Fragment screen = controller.get().getSupportFragmentManager().findFragmentById(R.id.recordings_fragment);
        // Null entries are dropped before counting, so only live fragments count toward the
        // expected two: list and player.
        return screen.getChildFragmentManager().getFragments().stream().filter(f -> f != null).count();
    }

    @Test
    public void aGuestGetsTheLoginPlaceholderAndALoginOrLogoutReopensTheMainScreen() {
        // No login beforehand: ScreenTest's setup has cleared the user, so the screen opens as a
        // guest.
        bindSpiceService(RecordingsApiService.class);
        RecordingsActivity activity = open(RecordingsActivity.class, new Intent());
        idle(100);
        assertEquals(activity.getString(R.string.recordings_login),
                ((TextView) activity.findViewById(R.id.placeholder_message)).getText().toString());
        // Logging in and then clearing the user each start MainActivity. Each started call
        // consumes one intent, so both are checked separately.
        logIn("anna@example.org", "anna-pass");
        idle(10);
        started(activity, MainActivity.class);
        API.getInstance().setUser(null);
        idle(10);
        started(activity, MainActivity.class);
    }
}
