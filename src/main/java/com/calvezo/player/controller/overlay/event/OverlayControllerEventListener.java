/*
 * Single-method listener interfaces, one per overlay event, so a class subscribes only to the
 * overlay changes it needs; each receives its event on the main thread through the bus.
 */
package com.calvezo.player.controller.overlay.event;

public interface OverlayControllerEventListener {

    interface FullscreenChanged {
        void onEventMainThread(OverlayControllerEvent.FullscreenChanged event);
    }

    interface IsPreviewChanged {
        void onEventMainThread(OverlayControllerEvent.IsPreviewChanged event);
    }

    interface LayerChanged {
        void onEventMainThread(OverlayControllerEvent.LayerChanged event);
    }

    interface QualityChanged {
        void onEventMainThread(OverlayControllerEvent.QualityChanged event);
    }

    interface Close {
        void onEventMainThread(OverlayControllerEvent.Close event);
    }
}
