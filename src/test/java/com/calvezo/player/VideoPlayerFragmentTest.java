/*
 * Robolectric tests of VideoPlayerFragment playing shadow media. setUp registers fake media by
 * URL, connects the shared OutputDeviceManager and attaches the fragment to a fresh activity, and
 * the test object itself listens for the fragment's state changes. The player works on its own
 * thread, so every wait goes through await, which drains the main looper and sleeps in turn until
 * a condition holds or 20 seconds of wall time pass. The shadow view system never creates the
 * video surface, so after PREPARING each test calls createSurface to let playback reach PLAYING.
 * Wherever playback has to progress, main-looper time is advanced explicitly with idleFor.
 */
package com.calvezo.player;

import com.calvezo.player.core.PlayerPermit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvezo.player.controller.overlay.OverlayController;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.view.PlayerSurfaceView;
import com.calvezo.player.mediaplayer.PlainNativePlayer;
import com.calvezo.player.mediaplayer.output.MediaPlayerOutputDeviceManagerPlugin;
import com.calvezo.player.mediaplayer.factory.MediaPlayerFactory;
import com.calvezo.player.mediaplayer360.factory.MediaPlayer360Factory;
import com.calvezo.player.mediaplayer360.output.MediaPlayer360OutputDeviceManagerPlugin;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Playback jobs of the player fragment, with Robolectric's media player as the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerFragmentTest {

    private static final String URL = "http://127.0.0.1/movie.mp4";
    private static final String BROKEN_URL = "http://127.0.0.1/broken.mp4";
    private static final String URL_360 = "http://127.0.0.1/sphere/index.m3u8";

    /**
     * Playback states in the order the fragment reported them;
     * openShowsLoadingThenControlsAsTheStreamPlays checks their order and
     * aFailingStreamShowsItsError checks the last one.
     */
    private final List<PlaybackState> mStates = new CopyOnWriteArrayList<>();
    private ActivityController<FragmentActivity> mActivityController;
    private VideoPlayerFragment mFragment;

    @Before
    public void setUp() {
        PlayerPermit.free();
        final Context context = RuntimeEnvironment.getApplication();
        // Both the plain and the 360 output plugin are registered before connect, so
        // getMediaPlayerFactory has both to choose from in a360HlsStreamGetsThe360PlayerFactory.
        OutputDeviceManager.getInstance().addPlugin(new MediaPlayerOutputDeviceManagerPlugin(),
                new MediaPlayer360OutputDeviceManagerPlugin(context));
        OutputDeviceManager.getInstance().connect(context);
        // The shadow player serves this URL as 60000 ms of media with no preparation delay;
        // seekMovesThePosition reads that duration back through the timeline.
        addMedia(URL, new ShadowMediaPlayer.MediaInfo(60000, 0));
        final ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // When playback reaches 500 ms the shadow player raises an error whose extra code is
        // MEDIA_ERROR_IO, which aFailingStreamShowsItsError expects to see as the media_error_io
        // text.
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        addMedia(BROKEN_URL, broken);

        mActivityController = Robolectric.buildActivity(FragmentActivity.class).setup();
        mFragment = new VideoPlayerFragment();
        mActivityController.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, mFragment).commit();
        // Runs the commit at once, so the fragment's view exists before any test looks up the
        // surface or the overlay.
        mActivityController.get().getSupportFragmentManager().executePendingTransactions();
        // Registers this test object, whose onEventMainThread receives the StateChanged events.
        mFragment.addListener(this);
    }

    @After
    public void tearDown() {
        // The OutputDeviceManager instance outlives the test, so it is disconnected here after the
        // activity is torn down.
        mActivityController.pause().stop().destroy();
        OutputDeviceManager.getInstance().disconnect();
    }

    public void onEventMainThread(PlayerEvent.StateChanged event) {
        mStates.add(event.getPlaybackState());
    }

    @Test
    public void openShowsLoadingThenControlsAsTheStreamPlays() {
        mFragment.open(source(URL));
        // Without a surface the player stays in PREPARING, and in that state the overlay shows the
        // loading layer.
        awaitState(PlaybackState.PREPARING);
        assertEquals(OverlayController.Layer.LOADING, layer());

        createSurface();
        awaitState(PlaybackState.PLAYING);
        assertEquals(PlainNativePlayer.class, mFragment.getPlayerClass());
        assertEquals(OverlayController.Layer.CONTROLS, layer());
        // indexOf gives -1 for a missing state, so this also fails if PREPARED was never reported
        // while PREPARING was.
        assertTrue(mStates.indexOf(PlaybackState.PREPARED) > mStates.indexOf(PlaybackState.PREPARING));
    }

    @Test
    public void playPauseAndToggleFollowTheCommands() throws Exception {
        openAndPlay(URL);
        mFragment.pause();
        awaitState(PlaybackState.PAUSED);
        mFragment.play();
        awaitState(PlaybackState.PLAYING);
        // togglePlayPause is called once from PLAYING and once from PAUSED, so the flip is covered
        // in both directions.
        mFragment.togglePlayPause();
        awaitState(PlaybackState.PAUSED);
        mFragment.togglePlayPause();
        awaitState(PlaybackState.PLAYING);
    }

    @Test
    public void seekMovesThePosition() throws Exception {
        openAndPlay(URL);
        mFragment.seekTo(30000);
        // Any position at or past 30000 is accepted, since the clock keeps running between the
        // seek and the next timeline poll.
        awaitPosition(30000);
        assertEquals(PlaybackState.PLAYING, mFragment.getPlaybackState());
        assertEquals(60000, mFragment.getPlaybackTimeline().getDuration());
    }

    @Test
    public void closeGoesIdle() {
        openAndPlay(URL);
        mFragment.close();
        awaitState(PlaybackState.IDLE);
        // Closing also drops the data source, so getDataSource returns null afterwards.
        assertEquals(null, mFragment.getDataSource());
        assertEquals(OverlayController.Layer.IDLE, layer());
    }

    @Test
    public void aFailingStreamShowsItsError() {
        mFragment.open(source(BROKEN_URL));
        awaitState(PlaybackState.PREPARING);
        createSurface();
        awaitState(PlaybackState.PLAYING);
        // Advancing the main clock by 1000 ms carries playback past the error that setUp scheduled
        // at 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        await(() -> layer() == OverlayController.Layer.ERROR);
        // The last recorded state must be ERROR, so no other state may follow the failure.
        assertEquals(PlaybackState.ERROR, mStates.get(mStates.size() - 1));
        assertEquals(text(R.string.media_error_io), errorText());
    }

    @Test
    public void openingNothingIsMalformed() {
        // With a null source one drain of the main looper is enough for the error layer, without
        // waiting on the worker thread.
        mFragment.open(null);
        idle();
        assertEquals(OverlayController.Layer.ERROR, layer());
        assertEquals(text(R.string.media_error_malformed), errorText());
    }

    @Test
    public void aPlayerReleasedByAnErrorStillTellsPositionAndDuration() {
        final String url = "http://127.0.0.1/missing.mp4";
        // The shadow player throws IOException when given this URL as its data source, so opening
        // fails without any media info.
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(url),
                new IOException("missing"));
        // The player is built directly on its own EventBus, outside any fragment, and only its own
        // state is checked.
        final PlainNativePlayer player = new PlainNativePlayer(new EventBus(), RuntimeEnvironment.getApplication());
        player.open(source(url));
        final PlayerSurfaceView view = (PlayerSurfaceView) player.getView();
        // Creating the surface starts preparation, which meets the exception and ends in ERROR.
        view.surfaceCreated(view.getHolder());
        idle();
        assertEquals(PlaybackState.ERROR, player.getPlaybackState());
        // Position and duration are read after the failure and must both be 0 rather than throw.
        assertEquals(0, player.getPosition());
        assertEquals(0, player.getDuration());
    }

    @Test
    public void mediaKeysPauseAndPlay() {
        openAndPlay(URL);
        pressKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        awaitState(PlaybackState.PAUSED);
        // KEYCODE_MEDIA_PLAY_PAUSE pressed while PAUSED has to resume, so that key toggles instead
        // of only pausing.
        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        awaitState(PlaybackState.PLAYING);
    }

    @Test
    public void a360HlsStreamGetsThe360PlayerFactory() {
        final ConfigurationInfo gles2 = new ConfigurationInfo();
        // Sets the GL ES version field of the device configuration that the shadow ActivityManager
        // returns, before any factory is chosen.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);

        // Building the 360 player needs EGL, which Robolectric lacks: the factory is as far as it goes.
        final EventBus bus = new EventBus();
        // The choice follows the stream's is360 flag and not the URL: SphereStream and the plain
        // builder carry the same playlist URL yet get different factories.
        assertTrue(OutputDeviceManager.getInstance().getMediaPlayerFactory(
                new DataSourceBuilder(new SphereStream(URL_360)).build(), bus) instanceof MediaPlayer360Factory);
        assertTrue(OutputDeviceManager.getInstance().getMediaPlayerFactory(
                source(URL_360), bus) instanceof MediaPlayerFactory);
    }

    @Test
    public void stoppingTheActivityResumesAtTheSamePositionOnStart() {
        openAndPlay(URL);
        // Five seconds of main clock move playback off zero, so the position checked after
        // restarting means something.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        final int position = mFragment.getPlaybackTimeline().getPosition();
        assertTrue(position > 0);

        // Stopping the activity takes the player to IDLE; starting it again re-opens the stream
        // and waits for a new surface, as a fresh open does.
        mActivityController.pause().stop();
        awaitState(PlaybackState.IDLE);
        mActivityController.start().resume();
        awaitState(PlaybackState.PREPARING);
        createSurface();
        awaitState(PlaybackState.PLAYING);
        awaitPosition(position);
    }

    @Test
    public void aCompletedStreamReplaysFromItsStartAndSeeksFromTheEnd() throws Exception {
        final String shortUrl = "http://127.0.0.1/short.mp4";
        // A 2000 ms clip, so 2600 ms of main clock runs playback past its end.
        addMedia(shortUrl, new ShadowMediaPlayer.MediaInfo(2000, 0));
        openAndPlay(shortUrl);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        awaitState(PlaybackState.COMPLETED);
        // At completion the timeline reports the full duration as the position.
        assertEquals(2000, mFragment.getPlaybackTimeline().getPosition());

        // Re-opening a finished stream plays it again rather than completing at once.
        mFragment.open();
        // open() with no argument reopens the current source and has to pass through PREPARING
        // again.
        awaitState(PlaybackState.PREPARING);
        createSurface();
        awaitState(PlaybackState.PLAYING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        awaitState(PlaybackState.COMPLETED);

        // A seek after completion re-opens at the position sought.
        mFragment.seekTo(1500);
        // Seeking the completed stream to 1500 reopens it, which again waits in PREPARING for a
        // surface.
        awaitState(PlaybackState.PREPARING);
        createSurface();
        awaitState(PlaybackState.PLAYING);
        awaitPosition(1500);
    }

    @Test
    public void aRecreatedPlayerKeepsOneStartStopHandler() {
        // recreate restores the fragment from saved state, so the restored instance is found by
        // container id instead of using mFragment.
        mActivityController.recreate();
        final VideoPlayerFragment restored = (VideoPlayerFragment) mActivityController.get()
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        int handlers = 0;
        for (Object child : restored.getChildFragmentManager().getFragments()) {
            handlers += child instanceof StartStopHandlerFragment ? 1 : 0;
        }
        // Counting by type makes the test fail on zero handlers as well as on two or more.
        assertEquals(1, handlers);
    }

    @Test
    public void aPlayerBackFromTheBackStackPlaysInItsView() {
        final FragmentManager manager = mActivityController.get().getSupportFragmentManager();
        // Replacing the player with an empty fragment on the back stack destroys its view, and
        // popping brings the fragment back with a new view.
        manager.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        manager.executePendingTransactions();
        manager.popBackStackImmediate();
        openAndPlay(URL);
        // createSurface searches the current view, so reaching CONTROLS shows that playback used
        // the surface of the re-created view.
        assertEquals(OverlayController.Layer.CONTROLS, layer());
    }

    private void openAndPlay(String url) {
        mFragment.open(source(url));
        awaitState(PlaybackState.PREPARING);
        createSurface();
        awaitState(PlaybackState.PLAYING);
    }

    private static DataSource source(String url) {
        return new DataSourceBuilder(new Stream.Builder(url).build()).build();
    }

    private static void addMedia(String url, ShadowMediaPlayer.MediaInfo info) {
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url), info);
    }

    /** The device creates the video surface once the view is shown. */
    private void createSurface() {
        // find returns null when the view tree holds no PlayerSurfaceView, and the next line would
        // then throw NullPointerException.
        final PlayerSurfaceView view = find(mFragment.getView(), PlayerSurfaceView.class);
        view.surfaceCreated(view.getHolder());
    }

    private void pressKey(int keyCode) {
        // onKeyPress gets the down event and then the up event for the same code, as a real key
        // press sends them.
        mFragment.onKeyPress(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        mFragment.onKeyPress(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private OverlayController.Layer layer() {
        return mFragment.getController(OverlayController.class).getLayer();
    }

    private String errorText() {
        return ((TextView) mFragment.getView().findViewById(R.id.error_text)).getText().toString();
    }

    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    private void awaitState(final PlaybackState state) {
        await(() -> mFragment.getPlaybackState() == state);
    }

    /** The timeline is polled every 500 ms of the main clock. */
    private void awaitPosition(final int position) {
        await(() -> {
            // Each poll advances the main clock by 100 ms, so about five polls cover one 500 ms
            // timeline update.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return mFragment.getPlaybackTimeline().getPosition() >= position;
        });
    }

    /** Runs the main looper until the condition holds; the player works on its own thread. */
    private static void await(Callable<Boolean> condition) {
        // The deadline is in wall time because the player thread is not driven by the paused
        // main-looper clock.
        final long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                idle();
                // The condition is checked after draining, so work that the player thread posted
                // to the main looper is already counted.
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws AssertionError, which is an Error and not an Exception, so the
                    // catch below lets it through unchanged.
                    fail("Condition not met in time");
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // Exceptions from the condition, and InterruptedException from the sleep, are turned
            // into AssertionError so the test fails.
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search in child order: the view itself is tested before its children, and
        // null means nothing in the whole tree matched.
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A stream whose is360 returns true, used with the same URL as a plain stream to show that the
     * factory choice follows that flag.
     */
    private static final class SphereStream implements Stream {
        private final String mUrl;

        SphereStream(String url) {
            mUrl = url;
        }

        @Override public String getName() { return ""; }
        @Override public String getUrl() { return mUrl; }
        @Override public StreamQuality getQuality() { return StreamQuality.UNKNOWN; }
        @Override public boolean isRecordable() { return false; }
        @Override public boolean is360() { return true; }
        @Override public long getWatchTimeout() { return Long.MIN_VALUE; }
    }
}
