/*
 * Checks the last-watched record in three ways: end to end through the player, then the tracker,
 * then a single tracking unit. The end-to-end test registers the plugin factory, connects a
 * MediaPlayer output device and hosts a VideoPlayerFragment in a FragmentActivity. It plays two
 * recordings for about a second each, tears the activity down, and queries the provider table. The
 * tracker test follows the dirty flag and which unit is picked as units are added, started, fixed,
 * persisted and removed. The unit test shows that watch time only sums spans that have a start.
 * The idle helper advances both the shadow looper and real time, because the asserted watch times
 * are read from Session.getUserTime.
 */
package com.calvezo.app.statistics.lastwatched;

import com.calvezo.player.core.PlayerPermit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.calvezo.app.api.model.Session;
import com.calvezo.app.source.identity.RecordingDataSourceIdentity;
import com.calvezo.mediainfo.dictionary.MediaInfoDictionary.LastWatchedMediaTable;
import com.calvezo.player.PlayerPluginManager;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.core.view.PlayerSurfaceView;
import com.calvezo.player.mediaplayer.output.MediaPlayerOutputDeviceManagerPlugin;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.Metadata;
import com.calvezo.player.source.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LastWatchedMediaInfoTest {

    @Test
    public void watchedItemIsTheOneRowOfTheProvider() throws Exception {
        PlayerPermit.free();
        // As BaseActivity does for every activity.
        PlayerPluginManager.getInstance().registerFactory(new LastWatchedMediaInfoPlugin.Factory());
        // The fragment needs a connected output device to play on; it is disconnected in the
        // finally block.
        OutputDeviceManager.getInstance().addPlugin(new MediaPlayerOutputDeviceManagerPlugin());
        OutputDeviceManager.getInstance().connect(RuntimeEnvironment.getApplication());
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        VideoPlayerFragment player = new VideoPlayerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, player).commit();
        // Runs the commit at once, so player.getView() exists when watch() searches it for the
        // surface.
        activity.getSupportFragmentManager().executePendingTransactions();
        try {
            watch(player, source(501, "Morning News"));
            watch(player, source(502, "Evening News"));
        } finally {
            // The activity is destroyed and the output manager singleton disconnected even if
            // watching throws; the provider query runs only after this teardown.
            controller.pause().stop().destroy();
            OutputDeviceManager.getInstance().disconnect();
        }

        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(LastWatchedMediaTable.CONTENT_URI, null, null, null, null);
        // Two items were watched but the table holds one row, the later recording 502.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(502, cursor.getLong(cursor.getColumnIndex(LastWatchedMediaTable.ID)));
        assertEquals("Evening News", cursor.getString(cursor.getColumnIndex(LastWatchedMediaTable.TITLE)));
        assertEquals("recording", cursor.getString(cursor.getColumnIndex(LastWatchedMediaTable.TYPE)));
        // The 60000 ms duration is the one registered for the URL in source().
        assertEquals(60000, cursor.getLong(cursor.getColumnIndex(LastWatchedMediaTable.DURATION)));
        long watched = cursor.getLong(cursor.getColumnIndex(LastWatchedMediaTable.TIME_WATCHED));
        // Each item plays for about 1000 ms of idle after the surface appears. The lower bound
        // leaves room for startup, and the upper bound is the full duration.
        assertTrue("watched " + watched, watched >= 500 && watched < 60000);
        cursor.close();
    }

    @Test
    public void trackerIsDirtyUntilPersistedAndPicksTheFirstWatchedUnit() {
        LastWatchedMediaInfoTracker tracker = new LastWatchedMediaInfoTracker();
        // A fresh tracker is dirty, yet persisting fails because it has nothing to write.
        assertTrue(tracker.isDirty());
        assertFalse(tracker.persistLastWatchedMediaInfo());
        LastWatchedMediaInfoTrackingUnit first = new LastWatchedMediaInfoTrackingUnit(source(7, "First"));
        LastWatchedMediaInfoTrackingUnit second = new LastWatchedMediaInfoTrackingUnit(source(8, "Second"));
        tracker.add(first);
        tracker.add(second);
        // Nothing watched yet: nothing to persist, and the flag stays.
        assertNull(tracker.determineLastWatchedVideoInfo());
        assertFalse(tracker.persistLastWatchedMediaInfo());
        assertTrue(tracker.isDirty());

        // Only the second unit has a start time, so it is the one chosen (id 8).
        second.setWatchStart(Session.getUserTime());
        assertEquals(8, tracker.determineLastWatchedVideoInfo().getId());
        // Once fixateStartWatchTime has run, the choice moves to 7, the unit added first.
        tracker.fixateStartWatchTime();
        assertEquals(7, tracker.determineLastWatchedVideoInfo().getId());
        // A successful persist clears the dirty flag.
        assertTrue(tracker.persistLastWatchedMediaInfo());
        assertFalse(tracker.isDirty());
        // Fixing watch time marks the tracker dirty again, as does removing a unit.
        tracker.fixateWatchTime();
        assertTrue(tracker.isDirty());
        assertTrue(tracker.persistLastWatchedMediaInfo());
        tracker.remove(first);
        assertTrue(tracker.isDirty());
    }

    @Test
    public void watchTimeAddsUpOverWatchedSpansOnly() throws Exception {
        LastWatchedMediaInfoTrackingUnit unit = new LastWatchedMediaInfoTrackingUnit(source(7, "Film"));
        // A unit with no start is not actual, and fixing it adds 0 ms.
        assertFalse(unit.isActual());
        unit.fixateWatchTime();
        assertEquals(0, unit.getLastWatchedMediaInfo().getTimeWatched());

        // A start 1000 ms in the past makes the fix add about 1000; the test allows up to 1500 for
        // slack.
        unit.setWatchStart(Session.getUserTime() - 1000);
        assertTrue(unit.isActual());
        unit.fixateWatchTime();
        long first = unit.getLastWatchedMediaInfo().getTimeWatched();
        assertTrue(first >= 1000 && first < 1500);
        Thread.sleep(100);
        // A second fix without a new start adds nothing (paused time is not watched time).
        unit.fixateWatchTime();
        assertEquals(first, unit.getLastWatchedMediaInfo().getTimeWatched());

        // A second span started 2000 ms back adds to the first: the total lies between first +
        // 2000 and first + 2500.
        unit.setWatchStart(Session.getUserTime() - 2000);
        unit.fixateWatchTime();
        long total = unit.getLastWatchedMediaInfo().getTimeWatched();
        assertTrue(total >= first + 2000 && total < first + 2500);
    }

    private static DataSource source(int id, String title) {
        // A distinct URL per id gives each source its own shadow media entry.
        String url = "http://127.0.0.1:8080/rec_" + id + ".mp4";
        // The shadow MediaPlayer reports a 60000 ms duration with no preparation delay for this
        // URL.
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        return new DataSourceBuilder(new Stream.Builder(url).build())
                .setMetadata(new Metadata.Builder().setTitle(title).build())
                .setIdentity(new RecordingDataSourceIdentity(id)).build();
    }

    private static void watch(VideoPlayerFragment player, DataSource source) throws Exception {
        player.open(source);
        idle(100);
        PlayerSurfaceView surface = find(player.getView());
        // The test calls surfaceCreated itself, doing the device's part once the fragment's view
        // holds the surface.
        surface.surfaceCreated(surface.getHolder());
        idle(1000);
        player.close();
        idle(100);
    }

    private static void idle(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Real time is slept as well, so the elapsed watch time grows along with the looper's
        // clock.
        Thread.sleep(millis);
    }

    /**
     * Searches the view tree depth first and returns the first PlayerSurfaceView found, or null.
     */
    private static PlayerSurfaceView find(View view) {
        if (view instanceof PlayerSurfaceView) {
            return (PlayerSurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PlayerSurfaceView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
