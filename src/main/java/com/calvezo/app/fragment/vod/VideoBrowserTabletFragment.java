/*
 * Places the genre list and the chosen genre's video list side by side in one fragment; a new
 * genre replaces only the video list, leaving the genre list in place.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvezo.app.R;
import com.calvezo.app.api.model.vod.Genre;

/**
 * Tablet browser: the genres beside the videos of the genre picked.
 */
public class VideoBrowserTabletFragment extends VideoBrowserFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both children go in one transaction on first creation only; on restore the child manager
        // rebuilds them.
        if (savedInstanceState == null) {
            Genre genre = getGenre();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.browser_genres, GenreListFragment.create(genre))
                    .add(R.id.browser_content, VideoListFragment.Factory.genre(genre))
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_browser_tablet, container, false);
    }

    @Override
    protected void onGenreChanged(Genre genre) {
        // The base handling runs first; the content pane is then swapped without a back stack
        // entry, so back does not return to an earlier genre.
        super.onGenreChanged(genre);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.browser_content, VideoListFragment.Factory.genre(genre))
                .commit();
    }
}
