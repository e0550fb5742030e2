/*
 * Click events of a video list: Click carries the chosen ContentItem and HeaderClick the tapped
 * Header. Both keep their value unchanged and may hold null, since the constructors do not check
 * it.
 */
package com.calvezo.app.fragment.vod.event;

import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Header;

public interface VideoListFragmentEvent {

    final class Click {
        private final ContentItem mContentItem;

        public Click(ContentItem contentItem) {
            mContentItem = contentItem;
        }

        public ContentItem getContentItem() {
            return mContentItem;
        }
    }

    final class HeaderClick {
        private final Header mHeader;

        public HeaderClick(Header header) {
            mHeader = header;
        }

        public Header getHeader() {
            return mHeader;
        }
    }
}
