/*
 * One listener interface per ad event class, each with the onEventMainThread method that EventBus
 * calls on the main thread.
 */
package com.calvezo.player.ads.event;

public interface AdsPluginEventListener {

    interface AdEvent {
        void onEventMainThread(AdsPluginEvent.AdEvent event);
    }

    interface Skip {
        void onEventMainThread(AdsPluginEvent.Skip event);
    }

    interface Subscribe {
        void onEventMainThread(AdsPluginEvent.Subscribe event);
    }
}
