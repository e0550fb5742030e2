/*
 * One subscriber interface per VideoInfoFragmentEvent type, so a screen implements only the events
 * it handles; EventBus calls them on the main thread.
 */
package com.calvezo.app.fragment.vod.event;

public interface VideoInfoFragmentEventListener {
    interface Loaded {
        public void onEventMainThread(VideoInfoFragmentEvent.Loaded event);
    }

    interface SubscribeClick {
        public void onEventMainThread(VideoInfoFragmentEvent.SubscribeClick event);
    }
}
