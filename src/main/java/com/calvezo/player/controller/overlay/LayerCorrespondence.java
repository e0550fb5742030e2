/*
 * Maps lookup conditions to the overlay layer to show, and re-ranks every layer before each
 * lookup. Callers fill the table with put. The get method first recomputes each Layer constant's
 * priority from the fragment's playback state, its data source and the selected media route, then
 * returns the layer stored under an equal condition, or null when none matches. The four Condition
 * subclasses are the keys. Each one hashes on its main value, and any optional Boolean flag is
 * compared through AndroidUtils.ternaryEquals.
 */
package com.calvezo.player.controller.overlay;

import android.support.v7.media.MediaRouter.RouteInfo;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.event.AdEventType;
import com.calvezo.player.controller.overlay.OverlayController.Layer;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.source.AdDataSource;
import com.calvezo.util.AndroidUtils;
import com.google.common.collect.Maps;

import java.util.HashMap;

class LayerCorrespondence {

    /**
     * Keys rely on the equals and hashCode of the Condition subclasses; putting an equal condition
     * again replaces the earlier layer.
     */
    private final HashMap<Condition, Layer> mConditionLayerHashMap = Maps.newHashMap();

    private final VideoPlayerFragment mVideoPlayerFragment;

    LayerCorrespondence(VideoPlayerFragment videoPlayerFragment) {
        mVideoPlayerFragment = videoPlayerFragment;
    }

    void put(Condition condition, Layer layer) {
        mConditionLayerHashMap.put(condition, layer);
    }

    /**
     * Returns null for an unmatched condition, but the refresh still runs. The refresh writes to
     * the shared Layer enum constants, so every holder of a Layer sees the new values.
     */
    Layer get(Condition condition) {
        // Priorities depend on the current playback state, so they are
        // refreshed before every lookup.
        updateLayersPriorities();
        return mConditionLayerHashMap.get(condition);
    }

    /**
     * Unlike get, this does not refresh the layer priorities.
     */
    boolean containsKey(Condition condition) {
        return mConditionLayerHashMap.containsKey(condition);
    }

    private void updateLayersPriorities() {
        for (Layer currentLayer : Layer.values()) {
            updateLayerPriority(currentLayer);
        }
    }

    /**
     * Remote playback counts only when a route is selected, its playback type is remote, the
     * fragment is playing and it is not a preview. For example, a paused fragment on a remote
     * route leaves the flag false. Each call re-reads the route and playback state, so one refresh
     * queries them once per layer.
     */
    private void updateLayerPriority(Layer layer) {
        boolean isRemotePlayerPlayback = true;

        final RouteInfo selectedRoute = OutputDeviceManager.getInstance().getSelectedRoute();
        if (selectedRoute == null
                || selectedRoute.getPlaybackType() != RouteInfo.PLAYBACK_TYPE_REMOTE
                || !mVideoPlayerFragment.getPlaybackState().isPlaying()
                || mVideoPlayerFragment.isPreview()) {
            isRemotePlayerPlayback = false;
        }

        // ERROR, LOADING and CONTROLS rise to high while playing remotely, or once playback has
        // completed or failed. PLAYBACK is high only for an ad data source, and
        // WAITING_FOR_CONNECTION only while playing remotely.
        switch (layer) {
            case ERROR:
            case LOADING:
            case CONTROLS:
                final boolean isCompleted = mVideoPlayerFragment.getPlaybackState().isCompleted();
                final boolean isError = mVideoPlayerFragment.getPlaybackState().isError();
                layer.setPriority(isRemotePlayerPlayback || isCompleted || isError
                        ? OverlayController.LAYER_PRIORITY_HIGH
                        : OverlayController.LAYER_PRIORITY_NORMAL);
                break;
            case PLAYBACK:
                final boolean isAd = mVideoPlayerFragment.getDataSource() instanceof AdDataSource;
                layer.setPriority(isAd
                        ? OverlayController.LAYER_PRIORITY_HIGH
                        : OverlayController.LAYER_PRIORITY_NORMAL);
                break;
            case WAITING_FOR_CONNECTION:
                layer.setPriority(isRemotePlayerPlayback
                        ? OverlayController.LAYER_PRIORITY_HIGH
                        : OverlayController.LAYER_PRIORITY_NORMAL);
                break;
            default:
                // This branch is used to assign normal priority to all other
                // Layer enum items.
                layer.setPriority(OverlayController.LAYER_PRIORITY_NORMAL);
                break;
        }
    }

