/*
 * Checks how LayerPicker maps playback states, toggles of the current layer and player or ad
 * events to overlay layers, where null means no layer was picked. FakePlayer supplies the state
 * and source the picker reads. A pick also sets the priority stored on each Layer constant, from
 * the player's state, its source and whether a remote route is selected. Those priorities live on
 * the enum constants, so they are shared by every picker.
 */
package com.calvezo.player.controller.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.event.AdEventType;
import com.calvezo.player.ads.event.AdsPluginEvent;
import com.calvezo.player.controller.overlay.OverlayController.Layer;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.output.RemoteRoutePlugin;
import com.calvezo.player.source.AdDataSource;
import com.calvezo.player.source.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayerPickerTest {
    private static final int HIGH = OverlayController.LAYER_PRIORITY_HIGH;
    private static final int NORMAL = OverlayController.LAYER_PRIORITY_NORMAL;

    /** A player fragment whose state and source the test sets. */
    static final class FakePlayer extends VideoPlayerFragment {
        /**
         * Starts IDLE with no source, meaning no ad is playing.
         */
        PlaybackState mState = PlaybackState.IDLE;
        DataSource mSource;

        @Override
        public PlaybackState getPlaybackState() {
            return mState;
        }

        @Override
        public DataSource getDataSource() {
            return mSource;
        }
    }

    private final FakePlayer mPlayer = new FakePlayer();
    private final LayerPicker mPicker = new LayerPicker(mPlayer);

    @Test
    public void statesPickLoadingOrControls() {
        assertEquals(Layer.LOADING, mPicker.pick(PlaybackState.PREPARING));
        assertEquals(Layer.CONTROLS, mPicker.pick(PlaybackState.PLAYING));
        assertEquals(Layer.CONTROLS, mPicker.pick(PlaybackState.PAUSED));
        assertEquals(Layer.CONTROLS, mPicker.pick(PlaybackState.COMPLETED));
        // BUFFERING picks nothing and leaves the current layer as it is.
        assertNull(mPicker.pick(PlaybackState.BUFFERING));
    }

    @Test
    public void toggleSwitchesControlsButKeepsPlaybackDuringAnAd() {
        // Toggling swaps PLAYBACK and CONTROLS, and ERROR cannot be toggled away.
        assertEquals(Layer.CONTROLS, mPicker.pick(Layer.PLAYBACK));
        assertEquals(Layer.PLAYBACK, mPicker.pick(Layer.CONTROLS));
        assertNull(mPicker.pick(Layer.ERROR));

        // With an AdDataSource as the source, a toggle from PLAYBACK keeps PLAYBACK, so controls
        // cannot be brought up over an ad.
        mPlayer.mSource = new AdDataSource("http://127.0.0.1/ad.mp4");
        assertEquals(Layer.PLAYBACK, mPicker.pick(Layer.PLAYBACK));
    }

    @Test
    public void eventsPickTheirLayers() {
        assertEquals(Layer.IDLE, mPicker.pick(new PlayerEvent.Close()));
        assertEquals(Layer.ERROR, mPicker.pick(new PlayerEvent.Error(new PlayerException(0))));
        assertEquals(Layer.WAITING_FOR_CONNECTION, mPicker.pick(new PlayerEvent.ConnectionSuspended()));
        assertEquals(Layer.CONTROLS, mPicker.pick(new PlayerEvent.ConnectionRestored()));
        assertEquals(Layer.LOADING, mPicker.pick(new PlayerEvent.Initializing()));
        assertNull(mPicker.pick(new PlayerEvent.BufferingStart()));
        // Ad events take part: a loading ad shows LOADING and a started ad changes nothing.
        assertEquals(Layer.LOADING, mPicker.pick(new AdsPluginEvent.AdEvent(AdEventType.LOADING, null)));
        assertNull(mPicker.pick(new AdsPluginEvent.AdEvent(AdEventType.STARTED, null)));
    }

    @Test
    public void prioritiesFollowStateSourceAndRoute() {
        mPlayer.mState = PlaybackState.COMPLETED;
        // Both picks in this test pass PLAYING, so any difference in priorities comes from the
        // player's state and source.
        mPicker.pick(PlaybackState.PLAYING);
        assertEquals(HIGH, Layer.CONTROLS.getPriority());
        assertEquals(HIGH, Layer.ERROR.getPriority());
        assertEquals(NORMAL, Layer.PLAYBACK.getPriority());

        mPlayer.mState = PlaybackState.PLAYING;
        mPlayer.mSource = new AdDataSource("http://127.0.0.1/ad.mp4");
        mPicker.pick(PlaybackState.PLAYING);
        // While an ad plays, playback outranks the controls.
        assertEquals(NORMAL, Layer.CONTROLS.getPriority());
        assertEquals(HIGH, Layer.PLAYBACK.getPriority());
        assertEquals(NORMAL, Layer.WAITING_FOR_CONNECTION.getPriority());

        // Playing on a remote device.
        final OutputDeviceManager manager = OutputDeviceManager.getInstance();
        // Adding the plugin and connecting make a remote route exist for selectRemoteRoute.
        manager.addPlugin(new RemoteRoutePlugin(RuntimeEnvironment.getApplication()));
        manager.connect(RuntimeEnvironment.getApplication());
        try {
            RemoteRoutePlugin.selectRemoteRoute();
            mPicker.pick(PlaybackState.PLAYING);
            // On a remote route, the connection wait and the controls go back to HIGH even though
            // an ad is playing.
            assertEquals(HIGH, Layer.WAITING_FOR_CONNECTION.getPriority());
            assertEquals(HIGH, Layer.CONTROLS.getPriority());
        } finally {
            // Disconnect in finally, so the shared manager carries no connection into other tests,
            // even when an assertion fails.
            manager.disconnect();
        }
    }
}
