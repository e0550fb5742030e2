/*
 * Immutable event holding the Genre of a click; EventBus subscribers receive it through
 * GenreListFragmentEventListener.Click's onEventMainThread.
 */
package com.calvezo.app.fragment.vod.event;

import com.calvezo.app.api.model.vod.Genre;

public interface GenreListFragmentEvent {

    final class Click {
        private final Genre mGenre;

        public Click(Genre genre) {
            mGenre = genre;
        }

        public Genre getGenre() {
            return mGenre;
        }
    }
}
