/*
 * Events of the video info screen: Loaded carries the loaded ContentItem to whoever plays it,
 * while SubscribeClick carries nothing because the request alone is the message.
 */
package com.calvezo.app.fragment.vod.event;

import com.calvezo.app.api.model.vod.ContentItem;

public interface VideoInfoFragmentEvent {

    /**
     * A movie's details have been loaded; the theater plays it.
     */
    final class Loaded {
        private final ContentItem mContentItem;

        public Loaded(ContentItem contentItem) {
            mContentItem = contentItem;
        }

        public ContentItem getContentItem() {
            return mContentItem;
        }
    }

    /**
     * The user asked to subscribe (the info screen's button, or an ad).
     */
    final class SubscribeClick {
        /**
         * No payload; subscribers react to the event type alone.
         */
        public SubscribeClick() {
        }
    }
}
