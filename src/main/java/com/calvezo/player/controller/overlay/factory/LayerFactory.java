package com.calvezo.player.controller.overlay.factory;

import com.calvezo.player.controller.overlay.layer.LayerView;

/**
 * Defines contract for factory that create different layer views.
 */
public interface LayerFactory {
    /**
     * Creates empty view.
     *
     * @return LayerView Empty view.
     */
    public LayerView createEmpty();

    /**
     * Creates idle view.
     *
     * @return LayerView. View that is shown when playback isn't started.
     */
    public LayerView createIdle();

    /**
     * Creates loading view.
     *
     * @return LayerView. View that is shown when video is buffering.
     */
    public LayerView createLoading();

    /**
     * Creates playback view.
     *
     * @return LayerView. View that is shown below overlays.
     */
    public LayerView createPlayback();

    /**
     * Creates controls view.
     *
     * @return LayerView. View that is shown on the top.
     */
    public LayerView createControls();

    /**
     * Creates error view.
     *
     * @return LayerView. View that is shown in case of playback error.
     */
    public LayerView createError();

    /**
     * Creates waiting for connection view.
     *
     * @return LayerView. View that is shown while Chromecast is connecting.
     */
    public LayerView createWaitingForConnection();
}
