package com.calvezo.player.controller.overlay.factory;

import android.content.Context;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.controller.overlay.layer.error.ErrorLayerViewFactory;
import com.calvezo.player.controller.overlay.layer.idle.IdleLayerView;
import com.calvezo.player.controller.overlay.layer.loading.LoadingLayerView;
import com.calvezo.player.controller.overlay.layer.loading.WaitingForConnectionLayerView;
import com.calvezo.player.controller.overlay.layer.playback.PlaybackLayerView;

import de.greenrobot.event.EventBus;

/**
 * Creates basic views.
 */
public class BaseLayerFactory implements LayerFactory {
    private final VideoPlayerFragment mPlayerFragment;
    private final EventBus mEventBus;


    public BaseLayerFactory(final VideoPlayerFragment player, final EventBus bus) {
        mPlayerFragment = player;
        mEventBus = bus;
    }

    protected VideoPlayerFragment getFragment() {
        return mPlayerFragment;
    }

    protected Context getContext() {
        // The context comes from the fragment's activity, so layers should be created only while
        // the fragment is attached.
        return mPlayerFragment.getActivity();
    }

    protected EventBus getEventBus() {
        return mEventBus;
    }

    /**
     * Creates empty view.
     *
     * @return LayerView Empty view.
     */
    public LayerView createEmpty() {
        // Layout id 0 makes LayerView skip inflation, giving an empty container that starts
        // invisible.
        return new LayerView(getContext(), getEventBus(), 0);
    }

    /**
     * Creates idle view.
     *
     * @return LayerView. View that is shown when playback isn't started.
     */
    public LayerView createIdle() {
        return new IdleLayerView(getContext(), getEventBus());
    }

    /**
     * Creates loading view.
     *
     * @return LayerView. View that is shown when video is buffering.
     */
    public LayerView createLoading() {
        return new LoadingLayerView(getContext(), getEventBus());
    }

    /**
     * Creates playback view.
     *
     * @return LayerView. View that is shown below overlays.
     */
    public LayerView createPlayback() {
        return new PlaybackLayerView(getContext(), getEventBus(), mPlayerFragment);
    }

    /**
     * Creates controls view.
     *
     * @return LayerView. View that is shown on the top.
     */
    public LayerView createControls() {
        // The base factory has no controls of its own and returns an empty layer. Subclasses
        // override this to supply them.
        return createEmpty();
    }

    /**
     * Creates error view.
     *
     * @return LayerView. View that is shown in case of playback error.
     */
    public LayerView createError() {
        // A new ErrorLayerViewFactory is built on every call, and it decides which error view is
        // returned.
        return new ErrorLayerViewFactory(getFragment(), getEventBus()).create();
    }

    /**
     * Creates waiting for connection view.
     *
     * @return LayerView. View that is shown while Chromecast is connecting.
     */
    public LayerView createWaitingForConnection() {
        return new WaitingForConnectionLayerView(getContext(), getEventBus());
    }
}
