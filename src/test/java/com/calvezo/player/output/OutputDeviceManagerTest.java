/*
 * Checks OutputDeviceManager, a singleton: connections from overlapping activities are counted,
 * its plugins are dropped with the last disconnect, and it returns the media player factory of the
 * plugin whose route is selected. tearDown disconnects until the count reaches zero, so no
 * connection leaks into other tests.
 */
package com.calvezo.player.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvezo.player.mediaplayer.factory.MediaPlayerFactory;
import com.calvezo.player.mediaplayer.output.MediaPlayerOutputDeviceManagerPlugin;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.Stream;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutputDeviceManagerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final OutputDeviceManager mManager = OutputDeviceManager.getInstance();
    /**
     * A plain stream source is enough for asking which factory would play it.
     */
    private final DataSource mSource = new DataSourceBuilder(new Stream.Builder("http://127.0.0.1/v.mp4").build()).build();
    private final EventBus mBus = new EventBus();

    @After
    public void tearDown() {
        // The manager counts connections, so one disconnect may leave it connected.
        while (mManager.isConnected()) {
            mManager.disconnect();
        }
    }

    /** The next activity connects before the last one disconnects. */
    @Test
    public void connectionsAreCounted() {
        final RemoteRoutePlugin plugin = new RemoteRoutePlugin(mContext);
        mManager.addPlugin(plugin);
        mManager.connect(mContext);   // activity A
        mManager.connect(mContext);   // activity B, onCreate
        mManager.disconnect();        // activity A, onDestroy

        assertTrue(mManager.isConnected());
        // The remote plugin contributes a single route.
        assertEquals(1, mManager.getRemoteRoutes().size());

        mManager.disconnect();        // activity B, onDestroy
        assertFalse(mManager.isConnected());
        assertTrue(mManager.getRemoteRoutes().isEmpty());
        // After the last disconnect no route is selected either.
        assertNull(mManager.getSelectedRoute());

        // The plugins went with the last connection: the next activity adds them again.
        mManager.connect(mContext);
        assertTrue(mManager.getRemoteRoutes().isEmpty());
    }

    @Test
    public void factoryComesFromThePluginOfTheSelectedRoute() {
        final RemoteRoutePlugin remote = new RemoteRoutePlugin(mContext);
        mManager.addPlugin(new MediaPlayerOutputDeviceManagerPlugin(), remote);
        // Before any connect the manager has no factory to give.
        assertNull(mManager.getMediaPlayerFactory(mSource, mBus));   // not connected
        mManager.connect(mContext);

        // With the default route selected, the local plugin's MediaPlayerFactory is returned.
        assertTrue(mManager.getMediaPlayerFactory(mSource, mBus) instanceof MediaPlayerFactory);
        RemoteRoutePlugin.selectRemoteRoute();
        // Once the remote route is selected, the remote plugin's own factory instance is returned.
        assertSame(remote.mFactory, mManager.getMediaPlayerFactory(mSource, mBus));
    }
}
