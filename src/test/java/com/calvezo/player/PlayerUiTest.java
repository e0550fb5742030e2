/*
 * Drives VideoPlayerFragment's UI in Robolectric. setUp registers shadow media for two playable
 * URLs and one URL that throws IOException, then connects the MediaPlayer output plugin. It also
 * hosts the fragment in a FragmentActivity and subscribes a Recorder to the player's events. Each
 * test opens a source or sends input, idles the looper, then checks the playback state, the
 * overlay layer, view visibility and the recorded events. tearDown destroys the activity and
 * disconnects the shared OutputDeviceManager so the next test starts disconnected.
 */
package com.calvezo.player;

import com.calvezo.player.core.PlayerPermit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvezo.player.controller.event.WatchTimeoutControllerEvent;
import com.calvezo.player.controller.overlay.OverlayController;
import com.calvezo.player.controller.overlay.OverlayController.Layer;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.controller.overlay.layer.controls.ControlsLayerView;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.view.PlayerSurfaceView;
import com.calvezo.player.core.view.PlayerView;
import com.calvezo.player.mediaplayer.output.MediaPlayerOutputDeviceManagerPlugin;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.Stream;
import com.calvezo.view.QualitySwitcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerUiTest {
    private static final String URL = "http://127.0.0.1:8080/low.mp4";
    private static final String URL_HIGH = "http://127.0.0.1:8080/high.mp4";
    private static final String URL_BROKEN = "http://127.0.0.1:8080/broken.mp4";

    /** Records what the player posts. */
    public static final class Recorder {
        final List<Object> mEvents = new ArrayList<>();

        /**
         * Takes Object, so every event type the player posts lands in mEvents, in the order
         * posted.
         */
        public void onEventMainThread(Object event) {
            mEvents.add(event);
        }

        <T> List<T> of(Class<T> type) {
            final List<T> result = new ArrayList<>();
            for (Object event : mEvents) {
                if (type.isInstance(event)) {
                    result.add(type.cast(event));
                }
            }
            return result;
        }
    }

    private final Recorder mRecorder = new Recorder();
    private ActivityController<FragmentActivity> mActivity;
    private VideoPlayerFragment mPlayer;

    @Before
    public void setUp() {
        PlayerPermit.free();
        // Both quality URLs report 60000 ms with no preparation delay.
        for (String url : new String[] {URL, URL_HIGH}) {
            ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Setting this URL as the data source throws, which drives the error test.
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(URL_BROKEN),
                new IOException("broken"));
        OutputDeviceManager.getInstance().addPlugin(new MediaPlayerOutputDeviceManagerPlugin());
        OutputDeviceManager.getInstance().connect(RuntimeEnvironment.getApplication());
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup();
        mPlayer = new VideoPlayerFragment();
        mActivity.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, mPlayer).commit();
        mActivity.get().getSupportFragmentManager().executePendingTransactions();
        // The recorder is subscribed only after the fragment is attached; events from before that
        // are not recorded.
        mPlayer.addListener(mRecorder);
    }

    @After
    public void tearDown() {
        mActivity.pause().stop().destroy();
        OutputDeviceManager.getInstance().disconnect();
    }

    /**
     * Depth-first search that collects every view of the type and does not descend into a match.
     */
    private static <T> List<T> findAll(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findAll(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private <T> T find(Class<T> type) {
        // Takes the first match; with none it throws IndexOutOfBoundsException.
        return findAll(mPlayer.getView(), type, new ArrayList<T>()).get(0);
    }

    /** Runs the main looper over the given time while the player's worker thread works. */
    private static void idle(long millis) throws InterruptedException {
        // Advances 100 ms at a time with a 5 ms real sleep between steps, so the worker thread can
        // post in between. For example, idle(1000) is 10 steps and about 50 ms of real time. The
        // final idle runs whatever is still due.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the source; the device creates the surface, and the stream plays. */
    private void open(DataSource source) throws InterruptedException {
        mPlayer.open(source);
        idle(200);
        final PlayerSurfaceView surface = find(PlayerSurfaceView.class);
        // The test calls surfaceCreated itself, as the device would; playback is checked after the
        // following idle.
        surface.surfaceCreated(surface.getHolder());
        idle(1000);
    }

    private static DataSource source(Stream stream) {
        return new DataSourceBuilder(stream).build();
    }

    private Layer layer() {
        return mPlayer.getController(OverlayController.class).getLayer();
    }

    @Test
    public void qualitySwitcherChangesQuality() throws Exception {
        final Stream low = new Stream.Builder(URL).setQuality(Stream.StreamQuality.LOW).build();
        final Stream high = new Stream.Builder(URL_HIGH).setQuality(Stream.StreamQuality.HIGH).build();
        // Opens with LOW active, so the switcher has HIGH to move to.
        open(new DataSourceBuilder(Arrays.asList(low, high)).setActiveStream(Stream.StreamQuality.LOW).build());
        assertEquals(PlaybackState.PLAYING, mPlayer.getPlaybackState());
        assertEquals(Layer.CONTROLS, layer());

        final QualitySwitcher switcher = find(QualitySwitcher.class);
        assertEquals(View.VISIBLE, switcher.getVisibility());
        // Clicks the switcher's child at the HIGH index.
        switcher.getChildAt(QualitySwitcher.HIGH).performClick();
        idle(100);

        // The switch posts QualityChanged with HIGH, then resets playback to IDLE with the loading
        // layer shown.
        assertEquals(Stream.StreamQuality.HIGH,
                mRecorder.of(OverlayControllerEvent.QualityChanged.class).get(0).getQuality());
        assertEquals(PlaybackState.IDLE, mPlayer.getPlaybackState());
        assertEquals(Layer.LOADING, layer());
    }

    @Test
    public void fullscreenOnAndOff() throws Exception {
        mPlayer.setFullscreen(true);
        // The repeated call changes nothing: only two FullscreenChanged events, on then off, are
        // recorded.
        mPlayer.setFullscreen(true);
        assertTrue(mPlayer.isFullscreen());
        mPlayer.setFullscreen(false);
        idle(100);

        final List<OverlayControllerEvent.FullscreenChanged> changes =
                mRecorder.of(OverlayControllerEvent.FullscreenChanged.class);
        assertEquals(2, changes.size());
        assertTrue(changes.get(0).isFullscreen());
        assertFalse(changes.get(1).isFullscreen());
        assertFalse(mPlayer.isFullscreen());
    }

    @Test
    public void watchTimeoutTicksThenClosesThePlayer() throws Exception {
        // A watch timeout of 2 yields ticks 2, 1 and 0 within the 4000 ms idle, followed by one
        // expiry.
        open(source(new Stream.Builder(URL).setWatchTimeout(2).build()));
        idle(4000);

        final List<Long> ticks = new ArrayList<>();
        for (WatchTimeoutControllerEvent.TimeoutChanged tick : mRecorder.of(WatchTimeoutControllerEvent.TimeoutChanged.class)) {
            ticks.add(tick.getTimeout());
        }
        assertEquals(Arrays.asList(2L, 1L, 0L), ticks);
        assertEquals(1, mRecorder.of(WatchTimeoutControllerEvent.TimeoutExpired.class).size());
        // On expiry the overlay shows the IDLE layer and playback stops.
        assertEquals(Layer.IDLE, layer());
        assertEquals(PlaybackState.IDLE, mPlayer.getPlaybackState());
        boolean shown = false;
        // Looks through every TextView for a shown one that carries the expired message.
        for (TextView text : findAll(mPlayer.getView(), TextView.class, new ArrayList<TextView>())) {
            shown |= text.isShown() && text.getText().toString().equals(
                    mPlayer.getString(R.string.videoplayer_watchtimeout_expired));
        }
        assertTrue(shown);
    }

    @Test
    public void watchTimeoutGoesOnWhenTheSameStreamIsOpenedAfterAClose() throws Exception {
        final DataSource source = source(new Stream.Builder(URL).setWatchTimeout(2).build());
        // Closing and reopening the same source does not restart the countdown: it still expires
        // once within the 3000 ms idle.
        open(source);
        mPlayer.close();
        open(source);
        idle(3000);
        assertEquals(1, mRecorder.of(WatchTimeoutControllerEvent.TimeoutExpired.class).size());
    }

    @Test
    public void controlsWithAnEmptyTopPanelHide() throws Exception {
        open(source(new Stream.Builder(URL).build()));
        final ControlsLayerView controls = find(ControlsLayerView.class);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Closing the controls moves the overlay to PLAYBACK and leaves the controls INVISIBLE,
        // not GONE.
        mPlayer.getEventBus().post(new OverlayControllerEvent.Close());
        idle(100);
        assertEquals(Layer.PLAYBACK, layer());
        assertEquals(View.INVISIBLE, controls.getVisibility());
    }

    @Test
    public void aLayerShownWithoutAnimationShowsItsTopPanel() {
        final ControlsLayerView controls =
                new ControlsLayerView(mPlayer, mPlayer.getEventBus(), R.layout.plain_controls_layer);
        // With animation off, setVisible(true) shows the top panel at once.
        controls.setAnimationEnabled(false);
        controls.setVisible(true);
        assertEquals(View.VISIBLE, controls.findViewById(R.id.panel_top).getVisibility());
    }

    @Test
    public void aPlayerViewFromALayoutKeepsItsAttributes() {
        // An attribute set with 8px padding is applied through the layout constructor; destroy()
        // releases the view afterwards.
        final PlayerView view = new PlayerView(mActivity.get(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.padding, "8px").build());
        assertEquals(8, view.getPaddingLeft());
        view.destroy();
    }

    private void press(int keyCode) throws InterruptedException {
        // Both down and up are sent before idling, as a real key press would be.
        mPlayer.onKeyPress(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        mPlayer.onKeyPress(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(1000);
    }

    @Test
    public void hotkeysSeekAndToggleFullscreen() throws Exception {
        open(source(new Stream.Builder(URL).build()));
        final int start = mPlayer.getPlaybackTimeline().getPosition();

        // DPAD_RIGHT seeks forward by at least 10000 ms.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(mPlayer.getPlaybackTimeline().getPosition() >= start + 10000);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        // Two DPAD_LEFT presses undo that seek and more, leaving the position under 5000 ms.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(mPlayer.getPlaybackTimeline().getPosition() < 5000);

        // Each press of F toggles fullscreen.
        press(KeyEvent.KEYCODE_F);
        assertTrue(mPlayer.isFullscreen());
        press(KeyEvent.KEYCODE_F);
        assertFalse(mPlayer.isFullscreen());
    }

    /** A higher-priority layer refuses the switch, and no LayerChanged is posted for it. */
    @Test
    public void refusedLayerSwitchIsNotAnnounced() throws Exception {
        open(source(new Stream.Builder(URL_BROKEN).build()));
        // The broken URL leaves playback in ERROR with the error layer on top.
        assertEquals(PlaybackState.ERROR, mPlayer.getPlaybackState());
        assertEquals(Layer.ERROR, layer());

        // Cleared so that only events caused by the next post are checked.
        mRecorder.mEvents.clear();
        mPlayer.getEventBus().post(new PlayerEvent.ConnectionSuspended());
        idle(100);
        assertEquals(Layer.ERROR, layer());
        assertTrue(mRecorder.of(OverlayControllerEvent.LayerChanged.class).isEmpty());
    }
}
