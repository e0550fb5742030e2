/*
 * Subscriber contract for GenreListFragmentEvent.Click, called on EventBus's main thread.
 */
package com.calvezo.app.fragment.vod.event;

public interface GenreListFragmentEventListener {
    interface Click {
        public void onEventMainThread(GenreListFragmentEvent.Click event);
    }
}
