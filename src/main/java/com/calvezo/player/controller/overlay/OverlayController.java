/*
 * Keeps the video player's overlay on the right layer and keeps the system UI and action bar in
 * step with it. The constructor registers the instance on the event bus, builds one view per layer
 * in an OverlayLayout, adds the layout to the player view and starts at IDLE; destroy undoes the
 * registration and removes the layout. LayerPicker turns player, ad and controller events into
 * target layers, and setLayer applies them. It posts LayerChanged and updates the system UI only
 * when the active layer really changes. The active layer is held by the layout.
 */
package com.calvezo.player.controller.overlay;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.ads.event.AdsPluginEvent;
import com.calvezo.player.ads.event.AdsPluginEventListener;
import com.calvezo.player.controller.Controller;
import com.calvezo.player.controller.event.ControllerEvent;
import com.calvezo.player.controller.event.ControllerEventListener;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.controller.overlay.event.OverlayControllerEventListener;
import com.calvezo.player.controller.overlay.view.OverlayLayout;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.core.view.PlayerView;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.util.SystemUiHider;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

/**
 * Controller of the video player UI overlay. It manages the overlay layer switching.
 */
public class OverlayController implements
        Controller,
        AdsPluginEventListener.AdEvent,
        ControllerEventListener.HoverEnter,
        ControllerEventListener.HoverMove,
        ControllerEventListener.Tap,
        PlayerEventListener.Close,
        PlayerEventListener.ConnectionChanged,
        PlayerEventListener.DataSourceChanged,
        PlayerEventListener.Error,
        PlayerEventListener.Initializing,
        PlayerEventListener.Open,
        PlayerEventListener.StateChanged,
        OverlayControllerEventListener.Close,
        OverlayControllerEventListener.FullscreenChanged,
        OverlayControllerEventListener.IsPreviewChanged {

    private static final String TAG = Log.makeLogTag(OverlayController.class);

    /**
     * Priority values that LayerCorrespondence assigns to Layer constants; HIGH is the larger one.
     */
    public static final int LAYER_PRIORITY_NORMAL = 50;
    public static final int LAYER_PRIORITY_HIGH = 100;

    private final OverlayLayout mLayout;
    private final LayerViewProvider mLayerViewProvider;

    private final LayerPicker mLayerPicker;

    private final PlayerView mPlayerView;
    private final VideoPlayerFragment mFragment;
    private final EventBus mEventBus;
    private final SystemUiHider mSystemUiHider;

    private boolean mBackButtonEnabled;

    public OverlayController(VideoPlayerFragment fragment,
                             PlayerView playerView, EventBus eventBus) {
        mFragment = fragment;
        mPlayerView = playerView;
        mEventBus = eventBus;
        mEventBus.register(this);

        mLayout = new OverlayLayout(fragment.getActivity());

        mLayerViewProvider = new LayerViewProvider(fragment, eventBus);
        mLayerPicker = new LayerPicker(mFragment);

        createLayerViews();
        mPlayerView.addView(mLayout);
        // Sets IDLE directly on the layout rather than through setLayer, so no LayerChanged event
        // is posted and the system UI is not updated for this first layer.
        mLayout.setActiveLayer(Layer.IDLE, false);

        mSystemUiHider = SystemUiHider.getInstance(fragment.getActivity(), playerView);
        mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
            @Override
            public void onVisibilityChange(boolean visible) {
                // When the system UI reappears while the overlay is fullscreen on PLAYBACK, this
                // asks the picker to toggle with animation. The picker's table lists CONTROLS for
                // a non-ad source and PLAYBACK for an ad source.
                if (visible
                        && OverlayController.this.getLayer() == Layer.PLAYBACK
                        && OverlayController.this.mPlayerView.isFullscreen()) {
                    switchLayerByControllerEvent(true);
                }
            }
        });
    }

    protected final Context getContext() {
        return mFragment.getActivity();
    }

    protected final VideoPlayerFragment getFragment() {
        return mFragment;
    }

    protected final EventBus getEventBus() {
        return mEventBus;
    }

    /**
     * Must be called to stop event delivery, because the instance stays registered on the bus
     * until then.
     */
    @Override
    public void destroy() {
        mEventBus.unregister(this);
        mLayout.destroy();
        mPlayerView.removeView(mLayout);
    }

    /**
     * Reads the active layer back from the layout after setting it, so a request for the layer
     * already shown posts nothing.
     */
    private void setLayer(Layer layer, boolean animationEnabled) {
        Layer oldLayer = getLayer();
        mLayout.setActiveLayer(layer, animationEnabled);
        if (oldLayer != getLayer()) {
            Log.d(TAG, "Layer switched: " + oldLayer + " -> " + layer);
            onLayerChanged(layer);
        }
    }

    public void reset() {
        setLayer(Layer.IDLE, false);
    }

    public void setBackButtonEnabled(boolean enabled) {
        mBackButtonEnabled = enabled;
    }

    public boolean isBackButtonEnabled() {
        return mBackButtonEnabled;
    }

    /**
     * An override that skips this body loses both the LayerChanged post and the system UI update.
     */
    protected void onLayerChanged(Layer layer) {
        mEventBus.post(new OverlayControllerEvent.LayerChanged(layer));
        updateSystemUi();
    }

    public Layer getLayer() {
        return mLayout.getActiveLayer();
    }

    private void createLayerViews() {
        for (Layer layer : Layer.values()) {
            mLayout.setLayer(layer, mLayerViewProvider.create(layer));
        }
    }

    /**
     * Swapping the factory alone leaves the old views in place, so every layer's view is rebuilt
     * right after.
     */
    private void updateLayerViews(DataSource dataSource) {
        mLayerViewProvider.setDataSource(dataSource);
        createLayerViews();
    }

    /**
     * Only rebuilds the layer views; the active layer is left as it is.
     */
    @Override
    public void onEventMainThread(PlayerEvent.Open event) {
        updateLayerViews(event.getDataSource());
    }

    /**
     * Views are rebuilt for no data source before the picker maps Close to IDLE.
     */
    @Override
    public void onEventMainThread(PlayerEvent.Close event) {
        updateLayerViews(null);
        switchLayerByPlayerEvent(event);
    }

    @Override
    public void onEventMainThread(PlayerEvent.DataSourceChanged event) {
        updateLayerViews(event.getDataSource());
    }

    @Override
    public void onEventMainThread(PlayerEvent.Error event) {
        switchLayerByPlayerEvent(event);
    }

    @Override
    public void onEventMainThread(PlayerEvent.ConnectionSuspended event) {
        switchLayerByPlayerEvent(event);
    }

    @Override
    public void onEventMainThread(PlayerEvent.ConnectionRestored event) {
        switchLayerByPlayerEvent(event);
    }

    @Override
    public void onEventMainThread(PlayerEvent.Initializing event) {
        switchLayerByPlayerEvent(event);
    }

    private void switchLayerByPlayerEvent(PlayerEvent event) {
        Layer targetLayer = mLayerPicker.pick(event);
        if (targetLayer != null) {
            setLayer(targetLayer, false);
        }
    }

    /**
     * Ad-driven switches animate, unlike player-event switches. Only the ad LOADING type is in the
     * table; other types give null and are ignored.
     */
    @Override
    public void onEventMainThread(AdsPluginEvent.AdEvent event) {
        Layer targetLayer = mLayerPicker.pick(event);
        if (targetLayer != null) {
            setLayer(targetLayer, true);
        }
    }

    /**
     * From any layer other than PLAYBACK or CONTROLS the picker returns null, so the tap does
     * nothing.
     */
    @Override
    public void onEventMainThread(ControllerEvent.Tap event) {
        switchLayerByControllerEvent(true);
    }

    @Override
    public void onEventMainThread(ControllerEvent.HoverEnter event) {
        showControls();
    }

    @Override
    public void onEventMainThread(ControllerEvent.HoverMove event) {
        showControls();
    }

    @Override
    public void onEventMainThread(OverlayControllerEvent.Close event) {
        switchLayerByControllerEvent(true);
    }

    /**
     * Passes the current layer as the layer being toggled away from, so the result depends on what
     * is showing now.
     */
    private void switchLayerByControllerEvent(boolean animationEnabled) {
        Layer targetLayer = mLayerPicker.pick(getLayer());
        if (targetLayer != null) {
            setLayer(targetLayer, animationEnabled);
        }
    }

    /**
     * Hovering switches without animation; once CONTROLS is showing, further hovering does
     * nothing.
     */
    private void showControls() {
        if (getLayer() != Layer.CONTROLS) {
            switchLayerByControllerEvent(false);
        }
    }

    @Override
    public void onEventMainThread(PlayerEvent.StateChanged event) {
        Layer targetLayer = mLayerPicker.pick(event.getPlaybackState());
        // Skips the switch when the target already shows. CONTROLS also counts as PLAYBACK
        // showing, so a state change that picks PLAYBACK leaves visible controls up.
        if (targetLayer != null && !isActiveLayer(targetLayer)) {
            setLayer(targetLayer, false);
        }
    }

    private boolean isActiveLayer(Layer layer) {
        Layer activeLayer = getLayer();
        return activeLayer != null
                && ((layer == Layer.PLAYBACK && activeLayer == Layer.CONTROLS) || activeLayer == layer);
    }

    @Override
    public void onEventMainThread(OverlayControllerEvent.FullscreenChanged event) {
        // On entering fullscreen, visible controls are toggled away before the system UI is
        // updated, so updateSystemUi sees the new layer.
        if (event.isFullscreen() && getLayer() == Layer.CONTROLS) {
            switchLayerByControllerEvent(false);
        }

        // updateSystemUi is also called directly here, because setLayer updates the system UI only
        // when the layer changes.
        mSystemUiHider.setFitsSystemWindows(mLayout, event.isFullscreen());
        updateSystemUi();

        setActionBarVisible(!event.isFullscreen());
    }

    @Override
    public void onEventMainThread(OverlayControllerEvent.IsPreviewChanged event) {
        switchLayerByControllerEvent(false);
    }

    /**
     * Outside fullscreen the system UI is always shown. In fullscreen, PLAYBACK and LOADING hide
     * it, and IDLE, ERROR and WAITING_FOR_CONNECTION show it. CONTROLS shows it only after
     * playback has completed and otherwise leaves it as it was; for example, pausing with controls
     * up in fullscreen keeps a hidden system UI hidden.
     */
    private void updateSystemUi() {
        if (!mPlayerView.isFullscreen()) {
            mSystemUiHider.show();
        } else {
            Layer layer = getLayer();
            if (layer == Layer.CONTROLS) {
                if (mFragment.getPlaybackState() == PlaybackState.COMPLETED) {
                    mSystemUiHider.show();
                }
            } else if (layer == Layer.PLAYBACK || layer == Layer.LOADING) {
                mSystemUiHider.hide();
            } else {
                mSystemUiHider.show();
            }
        }
    }

    /**
     * Does nothing unless the activity is an AppCompatActivity with a support action bar.
     */
    private void setActionBarVisible(boolean visible) {
        Activity activity = mFragment.getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity actionBarActivity = (AppCompatActivity) activity;
            ActionBar actionBar = actionBarActivity.getSupportActionBar();
            if (actionBar != null) {
                if (visible) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            }
        }
    }

    public enum Layer {
        IDLE,
        LOADING,
        PLAYBACK,
        CONTROLS,
        ERROR,
        WAITING_FOR_CONNECTION;

        /**
         * Mutable state on an enum constant, so every user of that constant shares it;
         * LayerCorrespondence rewrites it before each lookup.
         */
        private int mPriority = LAYER_PRIORITY_NORMAL;

        public int getPriority() {
            return mPriority;
        }

        void setPriority(int priority) {
            mPriority = priority;
        }
    }

}
