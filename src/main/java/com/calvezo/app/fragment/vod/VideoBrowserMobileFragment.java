/*
 * Starts with the genre list when no genre is set, otherwise with that genre's videos, in its
 * child container. Both genre callbacks lead to openGenre, which replaces the whole browser in the
 * activity's root container with a new browser for the genre and records the change on the back
 * stack.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvezo.app.R;
import com.calvezo.app.api.model.vod.Genre;

/**
 * Phone browser: the genres, or the videos of the genre given; a genre picked opens a browser of
 * its videos over this one (back returns to the genres).
 */
public class VideoBrowserMobileFragment extends VideoBrowserFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on restore, when the child fragment manager restores the existing child.
        if (savedInstanceState == null) {
            Genre genre = getGenre();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.browser_content, genre == null ? GenreListFragment.create() : VideoListFragment.Factory.genre(genre))
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_browser, container, false);
    }

    @Override
    protected void onGenreChanged(Genre genre) {
        openGenre(genre);
    }

    @Override
    protected void onGenreClicked() {
        openGenre(getGenre());
    }

    private void openGenre(Genre genre) {
        // When no root container is found, nothing opens and the pick is ignored.
        int rootViewId = VodRoboFragment.getRootViewId(getView());
        if (rootViewId != View.NO_ID) {
            // Using the activity's manager, not the child manager, swaps this whole browser;
            // addToBackStack(null) lets back bring it back.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(rootViewId, Factory.genre(getActivity(), genre))
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();
        }
    }
}
