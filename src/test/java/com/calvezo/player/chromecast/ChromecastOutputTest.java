/*
 * Checks casting to a receiver on the Cast route: selecting the route connects after a delay and
 * moves the current source to the receiver, and selecting the default route takes playback back to
 * the local player. Transport and volume calls on the fragment or route reach the receiver. A
 * source that forbids UPnP is refused with an error. The receiver comes from a shared discovery
 * singleton, so each test first disconnects it.
 */
package com.calvezo.player.chromecast;

import android.support.v7.media.MediaRouter;

import com.calvezo.player.chromecast.output.ChromecastOutputDeviceManagerPlugin;
import com.calvezo.player.chromecast.player.ChromecastPlayer;
import com.calvezo.player.controller.overlay.OverlayController;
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
import standin.cast.CastDiscovery;
import standin.cast.CastReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChromecastOutputTest extends RemoteOutputTest {

    private final CastReceiver mReceiver = CastDiscovery.getInstance().getReceiver();
    private ChromecastOutputDeviceManagerPlugin mPlugin;

    @Before
    public void setUp() {
        // Disconnect before building the plugin, so the test starts with no session left by an
        // earlier test.
        mReceiver.disconnect();
        mPlugin = new ChromecastOutputDeviceManagerPlugin(RuntimeEnvironment.getApplication());
        setUp(mPlugin);
    }

    @Test
    public void selectedReceiverConnectsThenPlaysTheCurrentSourceUntilUnselected() throws Exception {
        final MediaRouter.RouteInfo route = remoteRoute();
        assertEquals("Bedroom TV", route.getName());
        assertEquals(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE, route.getPlaybackType());
        // The source is opened locally first, so the route switch has a current source to hand
        // over.
        openLocally("http://127.0.0.1/cast/select.mp4");

        select(route);
        assertEquals(ChromecastPlayer.class, mFragment.getPlayerClass());
        // Until CONNECT_DELAY_MS has passed on the main looper, the overlay shows the waiting
        // layer and the receiver is not connected.
        assertEquals(OverlayController.Layer.WAITING_FOR_CONNECTION, layer());
        assertFalse(mReceiver.isConnected());
        idle(CastReceiver.CONNECT_DELAY_MS);
        assertTrue(mReceiver.isConnected());
        assertEquals(OverlayController.Layer.CONTROLS, layer());
        // After it connects, the receiver holds the URL that was playing locally.
        assertEquals("http://127.0.0.1/cast/select.mp4", mReceiver.getUrl());

        mFragment.play();
        assertEquals(MediaDevice.State.PLAYING, mReceiver.getState());
        mFragment.pause();
        assertEquals(MediaDevice.State.PAUSED, mReceiver.getState());
        mFragment.seekTo(30000);
        assertEquals(30000, mReceiver.getPosition());

        // Selecting the default route disconnects and stops the receiver and restores the local
        // player.
        select(router().getDefaultRoute());
        assertFalse(mReceiver.isConnected());
        assertEquals(MediaDevice.State.STOPPED, mReceiver.getState());
        assertEquals(PlainNativePlayer.class, mFragment.getPlayerClass());
    }

    @Test
    public void volumeSetOnTheRouteReachesTheReceiver() {
        final MediaRouter.RouteInfo route = remoteRoute();
        select(route);
        route.requestSetVolume(30);
        // The receiver takes the volume at once.
        assertEquals(30, mReceiver.getVolume());
        idle(0);
        // The route reports the new volume only after the main looper runs.
        assertEquals(30, route.getVolume());
    }

    @Test
    public void sourceWithoutUpnpPlaysNothingOnTheReceiverAndShowsWhy() {
        select(remoteRoute());
        final DataSource source = source("http://127.0.0.1/cast/private.mp4", false);
        // UPnP is off for this source, so even after the full connect delay no player is made and
        // the receiver never connects.
        mFragment.open(source);
        idle(CastReceiver.CONNECT_DELAY_MS);
        assertNull(mFragment.getPlayerClass());
        assertFalse(mReceiver.isConnected());
        assertNotEquals(source.getStream().getUrl(), mReceiver.getUrl());
        assertTrue(mFragment.getPlayerException() instanceof UpnpIsNotAllowedException);
        assertEquals(OverlayController.Layer.ERROR, layer());
        assertTrue(showsText(new UpnpIsNotAllowedException().getMessageResId()));
        // The plugin itself refuses the source for this route.
        assertFalse(mPlugin.supports(source, remoteRoute()));
    }
}
