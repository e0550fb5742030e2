/*
 * Separate main-thread subscriber interfaces for item clicks and header clicks of a video list.
 */
package com.calvezo.app.fragment.vod.event;

public interface VideoListFragmentEventListener {
    interface Click {
        public void onEventMainThread(VideoListFragmentEvent.Click event);
    }

    interface HeaderClick {
        public void onEventMainThread(VideoListFragmentEvent.HeaderClick event);
    }
}
