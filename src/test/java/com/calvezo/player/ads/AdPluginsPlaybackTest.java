/*
 * Robolectric tests of the ad plugins working with VideoPlayerFragment on shadow media.
 * startPlayer installs the plugin factories on the AdsManager singleton before the fragment is
 * built, then adds Recorder as a listener, so ad events and the ad view's button clicks are logged
 * as strings. Content reaches PLAYING through play, which waits for PREPARING, creates the surface
 * and waits for PLAYING. No ad is ever served, so each plugin is expected to end in an ERROR event
 * and let the content start. Ad requests are checked through ShadowLog, where the expected
 * messages carry custom vars filled in from the movie and from the provider.
 */
package com.calvezo.player.ads;

import com.calvezo.player.core.PlayerPermit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.config.AbstractAdsConfig;
import com.calvezo.player.ads.customvars.CustomVars;
import com.calvezo.player.ads.customvars.MetaKey;
import com.calvezo.player.ads.event.AdEventType;
import com.calvezo.player.ads.event.AdsPluginEvent;
import com.calvezo.player.ads.event.AdsPluginEventListener;
import com.calvezo.player.ads.googleima.ImaConfig;
import com.calvezo.player.ads.googleima.ImaPluginFactory;
import com.calvezo.player.ads.interstitial.DfpInterstitialAdsConfig;
import com.calvezo.player.ads.interstitial.DfpInterstitialAdsPluginFactory;
import com.calvezo.player.ads.mopub.MopubAdsConfig;
import com.calvezo.player.ads.mopub.MopubInterstitialPluginFactory;
import com.calvezo.player.ads.plugin.AdsPlugin;
import com.calvezo.player.ads.plugin.AdsPluginFactory;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.view.PlayerSurfaceView;
import com.calvezo.player.mediaplayer.output.MediaPlayerOutputDeviceManagerPlugin;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.Stream;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.common.collect.ImmutableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdPluginsPlaybackTest {
    private static final String URL = "http://127.0.0.1/movie.mp4";

    private final AdsManager mAds = AdsManager.getInstance();
    private final Recorder mRecorder = new Recorder();
    private ActivityController<FragmentActivity> mActivity;
    private VideoPlayerFragment mPlayer;

    /** Records the ad events and the overlay's clicks posted on the player's bus. */
    public static class Recorder implements AdsPluginEventListener.AdEvent, AdsPluginEventListener.Skip,
            AdsPluginEventListener.Subscribe {
        /**
         * Entries are the event type followed by the config's simple class name, such as LOADING
         * ImaConfig, or the plain words Skip and Subscribe.
         */
        final List<Object> mEvents = new ArrayList<>();

        @Override
        public void onEventMainThread(AdsPluginEvent.AdEvent event) {
            mEvents.add(event.getEventType() + " " + event.getConfig().getClass().getSimpleName());
        }

        @Override
        public void onEventMainThread(AdsPluginEvent.Skip event) {
            mEvents.add("Skip");
        }

        @Override
        public void onEventMainThread(AdsPluginEvent.Subscribe event) {
            mEvents.add("Subscribe");
        }
    }

    @Before
    public void setUp() {
        PlayerPermit.free();
        // 60000 ms of media with no preparation delay, so the content is ready as soon as it has a
        // surface.
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(URL),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        OutputDeviceManager.getInstance().addPlugin(new MediaPlayerOutputDeviceManagerPlugin());
        OutputDeviceManager.getInstance().connect(RuntimeEnvironment.getApplication());
        mAds.createPluginFactories();
        // In the expected log lines, q=hd comes from this provider and cid=42 from the data
        // source's CONTENT_ID.
        mAds.setCustomVarsProvider(() -> new CustomVars.Builder().put(MetaKey.QUALITY, "hd").build());
    }

    @After
    public void tearDown() {
        // mActivity is set only in startPlayer, so every test must call it, or this line throws
        // NullPointerException.
        mActivity.pause().stop().destroy();
        OutputDeviceManager.getInstance().disconnect();
        mAds.destroy();
    }

    private void startPlayer(AdsPluginFactory... factories) {
        // Factories go in before the fragment exists; with no arguments the list is empty and no
        // ad plugin serves the player.
        mAds.replacePluginFactories(Arrays.asList(factories));
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup();
        mPlayer = new VideoPlayerFragment();
        mActivity.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, mPlayer).commit();
        mActivity.get().getSupportFragmentManager().executePendingTransactions();
        // The fragment posts the ad events and the button clicks that the recorder stores.
        mPlayer.addListener(mRecorder);
    }

    private static DataSource movie(String id) {
        return new DataSourceBuilder(new Stream.Builder(URL).build())
                .setCustomVars(new CustomVars.Builder().put(MetaKey.CONTENT_ID, id).build()).build();
    }

    private static <T extends AbstractAdsConfig> T withTemplate(T config) {
        // Maps cid and q to placeholders: with content id 42 and quality hd the IMA request
        // carries cust_params=cid%3D42%26q%3Dhd, which is cid=42&q=hd URL-encoded.
        config.setCustomVarsTemplate(ImmutableMap.of("cid", "{contentid}", "q", "{Quality}"));
        return config;
    }

    /** The content opens on the player's worker thread, the device makes the surface, and it plays. */
    private void play() throws InterruptedException {
        waitFor(PlaybackState.PREPARING);
        final PlayerSurfaceView surface = find(mPlayer.getView());
        surface.surfaceCreated(surface.getHolder());
        waitFor(PlaybackState.PLAYING);
    }

    private void waitFor(PlaybackState state) throws InterruptedException {
        // At most 300 rounds of 10 ms main clock plus a 10 ms sleep; the state is then asserted,
        // so a timeout reports the state actually reached.
        for (int i = 0; i < 300 && mPlayer.getPlaybackState() != state; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(state, mPlayer.getPlaybackState());
    }

    private static PlayerSurfaceView find(View view) {
        if (view instanceof PlayerSurfaceView) return (PlayerSurfaceView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final PlayerSurfaceView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The throwable's message is appended, so text carried only by a logged exception also
            // matches; a substring of any item counts.
            String line = item.msg + (item.throwable == null ? "" : " " + item.throwable.getMessage());
            if (line.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void imaPreRollErrorLetsTheContentPlay() throws Exception {
        startPlayer(new ImaPluginFactory(withTemplate(new ImaConfig("http://127.0.0.1/vast?sz=640x480"))));
        final DataSource movie = movie("42");
        mPlayer.open(movie);

        // Right after open, only the ad has started loading.
        assertEquals(Arrays.asList("LOADING ImaConfig"), mRecorder.mEvents);
        assertNull(mPlayer.getDataSource());   // the content waits for the ad

        play();
        // By PREPARING the IMA request has failed, and the content was then opened with the very
        // same DataSource instance.
        assertEquals(Arrays.asList("LOADING ImaConfig", "ERROR ImaConfig"), mRecorder.mEvents);
        assertSame(movie, mPlayer.getDataSource());
        assertTrue(logged("No ad served for http://127.0.0.1/vast?sz=640x480&cust_params=cid%3D42%26q%3Dhd"));
        final ViewGroup holder = (ViewGroup) mPlayer.getView().findViewById(R.id.ad_holder);
        // After the failure the ad holder is emptied and its parent is hidden.
        assertEquals(0, holder.getChildCount());
        assertEquals(View.GONE, ((View) holder.getParent()).getVisibility());
    }

    /** Two requests whose sessions both arrive later: the first session is destroyed. */
    @Test
    public void aLaterImaSessionDestroysTheEarlierOne() {
        // No factories are installed; the plugin is made directly, with its own bus and a detached
        // holder, outside the AdsProvider.
        startPlayer();
        final AdsPlugin plugin = new ImaPluginFactory(new ImaConfig("http://127.0.0.1/vast?sz=640x480"))
                .create(mPlayer, new EventBus(), new FrameLayout(mActivity.get()));
        plugin.requestAd(new CustomVars.Builder().build());
        // Two requests are outstanding before either session arrives.
        plugin.requestAd(new CustomVars.Builder().build());
        final List<String> calls = new ArrayList<>();
        for (final String name : new String[] {"1", "2"}) {
            final Class<?> type = com.google.ads.interactivemedia.v3.api.AdsManager.class;
            // A dynamic proxy of the IMA AdsManager interface records each call as the method name
            // plus the session number and returns null.
            final Object session = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                    (proxy, method, args) -> {
                        calls.add(method.getName() + name);
                        return null;
                    });
            ((AdsLoader.AdsLoadedListener) plugin).onAdsManagerLoaded(
                    () -> (com.google.ads.interactivemedia.v3.api.AdsManager) session);
        }
        // The plugin implements AdsLoadedListener; when the second session arrives, the first must
        // receive destroy, recorded as destroy1.
        assertTrue(calls.contains("destroy1"));
        plugin.destroy();
    }

    @Test
    public void subscribersGetTheContentAtOnce() throws Exception {
        startPlayer(new ImaPluginFactory(new ImaConfig("http://127.0.0.1/vast?sz=640x480")));
        mPlayer.setAdsEnabled(false);
        final DataSource movie = movie("42");
        mPlayer.open(movie);

        // With ads disabled the data source is set during open, with no ad round trip, and play
        // then sees no ad events.
        assertSame(movie, mPlayer.getDataSource());
        play();
        assertTrue(mRecorder.mEvents.isEmpty());
    }

    /** Each interstitial network answers no fill; the content plays and the next network is picked. */
    @Test
    public void interstitialsWithoutFillLetTheContentPlay() throws Exception {
        startPlayer(new DfpInterstitialAdsPluginFactory(RuntimeEnvironment.getApplication(),
                withTemplate(new DfpInterstitialAdsConfig("/1234/interstitial"))),
                new MopubInterstitialPluginFactory(new MopubAdsConfig("portrait-unit", "landscape-unit")));
        mPlayer.open(movie("42"));
        play();
        // The first open uses the first factory, and its no-fill answer is an ERROR event.
        assertEquals(Arrays.asList("LOADING DfpInterstitialAdsConfig", "ERROR DfpInterstitialAdsConfig"),
                mRecorder.mEvents);
        // The expected log shows the template filled into the network extras bundle, with q from
        // the provider and cid from the movie.
        assertTrue(logged("No fill for ad unit /1234/interstitial, network extras {class "
                + "com.google.ads.mediation.admob.AdMobAdapter=Bundle[{q=hd, cid=42}]}"));

        // Cleared so that the next assertion sees only the second open's events.
        mRecorder.mEvents.clear();
        final DataSource next = movie("43");
        mPlayer.open(next);
        play();
        // The second open uses the next factory in the list, so the networks are taken in turn.
        assertEquals(Arrays.asList("LOADING MopubAdsConfig", "ERROR MopubAdsConfig"), mRecorder.mEvents);
        assertSame(next, mPlayer.getDataSource());
    }

    /** Replaced or discarded interstitials are destroyed: no answer comes from them. */
    @Test
    public void mopubInterstitialsAreDestroyedWhenReplacedOrDiscarded() {
        startPlayer();
        final EventBus bus = new EventBus();
        // The recorder listens on the plugin's own bus, not on the fragment.
        bus.register(mRecorder);
        final MopubAdsConfig config = new MopubAdsConfig("portrait-unit", "landscape-unit");
        final AdsPlugin plugin = new MopubInterstitialPluginFactory(config)
                .create(mPlayer, bus, new FrameLayout(mActivity.get()));
        plugin.requestAd(new CustomVars.Builder().build());
        plugin.requestAd(new CustomVars.Builder().build());
        // The plugin is destroyed before the main looper is drained; only the two LOADING events
        // are allowed, so neither the replaced nor the destroyed interstitial may post ERROR.
        plugin.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("LOADING MopubAdsConfig", "LOADING MopubAdsConfig"), mRecorder.mEvents);
    }

    @Test
    public void adViewButtonsPostSkipAndSubscribe() {
        startPlayer();
        // The buttons are in the fragment's view even with no ad plugins installed, and each click
        // posts one event, recorded in click order.
        mPlayer.getView().findViewById(R.id.skip_button).performClick();
        mPlayer.getView().findViewById(R.id.subscribe_button).performClick();
        assertEquals(Arrays.asList("Skip", "Subscribe"), mRecorder.mEvents);
    }
}
