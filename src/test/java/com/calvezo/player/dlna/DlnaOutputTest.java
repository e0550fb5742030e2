package com.calvezo.player.dlna;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.calvezo.player.controller.overlay.OverlayController;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.dlna.controller.command.DlnaRouteControlRequestHandler;
import com.calvezo.player.dlna.controller.renderer.RemotePlayerStateUpdater;
import com.calvezo.player.dlna.output.DlnaMediaRouteProvider;
import com.calvezo.player.dlna.output.DlnaOutputDeviceManagerPlugin;
import com.calvezo.player.dlna.player.DlnaPlayer;
import com.calvezo.player.exception.UpnpIsNotAllowedException;
import com.calvezo.player.mediaplayer.PlainNativePlayer;
import com.calvezo.player.output.RemoteOutputTest;
import com.calvezo.player.source.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MediaDevice;
import standin.upnp.UpnpControlPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DlnaOutputTest extends RemoteOutputTest {

    private final MediaDevice mRenderer = UpnpControlPoint.getInstance().getRenderer();
    private DlnaOutputDeviceManagerPlugin mPlugin;

    @Before
    public void setUp() {
        // The renderer is switched on, so its route exists before the plugin connects.
        UpnpControlPoint.getInstance().setRendererOn(true);
        // Stopped first, so states from an earlier test don't carry over.
        mRenderer.stop();
        mPlugin = new DlnaOutputDeviceManagerPlugin(RuntimeEnvironment.getApplication());
        setUp(mPlugin);
    }

    @Test
    public void selectedRendererPlaysTheCurrentSourceUntilUnselected() throws Exception {
        final MediaRouter.RouteInfo route = remoteRoute();
        assertEquals("Living room renderer", route.getName());
        assertEquals(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE, route.getPlaybackType());
        openLocally("http://127.0.0.1/dlna/select.mp4");

        select(route);
        assertEquals(DlnaPlayer.class, mFragment.getPlayerClass());
        assertEquals("http://127.0.0.1/dlna/select.mp4", mRenderer.getUrl());
        mFragment.play();
        assertEquals(MediaDevice.State.PLAYING, mRenderer.getState());
        mFragment.pause();
        assertEquals(MediaDevice.State.PAUSED, mRenderer.getState());
        mFragment.seekTo(90000);
        assertEquals(90000, mRenderer.getPosition());
        // After the seek, the fragment's state follows the renderer, which is paused.
        assertEquals(PlaybackState.PAUSED, mFragment.getPlaybackState());

        select(router().getDefaultRoute());
        assertEquals(MediaDevice.State.STOPPED, mRenderer.getState());
        assertEquals(PlainNativePlayer.class, mFragment.getPlayerClass());
    }

    @Test
    public void volumeSetOnTheRouteReachesTheRendererAndIsReadBack() {
        final MediaRouter.RouteInfo route = remoteRoute();
        select(route);
        route.requestSetVolume(10);
        // Route volume 10 becomes 10 × 5 = 50 on the renderer.
        assertEquals(50, mRenderer.getVolume());
        // The same 50 is read back through the route's GetVolume control request.
        assertEquals(50, getVolume());
    }

    @Test
    public void sourceWithoutUpnpPlaysNothingOnTheRendererAndShowsWhy() {
        select(remoteRoute());
        final DataSource source = source("http://127.0.0.1/dlna/private.mp4", false);
        mFragment.open(source);
        // Unlike the Cast test, there is no connect delay to wait through here, so one idle is
        // enough to show the refusal.
        idle(0);
        assertNull(mFragment.getPlayerClass());
        assertNotEquals(source.getStream().getUrl(), mRenderer.getUrl());
        assertTrue(mFragment.getPlayerException() instanceof UpnpIsNotAllowedException);
        assertEquals(OverlayController.Layer.ERROR, layer());
        assertTrue(showsText(new UpnpIsNotAllowedException().getMessageResId()));
        assertFalse(mPlugin.supports(source, remoteRoute()));
    }

    @Test
    public void rendererRouteDescribesTheDeviceAndGoesWithIt() {
        final MediaRouter.RouteInfo route = remoteRoute();
        assertTrue(route.supportsControlCategory(DlnaMediaRouteProvider.CATEGORY_DLNA_ROUTE));
        assertEquals(20, route.getVolume());
        // The route's extras carry the device's manufacturer and model number under these keys.
        assertEquals("Stand-in", route.getExtras().getString("com.calvezo.player.output.MANUFACTURER"));
        assertEquals("MR-1", route.getExtras().getString("com.calvezo.player.output.MODEL_NUMBER"));

        UpnpControlPoint.getInstance().setRendererOn(false);
        // Once the renderer is off, its route is gone after the main looper runs.
        idle(0);
        assertTrue(mManager.getRemoteRoutes().isEmpty());
    }

    @Test
    public void routeVolumeRunsInTwentySteps() {
        final MediaRouter.RouteInfo route = remoteRoute();
        select(route);
        route.requestSetVolume(7);
        // 7 × 5 = 35.
        assertEquals(35, mRenderer.getVolume());
        route.requestSetVolume(25);
        // 25 × 5 = 125, which is held at the renderer's maximum of 100.
        assertEquals(100, mRenderer.getVolume());
        mRenderer.setVolume(37);
        idle(RemotePlayerStateUpdater.UPDATE_INTERVAL);
        // A change made on the renderer shows on the route after one poll: 37 / 5 gives 7.
        assertEquals(7, route.getVolume());
    }

    @Test
    public void rendererIsPolledWhileSelected() {
        final MediaRouter.RouteInfo route = remoteRoute();
        select(route);
        mRenderer.setMediaDuration("http://127.0.0.1/dlna/short.mp4", 5000);
        mFragment.open(source("http://127.0.0.1/dlna/short.mp4", true));
        mRenderer.setVolume(40);
        idle(2000);
        // After 2000 ms of polling, the renderer's 40 shows as 40 / 5 = 8.
        assertEquals(8, route.getVolume());
        assertTrue(mFragment.getPlaybackTimeline().getPosition() >= 1000);
        assertEquals(5000, mFragment.getPlaybackTimeline().getDuration());
        idle(4000);
        // 6000 ms have passed in all, more than the 5000 ms length, so the fragment reports
        // COMPLETED.
        assertEquals(PlaybackState.COMPLETED, mFragment.getPlaybackState());

        select(router().getDefaultRoute());
        mRenderer.setVolume(80);
        idle(2000);
        // Polling stops once the route is deselected, so the renderer's 80 (which would be 16)
        // never reaches the route.
        assertEquals(8, route.getVolume());
    }

    private int getVolume() {
        // A one-slot array lets the callback hand back its bundle; it is read right after handle
        // returns, so the answer has to come synchronously.
        final Bundle[] result = new Bundle[1];
        new DlnaRouteControlRequestHandler().handle(new Intent("GetVolume"), new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                result[0] = data;
            }
        });
        return result[0].getInt("VolumeLevel");
    }
}
