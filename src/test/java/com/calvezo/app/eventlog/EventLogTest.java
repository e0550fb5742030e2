/*
 * Tests event logging. EventLog.sendEvent turns a namespace and parameters into an intent for
 * EventLogService; deliver() hands those intents to a service built by Robolectric, which posts
 * them to the Backend; events() reads what the Backend received. startCommand replaces the
 * service's scheduled executor with one that only queues retries in mRetries, so the test decides
 * when a retry runs. setOnline fakes connectivity with a sticky broadcast. After a service stops
 * itself, awaitStopped destroys it and clears mService, so the next startCommand builds a fresh
 * service. idle both advances the main looper and sleeps, because the posts run on other threads.
 */
package com.calvezo.app.eventlog;

import com.calvezo.player.core.PlayerPermit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.User;
import com.calvezo.player.PlayerPluginManager;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.core.view.PlayerSurfaceView;
import com.calvezo.player.mediaplayer.output.MediaPlayerOutputDeviceManagerPlugin;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.Stream;
import com.calvezo.app.source.identity.RecordingDataSourceIdentity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    /**
     * The played stream. It is also registered with ShadowMediaPlayer and expected back as
     * stream_url.
     */
    private static final String URL = "http://127.0.0.1:8080/rec.mp4";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private Backend mBackend;
    /**
     * Null until the first startCommand; awaitStopped sets it back to null.
     */
    private ServiceController<EventLogService> mService;
    /**
     * Incremented on every command, so each start gets a new id, as the system gives.
     */
    private int mStartId;
    /** Retries the service scheduled (30 s each), run by the test instead of a timer. */
    private final Queue<Runnable> mRetries = new ArrayDeque<>();

    @Before
    public void setUp() throws Exception {
        PlayerPermit.free();
        mBackend = Backend.start();
        API.getInstance().init();
        setOnline(true);
    }

    @After
    public void tearDown() {
        // Only a test that left a running service has anything to destroy here.
        if (mService != null) {
            mService.destroy();
        }
        API.getInstance().closeSession();
        mBackend.stop();
    }

    @Test
    public void playbackIsReportedWithDeviceFields() throws Exception {
        // Id 1 is expected back as user_id in every event.
        API.getInstance().setUser(new User(1, "anna@example.org", "Anna", "anna-pass", null, null, null, true));
        // As BaseActivity does for every activity.
        PlayerPluginManager.getInstance().registerFactory(new PlayerMonitoringPluginFactory());
        // Gives the URL a 60000 ms duration with no preparation delay, so the shadow player can
        // prepare and start.
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(URL),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Connected here and disconnected in the finally block.
        OutputDeviceManager.getInstance().addPlugin(new MediaPlayerOutputDeviceManagerPlugin());
        OutputDeviceManager.getInstance().connect(mApp);
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        VideoPlayerFragment player = new VideoPlayerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, player).commit();
        // Runs the commit now, so the fragment's view exists before open and find use it.
        activity.getSupportFragmentManager().executePendingTransactions();
        try {
            // The recording identity with id 501 is expected to become content_id "501" with
            // content_type "recording".
            player.open(new DataSourceBuilder(new Stream.Builder(URL).build())
                    .setIdentity(new RecordingDataSourceIdentity(501)).build());
            idle(100);
            PlayerSurfaceView surface = (PlayerSurfaceView) find(player.getView());
            // Calling surfaceCreated directly hands the player its surface.
            surface.surfaceCreated(surface.getHolder());
            idle(1000);
            player.close();
            player.open(null);
            idle(100);
            // The monitoring plugin's events went out as service intents; this hands them to the
            // service.
            deliver();
            // awaitEvents fails unless exactly four events arrived.
            JsonArray events = awaitEvents(4);

            // Posts run in parallel, so they may arrive in any order.
            Map<String, JsonObject> byName = new HashMap<>();
            for (int i = 0; i < events.size(); i++) {
                JsonObject event = events.get(i).getAsJsonObject();
                assertEquals("v1/player", event.get("path").getAsString());
                JsonObject params = event.getAsJsonObject("params");
                byName.put(params.get("name").getAsString(), params);
                // These device fields must be present in every event, not just in "open".
                for (String key : new String[]{"device_model", "app_version", "os_version", "platform", "renderer_model"}) {
                    assertTrue(key, params.has(key));
                }
                // "WIFI" is the type name setOnline writes into the active NetworkInfo.
                assertEquals("WIFI", params.get("network_type").getAsString());
                assertEquals("1", params.get("user_id").getAsString());
            }
            assertEquals(new HashSet<>(Arrays.asList("open", "start", "close", "error")), byName.keySet());
            JsonObject open = byName.get("open");
            assertEquals("501", open.get("content_id").getAsString());
            assertEquals("recording", open.get("content_type").getAsString());
            assertEquals(URL, open.get("stream_url").getAsString());
            assertTrue(open.has("quality"));
            assertEquals("PlainNativePlayer", open.get("player_impl").getAsString());
        } finally {
            // The finally block runs even when an assertion fails, so the activity and the output
            // device manager are always released before the next test.
            controller.pause().stop().destroy();
            OutputDeviceManager.getInstance().disconnect();
        }
    }

    @Test
    public void offlineEventsWaitForTheNetwork() throws Exception {
        // While offline, the service takes the intent but posts nothing. The 300 ms sleep and the
        // idle give any early post time to show up, and the count must stay 0.
        setOnline(false);
        send("player");
        deliver();
        Thread.sleep(300);
        idle(0);
        assertEquals(0, events().size());

        // Coming online sends another connectivity broadcast, and the waiting event goes out
        // without a new command.
        setOnline(true);
        awaitEvents(1);
    }

    @Test
    public void failedPostIsRetriedAndHttpErrorDropsTheEvent() throws Exception {
        // With the Backend down the post fails, and the service schedules a retry, which lands in
        // mRetries.
        mBackend.stop();
        send("player");
        deliver();
        awaitRetry();
        // The Backend is restarted before the queued retry runs, so the retry succeeds; the
        // service then stops itself.
        mBackend = Backend.start();
        mRetries.remove().run();
        awaitEvents(1);
        awaitStopped();

        // "nowhere" is a path the Backend does not serve. The service must stop without scheduling
        // a retry, and the count stays at 1, so an HTTP error drops the event.
        startCommand(new EventLogModel("nowhere", new HashMap<EventLogModel.EventParam, String>()));
        awaitStopped();
        assertTrue(mRetries.isEmpty());
        assertEquals(1, events().size());
    }

    @Test
    public void eventIsDroppedAfterTenRetries() throws Exception {
        mBackend.stop();
        send("player");
        deliver();
        // The Backend stays down, so every retry fails and schedules the next one. After the
        // tenth, the service stops with nothing queued.
        for (int i = 0; i < 10; i++) {
            awaitRetry();
            mRetries.remove().run();
        }
        awaitStopped();
        assertTrue(mRetries.isEmpty());
    }

    @Test
    public void atMostThousandEventsWait() throws Exception {
        setOnline(false);
        // 1001 events are queued while offline; only 1000 may arrive once online, so one is
        // dropped. Which one is not checked.
        for (int i = 0; i < 1001; i++) {
            startCommand(new EventLogModel("v1/player", new HashMap<EventLogModel.EventParam, String>()));
        }
        setOnline(true);
        awaitEvents(1000);
        awaitStopped();
        // Waits a little longer so that a late 1001st post would still be counted.
        Thread.sleep(200);
        assertEquals(1000, events().size());
    }

    @Test
    public void namespaceMapsToItsConfiguredPath() throws Exception {
        // An unknown namespace starts no service at all.
        send("unknown");
        assertNull(shadowOf(mApp).getNextStartedService());
        send("player");
        // The intent's parcelable event carries the path configured for "player".
        EventLogModel event = shadowOf(mApp).getNextStartedService().getParcelableExtra(EventLogService.ARG_EVENT);
        assertEquals("v1/player", event.getEventPath());
    }

    @Test
    public void serviceWithoutConfigStopsCleanly() throws Exception {
        // Clears API's private event log configuration by reflection. The service must still stop
        // itself.
        Field config = API.class.getDeclaredField("mEventLogConfig");
        config.setAccessible(true);
        config.set(API.getInstance(), null);
        startCommand(new EventLogModel("v1/player", new HashMap<EventLogModel.EventParam, String>()));
        awaitStopped();
    }

    private void send(String namespace) {
        Map<EventLogModel.EventParam, String> params = new HashMap<>();
        // Every event sent this way is named "open".
        params.put(EventLogModel.EventParam.NAME, "open");
        EventLog.sendEvent(mApp, namespace, params);
    }

    /** Hands the intents EventLog started to the service, as the system does. */
    private void deliver() throws Exception {
        // Drains the shadow's queue of started-service intents until it returns null.
        for (Intent intent; (intent = shadowOf(mApp).getNextStartedService()) != null; ) {
            startCommand(intent);
        }
    }

    private void startCommand(EventLogModel event) throws Exception {
        startCommand(new Intent(mApp, EventLogService.class).putExtra(EventLogService.ARG_EVENT, event));
    }

    private void startCommand(Intent intent) throws Exception {
        // The service is built only once; later commands reuse the running instance, as the system
        // does.
        if (mService == null) {
            mService = Robolectric.buildService(EventLogService.class, intent).create();
            Field field = EventLogService.class.getDeclaredField("mScheduledExecutorService");
            field.setAccessible(true);
            // Swapped only if onCreate made an executor. The old one is shut down so its thread
            // does not keep running.
            if (field.get(mService.get()) != null) {
                ((ScheduledExecutorService) field.get(mService.get())).shutdownNow();
                field.set(mService.get(), new ScheduledThreadPoolExecutor(1) {
                    @Override
                    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
                        assertEquals(EventLogService.DELAY_IN_SECONDS, unit.toSeconds(delay));
                        mRetries.add(command);
                        return null;
                    }
                });
            }
        }
        // The intent is set on the same controller, then onStartCommand runs with a new start id.
        mService.withIntent(intent).startCommand(0, ++mStartId);
    }

    private void setOnline(boolean online) throws Exception {
        // A Wi-Fi NetworkInfo in the CONNECTED or DISCONNECTED state; the last argument is whether
        // it is connected.
        NetworkInfo info = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online);
        // Sets the type name directly, so the info reports "WIFI" (checked as network_type).
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        ConnectivityManager manager = (ConnectivityManager) mApp.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(info);
        // Sticky, as on a device: a receiver registered later gets it at once.
        mApp.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the broadcast to receivers on the main looper.
        idle(0);
    }

    private JsonArray events() {
        // The "events" array in the Backend's record of received posts.
        return mBackend.events().getAsJsonArray("events");
    }

    private JsonArray awaitEvents(int count) throws Exception {
        // Polls at most 500 times with 10 ms of real sleep each, about 5 s. The final assertion is
        // exact, so extra events fail as well.
        for (int i = 0; i < 500 && events().size() < count; i++) {
            idle(10);
        }
        assertEquals(count, events().size());
        return events();
    }

    private void awaitRetry() throws Exception {
        // Exactly one retry must be pending; a second scheduled retry would fail the check.
        for (int i = 0; i < 500 && mRetries.isEmpty(); i++) {
            idle(10);
        }
        assertEquals(1, mRetries.size());
    }

    private void awaitStopped() throws Exception {
        // isStoppedBySelf turns true once the service calls stopSelf.
        for (int i = 0; i < 500 && !shadowOf(mService.get()).isStoppedBySelf(); i++) {
            idle(10);
        }
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
        // As the system does once a service stopped itself.
        mService.destroy();
        mService = null;
    }

    private static void idle(long millis) throws Exception {
        // idleFor advances the main looper's clock by millis and runs the tasks that come due; the
        // sleep gives background threads real time. With 0 it only runs tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    /**
     * Searches the view tree depth first and returns the first PlayerSurfaceView, or null if there
     * is none.
     */
    private static android.view.View find(android.view.View view) {
        if (view instanceof PlayerSurfaceView) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
