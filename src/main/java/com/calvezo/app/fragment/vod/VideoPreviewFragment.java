/*
 * Extends the movie details with an episode list for series. The series id in the arguments
 * decides both whether the episodes child list is added and whether its container shows; the list
 * is told which movie is shown first. While started, the fragment listens on the default EventBus
 * for item clicks and turns each into setMovieId, which reloads the details and posts Loaded
 * again.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvezo.app.R;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.fragment.vod.event.VideoListFragmentEvent;
import com.calvezo.app.fragment.vod.event.VideoListFragmentEventListener;

import de.greenrobot.event.EventBus;

/**
 * The theater's preview: the movie's details and, for a series, its episodes below; an episode
 * clicked there is shown (and so played) in its place.
 */
public class VideoPreviewFragment extends VideoInfoFragment implements VideoListFragmentEventListener.Click {

    /**
     * Absent for a plain movie, so getInt gives 0 and no episodes are shown.
     */
    private static final String SERIES_ID = "seriesId";

    private final EventBus mEventBus = EventBus.getDefault();

    public static final class Factory {

        public static Fragment movie(int movieId) {
            return withMovieId(new VideoPreviewFragment(), movieId);
        }

        /**
         * @param isEpisode whether an episode (not the series) was opened; either way movieId is
         *                  the episode shown first
         */
        public static Fragment series(int seriesId, int movieId, boolean isEpisode) {
            // The series id goes into the same bundle withMovieId created, so both keys travel
            // together.
            VideoPreviewFragment fragment = withMovieId(new VideoPreviewFragment(), movieId);
            fragment.getArguments().putInt(SERIES_ID, seriesId);
            return fragment;
        }

        private Factory() {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int seriesId = getArguments().getInt(SERIES_ID);
        // Only on first creation; after a restore the child manager already holds the list.
        if (savedInstanceState == null && seriesId > 0) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.episodes_layout, VideoListFragment.Factory.episodes(seriesId, getArguments().getInt(MOVIE_ID)))
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hidden for movies so the empty container takes no space.
        view.findViewById(R.id.episodes_layout).setVisibility(getArguments().getInt(SERIES_ID) > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between start and stop, so clicks are not received while the fragment is
        // stopped.
        mEventBus.register(this);
    }

    @Override
    public void onStop() {
        mEventBus.unregister(this);
        super.onStop();
    }

    @Override
    public void onEventMainThread(VideoListFragmentEvent.Click event) {
        // Any VideoListFragmentEvent.Click on the bus arrives here, not only those from this list;
        // a click without an item is ignored.
        ContentItem item = event.getContentItem();
        if (item != null) {
            setMovieId(item.getId());
        }
    }
}
