/*
 * Base for the Robolectric screen tests. Before each test it starts a Backend, blanks the tabs
 * menu, resets the user, auth, channel adapter and stream quality, and makes every media source
 * prepare at once. After each test it hides showcases, tears down every activity built through
 * build or open, clears ad plugins and stops the session and backend. await polls the main looper
 * until a condition holds. The other helpers open screens, wait for streams, read the next started
 * intent and log in.
 */
package com.calvezo.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.activity.helper.AccountHelper;
import com.calvezo.app.activity.helper.ChannelHelper;
import com.calvezo.app.adapter.ChannelsAdapter;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.api.model.Stream;
import com.calvezo.app.util.AsyncTaskManager.Command.LoginCommand;
import com.calvezo.app.util.PrefUtils;
import com.calvezo.player.ads.AdsManager;
import com.calvezo.player.ads.plugin.AdsPluginFactory;
import com.calvezo.player.output.view.MediaRouteActionProviderExt;
import com.calvezo.showcaseview.ShowcaseManager;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.ResolvableDataSource;
import com.google.gson.JsonNull;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Collections;
import java.util.concurrent.Callable;

import standin.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screens of the app against the stand-in backend, opened the app's way. Every stream "plays" in
 * Robolectric's media player, on a screen big enough for high quality. The tabs menu (which opens over the main screen after loading) is
 * left out of the backend's answer unless a test puts it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public abstract class ScreenTest {
    /**
     * Static because build and open are static. Every controller built in a test is torn down in
     * stopBackend and then dropped.
     */
    private static final List<ActivityController<?>> sOpen = new ArrayList<>();
    protected Backend mBackend;

    @Before
    public void startBackend() throws Exception {
        com.calvezo.player.core.PlayerPermit.free();
        mBackend = Backend.start();
        mBackend.set("tabs_menu", JsonNull.INSTANCE);
        API.getInstance().setUser(null, true);
        AccountHelper.clearAuth(RuntimeEnvironment.getApplication());
        ChannelHelper.resetAdapter();
        Session.playDefaultChannelOnLoad(true);
        // Streams start in HIGH quality, so on-demand URLs end in the high variant unless a test
        // changes it.
        Stream.setCurrentStreamQuality(com.calvezo.player.source.Stream.StreamQuality.HIGH);
        PrefUtils.markDrawerLearned(RuntimeEnvironment.getApplication());
        // Every source reports a 600000 ms duration and no preparation delay, so preparing
        // finishes without waiting on the looper clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void stopBackend() {
        // a showcase left on screen would keep a later one of the same id from showing
        ShowcaseManager.getInstance().hide(R.id.drawer_item_demand);
        ShowcaseManager.getInstance().hide(MediaRouteActionProviderExt.MEDIA_ROUTER_BUTTON_SHOWCASE_ID);
        // Runs pending and delayed posts before teardown, so they don't fire into the next test.
        idle(2500);
        // screens left open would keep their players listening to the output devices
        for (ActivityController<?> controller : sOpen) {
            // Each step is tried on its own; an activity already paused or stopped throws, and the
            // remaining steps still run.
            for (Runnable step : new Runnable[]{controller::pause, controller::stop, controller::destroy}) {
                try {
                    step.run();
                } catch (RuntimeException alreadyThere) {
                    // paused or stopped before
                }
            }
        }
        sOpen.clear();
        // The screens install their own ad plugin factories, so clearing them here keeps them from
        // reaching the next test.
        AdsManager.getInstance().replacePluginFactories(Collections.<AdsPluginFactory>emptyList()); // the screens set theirs
        API.getInstance().closeSession();
        mBackend.stop();
        LoginActivityTest.disconnectOutputs();
    }

    /** Runs the main looper (and lets background tasks end) until the condition holds. */
    static void await(Callable<Boolean> condition) {
        // The deadline is 20 s of wall-clock time, while each round moves the looper clock 50 ms;
        // the sleep gives background threads real time.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is not an Exception, so it passes the
                    // catch below unwrapped.
                    fail("Condition not met in time");
                }
                idle(50);
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An exception thrown by the condition itself becomes a test failure.
            throw new AssertionError(e);
        }
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock by this many milliseconds and runs every task
        // due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        // Not yet created; the caller drives the lifecycle, and the controller is recorded for
        // teardown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        sOpen.add(controller);
        return controller;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start, resume and becoming visible.
        return build(type, intent).setup().get();
    }

    /** The main screen once its channel list is there. */
    static MainActivity main(Intent intent) {
        final MainActivity activity = open(MainActivity.class, intent);
        // The main screen counts as ready once its channel list has an adapter.
        await(() -> channels(activity) != null);
        return activity;
    }

    static ChannelsAdapter channels(Activity activity) {
        return (ChannelsAdapter) ((ExpandableListView) activity.findViewById(R.id.channels_list)).getExpandableListAdapter();
    }

    /** Waits until the main player plays a stream of this channel, and returns its URL. */
    static String awaitPlaying(MainActivity activity, int channelId) {
        // Live URLs hold the channel id as a path segment; for example, channel 7 matches any URL
        // containing "/live/7/".
        return awaitStream(activity, "/live/" + channelId + "/");
    }

    static String awaitStream(final MainActivity activity, final String url) {
        await(() -> {
            DataSource source = activity.getPlayerFragment().getDataSource();
            // A ResolvableDataSource doesn't count, so the wait goes on until another kind of
            // source with a matching URL is set.
            return source != null && !(source instanceof ResolvableDataSource) && source.getStream() != null
                    && source.getStream().getUrl().contains(url);
        });
        return activity.getPlayerFragment().getDataSource().getStream().getUrl();
    }

    /** The screen the activity started last, checked to be of this type. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        // Takes the oldest unread start off the queue, so successive calls see successive starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Logs the user in as the login screen does. */
    static void logIn(String email, String password) {
        // Runs the login command on the test thread; a null result fails the test.
        assertNotNull(new LoginCommand(CalveZoTV.getInstance(), email, password).run());
    }
}
