/*
 * Sets up the base for the remote-output tests: a VideoPlayerFragment in a Robolectric activity,
 * with the local media player plugin and one remote plugin added to the OutputDeviceManager
 * singleton and connected. Subclasses call setUp(plugin) from their @Before and then use the
 * helpers to idle the main looper, select routes, open sources, and read the overlay layer or
 * shown texts. tearDown goes back to the default route, destroys the activity and disconnects, in
 * that order.
 */
package com.calvezo.player.output;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.OverlayController;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.PlayerPermit;
import com.calvezo.player.mediaplayer.output.MediaPlayerOutputDeviceManagerPlugin;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.Stream;
import com.google.common.collect.Iterables;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * A player fragment in an activity, with the local plugin and one remote plugin connected.
 */
public abstract class RemoteOutputTest {

    /**
     * A singleton shared by all tests, which is why tearDown returns it to the default route and
     * disconnects it.
     */
    protected final OutputDeviceManager mManager = OutputDeviceManager.getInstance();
    protected ActivityController<AppCompatActivity> mController;
    protected VideoPlayerFragment mFragment;

    protected void setUp(OutputDeviceManagerPlugin remotePlugin) {
        // The permit is freed first; otherwise an open could wait on a player from an earlier test
        // that was never released.
        PlayerPermit.free();
        // Plugins are added before connect, because the last disconnect of a previous test dropped
        // them.
        mManager.addPlugin(new MediaPlayerOutputDeviceManagerPlugin(), remotePlugin);
        mManager.connect(RuntimeEnvironment.getApplication());
        mController = Robolectric.buildActivity(AppCompatActivity.class).setup();
        mFragment = new VideoPlayerFragment();
        mController.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, mFragment).commit();
        // Runs the transaction now, so the fragment's view exists when setUp returns.
        mController.get().getSupportFragmentManager().executePendingTransactions();
        // With ads off, opening a source goes straight to the content.
        mFragment.setAdsEnabled(false);
        // Runs the main-thread work posted while the fragment started.
        idle(0);
    }

    @After
    public void tearDown() {
        // Going back to the default route stops any remote device before the activity and the
        // connection go away.
        select(router().getDefaultRoute());
        mController.destroy();
        mManager.disconnect();
    }

    protected static void idle(long millis) {
        // Runs main-looper tasks due within the given time, moving the clock forward; 0 runs only
        // what is already due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    protected static MediaRouter router() {
        return MediaRouter.getInstance(RuntimeEnvironment.getApplication());
    }

    protected void select(MediaRouter.RouteInfo route) {
        router().selectRoute(route);
        // The route switch only takes effect once the main looper runs.
        idle(0);
    }

    protected MediaRouter.RouteInfo remoteRoute() {
        // Throws unless exactly one remote route exists.
        return Iterables.getOnlyElement(mManager.getRemoteRoutes());
    }

    protected OverlayController.Layer layer() {
        return mFragment.getController(OverlayController.class).getLayer();
    }

    /** Opens on the local player and waits for its worker to start preparing. */
    protected void openLocally(String url) throws InterruptedException {
        mFragment.open(source(url, true));
        // The player works on its own thread, so this polls up to 500 × 10 ms = 5 s for PREPARING,
        // then idles to deliver its main-thread callbacks.
        for (int i = 0; i < 500 && mFragment.getPlaybackState() != PlaybackState.PREPARING; i++) {
            Thread.sleep(10);
        }
        idle(0);
    }

    /** Whether a shown text view of the player says the string. */
    protected boolean showsText(int stringId) {
        return showsText(mFragment.getView(), mFragment.getString(stringId));
    }

    /**
     * Walks the view tree depth first and stops at the first match.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView) {
            // A TextView counts only while it is shown; contentEquals compares the text even when
            // getText returns styled text.
            return view.isShown() && text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static DataSource source(String url, boolean upnpEnabled) {
        // A source built with upnpEnabled false is one the remote plugins refuse, as the
        // subclasses check.
        return new DataSourceBuilder(new Stream.PlayerStream(url)).setUpnpEnabled(upnpEnabled).build();
    }
}
