/*
 * Builds the view for each overlay layer through a factory chosen from the current data source.
 * The factory starts as the one for no source. setDataSource swaps the factory without touching
 * views already built, so create must be called again for each layer before the change shows.
 */
package com.calvezo.player.controller.overlay;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.OverlayController.Layer;
import com.calvezo.player.controller.overlay.factory.BaseLayerFactory;
import com.calvezo.player.controller.overlay.factory.LayerFactory;
import com.calvezo.player.controller.overlay.factory.LiveControlsLayerFactory;
import com.calvezo.player.controller.overlay.factory.PlainControlsLayerFactory;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.source.AdDataSource;
import com.calvezo.player.source.DataSource;

import de.greenrobot.event.EventBus;

class LayerViewProvider {

    private final VideoPlayerFragment mPlayerFragment;

    private final EventBus mEventBus;

    /**
     * Replaced on every setDataSource call.
     */
    private LayerFactory mFactory;

    LayerViewProvider(VideoPlayerFragment fragment, EventBus eventBus) {
        mPlayerFragment = fragment;
        mEventBus = eventBus;

        mFactory = createFactory(null);
    }

    public void setDataSource(DataSource dataSource) {
        mFactory = createFactory(dataSource);
    }

    /**
     * No source, or an ad source, gets the base factory. Otherwise a live source gets the
     * live-controls factory and any other source gets the plain-controls one.
     */
    private LayerFactory createFactory(DataSource dataSource) {
        LayerFactory factory;

        if (dataSource == null || dataSource instanceof AdDataSource) {
            factory = new BaseLayerFactory(mPlayerFragment, mEventBus);
        } else {
            if (dataSource.isLive()) {
                factory = new LiveControlsLayerFactory(mPlayerFragment, mEventBus);
            } else {
                factory = new PlainControlsLayerFactory(mPlayerFragment, mEventBus);
            }
        }

        return factory;
    }

    public LayerView create(Layer layer) {
        LayerView view;

        // Each of the six current Layer constants has its own case, so createEmpty is reached only
        // by a constant not listed here.
        switch (layer) {
            case IDLE:
                view = mFactory.createIdle();
                break;
            case LOADING:
                view = mFactory.createLoading();
                break;
            case PLAYBACK:
                view = mFactory.createPlayback();
                break;
            case CONTROLS:
                view = mFactory.createControls();
                break;
            case ERROR:
                view = mFactory.createError();
                break;
            case WAITING_FOR_CONNECTION:
                view = mFactory.createWaitingForConnection();
                break;
            default:
                view = mFactory.createEmpty();
                break;
        }

        return view;
    }

}
