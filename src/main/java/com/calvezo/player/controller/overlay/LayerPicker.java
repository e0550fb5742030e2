/*
 * Chooses the overlay layer to switch to for a playback state, a layer being toggled, a player
 * event or an ad event. It owns one LayerCorrespondence, filled once in the constructor. Each pick
 * wraps its input in the matching condition, adds the current remote-route or ad-source flag where
 * the key has one, and returns the stored layer or null.
 */
package com.calvezo.player.controller.overlay;

import android.support.v7.media.MediaRouter.RouteInfo;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.event.AdEventType;
import com.calvezo.player.ads.event.AdsPluginEvent;
import com.calvezo.player.controller.overlay.LayerCorrespondence.AdEventCondition;
import com.calvezo.player.controller.overlay.LayerCorrespondence.ControlsToggleCondition;
import com.calvezo.player.controller.overlay.LayerCorrespondence.PlaybackStateCondition;
import com.calvezo.player.controller.overlay.LayerCorrespondence.PlayerEventCondition;
import com.calvezo.player.controller.overlay.OverlayController.Layer;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.source.AdDataSource;
import com.calvezo.player.source.DataSource;
import com.google.common.base.Preconditions;

class LayerPicker {

    private final LayerCorrespondence mLayerCorrespondence;

    private final VideoPlayerFragment mVideoPlayerFragment;

    public LayerPicker(VideoPlayerFragment fragment) {
        Preconditions.checkNotNull(fragment, "Video player fragment may not be null!");
        mVideoPlayerFragment = fragment;
        // Anonymous subclass whose instance initializer fills the table; entries built with a
        // one-argument constructor carry a null flag.
        mLayerCorrespondence = new LayerCorrespondence(fragment) {
            {
                put(new PlaybackStateCondition(PlaybackState.PREPARING), Layer.LOADING);

                put(new PlaybackStateCondition(PlaybackState.PLAYING), Layer.CONTROLS);
                put(new PlaybackStateCondition(PlaybackState.PAUSED), Layer.CONTROLS);
                put(new PlaybackStateCondition(PlaybackState.COMPLETED), Layer.CONTROLS);

                // Toggling from PLAYBACK is listed as CONTROLS under a false ad flag and as
                // PLAYBACK under a true one; toggling from CONTROLS is listed with a null flag and
                // leads to PLAYBACK.
                put(new ControlsToggleCondition(Layer.PLAYBACK, false), Layer.CONTROLS);
                put(new ControlsToggleCondition(Layer.PLAYBACK, true), Layer.PLAYBACK);

                put(new ControlsToggleCondition(Layer.CONTROLS), Layer.PLAYBACK);

                // Player events are keyed by exact class, so classes not listed here make pick
                // return null.
                put(new PlayerEventCondition(PlayerEvent.Close.class), Layer.IDLE);

                put(new PlayerEventCondition(PlayerEvent.Error.class), Layer.ERROR);
                put(new PlayerEventCondition(PlayerEvent.ConnectionSuspended.class), Layer.WAITING_FOR_CONNECTION);
                put(new PlayerEventCondition(PlayerEvent.ConnectionRestored.class), Layer.CONTROLS);
                put(new PlayerEventCondition(PlayerEvent.Initializing.class), Layer.LOADING);

                put(new AdEventCondition(AdEventType.LOADING), Layer.LOADING);
            }
        };

    }

    Layer pick(PlaybackState playbackState) {
        return mLayerCorrespondence.get(new PlaybackStateCondition(playbackState, isRemote()));
    }

    /**
     * The argument is the layer shown now. IDLE, LOADING, ERROR and WAITING_FOR_CONNECTION have no
     * toggle entry, so for them the layer comparison fails and the result is null.
     */
    Layer pick(Layer layer) {
        return mLayerCorrespondence.get(new ControlsToggleCondition(layer, isAd()));
    }

    Layer pick(PlayerEvent event) {
        return mLayerCorrespondence.get(new PlayerEventCondition(event.getClass()));
    }

    Layer pick(AdsPluginEvent.AdEvent event) {
        return mLayerCorrespondence.get(new AdEventCondition(event.getEventType()));
    }

    /**
     * True only when a data source is set and it is an AdDataSource.
     */
    private boolean isAd() {
        DataSource dataSource = mVideoPlayerFragment.getDataSource();
        return dataSource != null && dataSource instanceof AdDataSource;
    }

    /**
     * True when a route is selected and its playback type is remote, whether or not anything is
     * playing.
     */
    private boolean isRemote() {
        RouteInfo selectedRoute = OutputDeviceManager.getInstance().getSelectedRoute();
        return selectedRoute != null && selectedRoute.getPlaybackType() == RouteInfo.PLAYBACK_TYPE_REMOTE;
    }

}