    /**
     * Key for a playback state with an optional remote flag; the one-argument constructor leaves
     * the flag null.
     */
    static final class PlaybackStateCondition extends Condition {

        private final PlaybackState mPlaybackState;

        private final Boolean mRemote;

        PlaybackStateCondition(PlaybackState playbackState) {
            this(playbackState, null);
        }

        PlaybackStateCondition(PlaybackState playbackState, Boolean remote) {
            mPlaybackState = playbackState;
            mRemote = remote;
        }

        /**
         * Hashes on the state alone, so keys with the same state but different flags land in the
         * same bucket and equals tells them apart.
         */
        @Override
        public int hashCode() {
            return mPlaybackState.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            boolean result;

            if (object instanceof PlaybackStateCondition) {
                PlaybackStateCondition condition = (PlaybackStateCondition) object;
                // States are compared by identity, and the flags go through ternaryEquals with
                // true as its third argument.
                result = condition.mPlaybackState == mPlaybackState
                        && AndroidUtils.ternaryEquals(condition.mRemote, mRemote, true);
            } else {
                result = false;
            }

            return result;
        }

    }

    /**
     * Key for the layer being toggled away from, with an optional ad-source flag that the
     * one-argument constructor leaves null.
     */
    static final class ControlsToggleCondition extends Condition {

        private final Layer mLayer;

        private final Boolean mAdDataSource;

        ControlsToggleCondition(Layer layer) {
            this(layer, null);
        }

        ControlsToggleCondition(Layer layer, Boolean adDataSource) {
            mLayer = layer;
            mAdDataSource = adDataSource;
        }

        @Override
        public int hashCode() {
            return mLayer.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            boolean result;

            if (object instanceof ControlsToggleCondition) {
                ControlsToggleCondition condition = (ControlsToggleCondition) object;
                result = condition.mLayer == mLayer
                        && AndroidUtils.ternaryEquals(condition.mAdDataSource, mAdDataSource, true);
            } else {
                result = false;
            }

            return result;
        }

    }

    static final class PlayerEventCondition extends Condition {

        /**
         * Matched with Class.equals, so only the exact event class matches; a subclass of a listed
         * event finds no entry.
         */
        private final Class<? extends PlayerEvent> mPlayerEvent;

        PlayerEventCondition(Class<? extends PlayerEvent> playerEvent) {
            mPlayerEvent = playerEvent;
        }

        @Override
        public int hashCode() {
            return mPlayerEvent.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            boolean result;

            if (object instanceof PlayerEventCondition) {
                PlayerEventCondition condition = (PlayerEventCondition) object;
                result = condition.mPlayerEvent.equals(mPlayerEvent);
            } else {
                result = false;
            }

            return result;
        }

    }

    static final class AdEventCondition extends Condition {

        private final AdEventType mAdEventType;

        AdEventCondition(AdEventType adEventType) {
            mAdEventType = adEventType;
        }

        @Override
        public int hashCode() {
            return mAdEventType.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            boolean result;

            if (object instanceof AdEventCondition) {
                AdEventCondition condition = (AdEventCondition) object;
                result = condition.mAdEventType.equals(mAdEventType);
            } else {
                result = false;
            }

            return result;
        }

    }

    /**
     * Forces every key type to define equals and hashCode. Without them, the identity defaults
     * would make each freshly built lookup key miss the table.
     */
    abstract static class Condition {

        @Override
        public abstract boolean equals(Object object);
        
        @Override
        public abstract int hashCode();

    }

}
